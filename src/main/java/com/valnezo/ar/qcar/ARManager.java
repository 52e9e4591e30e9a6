package com.valnezo.ar.qcar;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.qualcomm.QCAR.QCAR;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Bridges the QCAR SDK and the native "armanager" library: startup, camera lifecycle, and
 * per-frame tracking results exposed as public fields.
 */
public class ARManager {
	// libs
	static {
		// A failed load is only logged by loadLibrary, so a missing library shows up later as
		// UnsatisfiedLinkError on the first native call.
		loadLibrary("QCAR");
		loadLibrary("armanager");
	}
	
	
	// vars
	Activity mContext;
	int mProgressValue;
	
	private int mScreenWidth  = 0;
    private int mScreenHeight = 0;

    private int mQCARFlags = 0;
    
	public QCARGLView mGlView;
	boolean mFirstTime = true;
	int time = 0;
	
	public boolean mIsTrackableDetected;
	public int mLastTrackableFirstName = 0;


	public float[] mModelViewMatrix = new float[16]; 
	public float[] mProjectionMatrix = new float[16];
    
	// native methods	
	public native void setVideoBackgroundEnabled(int nEnabled);

	public native int startRenderFrame();

	public native void endRenderFrame();

	public native void updateRendering(int width, int height);

	public native void onQCARInitializedNative();

	public native float[] getModelviewMatrix();

	public native float[] getProjectionMatrix();

	public native int getViewportLeft();

	public native int getViewportTop();

	public native int getViewportWidth();

	public native int getViewportHeight();

	public native void initRendering();

	public native int getOpenGlEsVersionNative();
	    
    private native void deinitApplicationNative();

    private native void initApplicationNative(int nWidth, int nHeight);

    private native void startCamera();

    private native void stopCamera();

    private native boolean setFocusMode(int mode);

    private native boolean autofocus();
	

	private native boolean setFlashEnabled(boolean isEnabled);
	private native void setActivityPortraitMode(boolean isPortrait);
	
    /** Determine whether we should be using an OpenGL ES 2.0 context */
    private int getInitializationFlags() {
    	// 1: OpenGL ES 1.1, 2: OpenGL ES 2.0
    	return getOpenGlEsVersionNative() == 1 ? 1 : 2;
    }
   
    public void onResume() {
        Log.d("CQarActivity", "ImageTargets::onResume");
        
        // QCAR-specific resume operation
        QCAR.onResume();
        
        // time is not reset, so after a resume autofocus fires on the very next frame instead of
        // waiting another 100 frames.
        mFirstTime = true;
        // Start the camera: this is usually handled in onResume but on some
        // devices it needs to be done in onResumeQCAR instead
        startCamera();
    }
    
    public void onPause() {
    	 QCAR.onPause();
         stopCamera();
    }

    public void onDestroy() {
        Log.d("ARManager", "ARManager::onDestroy");
        
        deinitApplicationNative();
        
        QCAR.deinit();

        System.gc();
    }
    
    
    /**
     * Blocks the calling thread until QCAR reports 100 or a negative error code. Returns true only
     * when initialization finished and the camera was started.
     */
    public boolean init(Activity context) {
        mContext = context;
        
        // The flags must be computed before setInitParameters, which receives them.
        mQCARFlags = getInitializationFlags();
        // Fills mScreenWidth/mScreenHeight, which stay 0 until this runs and are passed to
        // initApplicationNative below.
        initApplication();
        QCAR.setInitParameters(mContext, mQCARFlags);

        // QCAR.init() reports progress 0..100 per call, or a negative error code, so it is polled
        // until it leaves that range.
        do {
            mProgressValue = QCAR.init();
        } while (mProgressValue >= 0 && mProgressValue < 100);

        // After the loop the value is either at least 100 or negative, so this tests for success.
        if (mProgressValue > 0) {
            initApplicationNative(mScreenWidth, mScreenHeight);

            int progressValue;
            do {
                // QCAR.load() returns a negative value if
                // an error has occurred
                progressValue = QCAR.load();
            } while (progressValue >= 0 && progressValue < 100);
            if (progressValue < 0) {
                Log.e("QCAR", "Failed to load QCAR.");
                return false;
            }
            
            System.gc();

            onQCARInitializedNative();
            
            startCamera();
            setVideoBackgroundEnabled(0);
            mGlView = new QCARGLView(mContext);
            
            return true;
        } else {
            String logMessage;

            // NOTE: Check if initialization failed because the device is
            // not supported. At this point the user should be informed
            // with a message.
            if (mProgressValue == -2) {
                logMessage = "Failed to initialize QCAR because this device is not supported.";
            } else if (mProgressValue == -3) {
                // No network connection to fetch the camera settings
            	logMessage = "Network connection required to initialize camera settings. Please check your connection and restart the application. If you are still experiencing problems, then your device may not be currently supported.";
            } else {
            	logMessage = "Failed to initialize QCAR.";
            }
        
            Log.e("QCAR", logMessage);
            
            return false;
        }

    }
    
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Call private native function to initialize rendering
        initRendering();
        
