package com.valnezo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Server side: listens on RFCOMM under mUUID and passes every accepted socket to the listener,
 * staying in the accept loop for further clients.
 */
public class BluetoothAcceptThread extends Thread {
	protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";
	private IBluetoothConnectionsListener mConnectionListener;
    private UUID mUUID;
    private final BluetoothServerSocket mmServerSocket;
    private BluetoothAdapter mBluetoothAdapter;
    private static final String NAME  = "Acme";
   
    public BluetoothAcceptThread(BluetoothAdapter bluetoothAdapter, IBluetoothConnectionsListener listener, UUID uuid) {
        BluetoothServerSocket tmp = null;
        mConnectionListener = listener;
        mBluetoothAdapter = bluetoothAdapter;
        mUUID = uuid;
        // Use a temporary object that is later assigned to mmServerSocket,
        // because mmServerSocket is final
        try {
            // mUUID is the app's UUID, also used by the client code
            tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, mUUID);
        } catch (Exception e) { Log.e("===Acme===", "BT Accept socket fail", e); }
        // Null if listening failed; run() then only logs and ends.
        mmServerSocket = tmp;
    }

    public void run() {
    	Log.w("===Acme===", "Bluetooth: Accept thread started..." + mUUID.toString() );
    	
    	BluetoothSocket socket = null;
        // Keep listening until an exception occurs
        if (mmServerSocket != null) {
        	while (true) {
                try {
                    // Blocks; cancel() closing the server socket makes this throw, which is the
                    // only way out of the loop.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                	Log.e("===Acme===", "Bluetooth: Server accept break", e);
                    break;
                }
                Log.i("===Acme===", "Bluetooth: Server run 3");
                // If a connection was accepted
                if (socket != null) {
                    // Called on this thread, so the listener must not block accepts for long.
                    mConnectionListener.onSocketConnected(socket);
                }
            }
        } else {
        	Log.e("===Acme===", "Bluetooth: Accept socket null");
        }
    }

    /** Will cancel the listening socket, and cause the thread to finish */
    public void cancel() {
    	Log.i("===Acme===", "tttt Server cancel");
        try {
        	// Every exception is ignored, including when listening never started.
        	mmServerSocket.close();
        } catch (Exception e) { }
    }
}
