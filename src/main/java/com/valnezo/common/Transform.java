/*
 * A rigid transform made of a 3x3 rotation basis and a translation origin, with conversions to and
 * from quaternions, vecmath Matrix4f and 16-float column-major OpenGL arrays. Most setters write
 * into the existing basis and origin, but setRotation and setIdentity replace those objects, so
 * references taken earlier no longer follow this transform.
 */
package com.valnezo.common;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class Transform
{
protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";
	public Vector3f origin;
public float [] option_param = new float[9]; 
	
public Transform()
{
	origin = new Vector3f(0,0,0);
	basis = new Matrix3f();
	basis.setIdentity();
}

public Transform( Transform tr)
{
	origin = new Vector3f(tr.origin);
	basis = new Matrix3f(tr.basis);
}

public Transform(Quat4f rotation, Vector3f position)
{
	basis = new Matrix3f();
	this.origin = new Vector3f(position);
 setRotation(rotation);
}


public Transform( Vector3f position)
{
	// Unlike the other constructors, this keeps the caller's vector itself, so later changes to
	// position move this transform.
	this.origin = position;
	basis = new Matrix3f();
	basis.setIdentity();
}

	public Transform(Vector3f position, Matrix3f rotation)
	{
		super();
		this.origin = new Vector3f(position);
		this.basis = new Matrix3f(rotation);
	}
	

	public Transform(Vector3f position, Quat4f rotation)
	{
		super();
		this.origin = new Vector3f(position);
		this.basis = new Matrix3f();
		setRotation(rotation);
	}


	public void getOpenGLMatrix(float[] m)
	{
	    // Column-major: each group of four holds one basis column, with the translation in
	    // m[12..14].
	    m[0] = basis.m00; m[1] = basis.m10; m[2] = basis.m20; m[3] = 0f;
	    m[4] = basis.m01; m[5] = basis.m11; m[6] = basis.m21; m[7] = 0f;
	    m[8] = basis.m02; m[9] = basis.m12; m[10]= basis.m22; m[11]= 0f;
	    m[12]= origin.x; m[13]= origin.y; m[14]= origin.z;  m[15]= 1f;	
	}

	public void setIdentity()
	{
		origin = new Vector3f(0,0,0);
		basis = new Matrix3f();
		basis.setIdentity();
	}

	public void setRotation(Quat4f q)
	{
		basis = new Matrix3f();

		// Dividing by the squared norm d lets non-unit quaternions still give a rotation; e.g.
		// (0,0,0,1) gives d = 1, s = 2 and every product 0, so the identity. A zero quaternion
		// divides by zero unless assertions are enabled.
		float d = q.x*q.x + q.y*q.y + q.z*q.z + q.w*q.w;
		assert(d!=0);

		float s = 2f / d;
		float xs = q.x * s,   ys = q.y * s,   zs = q.z * s;
		float wx = q.w * xs,  wy = q.w * ys,  wz = q.w * zs;
		float xx = q.x * xs,  xy = q.x * ys,  xz = q.x * zs;
		float yy = q.y * ys,  yz = q.y * zs,  zz = q.z * zs;
		
		basis.m00 = 1f - (yy + zz);
		basis.m01 = (xy - wz);
		basis.m02 = (xz + wy);
		basis.m10 = (xy + wz);
		basis.m11 = 1f - (xx + zz);
		basis.m12 = (yz - wx);
		basis.m20 = (xz - wy);
		basis.m21 = (yz + wx);
		basis.m22 = 1f - (xx + yy);
	}
	
	public void getRotation(Quat4f q)
	{
		// Quat4f.set(Matrix3f) derives the quaternion from the basis, which only makes sense for a
		// pure rotation.
		q.set( basis);
	}

	
	public void inverse()
	{
		// For rotation R and translation t the inverse is R^T with translation -R^T t, so the
		// transpose must come before rotating the negated origin.
		basis.transpose();
		origin.scale(-1);
		basis.transform(origin);
	}
	public void set(Transform tr)
	{
		basis.set(tr.basis);
		origin.set(tr.origin);
		
	}
	public void inverse(Transform tr)
	{
		this.set(tr);
		this.inverse();
	}

	public Matrix3f basis;
	
	
	/**
	 * Copies only the rotation part of a column-major array; origin is left unchanged.
	 */
	public void setFromOpenGLSubMatrix(float[] m)
	{
	    basis.m00 = m[0]; basis.m01=m[4]; basis.m02 = m[8];
	    basis.m10 = m[1]; basis.m11=m[5]; basis.m12 = m[9];
	    basis.m20 = m[2]; basis.m21=m[6]; basis.m22 = m[10];	
	}

	public void setFromOpenGLMatrix(float[] m)
	{
    basis.m00 = m[0]; basis.m01=m[4]; basis.m02 = m[8];
    basis.m10 = m[1]; basis.m11=m[5]; basis.m12 = m[9];
    basis.m20 = m[2]; basis.m21=m[6]; basis.m22 = m[10];
		origin.set(m[12], m[13],m[14]);
	}

	
	public Matrix4f getMatrix(Matrix4f m)
	{
		// Matrix4f.set(Matrix3f) fills the upper 3x3 and the rest as identity; the origin then
		// fills the fourth column.
		m.set(basis);
		m.m03 =origin.x;
		m.m13 =origin.y;
		m.m23 =origin.z;	
		return m;
	}

	public void set( Matrix3f mat)
	{
		basis.set(mat);
		origin.set(0,0,0);
	}

	public void set( Matrix4f mat)
	{
		// getRotationScale copies the upper 3x3, so any scale in mat stays in basis.
		mat.getRotationScale(basis);
		origin.set(mat.m03, mat.m13, mat.m23);
	}

/**
 * Like setFromOpenGLMatrix, but negates the four basis entries that pair the third axis with the
 * first two, and sets origin to (x, z, -y); e.g. translation (1,2,3) becomes (1,3,-2).
 */
public void setFromOpenGLMatrixYZ(float[] m) {
	basis.m00 = m[0];
	basis.m01 = m[4];
	basis.m02 = -m[8];
	basis.m10 = m[1];
	basis.m11 = m[5];
	basis.m12 = -m[9];
	basis.m20 = -m[2];
	basis.m21 = -m[6];
	basis.m22 = m[10];
	origin.set(m[12], m[14],-m[13]);
}

}
