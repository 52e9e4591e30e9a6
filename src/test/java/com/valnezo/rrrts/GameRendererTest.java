/*
 * Tests how the renderer moves its camera, driving it as the GL thread would. start launches the
 * game, creates and sizes the surface at 800 by 480, draws a first frame and returns the engine
 * camera's shadow so tests can read its pose. frameAfter advances the clock before each draw, so
 * movement is rate times elapsed time. The numbers below show full pad input moving one unit and
 * turning one radian per second. Client type and the AR trackable are static, set between frames.
 */
package com.valnezo.rrrts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.valnezo.ar.qcar.ShadowARManager;
import com.valnezo.common.Transform;
import com.valnezo.stubs.StubGL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {

	private final GL10 gl = StubGL10.create();
	private GameRenderer renderer;

	/** The game screen with its GL surface up and a first frame drawn, as the GL thread does. */
	private ShadowEngineCamera start(boolean ar) {
		renderer = GameActivityTest.renderer(GameActivityTest.launch(ar).get());
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		return Shadow.extract(ReflectionHelpers.getField(renderer, "mCamera"));
	}

	private void frameAfter(long millis) {
		// SystemClock.sleep moves Robolectric's clock instead of waiting, so the frame sees
		// exactly millis of elapsed time.
		SystemClock.sleep(millis);
		renderer.onDrawFrame(gl);
	}

	private static void assertVector(float x, float y, float z, Vector3f v) {
		assertEquals(x, v.x, 2e-3);
		assertEquals(y, v.y, 2e-3);
		assertEquals(z, v.z, 2e-3);
	}

	@Test
	public void leftPadMovesForwardUntilReleased() {
		ShadowEngineCamera camera = start(false);
		// Full forward input over two half-second frames moves 1 unit along -z; releasing leaves
		// the camera where it stopped.
		renderer.additional3LativeTranslation(0, -1);
		frameAfter(500);
		frameAfter(500);
		assertVector(0, 0, -1, camera.position);
		renderer.stopAdditional3LativeTranslaton();
		frameAfter(500);
		assertVector(0, 0, -1, camera.position);
	}

	@Test
	public void rightPadTurnsAndTheLeftPadThenMovesAlongTheNewHeading() {
		ShadowEngineCamera camera = start(false);
		// Turning at one radian per second for pi/2 seconds makes a quarter turn about y. The dot
		// product is checked as ±1 because q and -q name the same rotation.
		renderer.additionalGyroRotation(-1, 0);
		frameAfter((long) (Math.PI / 2 * 1000));
		renderer.stopAdditionalGyroRotation();
		Quat4f left = new Quat4f();
		left.set(new AxisAngle4f(0, 1, 0, (float) Math.PI / 2));
		assertEquals(1, Math.abs(left.x * camera.rotation.x + left.y * camera.rotation.y
				+ left.z * camera.rotation.z + left.w * camera.rotation.w), 1e-3);

		// After the turn, forward runs along -x: one second at full input moves one unit.
		renderer.additional3LativeTranslation(0, -1);
		frameAfter(1000);
		assertVector(-1, 0, 0, camera.position);
	}

	@Test
	public void tiltMovesTheCameraOnlyWhileFlying() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ShadowEngineCamera camera = start(false);

		// Half of gravity on x for one second moves 0.5 units; once flying stops, a full-gravity
		// reading moves nothing.
		renderer.startAccelometerFlying();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {SensorManager.GRAVITY_EARTH / 2, 0, 0})
				.setTimestamp(1).build());
		frameAfter(1000);
		assertVector(0.5f, 0, 0, camera.position);

		renderer.stopAccelometerFlying();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {SensorManager.GRAVITY_EARTH, 0, 0})
				.setTimestamp(2).build());
		frameAfter(1000);
		assertVector(0.5f, 0, 0, camera.position);
	}

	@Test
	public void anArDetectionSetsTheBasePoseThatThePadsMoveFrom() {
		ShadowEngineCamera camera = start(true);
		assertVector(0, 0, 0, camera.position);

		// a marker 2 units in front of the AR camera: the scene camera stands 2 units above it
		ShadowARManager.setTrackableInView(7, new Transform(new Vector3f(0, 0, -2)));
		frameAfter(10);
		assertVector(0, 2, 0, camera.position);

		// out of view the base pose stays; forward is down toward the marker
		ShadowARManager.setTrackableInView(0, null);
		renderer.additional3LativeTranslation(0, -1);
		frameAfter(1000);
		assertVector(0, 1, 0, camera.position);
	}

	@Test
	public void aClientFollowsTheReceivedTransform() {
		ShadowEngineCamera camera = start(false);
		renderer.mIsClient = true;
		// The received position is (4, 0, 2) with a 1-radian turn about y. With type 0, the
		// expected (2, 0, 1) and 0.5 radians are half of these, even with the left pad held for a
		// second.
		renderer.mNewClientReceivedCameraPosition.set(4, 0, 2);
		renderer.mNewClientReceivedCameraRotation.set(new AxisAngle4f(0, 1, 0, 1));

		// the second client button: the host's world pose as it is
		GameActivity.mClientType = 1;
		frameAfter(10);
		assertVector(4, 0, 2, camera.position);
		assertEquals(renderer.mNewClientReceivedCameraRotation, camera.rotation);

		// the first: halfway between the last two offsets, over its own base
		GameActivity.mClientType = 0;
		renderer.additional3LativeTranslation(0, -1);
		frameAfter(1000);
		assertVector(2, 0, 1, camera.position);
		Quat4f half = new Quat4f();
		half.set(new AxisAngle4f(0, 1, 0, 0.5f));
		assertTrue(half.epsilonEquals(camera.rotation, 1e-4f));
	}
}
