// Stand-in for the native library libarmanager (over libQCAR): ARManager's native methods. The
// camera is opened through the project's CameraPreview as the SDK does; what the tracker sees is
// the trackable that the start or a test puts in view with setTrackableInView.
package com.valnezo.ar.qcar;

import com.qualcomm.QCAR.CameraPreview;
import com.valnezo.common.Matrix4Util;
import com.valnezo.common.Transform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import javax.vecmath.Matrix4f;

@Implements(ARManager.class)
public class ShadowARManager {

	private static final int NV21 = 17;
	private static final float FIELD_OF_VIEW = 60f;

	private static int sTrackableId;
	private static Transform sTrackablePose;

	@RealObject
	private ARManager realManager;

	public CameraPreview cameraPreview;
	public int screenWidth, screenHeight;
	public boolean portrait;
	public boolean trackerReady;
	public boolean videoBackgroundEnabled;
	public int viewportWidth, viewportHeight;
	public int framesEnded;

	/** The trackable the camera sees from now on, and its pose; id 0 for none. */
	public static void setTrackableInView(int id, Transform pose) {
		sTrackableId = id;
		sTrackablePose = pose;
	}

	@Resetter
	public static void reset() {
		setTrackableInView(0, null);
	}

	@Implementation
	protected int getOpenGlEsVersionNative() {
		return 2;
	}

	@Implementation
	protected void initApplicationNative(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	@Implementation
	protected void deinitApplicationNative() {
		screenWidth = 0;
		screenHeight = 0;
	}

	@Implementation
	protected void setActivityPortraitMode(boolean isPortrait) {
		portrait = isPortrait;
	}

	@Implementation
	protected void startCamera() {
		// init and the first onResume both start it
		if (cameraPreview != null)
			return;
		cameraPreview = new CameraPreview(realManager.mContext);
		cameraPreview.init();
		cameraPreview.setParameters(640, 480, 30, NV21, false, 0, 0, 0, 0);
		cameraPreview.start();
	}

	@Implementation
	protected void stopCamera() {
		if (cameraPreview == null)
			return;
		cameraPreview.stop();
		cameraPreview.deinit();
		cameraPreview = null;
	}

	@Implementation
	protected boolean setFocusMode(int mode) {
		return cameraPreview != null && cameraPreview.setFocusMode(mode);
	}

	@Implementation
	protected boolean autofocus() {
		return cameraPreview != null && cameraPreview.startAutoFocus();
	}

	@Implementation
	protected boolean setFlashEnabled(boolean isEnabled) {
		return cameraPreview != null && cameraPreview.setFlashTorchMode(isEnabled);
	}

	@Implementation
	protected void initRendering() {
		viewportWidth = 0;
		viewportHeight = 0;
	}

	@Implementation
	protected void updateRendering(int width, int height) {
		viewportWidth = width;
		viewportHeight = height;
	}

	@Implementation
	protected int getViewportLeft() {
		return 0;
	}

	@Implementation
	protected int getViewportTop() {
		return 0;
	}

	@Implementation
	protected int getViewportWidth() {
		return viewportWidth;
	}

	@Implementation
	protected int getViewportHeight() {
		return viewportHeight;
	}

	@Implementation
	protected void setVideoBackgroundEnabled(int enabled) {
		videoBackgroundEnabled = enabled != 0;
	}

	@Implementation
	protected void onQCARInitializedNative() {
		trackerReady = true;
	}

	@Implementation
	protected int startRenderFrame() {
		return trackerReady ? sTrackableId : 0;
	}

	@Implementation
	protected float[] getModelviewMatrix() {
		float[] m = new float[16];
		sTrackablePose.getOpenGLMatrix(m);
		return m;
	}

	@Implementation
	protected float[] getProjectionMatrix() {
		Matrix4f projection = new Matrix4f();
		Matrix4Util.perspective(projection, FIELD_OF_VIEW,
				viewportHeight == 0 ? 1f : viewportWidth / (float) viewportHeight, 0.1f, 100f);
		return Matrix4Util.get(projection);
	}

	@Implementation
	protected void endRenderFrame() {
		framesEnded++;
	}
}
