/*
 * Checks how BackgroundSurfaceManager places the video background next to the GL view under
 * Robolectric. In camera-surface mode it adds a layout holding a CameraSurface to the GL view's
 * parent, and onPause takes that layout away again. In bitmap mode it makes a BitmapSurface with a
 * preview-sized bitmap and a centred destination, and an unknown mode makes init return false.
 */
package com.qualcomm.QCAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSurfaceManagerTest {

	private Activity activity;
	private GLSurfaceView glView;
	private CameraPreview preview;
	private BackgroundSurfaceManager manager;

	@Before
	public void activityWithAGlView() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(activity);
		glView = new GLSurfaceView(activity);
		content.addView(glView);
		// The GL view gets a parent so the test can find what the manager adds beside it.
		activity.setContentView(content);
		preview = new CameraPreview(activity);
		preview.init();
		preview.setParameters(320, 240, 30, 17, false, 0, 0, 0, 0);
		manager = new BackgroundSurfaceManager(activity, preview);
	}

	@Test
	public void cameraSurfaceModeShowsTheCameraBehindTheGlView() {
		assertTrue(manager.init(BackgroundSurfaceManager.PREVIEW_CAMERASURFACE, 320, 240));
		manager.onResume();
		ViewGroup parent = (ViewGroup) glView.getParent();
		// The manager's layout is the parent's second child, after the GL view, and the
		// CameraSurface is that layout's first child.
		FrameLayout layout = (FrameLayout) parent.getChildAt(1);
		CameraSurface surface = (CameraSurface) layout.getChildAt(0);

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Robolectric makes no real surface, so the test fires surfaceCreated itself;
		// CameraSurface then hands the holder to the preview, which sets it as the camera's
		// display.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(preview, "camera");
		assertSame(holder, shadowOf(camera).getPreviewDisplay());

		manager.onPause();
		// After onPause only the GL view is left in the parent.
		assertEquals(1, parent.getChildCount());
	}

	@Test
	public void bitmapModeDrawsABitmapSurfaceAndUnknownModesAreRefused() {
		assertTrue(manager.init(BackgroundSurfaceManager.PREVIEW_BITMAP, 320, 240));
		BitmapSurface surface = ReflectionHelpers.getField(manager, "backgroundView");
		assertEquals(320, surface.bitmap.getWidth());
		manager.setSurfaceParameters(800, 480, 640, 480, 0, 0);
		// Worked numbers: an 800-wide screen with 640-wide video leaves (800 - 640) / 2 = 80 on
		// the left, so the right edge is 80 + 640 = 720.
		assertEquals(80, surface.destination.left);
		assertEquals(720, surface.destination.right);

		assertFalse(manager.init(99, 320, 240));
	}
}
