/*
 * Converts ints, floats, vectors and quaternions to and from space-separated text, so each
 * toString output can be read back by the matching parse method.
 */
package com.valnezo.common;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class StringExt
{
	protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";

		
	/**
	 * Throws NumberFormatException on text that is not an integer.
	 */
	public static int parseInt(String val)
	{
		return Integer.parseInt(val);
	}
	
	public static float parseFloat(String val)
	{
		return Float.parseFloat(val);
	}

	
	
	public static Vector3f parseVector3f(String val)
	{
		// Splitting on a single space turns repeated or leading spaces into extra tokens, e.g. "1
		// 2 3" gives four parts and falls back to the zero vector instead of throwing.
		String[] vec  = val.split(" ");
		if (vec.length!=3)
			return new Vector3f(0,0,0);
		
		return new Vector3f(parseFloat(vec[0]), parseFloat(vec[1]), parseFloat(vec[2]));
	}
	

	public static Quat4f parseQuat4f(String val)
	{
		String[] vec  = val.split(" ");
		// With a wrong part count, the result is the identity rotation (0,0,0,1), not a zero
		// quaternion.
		if (vec.length!=4)
			return new Quat4f(0,0,0,1);
		
		return new Quat4f(parseFloat(vec[0]), parseFloat(vec[1]), parseFloat(vec[2]), parseFloat(vec[3]));
	}
	
	
	public static String toString( int val)
	{
		return Integer.toString(val);
	}
	
	public static String toString( float val)
	{
		return Float.toString(val);
	}
	
	public static String toString( Vector3f val)
	{
		// Components are joined by single spaces, matching what parseVector3f splits on.
		return Float.toString(val.x)+" "+Float.toString(val.y)+" "+Float.toString(val.z);
	}
	
	public static String toString( Quat4f val)
	{
		return Float.toString(val.x)+" "+Float.toString(val.y)+" "+Float.toString(val.z)+" "+Float.toString(val.w);
	}
	
	
}
