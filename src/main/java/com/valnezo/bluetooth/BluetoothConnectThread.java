package com.valnezo.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Client side: makes one connection attempt to mmDevice and reports the outcome to the listener on
 * this thread.
 */
public class BluetoothConnectThread extends Thread {
	protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";
    private final BluetoothSocket mmSocket;
    private final BluetoothDevice mmDevice;
    private IBluetoothConnectionsListener mConnectionListener;
    private UUID mUUID;
    private BluetoothAdapter mBluetoothAdapter;
    Activity mContext;
    
    public BluetoothConnectThread(BluetoothAdapter bluetoothAdapter, BluetoothDevice device, IBluetoothConnectionsListener listener, UUID uuid) {
        // Use a temporary object that is later assigned to mmSocket,
        // because mmSocket is final
        BluetoothSocket tmp = null;
        mmDevice = device;
        mUUID = uuid;
        mConnectionListener = listener;
        mBluetoothAdapter = bluetoothAdapter;

        // Get a BluetoothSocket to connect with the given BluetoothDevice
        try {
        	 tmp = device.createRfcommSocketToServiceRecord(mUUID);
        	
        } catch (SecurityException e) { 
        	Log.e("===Acme===", "Bluetooth: create rfcommsocket failed", e);
        	e.printStackTrace(); 
        } catch (IOException e) { 
        	Log.e("===Acme===", "Bluetooth: create rfcommsocket failed", e);
        	e.printStackTrace(); 
        }
        // Null if creation failed; run() then fails inside its try block and reports
        // onConnectionError.
        mmSocket = tmp;
    }
 
    public void run() {
    	Log.w("===Acme===", "Bluetooth: Connecting..." + mUUID.toString() );
    	// Connect the device through the socket. This will block
        // until it succeeds or throws an exception
        try {
            // Blocks until connected or failed; another thread can unblock it through cancel().
            mmSocket.connect();
        } catch (Exception connectException) {
            // Unable to connect; close the socket and get out
            try { mmSocket.close(); } catch (Exception closeException) { }
            Log.e("===Acme===", "Bluetooth: connection error", connectException);
            mConnectionListener.onConnectionError();
            return;
        }
 
        // From here the listener owns the socket; this thread never closes it.
        mConnectionListener.onSocketConnected( mmSocket);
    }
    
    /** Will cancel an in-progress connection, and close the socket */
    public void cancel() {
        try {
            mmSocket.close();
        } catch (Exception e) { }
    }

	public BluetoothDevice getDevice() {
		return mmDevice;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	
}
