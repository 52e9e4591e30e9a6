/*
 * Checks the math helpers under Robolectric: quaternion rotation, Transform inverse and OpenGL
 * matrix conversion, the perspective matrix, and string round trips of vectors and quaternions. It
 * also checks how Shape lays out and draws its arrays, and how Timer counts frames.
 */
package com.valnezo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

@RunWith(RobolectricTestRunner.class)
public class MathAndHelpersTest {

	/**
	 * Builds a unit quaternion from an axis and an angle in radians.
	 */
	private static Quat4f rotation(float x, float y, float z, float angle) {
		Quat4f q = new Quat4f();
		q.set(new AxisAngle4f(x, y, z, angle));
		return q;
	}

	@Test
	public void quatRotateTurnsAVector() {
		Vector3f turned = Matrix4Util.quatRotate(rotation(0, 1, 0, (float) Math.PI / 2), new Vector3f(2, 0, 0));
		// A 90 degree right-handed turn about y takes (2, 0, 0) to (0, 0, -2).
		assertTrue(new Vector3f(0, 0, -2).epsilonEquals(turned, 1e-6f));
	}

	@Test
	public void transformRotationInverseAndOpenGlMatrices() {
		Quat4f q = rotation(1, 0, 0, 0.7f);
		Transform tr = Matrix4Util.newTransform(q, new Vector3f(1, 2, 3));
		assertTrue(q.epsilonEquals(Matrix4Util.getRotation(tr), 1e-6f));

		Transform inverse = new Transform();
		inverse.inverse(tr);
		Vector3f back = new Vector3f(tr.origin);
		inverse.basis.transform(back);
		back.add(inverse.origin);
		// Mapping tr's own origin through the inverse gives the origin (0, 0, 0).
		assertTrue(new Vector3f(0, 0, 0).epsilonEquals(back, 1e-6f));

		float[] m = new float[16];
		tr.getOpenGLMatrix(m);
		// The OpenGL array is column-major, so the translation is in elements 12 to 14 and element
		// 15 is 1.
		assertArrayEquals(new float[] {1, 2, 3, 1}, new float[] {m[12], m[13], m[14], m[15]}, 0);
		Transform read = new Transform();
		read.setFromOpenGLMatrix(m);
		assertTrue(tr.getMatrix(new Matrix4f()).epsilonEquals(read.getMatrix(new Matrix4f()), 1e-6f));

		read.setFromOpenGLMatrixYZ(m);
		// The YZ variant takes (x, y, z) to (x, z, -y), so (1, 2, 3) reads back as (1, 3, -2).
		assertEquals(new Vector3f(1, 3, -2), read.origin);
		assertEquals(-m[8], read.basis.m02, 0);
	}

	@Test
	public void perspectiveForANinetyDegreeView() {
		Matrix4f m = new Matrix4f();
		// Worked numbers for a 90 degree view, aspect 2, near 1, far 3: f = 1 / tan(45) = 1, so
		// [0] = f / 2 = 0.5 and [5] = 1. Then [10] = (3 + 1) / (1 - 3) = -2, [11] = -1 and [14] =
		// 2 * 3 * 1 / (1 - 3) = -3.
		Matrix4Util.perspective(m, 90, 2, 1, 3);
		float[] gl = Matrix4Util.get(m);
		assertEquals(0.5f, gl[0], 1e-5);
		assertEquals(1f, gl[5], 1e-5);
		assertEquals(-2f, gl[10], 1e-5);
		assertEquals(-1f, gl[11], 0);
		assertEquals(-3f, gl[14], 1e-5);
	}

	@Test
	public void vectorsAndQuaternionsParseBack() {
		Vector3f v = new Vector3f(1.5f, -2, 0.25f);
		assertEquals(v, StringExt.parseVector3f(StringExt.toString(v)));
		Quat4f q = rotation(0, 0, 1, 1);
		assertEquals(q, StringExt.parseQuat4f(StringExt.toString(q)));
		// Too few parts give the zero vector, and an empty part from a double space gives the
		// identity quaternion.
		assertEquals(new Vector3f(0, 0, 0), StringExt.parseVector3f("1 2"));
		assertEquals(new Quat4f(0, 0, 0, 1), StringExt.parseQuat4f("1  2 3 4"));
	}

	@Test
	public void shapeLaysOutOneArrayAndDrawsItsTriangles() {
		Shape shape = new Shape();
		shape.mVertexCount = 3;
		shape.mTrianglesCount = 1;
		// 24 floats for 3 vertices is 8 per vertex: 3 for position, 3 for the normal and 2 for the
		// texture.
		float[] vert = new float[24];
		for (int i = 0; i < vert.length; i++)
			vert[i] = i;
		shape.generateBuffers(vert, new short[] {0, 1, 2});
		assertEquals(8f, shape.mVertices.get(8), 0);
		assertEquals(9f, shape.mNormals.get(0), 0);
		// The array is laid out in blocks, not interleaved: positions take 0 to 8, normals start
		// at 9 and texture coordinates at 18, six floats in all.
		assertEquals(18f, shape.mTexCoords.get(0), 0);
		assertEquals(6, shape.mTexCoords.capacity());

		List<String> calls = new ArrayList<>();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					// Records each GL call; for glDrawElements it also records the index count
					// argument.
					calls.add(method.getName() + (method.getName().equals("glDrawElements") ? " " + args[1] : ""));
					return null;
				});
		assertEquals(1, shape.renderArrays(gl));
		// One triangle draws 3 indices, and the return value is the triangle count.
		assertEquals(List.of("glVertexPointer", "glNormalPointer", "glTexCoordPointer", "glDrawElements 3"), calls);

		calls.clear();
		shape.mTrianglesCount = 0;
		assertEquals(0, shape.renderArrays(gl));
		// With no triangles nothing is drawn and no pointer is set.
		assertTrue(calls.isEmpty());
	}

	@Test
	public void timerCountsFramesAndSetsFpsEachSecond() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Timer timer = new Timer();
		// the first interval is the whole uptime
		SystemClock.sleep(1000);
		timer.updateTime(activity);
		// One frame over a one-second interval gives 1 fps.
		assertEquals(1, timer.mFps);
		for (int frame = 0; frame < 9; frame++) {
			SystemClock.sleep(100);
			timer.updateTime(activity);
		}
		// Nine more frames at 100 ms each have not completed a new second, so the counter holds 9.
		assertEquals(0.1f, timer.mFrameInterval, 1e-6);
		assertEquals(9, timer.mFramesInThisSecond);
		SystemClock.sleep(100);
		timer.updateTime(activity);
		assertEquals(10, timer.mFps);
		// The tenth 100 ms frame completes a second, so fps becomes 10 and the counter resets to
		// 0.
		assertEquals(0, timer.mFramesInThisSecond);
	}
}
