/*
 * Tests the game screen: its layout ids, the choice between an AR view and a plain GL view, what
 * pause, resume and destroy undo, and how touches on the bottom bar's two pads drive the renderer.
 * launch and renderer are shared with the other test classes. launch sets the camera feature and
 * the static steering mode, then runs the activity through setup. renderer pulls the private
 * renderer out of the activity. touch and touchFrom build multi-pointer events with chosen pointer
 * ids, since the pad tests tell fingers apart by id.
 */
package com.valnezo.rrrts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qualcomm.QCAR.CameraPreview;
import com.valnezo.ar.qcar.ARManager;
import com.valnezo.ar.qcar.QCARGLView;
import com.valnezo.ar.qcar.ShadowARManager;
import com.valnezo.bluetooth.BluetoothManager;
import com.valnezo.rrrlative.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	static ActivityController<GameActivity> launch(boolean camera) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		// Static, so it must be set before setup creates the activity; every test launched here
		// steers in AR_FREELATIVE_B.
		MenuActivity.mChoosedSteeringMode = GameRenderer.SteeringMode.AR_FREELATIVE_B;
		// setup() takes the activity through create, start and resume, so tests begin on a resumed
		// screen.
		return Robolectric.buildActivity(GameActivity.class).setup();
	}

	static GameRenderer renderer(GameActivity game) {
		return ReflectionHelpers.getField(game, "mRenderer");
	}

	@Test
	public void layoutIdsMatchTheHandWrittenR() {
		Context context = RuntimeEnvironment.getApplication();
		View game = LayoutInflater.from(context).inflate(R.layout.game, null);
		// The resource entry name labels a failure with the id that did not resolve in the
		// inflated layout.
		for (int id : new int[] {R.id.MainContainer, R.id.GuiContainer, R.id.serverButton, R.id.clientButton,
				R.id.clientButton2, R.id.freelativeImage, R.id.bottomBar, R.id.compassImage, R.id.gyroscopeImage})
			assertNotNull(context.getResources().getResourceEntryName(id), game.findViewById(id));
		View menu = LayoutInflater.from(context).inflate(R.layout.menu, null);
		// The three menu images start invisible; the menu test shows them appearing once the EULA
		// is accepted.
		for (int id : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageView3})
			assertEquals(View.INVISIBLE, menu.findViewById(id).getVisibility());
		assertNotNull(LayoutInflater.from(context).inflate(R.layout.menu_main_bluetoothchoosedevice_dialog, null)
				.findViewById(R.id.dialogChooseDeviceList));
	}

	@Test
	public void withACameraTheArViewSitsUnderTheGuiWithTheRenderer() {
		GameActivity game = launch(true).get();
		ARManager ar = ReflectionHelpers.getField(game, "mARManager");
		ViewGroup main = game.findViewById(R.id.MainContainer);

		GameRenderer renderer = renderer(game);
		assertSame(ar, renderer.mARManager);
		assertSame(ar.mGlView, renderer.mView);
		assertTrue(renderer.mView instanceof QCARGLView);
		// resume brought the GL view and then the GUI to the front
		assertSame(ar.mGlView, main.getChildAt(main.getChildCount() - 2));
		assertSame(game.findViewById(R.id.GuiContainer), main.getChildAt(main.getChildCount() - 1));
		CameraPreview preview = ((ShadowARManager) Shadow.extract(ar)).cameraPreview;
		assertTrue(preview.getWidth() == 640 && preview.getHeight() == 480);
		assertTrue(ShadowCamera.getLastOpenedCameraId() >= 0);
	}

	@Test
	public void withoutACameraAPlainGlViewIsUsed() {
		GameActivity game = launch(false).get();
		// Without the camera feature, no AR manager is made, and the first child of the main
		// container is a plain GLSurfaceView, not a subclass.
		assertNull(ReflectionHelpers.getField(game, "mARManager"));
		View view = renderer(game).mView;
		assertSame(GLSurfaceView.class, view.getClass());
		assertSame(view, ((ViewGroup) game.findViewById(R.id.MainContainer)).getChildAt(0));
	}

	@Test
	public void pauseUnloadsAndEndsTheSessionAndDestroyEndsAr() {
		ActivityController<GameActivity> controller = launch(true);
		GameActivity game = controller.get();
		ARManager ar = ReflectionHelpers.getField(game, "mARManager");
		ShadowARManager shadowAr = Shadow.extract(ar);
		// Starting a server initializes the manager, and a gyro rotation sets mRotationX, so the
		// pause below has state to clear.
		game.findViewById(R.id.serverButton).performClick();
		assertTrue(BluetoothManager.instance().mIsInitialized);
		renderer(game).additionalGyroRotation(1, 0);

		controller.pause();
		// Pause zeroes the pad rotation, deinitializes the manager and drops the camera preview;
		// resume restores the preview.
		assertEquals(0f, (Float) ReflectionHelpers.getField(renderer(game), "mRotationX"), 0);
		assertFalse(BluetoothManager.instance().mIsInitialized);
		assertNull(shadowAr.cameraPreview);

		controller.resume();
		assertNotNull(shadowAr.cameraPreview);
		controller.pause().stop().destroy();
		// After destroy, the AR shadow reports a screen width of 0.
		assertEquals(0, shadowAr.screenWidth);
	}

	private static MotionEvent touch(int action, float... xy) {
		return touchFrom(0, action, xy);
	}

	/** A touch whose pointers have the ids firstId, firstId + 1, ... */
	private static MotionEvent touchFrom(int firstId, int action, float... xy) {
		// xy holds one x, y pair per pointer; an odd trailing value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The pad values are private renderer fields, read here by name.
	 */
	private static float field(GameRenderer renderer, String name) {
		return ReflectionHelpers.getField(renderer, name);
	}

	@Test
	public void padsDriveTheRendererAndStopOnRelease() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer must exist before launch for the renderer to register as its listener
		// while the left pad is held.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		GameActivity game = launch(false).get();
		GameRenderer renderer = renderer(game);
		View bar = game.findViewById(R.id.bottomBar);
		// A pad's measured width and height set the scale: a touch maps to 2 * offset / size - 1,
		// so a quarter of the way in gives 2 * 0.25 - 1 = -0.5.
		int pad = game.findViewById(R.id.compassImage).getMeasuredWidth();
		int rightLeft = game.findViewById(R.id.gyroscopeImage).getLeft();
		float height = game.findViewById(R.id.compassImage).getMeasuredHeight();

		// a first finger on the left pad: translation and accelerometer flying
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pad / 4f, height / 4));
		assertEquals(-0.5f, field(renderer, "mTranslationX"), 1e-4);
		assertEquals(-0.5f, field(renderer, "mTranslationY"), 1e-4);
		assertTrue(shadowOf(sensors).hasListener(renderer));

		// past the pad's bottom edge the value is clamped; a second finger on the right pad turns
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, pad / 4f, height * 2, rightLeft + pad * 0.75f, 0));
		assertEquals(1f, field(renderer, "mTranslationY"), 0);
		assertEquals(0.5f, field(renderer, "mRotationX"), 1e-4);
		assertEquals(-1f, field(renderer, "mRotationY"), 0);

		// the second finger up stops only the rotation
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, pad / 4f, height, rightLeft + 10f, 0));
		assertEquals(0f, field(renderer, "mRotationX"), 0);
		assertEquals(1f, field(renderer, "mTranslationY"), 0);

		// the last finger up stops the rest, flying included
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, pad / 4f, height));
		assertEquals(0f, field(renderer, "mTranslationY"), 0);
		assertFalse(shadowOf(sensors).hasListener(renderer));

		// two thumbs, the left one lifted first: the right one, now id 1 at index 0, still steers and stops
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pad / 4f, height / 4));
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, pad / 4f, height / 4, rightLeft + pad * 0.9f, height / 2));
		// 0.9 of the width into the right pad gives 2 * 0.9 - 1 = 0.8.
		assertEquals(0.8f, field(renderer, "mRotationX"), 1e-4);
		// POINTER_1_UP lifts pointer id 0, so only the left pad's translation stops.
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_1_UP, pad / 4f, height / 4, rightLeft + pad * 0.9f, height / 2));
		assertEquals(0f, field(renderer, "mTranslationX"), 0);
		// With id 1 now alone at index 0, half the width gives rotation 0 and the top edge gives
		// -1. The right pad follows the pointer id, not its index.
		bar.dispatchTouchEvent(touchFrom(1, MotionEvent.ACTION_MOVE, rightLeft + pad / 2f, 0));
		assertEquals(0f, field(renderer, "mRotationX"), 1e-4);
		assertEquals(-1f, field(renderer, "mRotationY"), 0);
		bar.dispatchTouchEvent(touchFrom(1, MotionEvent.ACTION_UP, rightLeft + pad / 2f, 0));
		assertEquals(0f, field(renderer, "mRotationY"), 0);
		assertEquals(0f, field(renderer, "mTranslationX"), 0);
		assertEquals(0f, field(renderer, "mTranslationY"), 0);
	}
}
