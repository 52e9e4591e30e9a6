/*
 * Walks through the menu and the game screen in one run and prints what each step shows instead of
 * asserting it. It prints the EULA text and the splash, then the game screen's view, buttons and
 * pad bounds. Last come the camera pose over a trackable and again after the left pad is held. The
 * game activity is built from the intent the menu started, so it runs with whatever that intent
 * and the menu's static steering mode carry.
 */
package com.valnezo.rrrts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valnezo.ar.qcar.ShadowARManager;
import com.valnezo.common.Transform;
import com.valnezo.rrrlative.R;
import com.valnezo.stubs.StubGL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Vector3f;

/**
 * Starts the game as a user would, with Robolectric as the device: `mvn -B test -Dtest=StartGame`.
 * It plays the host's part only: a device with a camera, the GL thread's calls, and what the
 * camera sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() {
		// The camera feature selects the AR view, whose shadow serves the trackable set below.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("EULA dialog: " + shadowOf(eula).getTitle());
		System.out.println("  " + shadowOf(eula).getMessage());
		System.out.println("  button: " + eula.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Three seconds of looper time let the splash run until the menu starts the game.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		System.out.println("Splash shown: " + (menu.findViewById(R.id.imageView2).getVisibility() == View.VISIBLE));

		GameActivity game = Robolectric.buildActivity(GameActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		System.out.println("Game screen (steering " + MenuActivity.mChoosedSteeringMode + ", "
				+ game.findViewById(R.id.MainContainer).getClass().getSimpleName() + " view "
				+ ((android.view.ViewGroup) game.findViewById(R.id.MainContainer)).getChildAt(0).getClass().getSimpleName() + ")");
		for (int id : new int[] {R.id.serverButton, R.id.clientButton, R.id.clientButton2})
			System.out.println("  button: " + ((Button) game.findViewById(id)).getText());
		System.out.println("  left pad " + describe(game.findViewById(R.id.compassImage))
				+ ", right pad " + describe(game.findViewById(R.id.gyroscopeImage)));
		ImageView status = game.findViewById(R.id.freelativeImage);
		System.out.println("  status image: " + game.getResources().getResourceEntryName(
				shadowOf(status.getDrawable()).getCreatedFromResId()));

		// what the camera sees: a trackable 2 units in front of it
		Transform pose = new Transform(new Vector3f(0, 0, -2));
		// As in the renderer tests, a marker 2 units ahead should put the camera 2 units above it
		// on the first frame.
		ShadowARManager.setTrackableInView(1, pose);

		GameRenderer renderer = ReflectionHelpers.getField(game, "mRenderer");
		GL10 gl = StubGL10.create();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		ShadowEngineCamera camera = Shadow.extract(ReflectionHelpers.getField(renderer, "mCamera"));
		System.out.println("Camera over the trackable: " + camera.position);
		View bottomBar = game.findViewById(R.id.bottomBar);
		long now = SystemClock.uptimeMillis();
		// A single-pointer touch at (60, 10) in the bar's coordinates, near its left end, stays
		// down while the frames are drawn.
		bottomBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 10, 0));
		for (int frame = 0; frame < 5; frame++) {
			renderer.onDrawFrame(gl);
			// Advances Robolectric's clock, so each draw after the first sees 100 ms elapsed.
			SystemClock.sleep(100);
		}
		// Releasing stops the pad input; the printed pose is where the five frames left the
		// camera.
		bottomBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 10, 0));
		System.out.println("Camera after 5 frames with the left pad held forward: " + camera.position);
	}

	private static String describe(View pad) {
		// Size and left edge as laid out in the bar, to show where each pad sits.
		return pad.getWidth() + "x" + pad.getHeight() + " at x " + pad.getLeft();
	}
}
