/*
 * Places a camera or bitmap preview view next to the app's GLSurfaceView and paces that view's
 * rendering. init picks a mode and builds the background view on the UI thread. onResume finds the
 * GLSurfaceView by walking the window's view tree, inserts the background view right after it and
 * applies centring and offset. onPause detaches the view and shuts the executor down. Rendering is
 * switched to on-request mode: requestRender only sets a flag that a periodic watcher task turns
 * into GLSurfaceView.requestRender, and a fixed-rate runner fills in frames when no request
 * arrived, the tasks sharing state through atomic flags and this object's lock.
 */
package com.qualcomm.QCAR;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// Manages the video background
public class BackgroundSurfaceManager
{
    // Log tag
    private static final String LOGTAG = "QCAR";
    
    // Internal modes:
    public static final int PREVIEW_RGB565_TEXTURE = 0;
    public static final int PREVIEW_YUVNV21_TEXTURE = 1;
    public static final int PREVIEW_YUVNV21_STREAMING_TEXTURE = 2;
    public static final int PREVIEW_CAMERASURFACE = 3;
    public static final int PREVIEW_RGB565_TEXTURE_PLUS_CAMERASURFACE = 4;
    public static final int PREVIEW_BITMAP = 5;
    
    Activity activity;
    CameraPreview cameraPreview;
    /**
     * Single-thread executor for the watcher and runner tasks; restartTimer replaces it with a new
     * one whenever it finds it shut down.
     */
    private ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
    /**
     * Frame delays in milliseconds from setRenderLimits: minMS comes from minFPS and is the longer
     * one, used in synchronous mode; maxMS is used otherwise; delayMS is the one in force.
     */
    private long minMS;
    private long maxMS;
    private long delayMS;
    private ScheduledFuture<?> mRenderRequestWatcherTask;
    private ScheduledFuture<?> mFixedFrameRateRunnerTask;
    int previewWidth;
    int previewHeight;
    int surfaceWidth;
    int surfaceHeight;
    int screenWidth;
    int screenHeight;
    int surfacePosX;
    int surfacePosY;
    int surfaceOffsetX;
    int surfaceOffsetY;
    int mode;
    boolean inited = false;
    FrameLayout cameraControlLayout;
    View backgroundView;
    GLSurfaceView glSurfaceView ;
    ViewGroup glSurfaceViewParent ;
    /**
     * Index of the GLSurfaceView within its immediate parent, set by searchForGLSurfaceView and
     * used to insert the background view right after it.
     */
    int glSurfaceViewChildPosition = 0;
    /**
     * View that removeBackgroundView takes out of the GLSurfaceView's parent; set when a
     * background view is being replaced or detached.
     */
    private View oldBackgroundView;
    CameraSurface cameraSurface=null;
    BitmapSurface  bitmapSurface =null;
    boolean mSynchronous = false;
    /**
     * Set by the watcher when it forwards a request and cleared by the runner, so the runner only
     * renders on ticks with no forwarded request; mRenderRequested is set by requestRender and
     * consumed by the watcher.
     */
    private AtomicBoolean mRenderRequestServiced = new AtomicBoolean(false);
    private AtomicBoolean mRenderRequested = new AtomicBoolean(false);
     
