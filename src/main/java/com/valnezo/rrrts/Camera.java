package com.valnezo.rrrts;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * Camera in scene. It can be moved and provide projection matrix with specified parameters.
 */
public class Camera {
	/**
	 * Every method here is native, so calling any of them before the native library that
	 * implements them is loaded throws UnsatisfiedLinkError. The getters return nothing: they fill
	 * in a vector or quaternion the caller supplies and owns. The projection and view setters take
	 * arrays in the OpenGL matrix layout the renderer passes in.
	 */
	protected static final String LICENSE_VARIABLE =
		"Decompilation or disassembly prohibited. "+
		"You may not extract any information, disassemble, decompile "+
		"or otherwise attempt to derive the source code of this "+
		"software. If you read this you have committed a crime of "+
		"decompilation the application";
	
	
	/**
	 * Move to specified position and rotation
	 * 
	 * @param position
	 * @param rotation
	 * @return
	 */
	public native int move(Vector3f position, Quat4f rotation);
	
	/**
	 * Set position from vector
	 * 
	 * @param position
	 */
	public native void setPosition(Vector3f position);
	
	/**
	 * Set rotation from quaternion
	 * 
	 * @param rotation
	 */
	public native void setRotation(Quat4f rotation);
	
	/**
	 * Return position of camera
	 * 
	 * @param position
	 */
	public native void getPosition(Vector3f position);
	
	/**
	 * Return rotation of camera
	 * 
	 * @param rotation
	 */
	public native void getRotation(Quat4f rotation);
	
	/**
	 * Calculate OpenGL projection matrix for specified viewport size
	 * 
	 * @param width viewport width
	 * @param height viewport height
	 * @param nearDepth near clipping plane
	 * @return
	 */
	public native int setProjMatrixFromViewportSize(int width, int height, float nearDepth);
	
	/**
	 * Creates projection matrix based on AR projecton matrix (some magical transformation)
	 * 
	 * @param projectionMatrix result projection matrix
	 */
	public native int setProjMatrixFromAR(float[] projectionMatrix);
	
	/**
	 * Transform AR (viewport 360 degree) matrix to view matrix.
	 * 
	 * Used to apply glRotate, glTranslate to view matrix
	 * 
	 * @param modelviewMatrix
	 * @return
	 */
	public native int setViewMatrixFromAR(float[] modelviewMatrix);
	
	/**
	 * Transform AR (viewport 360 degree) matrix to view matrix with smooth difference
	 * from previous camera transform
	 * 
	 * @param modelviewMatrix
	 * @param smooth value from 1.0f to 0.0f (means 1 - use only new matrix, 0 - also with smoothing)
	 * @return
	 */
	public native int setViewMatrixFromARSmooth(float[] modelviewMatrix, float smooth);
	
	/**
	 * Transform AR (viewport 360 degree) matrix to view matrix with smooth difference
	 * from previous camera transform
	 * 
	 * @param modelviewMatrix
	 * @param smooth value from 1.0f to 0.0f (means 1 - use only new matrix, 0 - also with smoothing)
	 * @param weight
	 */
	public native void setViewMatrixFromARSmooth2(float[] modelviewMatrix, float smooth, float weight);
	
	/**
	 * Set scale of world in room scale. One meter will be
	 * converted to this scale 
	 * (bullet world has one meter scale)
	 * 
	 * World scale will determine size of walls, map and other
	 * constant things.
	 */
	public native void setWorldScale(float scale);
}
