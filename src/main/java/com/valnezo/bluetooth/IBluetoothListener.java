/*
 * Events that BluetoothManager reports to its owner: the user's answers to enable and discoverable
 * requests, found devices, server and client connection changes, and each complete packet with its
 * link id.
 */
package com.valnezo.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothListener 
{
	public void onBluetoothEnableAccepted();
	public void onBluetoothEnableNotAccepted();
	public void onBluetoothDiscoverableAccepted();
	public void onBluetoothDiscoverableNotAccepted();

	public void onServerStarted();
	public void onConnectedToServer();

	public void onPacketReceived(DataPacket packet, int id);

	public void onNewIncommingConnection(int mId);

	public void onConnectionLost(int mId);

	public void onConnectionError();

	public void onDeviceFound(BluetoothDevice device);
	

}
