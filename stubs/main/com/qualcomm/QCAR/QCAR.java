// Stand-in for the AR SDK's Java class com.qualcomm.QCAR.QCAR, which can't be had here. It keeps
// the state that its calls set and reports a device without a camera as not supported.
package com.qualcomm.QCAR;

import android.app.Activity;
import android.content.pm.PackageManager;

public class QCAR {

	/** what init() returns when the device can't run the tracker */
	public static final int INIT_DEVICE_NOT_SUPPORTED = -2;

	static Activity sActivity;
	static int sFlags;
	static boolean sInitialized;
	static boolean sResumed;
	static boolean sSurfaceCreated;
	static int sSurfaceWidth;
	static int sSurfaceHeight;

	public static void setInitParameters(Activity activity, int flags) {
		sActivity = activity;
		sFlags = flags;
	}

	/** Progress in one step: 100 when done, or the error code. */
	public static int init() {
		if (!sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			return INIT_DEVICE_NOT_SUPPORTED;
		sInitialized = true;
		return 100;
	}

	public static int load() {
		return 100;
	}

	public static void onResume() {
		sResumed = true;
	}

	public static void onPause() {
		sResumed = false;
	}

	public static void deinit() {
		sInitialized = false;
		sActivity = null;
	}

	public static void onSurfaceCreated() {
		sSurfaceCreated = true;
	}

	public static void onSurfaceChanged(int width, int height) {
		sSurfaceWidth = width;
		sSurfaceHeight = height;
	}
}
