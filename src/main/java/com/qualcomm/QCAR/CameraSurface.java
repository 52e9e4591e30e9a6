package com.qualcomm.QCAR;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Surface the camera preview is shown on, in the camera-surface video background modes
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback
{
    CameraPreview cameraPreview;
    
    public CameraSurface(Activity activity, CameraPreview cameraPreview)
    {
        super(activity);
        this.cameraPreview = cameraPreview;
        getHolder().addCallback(this);
    }
    
    
    // The camera can only draw once the surface exists
    public void surfaceCreated(SurfaceHolder holder)
    {
        cameraPreview.setSurfaceHolder(holder);
        cameraPreview.setPreviewDisplay();
    }
    
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }
    
    
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }
}
