package com.qualcomm.QCAR;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Owns the camera and moves NUM_BUFFERS preview buffers through FREE, IN_QUEUE, READY and LOCKED.
 * The camera thread fills buffers in onPreviewFrame and the native side takes them through
 * getImageBuffer. Both run under this object's monitor.
 */
public class CameraPreview implements Camera.PreviewCallback 
{
	private static final String LOGTAG = "QCAR";
	
	private int[]           supportedPreviewSizes;

	// Flags for camera features
	private static final int CAMERAFEATURES_ON   = 0;
	private static final int CAMERAFEATURES_OFF  = 1;
	private static final int CAMERAFEATURES_NONE = 2;
	
	// Camera preview format codes
	private static final int CAMERAFORMAT_YUV420NV21  = 17;
	private static final int CAMERAFORMAT_YUV420YV12  = 842094169;
	private static final int CAMERAFORMAT_YV12_AS_NV21 = -17;
	private static final int CAMERAFORMAT_RGB565      = 4;
	
	// Camera field variables
	private Activity 		activity;
	private Camera 			camera;
	private SurfaceHolder 	surfaceHolder;
	private int 			doAutofocus = CAMERAFEATURES_NONE;
	private int 			doFlash = CAMERAFEATURES_NONE;
	private int 			previewHeight = -1;
	private int 			previewWidth = -1;
	private int 			previewFramerate = -1;
	private int 			previewFormat = -1;
	private boolean 		doRotate = false;
	
	// Camera image buffer management
	private static final int 	NUM_BUFFERS = 4;
	/**
	 * At most one buffer is READY (bufferReadyIndex) and at most one is LOCKED
	 * (bufferLockedIndex). Each slot is either a valid index or this value.
	 */
	private static final int 	_BUFFERINDEX_INVALID_ = -1;
	private static final int 	BUFFERSTATE_FREE	   = 0;
	private static final int 	BUFFERSTATE_IN_QUEUE   = 1;
	private static final int 	BUFFERSTATE_READY      = 2;
	private static final int 	BUFFERSTATE_LOCKED     = 3;

	// Buffers for storing incoming frames
    private byte[][] previewBuffer;
    private int[]    previewBufferState;
	
	// Reflection methods
	private Method 	_addCallbackBufferFunc;
	private Object[] _addCallbackBufferArgs;
	
	// Buffer state handling
	private int 	bufferReadyIndexPrev = _BUFFERINDEX_INVALID_;
	private int 	bufferReadyIndex     = _BUFFERINDEX_INVALID_;
	private int 	bufferLockedIndex    = _BUFFERINDEX_INVALID_;
	
	/**
	 * Indices in the order their buffers were handed to the camera. onPreviewFrame takes the head
	 * as the buffer just filled, so every add must follow its _addCallbackBuffer call in the same
	 * order.
	 */
	Vector<Integer> previewBufferIndexQueue = new Vector<Integer>();

	// Auto focus support
	private static final int FOCUS_MODE_AUTO      = 0;
	private static final int FOCUS_MODE_FIXED     = 1;
	private static final int FOCUS_MODE_INFINITY  = 2;
	private static final int FOCUS_MODE_MACRO     = 3;
	private int currentFocusMode = FOCUS_MODE_FIXED;
	
	// Set while an autofocus run is in progress
	private boolean isFocusing = false;
	
	
	// Initialize preview callback:
	public CameraPreview(Activity nActivity)
	{
		// For the moment we always enable autofocus
		doAutofocus = CAMERAFEATURES_ON;
		// For the moment we always enable flash (torch mode) support
		doFlash 	= CAMERAFEATURES_ON;
		
		activity = nActivity;
		surfaceHolder = null;
		
		checkPermission();
	}
	
