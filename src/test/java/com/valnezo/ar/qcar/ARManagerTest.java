/*
 * Checks ARManager against Robolectric. It covers init on devices with and without a camera, init
 * when the SDK fails to load, and how a tracked pose becomes the modelview and projection arrays.
 * It also covers the autofocus that runs once. ShadowARManager exposes the CameraPreview and sets
 * which trackable is in view; ShadowQcarFailingLoad replaces QCAR.load.
 */
package com.valnezo.ar.qcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.qualcomm.QCAR.QCAR;
import com.valnezo.common.Transform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import javax.vecmath.Vector3f;

@RunWith(RobolectricTestRunner.class)
public class ARManagerTest {

	/**
	 * The camera feature flag decides whether the device counts as having a camera.
	 */
	private static Activity device(boolean camera) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		return activity;
	}

	private static Camera camera(ARManager ar) {
		// The camera is reached through the shadow's CameraPreview and then that preview's camera
		// field.
		return ReflectionHelpers.getField(((ShadowARManager) Shadow.extract(ar)).cameraPreview, "camera");
	}

	@Test
	public void initStartsTheCameraPreviewOnlyOnADeviceWithACamera() {
		ARManager ar = new ARManager();
		assertTrue(ar.init(device(true)));
		ShadowCamera camera = shadowOf(camera(ar));
		assertTrue(camera.isPreviewing());
		assertEquals(2, camera.getAddedCallbackBuffers().size());
		// Two callback buffers, each 640 * 480 * 12 / 8 = 460800 bytes, which is a 640x480 preview
		// at 12 bits per pixel.
		assertEquals(640 * 480 * 12 / 8, camera.getAddedCallbackBuffers().get(0).length);

		ARManager unsupported = new ARManager();
		assertFalse(unsupported.init(device(false)));
		// Without a camera, init fails before any GL view is made.
		assertNull(unsupported.mGlView);
	}

	/** The SDK's load step failing with an error code */
	@Implements(QCAR.class)
	public static class ShadowQcarFailingLoad {
		@Implementation
		protected static int load() {
			return -1;
		}
	}

	@Test
	@Config(shadows = ShadowQcarFailingLoad.class)
	public void initFailsWithoutCameraOrViewWhenTheSdkFailsToLoad() {
		ARManager ar = new ARManager();
		// The error code from the load step makes init fail before any view or camera preview
		// exists.
		assertFalse(ar.init(device(true)));
		assertNull(ar.mGlView);
		assertNull(((ShadowARManager) Shadow.extract(ar)).cameraPreview);
	}

	@Test
	public void aTrackableInViewGivesTheTurnedModelviewAndFlippedProjection() {
		ARManager ar = new ARManager();
		ar.init(device(true));
		// Only the size matters here, so a null GL object is enough; the surface is 800x400, an
		// aspect of 2.
		ar.onSurfaceChanged(null, 800, 400);

		// Trackable 3 sits at translation (1, 2, 3) with an identity rotation.
		ShadowARManager.setTrackableInView(3, new Transform(new Vector3f(1, 2, 3)));
		ar.startRenderFrame2();
		assertTrue(ar.mIsTrackableDetected);
		assertEquals(3, ar.mLastTrackableFirstName);
		// The array is column-major: y maps to +z and z maps to -y, which is a 90 degree turn
		// about x. The translation (1, 2, 3) sits in elements 12 to 14.
		assertArrayEquals(new float[] {1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 1, 2, 3, 1}, ar.mModelViewMatrix, 0);
		float[] projection = ar.mProjectionMatrix;
		// Elements 5 and 10 have signs opposite to a plain GL perspective, and element 11 is +1
		// instead of -1.
		assertTrue(projection[5] < 0 && projection[10] > 0);
		assertEquals(1, projection[11], 0);
		// Worked number: with aspect 800 / 400 = 2, the x scale is half the magnitude of the y
		// scale.
		assertEquals(-projection[5] / 2, projection[0], 1e-6);

		ShadowARManager.setTrackableInView(0, null);
		float[] modelview = ar.mModelViewMatrix;
		ar.startRenderFrame2();
		assertFalse(ar.mIsTrackableDetected);
		assertSame(modelview, ar.mModelViewMatrix);
		// With nothing in view the flag clears, but the same array objects stay in place.
		assertSame(projection, ar.mProjectionMatrix);
	}

	@Test
	public void autofocusRunsOnceOnTheHundredAndSecondFrame() {
		ARManager ar = new ARManager();
		ar.init(device(true));
		Camera device = camera(ar);
		// Frames 1 to 101 do not request autofocus.
		for (int frame = 1; frame <= 101; frame++)
			ar.startRenderFrame2();
		assertFalse(shadowOf(device).hasRequestedAutoFocus());

		ar.startRenderFrame2();
		// The 102nd frame requests it.
		assertTrue(shadowOf(device).hasRequestedAutoFocus());
		shadowOf(device).invokeAutoFocusCallback(true, device);
		for (int frame = 0; frame < 200; frame++)
			ar.startRenderFrame2();
		// After 200 more frames the callback still throws, because no autofocus request is
		// pending, so the request was not made again.
		assertThrows(IllegalStateException.class, () -> shadowOf(device).invokeAutoFocusCallback(true, device));
	}
}
