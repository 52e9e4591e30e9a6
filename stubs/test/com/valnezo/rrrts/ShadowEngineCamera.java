// Stand-in for the native engine's scene camera behind com.valnezo.rrrts.Camera (libarmanager):
// it keeps the pose, projection, view matrix and world scale that the renderer gives it.
package com.valnezo.rrrts;

import com.valnezo.common.Matrix4Util;
import com.valnezo.common.Transform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

@Implements(Camera.class)
public class ShadowEngineCamera {

	private static final float FIELD_OF_VIEW = 60f;
	private static final float FAR_DEPTH = 1000f;

	public Vector3f position = new Vector3f(0, 0, 0);
	public Quat4f rotation = new Quat4f(0, 0, 0, 1);
	public float[] projectionMatrix = new float[16];
	public float[] viewMatrix = new float[16];
	public float worldScale = 1;

	@Implementation
	protected int move(Vector3f p, Quat4f r) {
		position.set(p);
		rotation.set(r);
		return 0;
	}

	@Implementation
	protected void setPosition(Vector3f p) {
		position.set(p);
	}

	@Implementation
	protected void setRotation(Quat4f r) {
		rotation.set(r);
	}

	@Implementation
	protected void getPosition(Vector3f p) {
		p.set(position);
	}

	@Implementation
	protected void getRotation(Quat4f r) {
		r.set(rotation);
	}

	@Implementation
	protected int setProjMatrixFromViewportSize(int width, int height, float nearDepth) {
		Matrix4f projection = new Matrix4f();
		Matrix4Util.perspective(projection, FIELD_OF_VIEW, width / (float) height, nearDepth, FAR_DEPTH);
		projectionMatrix = Matrix4Util.get(projection);
		return 0;
	}

	@Implementation
	protected int setProjMatrixFromAR(float[] m) {
		projectionMatrix = m.clone();
		return 0;
	}

	@Implementation
	protected int setViewMatrixFromAR(float[] m) {
		setViewMatrixFromARSmooth2(m, 1, 1);
		return 0;
	}

	@Implementation
	protected int setViewMatrixFromARSmooth(float[] m, float smooth) {
		setViewMatrixFromARSmooth2(m, smooth, 1);
		return 0;
	}

	/** The camera goes smooth * weight of the way to the pose the view matrix gives. */
	@Implementation
	protected void setViewMatrixFromARSmooth2(float[] m, float smooth, float weight) {
		viewMatrix = m.clone();
		Transform pose = new Transform();
		pose.setFromOpenGLMatrix(m);
		pose.inverse();
		Quat4f target = new Quat4f();
		pose.getRotation(target);
		position.interpolate(pose.origin, smooth * weight);
		rotation.interpolate(target, smooth * weight);
	}

	@Implementation
	protected void setWorldScale(float scale) {
		worldScale = scale;
	}
}
