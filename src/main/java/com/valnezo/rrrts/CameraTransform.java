package com.valnezo.rrrts;

import java.io.Serializable;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * POJO for keeping transform of camera. It makes it serializable and moving over network.
 */
public class CameraTransform implements Serializable {

	/**
	 * Sent between devices with Java serialization. Both ends need the same serialVersionUID and
	 * the same fields, or deserializing on the receiving side fails. Both rotations default to the
	 * identity quaternion (w = 1).
	 */
	protected static final String LICENSE_VARIABLE =
		"Decompilation or disassembly prohibited. "+
		"You may not extract any information, disassemble, decompile "+
		"or otherwise attempt to derive the source code of this "+
		"software. If you read this you have committed a crime of "+
		"decompilation the application";
	
	
	/** serial version UID */
	private static final long serialVersionUID = 1769271495380466957L;
	
	/** camera position offset (compared to world position) */
	Vector3f mPosition = new Vector3f(0, 0, 0);
	
	/** camera rotation quaternion (compared to world rotation) */
	Quat4f mRotation = new Quat4f(0, 0, 0, 1);

	/** camera world position (absolute position) */
	Vector3f mWorldPosition = new Vector3f(0, 0, 0);
	
	/** camera world rotation quaternion (absolute rotation) */
	Quat4f mWorldRotation = new Quat4f(0, 0, 0, 1);
}
