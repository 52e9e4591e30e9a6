/*
 * Measures the time between successive calls, meant as one call per frame, and counts frames per
 * second. Each time at least one second has accumulated, it hands the count to the UI thread,
 * which shows it in a text view or, failing that, logs it.
 */
package com.valnezo.common;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

public class Timer
{
protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";


	    private float mTimeInThisFrame = 0;
	    public int mFps = 0;
	    public int mFramesInThisSecond = 0;
	    public float mFrameInterval;
	    float mMsPerFrame;
	    /**
	     * Starts at 0, so the first call treats the whole uptime as one interval and reports at
	     * once.
	     */
	    long mLastTime;
	    int mFrames;
	    private TextView mFpsText;
	    public void updateTime(Activity theScreen)
	    {
	        long newTime = SystemClock.uptimeMillis();
	        // milliseconds to seconds
	        mFrameInterval = (newTime - mLastTime) / 1000f;
	        mLastTime = newTime ;
	    	
	        this.mTimeInThisFrame += mFrameInterval;
	        mFramesInThisSecond++;
	        // Resetting to 0 drops the overshoot, e.g. 1.02 s accumulated loses 0.02 s toward the
	        // next second.
	        if (mTimeInThisFrame >= 1)
	        {
	            this.mTimeInThisFrame = 0;
	            this.mFps = mFramesInThisSecond;
	            mFramesInThisSecond = 0;
	            // TextView may only be touched on the UI thread; the Runnable reads mFps when it
	            // runs, so it can show a later value.
	            theScreen.runOnUiThread(new Runnable(){
	                    public void run()
	                    {
	                    	if (mFpsText!=null)
	                    		mFpsText.setText("fps: " +mFps);
	                    	else
	                    		Log.d("RRR", "fps: "+mFps);
	                    }} );
	        }
	    }
}
