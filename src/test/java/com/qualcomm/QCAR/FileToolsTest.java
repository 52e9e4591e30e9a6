/*
 * Checks FileTools against a Robolectric activity: time stamps that stop holding once their period
 * has passed, byte files in the app's private file storage, and the connectivity result, which
 * combines mobile and Wi-Fi as bits.
 */
package com.qualcomm.QCAR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FileToolsTest {

	private Activity activity;
	private FileTools files;

	@Before
	public void create() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		files = new FileTools(activity);
	}

	@Test
	public void timeStampsHoldUntilTheyExpire() {
		// No stamp has been written yet, so the check fails.
		assertFalse(files.checkTimeStamp("stamp"));
		assertTrue(files.writeTimeStamp("stamp", 30));
		assertTrue(files.checkTimeStamp("stamp"));
		// A period of -1 writes a stamp that has already expired, so the next check fails.
		assertTrue(files.writeTimeStamp("stamp", -1));
		assertFalse(files.checkTimeStamp("stamp"));
	}

	@Test
	public void dataFilesRoundTrip() throws Exception {
		// (byte) 200 is stored as a negative byte, so the round trip also covers bytes above 127.
		byte[] data = {1, 2, 3, (byte) 200};
		assertTrue(files.writeFile(data, "data"));
		assertEquals(4, files.getFileSize("data"));
		byte[] read = new byte[4];
		assertTrue(files.readFile(read, "data"));
		assertArrayEquals(data, read);
		assertTrue(files.deleteFile("data"));
		// After deletion the missing file reports size 0.
		assertEquals(0, files.getFileSize("data"));

		// An empty array is refused, and no file is created for it.
		assertFalse(files.writeFile(new byte[0], "empty"));
		assertFalse(activity.getFileStreamPath("empty").exists());
	}

	@Test
	public void connectivityReportsMobileAndWifiAsBits() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Only Wi-Fi is connected, which gives 2.
		assertEquals(2, files.checkConnectivity());

		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// With mobile connected as well the result is 3, so mobile is bit 1 and Wi-Fi is bit 2,
		// and 1 | 2 = 3.
		assertEquals(3, files.checkConnectivity());
	}
}