        // Call QCAR function to (re)initialize rendering after first use
        // or after OpenGL ES context was lost (e.g. after onPause/onResume):
        QCAR.onSurfaceCreated();
    }
    

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        updateRendering(width, height);
        
        // Call QCAR function to handle render surface size changes:
        QCAR.onSurfaceChanged(width, height);
    }
    
    
    private void initApplication() {
        // Set the screen orientation
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        mContext.setRequestedOrientation(screenOrientation);
        
    	// Configure QCAR for the video background and Portrait/Landscape Mode
        setActivityPortraitMode(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        
        mContext.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

	/**
	 * Returns false instead of throwing, so the static initializer continues even if a library is
	 * absent.
	 */
	public static boolean loadLibrary(String nLibName) {
		try {
			System.loadLibrary(nLibName);
			Log.i("CQarActivity", "Native library lib" + nLibName + ".so loaded");
			return true;
		} catch (UnsatisfiedLinkError ulee) {
			Log.e("CQarActivity", "The library lib" + nLibName + ".so could not be loaded");
		} catch (SecurityException se) {
			Log.e("CQarActivity", "The library lib" + nLibName + ".so was not allowed to be loaded");
		}
		
		return false;
	}
	
	/**
	 * Rotates 90 degrees about X on a column-major matrix: new column 1 = old column 2 and new
	 * column 2 = negated old column 1. Identity becomes Y=(0,0,1,0), Z=(0,-1,0,0). The input is
	 * overwritten too, and a copy is returned.
	 */
	private float[] rotMat(float[] matrix) {
		float[] rt = new float[16];
		for (int i = 0; i < 16; i++) {
			rt[i] = matrix[i];
		}
		
		rt[4]  = matrix[8];
		rt[5]  = matrix[9];
		rt[6]  = matrix[10];
		rt[7]  = matrix[11];
		rt[8]  = -matrix[4];
		rt[9]  = -matrix[5];
		rt[10] = -matrix[6];
		rt[11] = -matrix[7];
		
		for (int i = 0; i < 16; i++) {
			matrix[i] = rt[i];
		}
		return rt;
	}
	private float smoothAfterMarkerLostFactor;
	public void startRenderFrame2() {
    	setFocusMode(0);	// normal mode
    	// Autofocus runs once, on the call where time is 101, i.e. the 102nd frame after start.
    	if (mFirstTime && time > 100) { 
    		autofocus();
    		mFirstTime = false; 
    	}
    	time ++;
  
    	// Call the native function to render the video background:
        mLastTrackableFirstName = startRenderFrame();

        // A positive result means a trackable was found; otherwise both matrices keep their values
        // from the last detected frame.
        if (mLastTrackableFirstName > 0) {
    		mModelViewMatrix = getModelviewMatrix();

    		// Rotate matrix 90 degrees
    		rotMat(mModelViewMatrix);
    		
    		
        	mProjectionMatrix = getProjectionMatrix();
        	
        	//Flip Y and Z axes
        	mProjectionMatrix[5]  *= -1;
        	// Entries 5, 10 and 11 are the Y scale and the two Z depth terms of a column-major
        	// projection.
        	mProjectionMatrix[10] *= -1;
        	mProjectionMatrix[11] *= -1;
        	
        	
        	mIsTrackableDetected = true;
        	
        } else {
        	smoothAfterMarkerLostFactor = 0.1f;
        	mIsTrackableDetected = false;
        }
	}
}
