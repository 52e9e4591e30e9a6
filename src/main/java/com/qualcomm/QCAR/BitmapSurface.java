package com.qualcomm.QCAR;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;

// View that draws the preview-sized background bitmap, in the bitmap video background mode
public class BitmapSurface extends View
{
    Bitmap bitmap;
    Rect destination = new Rect();
    boolean erase;
    boolean rotate;
    
    public BitmapSurface(Activity activity)
    {
        super(activity);
    }
    
    
    public void init(int width, int height)
    {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }
    
    
    // Where the bitmap is drawn: erase clears the view first, rotate turns the image 90 degrees
    public void update(int x, int y, int width, int height, boolean erase, boolean rotate)
    {
        destination.set(x, y, x + width, y + height);
        this.erase = erase;
        this.rotate = rotate;
        postInvalidate();
    }
    
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (erase)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (bitmap == null)
            return;
        
        canvas.save();
        if (rotate)
            canvas.rotate(90, destination.exactCenterX(), destination.exactCenterY());
        canvas.drawBitmap(bitmap, null, destination, null);
        canvas.restore();
    }
}
