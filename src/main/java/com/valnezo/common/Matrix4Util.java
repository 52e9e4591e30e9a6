/*
 * Static helpers that bridge javax.vecmath types and Transform: they flatten a Matrix4f into a
 * float array, overwrite matrices with perspective or scale values, rotate vectors by quaternions,
 * and build or read Transforms from a rotation and position.
 */
package com.valnezo.common;

import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class Matrix4Util
{
protected final static String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";



/**
 * Rows are written one after another (m00..m03 first), so the array is row-major, unlike
 * Transform.getOpenGLMatrix, which writes columns.
 */
public static float[] get(Matrix4f m)
{
	float mm[] = 	{
		m.getM00(), m.getM01(), m.getM02(), m.getM03(),
		m.getM10(), m.getM11(), m.getM12(), m.getM13(),
		m.getM20(), m.getM21(), m.getM22(), m.getM23(),
		m.getM30(), m.getM31(), m.getM32(), m.getM33()
		};
	return mm;
}

//FovY - угол по вертикали в градусах
static public void perspective(Matrix4f r, float fovY,	float aspect, float zNear, float zFar)
{
	// f is the cotangent of half the vertical angle in radians; e.g. fovY 90 gives a half-angle of
	// 45 degrees and f = 1.
	float f = 1f/(float)Math.tan((fovY/2f)/180f*3.141592f);
	// Matrix4f.set(float[]) reads this array row by row, so -1 lands in m23 and the depth term in
	// m32; flattening r with get() therefore yields OpenGL's column-major perspective layout.
	float mp[]={
	    f/aspect, 0f, 0f, 0f,
	    0f, f, 0f, 0f,
	    0f, 0f, (zFar+zNear)/(zNear-zFar), -1f,
	    0f, 0f, 2*zFar*zNear/(zNear-zFar), 0f
	};
	r.set(mp);
}

/**
 * Replaces every element of m with a pure scale matrix, discarding its earlier contents.
 */
public static void scale(Matrix4f m, Vector3f v)
{
	float mp[]={
	    v.x, 0f, 0f, 0f,
	    0f, v.y, 0f, 0f,
	    0f, 0f, v.z, 0f,
	    0f, 0f, 0f, 1f
	};
	m.set(mp);

}



public static Vector3f quatRotate(Quat4f rotation, Vector3f v)
{
	Vector3f vResult = new Vector3f();
	QuaternionUtil.quatRotate(rotation, v, vResult);
	return vResult;
}

public static Transform newTransform(Quat4f rotation, Vector3f pos)
{
	Transform tr = new Transform();
	tr.origin.set(pos);
	tr.setRotation(rotation);
	return tr;
}

public static Quat4f getRotation(Transform tr)
{
	Quat4f q = new Quat4f();
	tr.getRotation(q);
	return q;
}

public static float dot(Quat4f q1, Quat4f q2)
{
	// Four-component dot product; for unit quaternions a value near 1 or -1 means nearly the same
	// rotation.
	return q1.x*q2.x+q1.y*q2.y+q1.z*q2.z+q1.w*q2.w;
}

}