	private boolean checkPermission() {
		
		boolean hasSufficientPermission = false;
		
		if (activity != null)
		{
			PackageManager pm = activity.getPackageManager();
			if (pm != null)
			{
				try
				{
					int hasPerm = pm.checkPermission(android.Manifest.permission.CAMERA, activity.getPackageName());
					if (hasPerm == PackageManager.PERMISSION_GRANTED)
					{
						hasSufficientPermission = true;
					}
					else
					{
						Log.e(LOGTAG, "Connection to camera service failed, camera permission in manifest file may be missing");
					}
				}
				catch (Exception ex)
				{
					Log.w(LOGTAG, "Failed to query camera permission");
				}
			}
		}
		
		return hasSufficientPermission;
	}

	
	
	public void setSurfaceHolder(SurfaceHolder nSurfaceHolder)
	{
		surfaceHolder = nSurfaceHolder;
	}
	
	
	
	public void setPreviewDisplay()
	{
		try
		{
			if (camera != null)
				camera.setPreviewDisplay(surfaceHolder);
		}
		catch(IOException e)
		{
			Log.e(LOGTAG, "Failed to set preview display for Camera");
		}
	}
	
	

	
	public int getWidth()
	{
		return previewWidth;
	}
	
	
	
	public int getHeight()
	{
		return previewHeight;
	}
	
	
	
	public boolean getDoRotate()
	{
		return doRotate;
	}
	
	
	
	// This is called with a buffer listener attached
	public void onPreviewFrame(byte[] nCapturedBuffer, Camera nCam)
    {
		// An unconsumed READY buffer is remembered here so it can be freed if the new frame is
		// taken. Only the newest frame stays available.
		synchronized (this) 
		{
			bufferReadyIndexPrev = bufferReadyIndex;
			
			try 
			{
				bufferReadyIndex = previewBufferIndexQueue.firstElement();
				previewBufferIndexQueue.removeElementAt(0);
			}
			catch (Exception e)
			{
				// With an empty queue no state changes and newFrameAvailable is not called.
				bufferReadyIndex    = _BUFFERINDEX_INVALID_;
			}
			
			if (bufferReadyIndex != _BUFFERINDEX_INVALID_)
			{
				try 
				{
					// release buffer that was just locked
					if (bufferReadyIndexPrev != _BUFFERINDEX_INVALID_)
					{
						previewBufferState[bufferReadyIndexPrev] = BUFFERSTATE_FREE;
					}
					previewBufferState[bufferReadyIndex] = BUFFERSTATE_READY;
					
					// check for next buffer free
					int freeBufferIndex = getFirstBufferIndexWithState(BUFFERSTATE_FREE);
					// Keeps at least one buffer with the camera. When none is free, an IN_QUEUE
					// buffer is handed over again but not added to the index queue a second time.
					if (freeBufferIndex >= 0)
					{
						previewBufferState[freeBufferIndex] = BUFFERSTATE_IN_QUEUE;					
						_addCallbackBuffer(previewBuffer[freeBufferIndex]);
						// Store buffer so it is available in next callback
						previewBufferIndexQueue.add(freeBufferIndex);
					}
					else
					{
						int inQueueIndex = getFirstBufferIndexWithState(BUFFERSTATE_IN_QUEUE);
						if (inQueueIndex >= 0)
						{
							_addCallbackBuffer(previewBuffer[inQueueIndex]);
							
							debugBufferStatus("noFreeBuffers");
						}
					}
					
					// Called only after the states are updated and while the monitor is held, so a
					// getImageBuffer call from the notification sees the READY buffer.
					newFrameAvailable();
				}
				catch (Exception e)
                {
					// In case of exception we simply don't do any buffer handling
                	
                }
			}
		}
    }
	
	

	// Works with a buffer listener attached
	synchronized public byte[] getImageBuffer()
    {
		// Returns null when no new frame arrived since the last call. The returned array stays
		// LOCKED only until the next successful call, which frees it.
		if (bufferReadyIndex == _BUFFERINDEX_INVALID_)
			return null;
		
		// Release previous locked buffer
		if (bufferLockedIndex != _BUFFERINDEX_INVALID_)
		{
			// Release buffer that was locked
			previewBufferState[bufferLockedIndex] = BUFFERSTATE_FREE;
		}

		// Lock buffer on the java side:
		previewBufferState[bufferReadyIndex] = BUFFERSTATE_LOCKED;
		bufferLockedIndex = bufferReadyIndex;
		bufferReadyIndex  = _BUFFERINDEX_INVALID_;

		return previewBuffer[bufferLockedIndex];
    }



