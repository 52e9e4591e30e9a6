/*
 * Checks CameraPreview's rotation of preview buffers and its focus, autofocus and torch controls
 * against Robolectric's shadow camera. Before each test the preview is opened and given
 * parameters. The camera, the buffers and their state array are read by reflection.
 * ShadowCameraPreview counts the frames that are taken and keeps the last one.
 */
package com.qualcomm.QCAR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

	/**
	 * These are values of the previewBufferState array; each buffer has one state.
	 */
	private static final int FREE = 0, IN_QUEUE = 1, LOCKED = 3;

	private CameraPreview preview;
	private Camera camera;

	@Before
	public void openCamera() {
		preview = new CameraPreview(Robolectric.buildActivity(Activity.class).setup().get());
		assertTrue(preview.init());
		preview.setParameters(320, 240, 30, 17, false, 0, 0, 0, 0);
		camera = ReflectionHelpers.getField(preview, "camera");
	}

	@Test
	public void eachFrameIsTakenAndTheBuffersCycle() {
		byte[][] buffers = ReflectionHelpers.getField(preview, "previewBuffer");
		ShadowCameraPreview tracker = Shadow.extract(preview);

		// Worked trace: the first frame is taken, so buffer 0 is LOCKED, buffers 1 and 2 stay
		// queued, and buffer 3 is FREE.
		shadowOf(camera).invokePreviewCallback(buffers[0]);
		assertSame(buffers[0], tracker.lastFrame);
		assertArrayEquals(new int[] {LOCKED, IN_QUEUE, IN_QUEUE, FREE},
				(int[]) ReflectionHelpers.getField(preview, "previewBufferState"));

		// Taking buffer 1 locks it and frees buffer 0, which was locked before. Buffer 3 moves
		// into the queue, so three buffers are again with the camera.
		shadowOf(camera).invokePreviewCallback(buffers[1]);
		assertSame(buffers[1], tracker.lastFrame);
		assertArrayEquals(new int[] {FREE, LOCKED, IN_QUEUE, IN_QUEUE},
				(int[]) ReflectionHelpers.getField(preview, "previewBufferState"));
		// Both callbacks handed a frame over, so the count is 2.
		assertEquals(2, tracker.framesTaken);
		// no newer frame: nothing to take
		assertNull(preview.getImageBuffer());

		// released and set up again: the first frame frees no buffer that the camera holds
		preview.deinit();
		assertTrue(preview.init());
		preview.setParameters(320, 240, 30, 17, false, 0, 0, 0, 0);
		camera = ReflectionHelpers.getField(preview, "camera");
		// The camera and buffers are read again so that the callback feeds the buffer set created
		// by this init.
		buffers = ReflectionHelpers.getField(preview, "previewBuffer");
		shadowOf(camera).invokePreviewCallback(buffers[0]);
		// The state after the first frame matches a fresh start, so deinit left no buffer marked
		// as locked or queued.
		assertArrayEquals(new int[] {LOCKED, IN_QUEUE, IN_QUEUE, FREE},
				(int[]) ReflectionHelpers.getField(preview, "previewBufferState"));
	}

	@Test
	public void focusAndTorchModesNeedTheCameraToSupportThem() {
		Camera.Parameters parameters = camera.getParameters();
		// These supported-mode lists on the shadow parameters decide which requests the preview
		// accepts.
		shadowOf(parameters).setSupportedFocusModes("auto", "fixed", "infinity");
		shadowOf(parameters).setSupportedFlashModes("off", "torch");
		camera.setParameters(parameters);

		// set up in auto: fixed is applied, then auto again
		assertTrue(preview.setFocusMode(1));
		assertEquals("fixed", camera.getParameters().getFocusMode());
		assertTrue(preview.setFocusMode(0));
		assertEquals("auto", camera.getParameters().getFocusMode());
		// one autofocus run at a time; a cancelled one leaves room for the next
		assertTrue(preview.startAutoFocus());
		// A second start while the first run is still pending returns false.
		assertFalse(preview.startAutoFocus());
		assertTrue(preview.stopAutoFocus());
		assertTrue(preview.startAutoFocus());

		assertTrue(preview.setFocusMode(2));
		assertEquals("infinity", camera.getParameters().getFocusMode());
		// With this supported list, modes 3 and 9 both return false.
		assertFalse(preview.setFocusMode(3));
		assertFalse(preview.setFocusMode(9));

		assertTrue(preview.setFlashTorchMode(true));
		assertEquals("torch", camera.getParameters().getFlashMode());
		assertTrue(preview.setFlashTorchMode(false));
		assertEquals("off", camera.getParameters().getFlashMode());

		shadowOf(parameters).setSupportedFlashModes("off");
		camera.setParameters(parameters);
		// Once torch is gone from the supported flash modes, the request fails.
		assertFalse(preview.setFlashTorchMode(true));

		preview.deinit();
		// After deinit there is no camera, so even the auto mode that worked before is refused.
		assertFalse(preview.setFocusMode(0));
	}
}
