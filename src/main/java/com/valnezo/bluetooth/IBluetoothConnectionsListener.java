/*
 * Callbacks through which connection attempts hand BluetoothManager a connected socket or a
 * failure.
 */
package com.valnezo.bluetooth;

import android.bluetooth.BluetoothSocket;

public interface IBluetoothConnectionsListener {

	
	public void onSocketConnected(BluetoothSocket socket);
	public void onConnectionError();
}