    // Constructor
    public BackgroundSurfaceManager(Activity nActivity, CameraPreview cameraPreview)
    {
        // The executor starts shut down, so the first setSynchronousRenderMode call passes its
        // isShutdown check even if the flag is unchanged, and restartTimer then builds a fresh
        // executor.
        timer.shutdown();
        activity = nActivity;
        this.cameraPreview = cameraPreview;
        
        // Initialise:
        surfaceOffsetX = surfaceOffsetY = surfaceHeight = surfaceWidth = 0;
        surfacePosX = surfacePosY = 0;
        screenWidth = screenHeight = 0;
        mode = PREVIEW_RGB565_TEXTURE;
    }
    
    
    // Initialization
    public boolean init(int nMode, int nPreviewWidth, int nPreviewHeight)
    {
        previewWidth = nPreviewWidth;
        previewHeight = nPreviewHeight;
        
        // A previous init left a view: keep it in oldBackgroundView so the next addBackgroundView
        // takes it out of the layout, and drop the mode-specific views.
        if (backgroundView != null)
        {
            retrieveGLSurfaceView(); // see if an update of the GLSurfaceView is needed for instance when swithing modes inside of the same activity
            if (cameraControlLayout != null)
                cameraControlLayout = null;
                
            if (cameraSurface != null)
                cameraSurface =null;
            
            if (bitmapSurface != null)
                bitmapSurface = null;
            
            oldBackgroundView = backgroundView;
            backgroundView = null;
            System.gc();
        }
        
        switch (nMode)
        {
            case PREVIEW_RGB565_TEXTURE :
                // These modes need no background view - the drawing is entirely handled via OpenGL
                backgroundView = null;                    
            break;
            
            case PREVIEW_YUVNV21_TEXTURE :
            case PREVIEW_YUVNV21_STREAMING_TEXTURE :
            	backgroundView = null;                    
            break;
            
            // Falls through: both camera-surface modes wrap a CameraSurface in a FrameLayout,
            // whose padding applySurfaceParameters can use to position it.
            case PREVIEW_CAMERASURFACE:
            	        
            case PREVIEW_RGB565_TEXTURE_PLUS_CAMERASURFACE:
                // The view is built on the UI thread, so backgroundView is only set once this
                // runnable has run, which may be after init returns.
                activity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        cameraControlLayout = new FrameLayout(activity);
                        cameraSurface = new CameraSurface(activity, cameraPreview);
                        cameraControlLayout.addView(cameraSurface) ;
                        backgroundView = cameraControlLayout;
                    }
                });
            	                                
            break;
            case PREVIEW_BITMAP:      
            	 activity.runOnUiThread(new Runnable() {
                     public void run()
                     {
                    	 bitmapSurface = new BitmapSurface(activity);
                    	 bitmapSurface.init(previewWidth,previewHeight) ;  
                    	 backgroundView = bitmapSurface;
                     }
            	 });         
            break;
            // Unknown modes return false and leave mode and inited unchanged.
            default: return false;
        }
        mode = nMode;
        
        applySurfaceParameters();
        
        inited = true;
        return true;
    }
    
    
    // Set the parameters used to scale and translate the surface
    public void setSurfaceParameters(int screenWidth, int screenHeight, int surfaceWidth,      
                                     int surfaceHeight, int offsetX, int offsetY)
    {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        surfaceOffsetX = offsetX;
        surfaceOffsetY = offsetY;
        
        applySurfaceParameters();
    }
    
    
    // Apply scale and translate parameters to the surface
    private void applySurfaceParameters()
    {
        // Calculate how much shift is needed to put the image in the center of the  screen and add in the offset :
        surfacePosX = (screenWidth - surfaceWidth) / 2 + surfaceOffsetX ;
        surfacePosY = (screenHeight - surfaceHeight) / 2 + surfaceOffsetY;
        // Only PREVIEW_CAMERASURFACE is positioned through padding; in bitmap mode the position
        // reaches the view through update.
        if (mode == PREVIEW_CAMERASURFACE && cameraControlLayout != null)
        {
            activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    cameraControlLayout.setPadding(surfacePosX, surfacePosY, (screenWidth - surfacePosX - surfaceWidth), (screenHeight - surfacePosY - surfaceHeight)) ;	
                }
            });
        }
        
        // Redraws the bitmap with erase set; a no-op outside bitmap mode.
        update(true);
    }
    
    
    // Calling this function with "true" will cause the GLSurfaceView to be set into
    // RENDERMODE_WHEN_DIRTY, meaning that it should only be updated using
    // requestRender(), with a maximum fps set by setRenderLimits(). Calling with
    // "false" will allow full speed rendering. 
    public void setSynchronousRenderMode(boolean enabled)
    {
        // Also runs when the executor is shut down, which is how the timer gets restarted after
        // construction or onPause.
        if (mSynchronous != enabled || timer.isShutdown())
        {
            mSynchronous = enabled;
            applyRenderWhenDirty();
            
            if (mSynchronous)
                delayMS = minMS;
            else
                delayMS = maxMS;
            
            restartTimer();
        }
    }

    
    /**
     * Cancels both tasks and schedules a fresh watcher with the current delayMS; the runner is not
     * scheduled here but returns through the watcher.
     */
    private synchronized void restartTimer()
    {
        if (timer.isShutdown())
        {
            // A shut down executor would reject new tasks, so create a new one
            timer = new ScheduledThreadPoolExecutor(1) ;
        }
        
        if (mFixedFrameRateRunnerTask != null && !mFixedFrameRateRunnerTask.isCancelled())
            mFixedFrameRateRunnerTask.cancel(true);
        
        if (mRenderRequestWatcherTask != null && !mRenderRequestWatcherTask.isCancelled())
            mRenderRequestWatcherTask.cancel(true);
        
        mFixedFrameRateRunnerTask = null;
        mRenderRequestWatcherTask = null;
        
        // The watcher polls at a quarter of the frame delay, e.g. 33 ms gives 8 ms;
        // scheduleWithFixedDelay rejects a zero period, so delayMS needs to be at least 4 here.
        mRenderRequestWatcherTask = timer.scheduleWithFixedDelay(new RenderRequestWatcher(), 0, delayMS/4 , TimeUnit.MILLISECONDS);
    }
    
    
    public void applyRenderWhenDirty()
    {
        if (glSurfaceView != null)
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY) ;
    }
    
    
    // Called on app resume
    public void onResume()
    {
        // Set the correct scaling, translation and preview mode
        // after the backgroundView has been initialised
        
        if (inited)
        {
            // Re-inserts the view kept through onPause or built by init; the timer is not
            // restarted here.
            addBackgroundView() ;        
            applySurfaceParameters() ;
        }
    }
    
    
    // Called when the app pauses
    public void onPause()
    {
        if (inited)
        {
            // Shutdown stops the periodic watcher and runner, since the executor drops periodic
            // tasks on shutdown by default.
            if (!timer.isShutdown())
                timer.shutdown();
            
            retrieveGLSurfaceView();
            // The view is detached but backgroundView still holds it, so onResume can add it back.
            oldBackgroundView = backgroundView ;
            removeBackgroundView() ;
        }
    }
    
    
    // Update the content of the background bitmap
    public void update(boolean erase)
    {
        if (mode != PREVIEW_BITMAP || bitmapSurface == null) return ;
        
        bitmapSurface.update(surfacePosX,  surfacePosY, surfaceWidth, surfaceHeight, erase, cameraPreview.getDoRotate());
    }
    
    
    public void requestRender()
    {
        // Only raises a flag; the watcher turns it into one GLSurfaceView.requestRender on its
        // next poll, so several calls between polls give one render.
        mRenderRequested.set(true);
    }
    
    // Place the background view right after the GLSurfaceView, or add it to the activity if there is none
    private boolean addBackgroundView()
    {

        retrieveGLSurfaceView();
        
        boolean videoBackgroundOK = true;
        
        try
        {
            if (glSurfaceView != null)
            {
                // The parent is read here, but the view changes run later on the UI thread.
                glSurfaceViewParent = (ViewGroup) glSurfaceView.getParent();
                this.activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (backgroundView != null)
                        {
                            // Takes out oldBackgroundView, if any, before adding the current one.
                            removeBackgroundView();
                            // Index plus one puts the background view straight after the
                            // GLSurfaceView in its parent's child order.
                            glSurfaceViewParent.addView(backgroundView, glSurfaceViewChildPosition + 1,
                                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                            backgroundView.setVisibility(View.VISIBLE);
                        }
                    }    
                });
            }
            else
            {
                // No GLSurfaceView: the view is added to the activity's content directly and false
                // is returned.
                if (activity != null)
                    activity.addContentView(backgroundView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
                videoBackgroundOK = false;
            }
        }
        catch (Exception e)
        {
            // Exceptions from lookup or layout are logged and reported as false.
            Log.e(LOGTAG, "Could not configure video background");
            videoBackgroundOK = false;
        }
        return videoBackgroundOK;
    }
    
    
    // Remove the old background view from the GLSurfaceView's parent
    private boolean removeBackgroundView()
    {
        boolean videoBackgroundOK = false;
        
        // Returns true only when oldBackgroundView was found among the direct children of the
        // GLSurfaceView's parent and removed; the field is cleared only then.
        if (glSurfaceView != null && oldBackgroundView != null)
        {
            try
            {
                ViewGroup viewGroupGLSurfaceView = (ViewGroup) glSurfaceView.getParent();
                int childCount = viewGroupGLSurfaceView.getChildCount();
                
                for (int i = 0; i < childCount; i++)
                {
                    View child = viewGroupGLSurfaceView.getChildAt(i);
                    if (child == oldBackgroundView)
                    {
                        viewGroupGLSurfaceView.removeViewAt(i);
                        oldBackgroundView = null;
                        videoBackgroundOK = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        return videoBackgroundOK;
    }
    
    
    // Search for GLSurfaceView recursively
    
    private GLSurfaceView searchForGLSurfaceView(View view)
    {
        GLSurfaceView glSurfaceViewFound = null;
        
        ViewGroup root;
        try
        {
            // A view that is not a ViewGroup fails the cast and ends this branch with null.
            root = (ViewGroup) view;
        }
        catch (Exception e)
        {
            return glSurfaceViewFound;
        }
        
        int childCount = root.getChildCount();
        
        // Depth-first, stopping at the first GLSurfaceView in child order; the recorded position
        // is relative to its own parent, not the root.
        for (int i = 0; i < childCount && glSurfaceViewFound == null; i++)
        {
            View child = root.getChildAt(i);            
            if (child instanceof GLSurfaceView)
            {
                glSurfaceViewFound = (GLSurfaceView) child;
                glSurfaceViewChildPosition = i ;
            }
            else
                if (child instanceof ViewGroup)
                {
                    glSurfaceViewFound = searchForGLSurfaceView(child);
                }
        }                    
        return glSurfaceViewFound;
    }                        
    
    
    private boolean retrieveGLSurfaceView()
    {        
        try
        {            
            Window window = activity.getWindow();
            View view = window.getDecorView();
            // Searches from the window's decor view, so a GLSurfaceView anywhere in the activity's
            // hierarchy is found.
            glSurfaceView = searchForGLSurfaceView(view);
            if (glSurfaceView == null)
            {
                Log.w(LOGTAG, "No GLSurfaceView found in Activity's view hierarchy");                    
            }
            else
            {
                // Render only on request
                applyRenderWhenDirty();
            }
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "Failed to search for GLSurfaceView");            
            return false;
        }
        
        return glSurfaceView != null;
    }
    
    
    public void setRenderLimits(int minFPS, int maxFPS)
    {
        // Integer division: minFPS 10 and maxFPS 30 give 100 ms and 33 ms; a zero rate throws
        // ArithmeticException.
        minMS = 1000 / minFPS;
        maxMS = 1000 / maxFPS;
        long lDelayMS ;
        
        if (mSynchronous)
            lDelayMS = minMS;
        else
            lDelayMS = maxMS;
        
        // The timer is only restarted when the active delay changes.
        if (lDelayMS != delayMS)
        {
            delayMS = lDelayMS;
            restartTimer();
        }
    }
    
    
    /**
     * Services pending render requests and starts the fixed rate runner
     */
    private final class RenderRequestWatcher implements Runnable
    {
        public void run()
        {   
            // compareAndSet consumes the flag, so each burst of requestRender calls is forwarded
            // once.
            if (mRenderRequested.compareAndSet(true, false))
            {
                if (glSurfaceView != null)
                {
                    glSurfaceView.requestRender();                    
                    mRenderRequestServiced.set(true);
                    
                    // The runner starts lazily on the first serviced request and is started only
                    // once until restartTimer clears this field. The lock keeps a watcher run
                    // that overlaps restartTimer from adding a runner that nothing cancels.
                    synchronized (BackgroundSurfaceManager.this)
                    {
                        if (mFixedFrameRateRunnerTask == null)
                        {
                            // The runner's period is the full frame delay, four times the
                            // watcher's poll interval.
                            mFixedFrameRateRunnerTask = timer.scheduleAtFixedRate(new FixedFrameRateRunner(), 0, delayMS, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }               
        }
    }
    
    
    /**
     * Request render at a fixed rate ~ 4 times smaller than the watcher run
     * rate, whenever no request was serviced since the last run
     */
    private final class FixedFrameRateRunner implements Runnable
    {
        public void run()
        {   
            // getAndSet clears the serviced flag on each tick, so a forwarded request suppresses
            // only the next runner render.
            if (!mRenderRequestServiced.getAndSet(false))
            {
                // Render request was skipped
                if (glSurfaceView != null)
                {
                    glSurfaceView.requestRender();
                    // In non-synchronous mode the first filled-in frame cancels the watcher,
                    // leaving this runner to render at the fixed rate; requestRender flags are
                    // then not polled again until restartTimer.
                    if (!mSynchronous && !mRenderRequestWatcherTask.isCancelled())
                    {
                        mRenderRequestWatcherTask.cancel(false);
                    }
                }
            }            
        }
    }

}
