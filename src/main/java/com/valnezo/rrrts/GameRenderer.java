package com.valnezo.rrrts;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;

import com.valnezo.ar.qcar.ARManager;
import com.valnezo.assets.AssetsManager;
import com.valnezo.bluetooth.BluetoothManager;
import com.valnezo.bluetooth.DataPacket;
import com.valnezo.common.Matrix4Util;
import com.valnezo.common.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * Renders the game and steers its camera: the AR pose is the base, the pads and the tilt (or, on a
 * client, the host's camera) move it. The scene itself is drawn by the native engine.
 */
public class GameRenderer implements GLSurfaceView.Renderer, SensorEventListener {

	public enum SteeringMode { AR_DISABLED, AR_FREELATIVE_B }

	/** pad speeds: scene units and radians per second at full deflection */
	private static final float TRANSLATION_SPEED = 1.0f;
	private static final float ROTATION_SPEED = 1.0f;
	private static final float NEAR_DEPTH = 0.1f;

	GLSurfaceView mView;
	ARManager mARManager;
	boolean mIsServer;
	boolean mIsClient;

	/** camera transforms received from the host, written by GameActivity.onPacketReceived */
	Vector3f mOldClientReceivedCameraPosition = new Vector3f(0, 0, 0);
	Vector3f mNewClientReceivedCameraPosition = new Vector3f(0, 0, 0);
	Quat4f mOldClientReceivedCameraRotation = new Quat4f(0, 0, 0, 1);
	Quat4f mNewClientReceivedCameraRotation = new Quat4f(0, 0, 0, 1);

	private Activity mActivity;
	private Camera mCamera;
	private Timer mTimer = new Timer();
	/** offset steered by the pads, and the world pose sent to clients */
	private CameraTransform mTransform = new CameraTransform();
	/** camera pose from the last AR detection */
	private Vector3f mBasePosition = new Vector3f(0, 0, 0);
	private Quat4f mBaseRotation = new Quat4f(0, 0, 0, 1);

	private float mTranslationX, mTranslationY;
	private float mRotationX, mRotationY;
	private float mTiltX, mTiltY;

	public GameRenderer(Activity activity) {
		mActivity = activity;
	}

	public void startAccelometerFlying() {
		SensorManager sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopAccelometerFlying() {
		SensorManager sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
		mTiltX = 0;
		mTiltY = 0;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		mTiltX = event.values[0] / SensorManager.GRAVITY_EARTH;
		mTiltY = event.values[1] / SensorManager.GRAVITY_EARTH;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void additional3LativeTranslation(float x, float y) {
		mTranslationX = x;
		mTranslationY = y;
	}

	public void stopAdditional3LativeTranslaton() {
		mTranslationX = 0;
		mTranslationY = 0;
	}

	public void additionalGyroRotation(float x, float y) {
		mRotationX = x;
		mRotationY = y;
	}

	public void stopAdditionalGyroRotation() {
		mRotationX = 0;
		mRotationY = 0;
	}

	/**
	 * Called on pause: the GL context goes with it, so the camera is made again in
	 * onSurfaceCreated.
	 */
	public void unload() {
		stopAccelometerFlying();
		stopAdditional3LativeTranslaton();
		stopAdditionalGyroRotation();
		mCamera = null;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		AssetsManager.init(mActivity, gl);
		if (mARManager != null)
			mARManager.onSurfaceCreated(gl, config);
		mCamera = new Camera();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		if (mARManager != null)
			mARManager.onSurfaceChanged(gl, width, height);
		mCamera.setProjMatrixFromViewportSize(width, height, NEAR_DEPTH);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// a frame may still come between unload and the GL view's pause
		if (mCamera == null)
			return;

		mTimer.updateTime(mActivity);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		if (mARManager != null) {
			mARManager.startRenderFrame2();
			if (mARManager.mIsTrackableDetected) {
				mCamera.setProjMatrixFromAR(mARManager.mProjectionMatrix);
				mCamera.setViewMatrixFromAR(mARManager.mModelViewMatrix);
				mCamera.getPosition(mBasePosition);
				mCamera.getRotation(mBaseRotation);
			}
		}

		if (mIsClient && GameActivity.mClientType == 0) {
			mTransform.mPosition.interpolate(mOldClientReceivedCameraPosition,
					mNewClientReceivedCameraPosition, 0.5f);
			mTransform.mRotation.interpolate(mOldClientReceivedCameraRotation,
					mNewClientReceivedCameraRotation, 0.5f);
		} else {
			steer(mTimer.mFrameInterval);
		}

		if (mIsClient && GameActivity.mClientType == 1) {
			mTransform.mWorldPosition.set(mNewClientReceivedCameraPosition);
			mTransform.mWorldRotation.set(mNewClientReceivedCameraRotation);
		} else {
			mTransform.mWorldPosition.add(mBasePosition,
					Matrix4Util.quatRotate(mBaseRotation, mTransform.mPosition));
			mTransform.mWorldRotation.mul(mBaseRotation, mTransform.mRotation);
		}
		mCamera.move(mTransform.mWorldPosition, mTransform.mWorldRotation);

		if (mIsServer)
			BluetoothManager.instance().broadcast(new DataPacket((byte) 1, mTransform), -1);

		if (mARManager != null)
			mARManager.endRenderFrame();
	}

	/**
	 * Integrates the pads and the tilt over one frame: translation x sideways and y forward in the
	 * offset's own frame, rotation x about the vertical axis and y about the sideways axis.
	 */
	private void steer(float seconds) {
		float distance = TRANSLATION_SPEED * seconds;
		Vector3f step = new Vector3f((mTranslationX + mTiltX) * distance, 0,
				(mTranslationY + mTiltY) * distance);
		mTransform.mPosition.add(Matrix4Util.quatRotate(mTransform.mRotation, step));

		float angle = ROTATION_SPEED * seconds;
		Quat4f turn = new Quat4f();
		turn.set(new AxisAngle4f(0, 1, 0, -mRotationX * angle));
		mTransform.mRotation.mul(turn);
		turn.set(new AxisAngle4f(1, 0, 0, -mRotationY * angle));
		mTransform.mRotation.mul(turn);
		mTransform.mRotation.normalize();
	}
}
