/*
 * Loads files from the app's assets and hands their contents either to native code or to OpenGL.
 * init must run first, because it stores the activity and GL context in static fields that every
 * loader reads. loadFile and loadTextureData read an asset and pass the resulting bytes back
 * through the native setJavaReturnedBytes. loadTexture instead uploads the decoded image as a GL
 * texture and returns its handle. Failures are logged, not thrown.
 */
package com.valnezo.assets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLUtils;

import com.valnezo.common.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class AssetsManager {
	protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";
	private static Activity mContext;
	private static GL10 mGl;
	public native static void setJavaReturnedBytes(byte[] bb);

	public static void init(Activity context, GL10 gl) {
		mContext = context;
		mGl = gl;
	}
	
	public static void loadFile(String fileName) {
		// Removes every "../assets/" occurrence, so "../assets/tex/a.png" becomes "tex/a.png", a
		// path relative to the asset root.
		String file = fileName.replaceAll("\\.\\.\\/assets\\/", "");
		try {
			InputStream ioStream = mContext.getAssets().open(file);
			byte[] bb = getBytesFromInputStream(ioStream);
			ioStream.close();
			// If reading failed inside getBytesFromInputStream, bb is null and that null is what
			// native code receives.
			setJavaReturnedBytes(bb);
		} catch (IOException e) {
			DebugLog.e("Loading file " + file, e); 
		}
	}
	/**
	 * Copies the stream one byte at a time until read returns -1; any exception is logged and
	 * yields null instead of a partial array.
	 */
	public static byte[] getBytesFromInputStream(InputStream ins) {
		byte [] bytes = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int d = ins.read();
			while (d > -1) {
				bos.write(d);
				d = ins.read();
			}
			bos.flush();
			bytes = bos.toByteArray();
		} catch (Exception e) {
			DebugLog.e("Reading stream", e);
		}
		return bytes;
	}
	

public static void loadTextureData(String fileName) {
	Bitmap bitmap = null;
	String file = fileName.replaceAll("\\.\\.\\/assets\\/", "");
	
	try {
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		// Without density scaling the bitmap keeps its file size in pixels, and ARGB_8888 gives
		// exactly one int per pixel for the conversion below.
		options.inScaled = false;
		options.inDither = false; // Disable Dithering mode
		options.inPreferredConfig = Bitmap.Config.ARGB_8888; // Select ARGB 8-8-8-8
		InputStream inputStream = mContext.getAssets().open(file);
		bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		inputStream.close();
		if (bitmap == null)
			throw new IOException("not an image");
	} catch (Exception e) {
		DebugLog.e("Loading texture data" + file, e); 
		return;
	}
	
	// Vertical flip matrix; it is not applied to the bitmap
	Matrix flip = new Matrix();
	flip.postScale(1f, -1f);
	
    // Four bytes per pixel, so a 256x128 image needs 131072 bytes.
    ByteBuffer buffer = ByteBuffer.allocateDirect( bitmap.getWidth() * bitmap.getHeight() * 4);
    buffer.order(ByteOrder.BIG_ENDIAN);
	IntBuffer intbuffer = buffer.asIntBuffer();
	buffer.position(0);

	int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];     
	bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
	            bitmap.getHeight());
	// ARGB -> RGBA
	for (int i = 0; i < pixels.length; i++) {
		// Shifting left by 8 moves RGB into the top three bytes and >>>24 brings alpha to the low
		// byte, e.g. 0x80FF2010 becomes 0xFF201080, which big-endian order writes as R,G,B,A.
		intbuffer.put(((pixels[i] << 8) | (pixels[i] >>> 24))); 
	}
	buffer.rewind();
	buffer.position(0);
	
	// After rewinding, remaining equals the whole capacity, so the full pixel data is copied.
	byte[] bb = new byte[buffer.remaining()];
	buffer.get (bb);

	setJavaReturnedBytes(bb);
}

	public static int loadTexture(String fileName) {
		Bitmap bitmap = null;
		String file = fileName.replaceAll("\\.\\.\\/assets\\/", "");
		try {
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inScaled = false;
			options.inDither = false; // Disable Dithering mode
			options.inPreferredConfig = Bitmap.Config.ARGB_8888; // Select ARGB 8-8-8-8
			InputStream inputStream = mContext.getAssets().open(file);
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			if (bitmap == null)
				throw new IOException("not an image");
		} catch (Exception e) {
			DebugLog.e("Loading texture " + file, e); 
			// 0 signals failure, since GL reserves 0 as the default texture name.
			return 0;
		}
		
       	int textureHandle[] = new int[1];
		textureHandle[0] = -1;
		while(textureHandle[0]<0)
			mGl.glGenTextures(1, textureHandle, 0);
		
		// Vertical flip matrix; it is not applied to the bitmap
		Matrix flip = new Matrix();
		flip.postScale(1f, -1f);
		
    	mGl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
    	mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    	mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    	mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
    	mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	
    	
    	// Uploads only mipmap level 0, which the linear, non-mipmap filters set above need.
    	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	
    	// GL holds its own copy after upload, so the bitmap memory can be freed.
    	bitmap.recycle(); 
    	
    	return textureHandle[0];
	}
	
}
