package com.valnezo.common;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class QuaternionUtil
{

/**
 * Writes v rotated by rotation (q * v * q^-1) into out; out may be v itself.
 */
public static void quatRotate(Quat4f rotation, Vector3f v, Vector3f out)
{
	// set, not the constructor, which would normalise v
	Quat4f pure = new Quat4f();
	pure.set(v.x, v.y, v.z, 0f);
	Quat4f q = new Quat4f(rotation);
	q.mul(pure);
	Quat4f inverse = new Quat4f(rotation);
	inverse.inverse();
	q.mul(inverse);
	out.set(q.x, q.y, q.z);
}

}