 	/**
	 * Turn the torch on or off.
	 * @param on set to true to turn the torch mode on or false to turn it off
	 * @return true if the operation has succeeded
	 */
	public boolean setFlashTorchMode(boolean on)
	{
		// Returns false without a camera, when doFlash is not CAMERAFEATURES_ON, or when the
		// camera lists no torch mode.
		boolean status = false;
		
		if (camera != null)
		{
			switch (doFlash)
			{
				case CAMERAFEATURES_OFF:
					break;
					
				case CAMERAFEATURES_ON:
				{
					Camera.Parameters cParms = camera.getParameters();
					if (cParms.getSupportedFlashModes() != null)
					{
						if (cParms.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))
						{
							// Turns the torch on or off as requested
							String currentMode = cParms.getFlashMode();
							if (on)
							{
								if (!currentMode.equals(Camera.Parameters.FLASH_MODE_TORCH))
									cParms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							}
							else
							{
								if (!currentMode.equals(Camera.Parameters.FLASH_MODE_OFF))
									cParms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							}
							camera.setParameters(cParms);
							status = true;
						}
					}
					break;
				}
				
				default:
					break;
			}
		}
		
		return status;
	}
    
    /**
     * Open the camera, retrying for a while if it is not available
     * @return true if the operation has succeeded
     */
    public boolean init()
    {
    	// The counter goes 4, 3, 2, 1, 0, -1, giving six open attempts with 250 ms waits after the
    	// first four, about 1 s of waiting in all.
    	int retries = 4;
    	boolean nocameralock;
    	
    	// Try to get the camera
    	// If the camera is busy, keep trying a few times with a short
    	// wait in between
    	
    	do 
    	{		
    		try {
    			camera = Camera.open();
    			nocameralock = (camera == null);
    		} catch (RuntimeException e) {
				// Thrown if the camera could not be opened
    			nocameralock = true;
			}
    		
    		if (nocameralock)
    		{
				if (retries > 0)
				{
	    			try {
	    				synchronized (this)
	    				{
	    					// wait() must hold this monitor. It also lets notify wake the retry
	    					// early. An interrupt only ends one wait.
	    					this.wait(250);
	    				}
					} catch (InterruptedException e) {					
					}
				}
				
				if (retries < 0)
					break;
				
				retries = retries - 1;
    		}
    		else
    		{
				// We got the camera OK
    			break;
    		}
    		
    	} while (true);
   		
    	
    	if (camera == null)
    	{	    		
	    	Log.e(LOGTAG, "Connection to camera service failed, camera may be used by another process or camera permission in manifest file may be missing");
	    	return false;
    	}
        
        return true;
    }
    
    /**
     * Release the camera and the preview buffers
     * @return true if the operation has succeeded
     */
    public boolean deinit()
    {
    	// Make sure we really clean up and release
    	// the camera, otherwise later on we wont be able to
    	// retrieve it again!
    	if (camera == null)
    		return false;
    	
    	// camera is set to null even if release throws, so init can open it again.
    	try 
    	{
    		camera.release();
		} 
    	catch (Exception e)
		{
		    Log.e(LOGTAG, "Error occurred while releasing camera");
		}
    	
        camera = null;
         
        // The buffers are rebuilt by the next applyParameters, so getImageBuffer and the buffer
        // search need setParameters after a new init.
        previewBuffer = null;
        previewBufferState = null;
        bufferReadyIndex = bufferLockedIndex = _BUFFERINDEX_INVALID_;
        System.gc();
        
        return true;
    }
    
    /**
     * Start the camera previewing
     * @return true if the operation has succeeded
     */
	public boolean start()
	{
		if (camera != null)
		{
	        try 
	        {
	            camera.startPreview();
	            return true;
	        } 
	        catch (Exception e) 
	        {
	            Log.e(LOGTAG, "Failed to start camera preview");
	        }
	    }
		
	    return false;
	}
	

	/**
	 * Stop the camera previewing
	 * @return true if the operation has succeeded
	 */
	public boolean stop()
	{
		if (camera != null)
		{
	        try 
	        {
	            camera.stopPreview();
	            return true;
	        } 
	        catch (Exception e) 
	        {
	            Log.e(LOGTAG, "Failed to stop camera preview");
	        }
	    }
		
	    return false;		
	}
	
	
	/**
	 * Generates and returns an array of width & height integer pairs in the format 
	 * w0,h0,w1,h1,... containing the valid sizes (i.e. acceptable to 
	 * Camera.Parameters.setPreviewSize()) that can be used for camera previewing
	 * @return the array of values
	 */
	public int[] getSupportedPreviewSizes()
	{
		// Built once and then returned from the cache on later calls. Returns null without a
		// camera or when parameters cannot be read.
		if (camera != null)
		{
			if (supportedPreviewSizes != null)
			{
				return supportedPreviewSizes;
			}
			else
			{
				Camera.Parameters cParms;
				
				try
				{
					cParms = camera.getParameters();
				}
				catch (Exception e)
				{
					return null;
				}
				
				// Build up the array for the caller
				List<Camera.Size> previews = cParms.getSupportedPreviewSizes();
				// Two ints per size, for example 640x480 and 320x240 give {640, 480, 320, 240}.
				supportedPreviewSizes = new int[previews.size() * 2];
				ListIterator<Camera.Size> iterSizes = previews.listIterator();
				int num = 0;
				
				while(iterSizes.hasNext())
				{
					Camera.Size s = iterSizes.next();
					supportedPreviewSizes[num*2] = s.width;
					supportedPreviewSizes[num*2+1] = s.height;
					
					num++;
				}
				
				return supportedPreviewSizes;
			}
		}
		
		return null;
	}	
	
	
	/**
	 * Store the camera preview parameters and apply them to the camera,
	 * initialising the preview buffers
	 * @param nPreviewWidth  the desired preview width
	 * @param nPreviewHeight the desired preview height
	 * @param nPreviewFramerate the desired preview framerate in frames per second
	 * @param nPreviewFormat a value corresponding to one of the CAMERAFORMAT_* constants in this file
	 * @param nDoNotRotateIfPortrait do not rotate the camera image if the device is in portrait mode
	 * @param nDoAutofocus one of:  CAMERAFEATURES_ON, CAMERAFEATURES_OFF or CAMERAFEATURES_NONE
	 * @param nDoFlash one of:  CAMERAFEATURES_ON, CAMERAFEATURES_OFF or CAMERAFEATURES_NONE
	 * @param nDoWhiteBalance not used
	 * @param nDoExposure not used
	 */
	public void setParameters(int nPreviewWidth, int nPreviewHeight, int nPreviewFramerate, int nPreviewFormat, boolean nDoNotRotateIfPortrait, // preview
            int nDoAutofocus, int nDoFlash, int nDoWhiteBalance, int nDoExposure)  // capture           					  
	{
		// Stored even when no camera is open. applyParameters then returns false, and the result
		// is ignored here.
		previewWidth     = nPreviewWidth;
		previewHeight    = nPreviewHeight;
		previewFramerate = nPreviewFramerate;
		previewFormat    = nPreviewFormat;
		
       	doAutofocus = nDoAutofocus;
       	doFlash = nDoFlash;
		
		// YV12 requested as NV21 is handled as plain NV21
		if (previewFormat == CAMERAFORMAT_YV12_AS_NV21)
		{
			previewFormat = CAMERAFORMAT_YUV420NV21;
		}
	   	
	   	// See whether we're in portrait mode
	   	boolean isPortrait = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	   	
	   	// Rotate only in portrait mode, unless asked not to
		doRotate = isPortrait && !nDoNotRotateIfPortrait;
		
		// Rotation depends on the orientation requested by the activity, not the one the device is
		// in.
		applyParameters();
	}
	
	
	
	/**
	 * Order matters: the camera parameters are applied first, then the buffers are allocated, the
	 * index queue is cleared, the reflection hooks are resolved, buffers are queued, and the
	 * callback is installed last. If setParameters throws, the method returns before any buffer is
	 * replaced.
	 */
	private boolean applyParameters()
	{
		if (camera == null)
			return false;

		Camera.Parameters cParms;
		
   		try
   		{
   			cParms = camera.getParameters();
		}
   		catch (Exception e)
		{
	    	Log.e(LOGTAG, "Unable to get camera parameters");
	    	return false;
		}
		
    	// Log the available focus modes
    	try
    	{
	    	String focusString = "";
	    	List<String> focusList = cParms.getSupportedFocusModes();
	    	for (String currString : focusList)
	    	{
		    	focusString += currString + ", ";
	    	}
	    	Log.d(LOGTAG, "Supported focus modes : " + focusString);
		}
    	catch (Exception e)
		{
    		Log.e(LOGTAG, "Unable to get supported focus modes");
		}

    	// Log the available flash modes
    	try
    	{
	    	String flashString = "";
	    	List<String> flashList = cParms.getSupportedFlashModes();
	    	for (String currString : flashList)
	    	{
		    	flashString += currString + ", ";
	    	}
	    	Log.d(LOGTAG, "Supported flash modes : " + flashString);
		}
    	catch (Exception e)
		{
    		Log.e(LOGTAG, "Unable to get supported flash modes");
		}
    	
    	// Install requested preview resolution & framerate
		cParms.setPreviewSize(previewWidth, previewHeight);
		cParms.setPreviewFrameRate(previewFramerate);

		// Change the orientation
		if (doRotate)
		{
			// Uses setRotation(90) only when the display orientation cannot be set through
			// reflection.
			if (setDisplayOrientation() == false)
				cParms.setRotation(90);
		}
		
		// CAMERAFEATURES_NONE leaves the camera's focus mode as it is.
		if (doAutofocus == CAMERAFEATURES_ON)
		{
			cParms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			currentFocusMode = FOCUS_MODE_AUTO;
		}
		else if (doAutofocus == CAMERAFEATURES_OFF)
		{
			cParms.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
			currentFocusMode = FOCUS_MODE_INFINITY;
		}
		
		
		if (doFlash != CAMERAFEATURES_NONE)
		{
			// For the moment we set flash to OFF as default
			cParms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}		
		
		try
		{
			camera.setParameters(cParms);
		}
		catch (Exception e)
		{
	    	return false;
		}
		
		// Read the parameters back after setting them
		cParms = camera.getParameters();
 
		// Go ahead and initialise the preview buffer queue
		
		PixelFormat pf = new PixelFormat();
		// Size comes from the requested width and height. Multiplying before the division keeps
		// fractional byte depths, for example NV21 at 12 bits: 640*480*12/8 = 460800 bytes.
		PixelFormat.getPixelFormatInfo(previewFormat, pf);
		
		// Allocate enough buffers and buffer local storage
		int bufSize = previewWidth * previewHeight * pf.bitsPerPixel / 8;
		// Fresh arrays replace any earlier ones, so all states start FREE. deinit has cleared the
		// ready and locked indices.
		previewBuffer = new byte[NUM_BUFFERS][];
		previewBufferState = new int[NUM_BUFFERS];

        
		for (int i = 0; i < NUM_BUFFERS; ++i)                	            	
		{       	    	       	
			// Create buffer
            previewBuffer[i] = new byte[bufSize];            
            previewBufferState[i] = BUFFERSTATE_FREE;            
		}
		
    	// Make sure we don't have any buffers queues before we start enqueueing new buffers
        previewBufferIndexQueue.removeAllElements();

		// Must run before the first _addCallbackBuffer. It allocates _addCallbackBufferArgs, and
		// the write into that array is outside any try.
		initCameraCallback();
		
		// Preload two image buffers
		_addCallbackBuffer(previewBuffer[0]);
    	_addCallbackBuffer(previewBuffer[1]);	    	

    	// Store buffer so it is available in next callback
    	previewBufferIndexQueue.add(0);
    	previewBufferIndexQueue.add(1);    	
    	
        // set buffer as in queue
        previewBufferState[0] = BUFFERSTATE_IN_QUEUE;
        previewBufferState[1] = BUFFERSTATE_IN_QUEUE;
        
        // Installed after two buffers are queued, so the first frame already has its index at the
        // head of the queue. Buffers 2 and 3 stay FREE as spares.
        _setPreviewCallbackWithBuffer(this);
	    
		System.gc();
		
    	Log.d(LOGTAG, "CameraPreview: Initializing camera capturing finished");
    	
    	return true;   	
	}
	

	
    /**
     * Returns true when no rotation is wanted or when 90 degrees was applied through reflection.
     * Returns false when the method is absent or the call throws.
     */
    private boolean setDisplayOrientation() 
    {
    	boolean setOrientation = true;
        if(doRotate)
        {
        	setOrientation = false;
	        Method _setDisplayOrientationFunc = null;
	        
	        try 
	        {
		        // Check whether the method is available
	        	Class<?> cameraClass = Class.forName("android.hardware.Camera");
		        @SuppressWarnings("rawtypes")
				Class[] partypes = new Class[1];
		        partypes[0] = int.class;
	        	_setDisplayOrientationFunc = cameraClass.getMethod("setDisplayOrientation", partypes);
	        	setOrientation = true;
	        }
	        catch (Exception e) 
			{
	        	// Method not available
			}
	        
	        if (setOrientation)
	        {
		        try
		        {
			        Object[] _setDisplayOrientationArgs = new Object[1];
			        // Set the requested  orientation
		        	_setDisplayOrientationArgs[0] = Integer.valueOf(90);
		            _setDisplayOrientationFunc.invoke(camera, _setDisplayOrientationArgs);
		        }
		        catch (Exception e) 
				{
		        	setOrientation = false;
				}			        
	        }
        }
        
        return setOrientation;
    }    
    

   /**
    * Looked up by reflection so this class still loads where Camera lacks the method. If lookup
    * fails, the method stays null and every _addCallbackBuffer call does nothing.
    */
   private void initCameraCallback()
   {
	   try 
	   {
		   _addCallbackBufferArgs = new Object[1];
		   
		   // Check whether the method is available
		   Class<?> cameraClass = Class.forName("android.hardware.Camera");
		   @SuppressWarnings("rawtypes")
		   Class[] partypes2 = new Class[1];            
		   partypes2[0] = (new byte[1]).getClass();
		   _addCallbackBufferFunc = cameraClass.getMethod("addCallbackBuffer", partypes2);
	   }
	   catch (Exception e) 
	   {
		   // Method not available
	   }
   }
	    
    

   /**
    * Reuses one argument array, so calls must not overlap.
    */
   private void _addCallbackBuffer(byte[] nBuffer)
   {
       _addCallbackBufferArgs[0] = nBuffer;
       
       try 
       {
           _addCallbackBufferFunc.invoke(camera, _addCallbackBufferArgs);
       }
       catch (Exception e) 
       {
       }
   }    
   
   
   
   @SuppressWarnings("rawtypes")
   private void _setPreviewCallbackWithBuffer(Camera.PreviewCallback nPreviewCB)
   {
       try 
       {
           // Check whether the method is available
           Class<?> cameraClass = Class.forName("android.hardware.Camera");
           Method _setPreviewCallbackWithBufferFunc = null;
           Method[] methodList = cameraClass.getMethods();
           
           for (int i = 0; i < methodList.length; i++) 
           {
               Method m = methodList[i];
               // Matches by name only and takes the first method with that name.
               if (m.getName().compareTo("setPreviewCallbackWithBuffer") == 0) 
               {
                   _setPreviewCallbackWithBufferFunc = m;
                   break;
               }
           }
           
           // if method "setPreviewCallbackWithBuffer" is available, call it
           if (_setPreviewCallbackWithBufferFunc != null) 
           {
        	   Object[] arglist = new Object[1];
        	   arglist[0] = nPreviewCB;
        	   
        	   _setPreviewCallbackWithBufferFunc.invoke(camera, arglist);
           }
       }
       catch (Exception e)
       {
           // Method not available
       }
   }
   
   
   
   // Debug hook for the buffer states; currently does nothing
   private void debugBufferStatus(String codeLocation)
   {
	   for (int i = 0; i < NUM_BUFFERS; ++i)
       {
	   }
   }
   
   
   // Finds the index of the first buffer with a matching buffer state
   // Buffers are searched in order and the first match is returned
   // Returns _BUFFERINDEX_INVALID_ if no match is found
   private int getFirstBufferIndexWithState(int nBufferState)
   {
	   // Requires previewBufferState from applyParameters.
	   for (int i = 0; i < NUM_BUFFERS; ++i)
       {
		   if (previewBufferState[i] == nBufferState)
			   return i;
	   }
	   
	   return _BUFFERINDEX_INVALID_;
   }  
   
   
   
   /**
    * Implemented in native code. It is invoked with this object's monitor held.
    */
   private native void newFrameAvailable();


	/**
	 * Start auto focus 
	 * @return true if the operation has succeeded
	 */
	public boolean startAutoFocus()
	{
		boolean status = false;
		
		// Starts only in FOCUS_MODE_AUTO and when no earlier run is pending. isFocusing is cleared
		// by the completion callback, or by stopAutoFocus, after which no callback comes.
		if (camera != null && !isFocusing && doAutofocus != CAMERAFEATURES_NONE
					&& doAutofocus != CAMERAFEATURES_OFF)
		{
			Camera.Parameters cParms = camera.getParameters();
			if (cParms.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				isFocusing = true;
				camera.autoFocus(new Camera.AutoFocusCallback() {
					
					public void onAutoFocus(boolean success, Camera camera) {
						Log.d(LOGTAG, "Auto Focus complete!!! We were " + (success?"":"not ") + "successfull.");
						isFocusing = false; 
					}
				}); 
				
				status = true;
			}
		}
		
		return status;
	}

	/**
	 * Cancel a running auto focus
	 * @return true if the operation has succeeded.
	 */
	public boolean stopAutoFocus()
	{
		boolean status = false;
		
		// Returns true whenever focus is configurable, even if no run was active.
		if (doAutofocus != CAMERAFEATURES_NONE && camera != null)
		{
			camera.cancelAutoFocus();
			isFocusing = false;
			status = true;
		}
		
		return status;
	}

	public boolean setFocusMode(int afMode)
	{
		boolean status = true;
		Camera.Parameters cParms;
		// A mode equal to currentFocusMode returns true without touching the camera. Valid modes
		// are FOCUS_MODE_AUTO through FOCUS_MODE_MACRO, 0 to 3. Any other value returns false.
		if (afMode != currentFocusMode)
		{
			if (doAutofocus != CAMERAFEATURES_NONE && camera != null)
			{
				cParms = camera.getParameters();
				List<String> supportedFocusModes = cParms.getSupportedFocusModes();
				
				switch (afMode)
				{
					// When doAutofocus is CAMERAFEATURES_ON, auto mode is set without checking the
					// supported list.
					case FOCUS_MODE_AUTO:
						// with autofocus turned off, auto mode must be supported by the camera
						if (doAutofocus == CAMERAFEATURES_OFF && !supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
							return false;
						cParms.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
						break;
					case FOCUS_MODE_FIXED:
						// only allow fixed setting if supported
						if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
							return false;
						cParms.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_FIXED);
						break;
					case FOCUS_MODE_INFINITY:
						// only allow infinity setting if supported
						if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
						{
							cParms.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY);
						} else
							return false;
						break;
					case FOCUS_MODE_MACRO:
						// only allow macro setting if supported
						if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
							cParms.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_MACRO);
						 else 
							return false;
						break;
					default:
						return false;
				}
				camera.setParameters(cParms); 
				currentFocusMode = afMode;
			}
			else
			{
				status = false;
			}
		}
		
		return status;
	}
	
}
