/*
 * Drives the game's Bluetooth hosting and joining through the real buttons, with Robolectric's
 * Bluetooth shadows playing the remote device. Before each test, launch clears the manager
 * singleton and starts the game without a camera. The manager's threads post results to the main
 * looper, so tests wait with await, which spins that looper until a condition holds. readPacket,
 * transformPacket and join build and parse the wire bytes, so tests can check what the host sends
 * and feed a joined client whole, split or batched packets.
 */
package com.valnezo.rrrts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.valnezo.bluetooth.BluetoothManager;
import com.valnezo.bluetooth.DataPacket;
import com.valnezo.rrrlative.R;
import com.valnezo.stubs.StubGL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSessionTest {

	private ActivityController<GameActivity> controller;
	private GameActivity game;
	private GameRenderer renderer;
	/**
	 * The remote device each test accepts or connects to; its name is set in launch before every
	 * test.
	 */
	private final BluetoothDevice host = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

	@Before
	public void launch() {
		// Clears the manager's singleton so each test gets a fresh instance rather than one still
		// holding sockets, threads or retry counts from an earlier test.
		ReflectionHelpers.setStaticField(BluetoothManager.class, "_instance", null);
		// Client type is a static shared across tests; 0 makes a client follow a transform's local
		// position, which transformPacket puts on x.
		GameActivity.mClientType = 0;
		shadowOf(host).setName("Host");
		// Launched without the camera feature, so the game uses a plain GL view and no AR manager.
		controller = GameActivityTest.launch(false);
		game = controller.get();
		renderer = GameActivityTest.renderer(game);
	}

	/** Runs the main looper until the condition holds, as work arrives from the Bluetooth threads. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Runs at most 500 rounds of idling the looper and sleeping 10 ms, about five seconds of
		// real time for the Bluetooth threads, before the final assertion fails the test.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	/**
	 * The first 5 bytes are the type byte followed by the size. The header, copied into a 6-byte
	 * array, is parsed only for mSize, which says how many payload bytes follow. readNBytes blocks
	 * until that many arrive or the stream ends, so a short count fails the assertion.
	 */
	private static DataPacket readPacket(InputStream in) throws IOException {
		byte[] header = in.readNBytes(5);
		DataPacket sizing = new DataPacket(Arrays.copyOf(header, 6));
		byte[] whole = Arrays.copyOf(header, 5 + sizing.mSize);
		assertEquals(sizing.mSize, in.readNBytes(whole, 5, sizing.mSize));
		return new DataPacket(whole);
	}

	/**
	 * Puts x in the local position's x and in the world position's y, so a test can tell which of
	 * the two the renderer followed. It changes the caller's transform, so one rotation set on it
	 * rides in every packet built from it.
	 */
	private static byte[] transformPacket(float x, CameraTransform transform) {
		transform.mPosition.set(x, 0, 0);
		transform.mWorldPosition.set(0, x, 0);
		return new DataPacket((byte) 1, transform).getBytes();
	}

	/**
	 * Lets several packets, or one packet and part of the next, reach the socket in a single
	 * write.
	 */
	private static byte[] join(byte[] a, byte[] b) {
		byte[] joined = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}

	@Test
	public void hostingAcceptsClientsAndBroadcastsTheCamera() throws Exception {
		// Hosting asks the system to make the device discoverable, shows a toast and puts the
		// renderer in server mode.
		game.findViewById(R.id.serverButton).performClick();
		Intent discoverable = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		assertEquals("Server started", ShadowToast.getTextOfLatestToast());
		assertTrue(renderer.mIsServer);

		// One accept thread per UUID, in index order 0 to 3, each listening on its own server
		// socket.
		List<?> acceptThreads = ReflectionHelpers.getField(BluetoothManager.instance(), "mServerAcceptThreads");
		assertEquals(4, acceptThreads.size());
		List<Object> uuids = new ArrayList<>();
		for (Object thread : acceptThreads)
			uuids.add(ReflectionHelpers.getField(thread, "mUUID"));
		assertEquals(Arrays.asList(BluetoothManager.instance().getUUID(0), BluetoothManager.instance().getUUID(1),
				BluetoothManager.instance().getUUID(2), BluetoothManager.instance().getUUID(3)), uuids);

		// A client arrives on the third UUID's socket; the accept thread posts the toast, in the
		// app's own spelling, so the test waits for it.
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(acceptThreads.get(2), "mmServerSocket");
		BluetoothSocket client = shadowOf(serverSocket).deviceConnected(host);
		await(() -> "Incomming connection".equals(ShadowToast.getTextOfLatestToast()));

		GL10 gl = StubGL10.create();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		// A pad translation of 1 along x moves the camera to positive x on the next frame, so the
		// broadcast carries a pose away from the origin.
		renderer.additional3LativeTranslation(1, 0);
		renderer.onDrawFrame(gl);
		ShadowEngineCamera camera = Shadow.extract(ReflectionHelpers.getField(renderer, "mCamera"));
		// The frame's broadcast lands in the client socket's output sink; its world position and
		// rotation must equal the camera's.
		DataPacket packet = readPacket(shadowOf(client).getOutputStreamSink());
		assertEquals(1, packet.mType);
		CameraTransform sent = (CameraTransform) packet.getObject();
		assertTrue(camera.position.x > 0);
		assertEquals(camera.position, sent.mWorldPosition);
		assertEquals(camera.rotation, sent.mWorldRotation);

		// pausing ends the session
		controller.pause();
		// Pause closes the listening socket, unregisters every receiver the app registered and
		// clears the client-connected flag.
		assertTrue((Boolean) ReflectionHelpers.getField(Shadow.extract(serverSocket), "closed"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertFalse(BluetoothManager.instance().mIsClientConnected);
	}

	/** Opens the device list with the first client button and picks the host. */
	private void joinHost() throws Exception {
		// The bonded set holds only the host, so the list opens with one entry before discovery
		// adds more.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(host)));
		game.findViewById(R.id.clientButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ReflectionHelpers.getField(game, "mDevicesListView");
		assertEquals(1, list.getCount());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		// a device found by discovery joins the list once; Android hands the receiver the activity
		// that registered it (Robolectric would hand it the activity's base context)
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		BroadcastReceiver receiver = ReflectionHelpers.getField(BluetoothManager.instance(), "mReceiver");
		for (int i = 0; i < 2; i++)
			receiver.onReceive(game, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getCount());
		assertTrue(list.getItemAtPosition(1).toString().contains("66:77:88:99:AA:BB"));

		// Picking entry 0, the bonded host, cancels discovery and shows the Connecting dialog.
		list.performItemClick(null, 0, 0);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals("Connecting", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void joiningConnectsAndFollowsTheHostUntilTheLinkBreaks() throws Exception {
		joinHost();
		await(() -> "Connection accepted".equals(ShadowToast.getTextOfLatestToast()));
		// Once the connection is accepted, the renderer is in client mode only and the status
		// image switches to the pwer2 drawable.
		assertTrue(renderer.mIsClient && !renderer.mIsServer);
		assertEquals(R.drawable.pwer2, shadowOf(((android.widget.ImageView) game.findViewById(R.id.freelativeImage))
				.getDrawable()).getCreatedFromResId());

		BluetoothSocket socket = BluetoothManager.instance().mSockets.get(0);
		// Bytes written to the feeder become what the manager's read loop receives from the host.
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// This is the stream the manager reads. When available() falls to 0, the manager has taken
		// every byte written so far, so the next write reaches it as a separate read.
		InputStream received = socket.getInputStream();
		CameraTransform transform = new CameraTransform();
		// Set once; every packet below carries this rotation.
		transform.mRotation.set(new Quat4f(0, 1, 0, 1));

		// whole
		feeder.write(transformPacket(1, transform));
		await(() -> renderer.mNewClientReceivedCameraPosition.x == 1);
		assertEquals(new Quat4f(0, 1, 0, 1), renderer.mNewClientReceivedCameraRotation);

		// split over two reads
		byte[] second = transformPacket(2, transform);
		feeder.write(second, 0, 100);
		await(() -> received.available() == 0);
		feeder.write(second, 100, second.length - 100);
		await(() -> renderer.mNewClientReceivedCameraPosition.x == 2);
		// The last received position moves to the old slot when a new transform lands, so old
		// holds x 1 once x 2 arrives.
		assertEquals(new Vector3f(1, 0, 0), renderer.mOldClientReceivedCameraPosition);

		// split inside its header
		byte[] third = transformPacket(3, transform);
		// Three bytes stop short of the 5-byte header, so even the size is unknown until the rest
		// arrives.
		feeder.write(third, 0, 3);
		await(() -> received.available() == 0);
		feeder.write(third, 3, third.length - 3);
		await(() -> renderer.mNewClientReceivedCameraPosition.x == 3);

		// a whole packet and the first 4 bytes of the next in one read
		byte[] fifth = transformPacket(5, transform);
		// Packet 4 completes in this read, while packet 5's first 4 bytes, still short of its
		// header, must be held until the rest comes.
		feeder.write(join(transformPacket(4, transform), Arrays.copyOf(fifth, 4)));
		await(() -> received.available() == 0);
		feeder.write(fifth, 4, fifth.length - 4);
		await(() -> renderer.mNewClientReceivedCameraPosition.x == 5);
		// Old x 4 shows packet 4 was applied before packet 5, not skipped.
		assertEquals(new Vector3f(4, 0, 0), renderer.mOldClientReceivedCameraPosition);

		// a packet that is not a camera transform is dropped; two packets in one read
		feeder.write(join(new DataPacket((byte) 1, "not a transform").getBytes(),
				join(transformPacket(6, transform), transformPacket(7, transform))));
		await(() -> renderer.mNewClientReceivedCameraPosition.x == 7);
		// Old x 6 beside new x 7 shows that both packets in the read were applied in order, and
		// that the string packet ahead of them did not stop the parsing.
		assertEquals(new Vector3f(6, 0, 0), renderer.mOldClientReceivedCameraPosition);

		// the second client button takes the world transform
		GameActivity.mClientType = 1;
		feeder.write(transformPacket(8, transform));
		await(() -> renderer.mNewClientReceivedCameraPosition.y == 8);

		// the writer's end dies: the link is lost
		Thread writer = new Thread(() -> {
			try {
				feeder.write(transformPacket(9, transform));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// join waits until the writing thread has ended before the test looks for the
		// lost-connection toast.
		writer.join();
		await(() -> "Connection lost".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aConnectionRefusedOnEveryUuidEndsInTheErrorDialog() throws Exception {
		// Configured before joinHost, so the refusal is in place when the manager's connect thread
		// starts.
		BluetoothSocket refusing = host.createRfcommSocketToServiceRecord(BluetoothManager.instance().getUUID(0));
		// Robolectric's socket refuses once closed
		shadowOf(refusing).setConnectException(new IOException("refused"));
		refusing.close();
		joinHost();
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Connection not accepted".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		// Six attempts are counted before the error dialog, and neither role is left set.
		assertEquals(6, BluetoothManager.instance().mConnectionTries);
		assertFalse(renderer.mIsClient || renderer.mIsServer);
	}

	@Test
	public void cancellingConnectingCancelsTheAttempt() throws Exception {
		BluetoothSocket pending = host.createRfcommSocketToServiceRecord(BluetoothManager.instance().getUUID(0));
		// blockConnect keeps the connect call waiting, so the dialog is still up when the test
		// cancels it.
		shadowOf(pending).blockConnect();
		joinHost();
		Dialog connecting = ShadowDialog.getLatestDialog();
		// Cancelling dismisses the dialog and deinitializes the manager. The connect thread then
		// ends or is cleared, and no retry is counted.
		connecting.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(connecting.isShowing());
		assertFalse(BluetoothManager.instance().mIsInitialized);
		await(() -> ReflectionHelpers.getField(BluetoothManager.instance(), "mConnectThread") == null
				|| !((Thread) ReflectionHelpers.getField(BluetoothManager.instance(), "mConnectThread")).isAlive());
		assertEquals(0, BluetoothManager.instance().mConnectionTries);
		assertFalse(renderer.mIsClient);
	}

	@Test
	public void dataPacketsRoundTripAndRejectBadSizes() {
		// Type 7 with a 3-byte payload survives encoding and parsing, and all 3 payload bytes are
		// counted as copied.
		DataPacket packet = new DataPacket((byte) 7, new byte[] {1, 2, 3});
		DataPacket read = new DataPacket(packet.getBytes());
		assertEquals(7, read.mType);
		assertEquals(3, read.mSize);
		assertArrayEquals(new byte[] {1, 2, 3}, read.mData);
		assertEquals(3, read.mBytesCopied);

		// A size of zero leaves mData null.
		assertNull(new DataPacket(new DataPacket((byte) 1, 0, new byte[0]).getBytes()).mData);
		// Bytes 1 to 4 hold the size, high byte first. 0x00004000 is 16384 and is rejected with
		// null data. 0x00003FFF is 16383, which is accepted and allocates that many bytes even
		// though only one follows.
		assertNull(new DataPacket(new byte[] {1, 0, 0, 0x40, 0, 9}).mData);
		assertEquals(16383, new DataPacket(new byte[] {1, 0, 0, 0x3F, (byte) 0xFF, 9}).mData.length);

		// only a camera transform is rebuilt from a packet's object
		assertNull(new DataPacket(new DataPacket((byte) 1, new ArrayList<String>()).getBytes()).getObject());
	}
}
