/*
 * Wraps the device's Bluetooth adapter for a host Activity. It asks the user to enable Bluetooth
 * or make the device discoverable, and reports paired and found devices. It sets up links either
 * as a server listening on four UUIDs or as a client that retries one chosen device over
 * successive UUIDs. Each connected socket, on either side, gets a BluetoothWorkThread whose id is
 * also its index in mThreads, and send, broadcast and threadbreaked all address links by that
 * index. Work threads cut the incoming byte stream into DataPacket objects and hand each complete
 * one to the IBluetoothListener. The host must call init first, set a listener before starting
 * discovery, a server or a connection, and forward its onActivityResult calls here.
 */
package com.valnezo.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothManager implements IBluetoothConnectionsListener
{
	protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";

	// Intent request codes
	private static final int REQUEST_DISCOVERABLE = 0;
	private static final int REQUEST_ENABLE_BT = 1;	
    /**
     * Shared manager created lazily by instance(); the public constructor still allows separate
     * managers to be made.
     */
    private static BluetoothManager _instance = null;
    
	/**
	 * Listeners created by startServer, one per UUID index 0 to 3; kept so a restart or disconnect
	 * can cancel them.
	 */
	private ArrayList<BluetoothAcceptThread> mServerAcceptThreads;

    public BluetoothAdapter mBluetoothAdapter;
    private Activity mContext;
    private IBluetoothListener mListener;
    public boolean mIsInitialized = false;
    public boolean mIsConnectedToServer = false;    
    public boolean mIsClientConnected = false;
    public boolean mShowLogs = true;
    private BluetoothDevice mSelectedDevice;
    /**
     * Next work-thread id; reset to 0 together with clearing mThreads, so each id equals its
     * thread's index in mThreads.
     */
    private int mBluetoothWorkThreadsCount;
    /**
     * Cleared by cancelConnection or after too many failures, which stops onConnectionError from
     * launching another attempt.
     */
    private boolean mTryAgain;
    public int mConnectionTries;      
    


    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i("===RRR===", "Bluetooth device found: "+ device.getName() + " --- " + device.getAddress() );
                ((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mListener!=null)
							mListener.onDeviceFound(device);
					}            		
            	});
                
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                Log.v("===RRR===", "Bluetooth devices discovery finished");
            }

        }
    };	
    
    public BluetoothManager() {
    	mSockets= new ArrayList<BluetoothSocket>();
    	mThreads = new ArrayList<BluetoothManager.BluetoothWorkThread>();
	}
    
    public static BluetoothManager instance()
    {
        if( _instance == null )
        {
            _instance = new BluetoothManager();
        }
        return _instance;
    }

	

	public void setListener(IBluetoothListener _listener)
	{
		mListener = _listener;
		
	}

	/**
	 * Always returns 0 and marks the manager initialized, even when the device has no adapter; if
	 * Bluetooth is off it starts the system enable dialog, whose answer comes back through
	 * onActivityResult.
	 */
	public int init(Activity activity) {
		mContext = activity;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter==null)
			Log.i("===RRR===", "<1>");
		else
		{
			if (!mBluetoothAdapter.isEnabled())
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mContext.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);     
				  Log.i("===RRR===", "<2>");
			}


		}

    	
    	// Registered on the Activity, so deinit must unregister it through the same context.
    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    	mContext.registerReceiver(mReceiver, filter);		
		
		mIsInitialized = true;
		return 0;
		
	}

	/**
	 * Each step is guarded on its own, so a receiver that was never registered or a missing
	 * adapter does not stop the sockets from being closed.
	 */
	public void deinit() {
		try{				
			mContext.unregisterReceiver(mReceiver);
		}catch(Exception e){}
		
		try{				
			mBluetoothAdapter.cancelDiscovery();							
		}catch(Exception e){};		

		disconnect();
		mIsInitialized = false;
	}

	public void setDiscoverable() 
	{
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // 300 seconds; the system returns this duration as the result code, which onActivityResult
        // checks for.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        mContext.startActivityForResult(discoverableIntent,REQUEST_DISCOVERABLE);			
	}



	/**
	 * Reports bonded devices straight to the listener on the calling thread, then starts a new
	 * scan whose finds arrive through mReceiver; an empty bond set or a failure there still lets
	 * the scan start.
	 */
	public void startDiscovery()
	{
		try{				
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			// If there are paired devices
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
			    for (BluetoothDevice bluetoothDevice : pairedDevices) {
					 mListener.onDeviceFound(bluetoothDevice);
				}
			}
		}catch(Exception e){}
		
		try {
			// Cancels any scan in progress first so the new one starts from the beginning.
			stopDiscovery();
			Log.d("===RRR===", "Starting DISCOVERY: " + Boolean.toString(mBluetoothAdapter.startDiscovery()));			
		} catch (Exception e) {	
			Log.e("===RRR===", "Starting discovery error", e); 
		}

		
	}

	public void stopDiscovery() {
		try {
			mBluetoothAdapter.cancelDiscovery();
			Log.d("===RRR===", "Canceling DISCOVERY: " + Boolean.toString(mBluetoothAdapter.cancelDiscovery()));			
		} catch (Exception e) { 
			Log.e("===RRR===", "Stoping discovery error", e); 
		}
	}
	
    /**
     * Must be forwarded from the host Activity's onActivityResult; other request codes are
     * ignored, and for REQUEST_DISCOVERABLE any result other than 300 or RESULT_CANCELED calls no
     * listener method.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(requestCode == REQUEST_ENABLE_BT)
    	{
    		if(resultCode == Activity.RESULT_OK)
    		{
    			Log.w("===RRR===","Bluetooth: Enabling accepted by user");
    			mListener.onBluetoothEnableAccepted();
    		}
    		if(resultCode == Activity.RESULT_CANCELED)
    		{
    			Log.e("===RRR===","Bluetooth: Enabling NOT accepted by user");
    			mListener.onBluetoothEnableNotAccepted();
    		} 			
    	}
    	if(requestCode == REQUEST_DISCOVERABLE)
    	{  	
			if(resultCode == 300)
			{
				Log.w("===RRR===","Bluetooth: Discoverable accepted by user");
				mListener.onBluetoothDiscoverableAccepted();
			}
			if(resultCode == Activity.RESULT_CANCELED)
			{
				Log.e("===RRR===","Bluetooth: Discoverable NOT accepted by user");
				mListener.onBluetoothDiscoverableNotAccepted();
			}
    	}
    }
	
	/**
	 * Returns false when index i has no thread, either because it was never assigned or because
	 * threadbreaked cleared it; write errors are only logged, so true means handed to the stream,
	 * not delivered.
	 */
	private boolean send(byte[] bytes, int i) {
		boolean retval = false;
		if(mThreads.size()>i)
			if(mThreads.get(i)!=null)
			{
				mThreads.get(i).write(bytes);
				retval = true;
			}
		return retval;
	}	
	

	public boolean send(DataPacket packet, int i) {
		
		if(mShowLogs )
			Log.w("===RRR===", "BLuetooth: sending packet: size:"+ packet.mSize +" type:"+packet.mType); 
		
		return send(packet.getBytes(), i);
	}		
	
	/**
	 * Writes to every live link except the one with id i, such as the sender of a packet being
	 * relayed; an id that no thread has sends to all. Always returns true.
	 */
	private boolean broadcast(byte[] bytes, int i) {
		for (BluetoothWorkThread mmt:mThreads) {
			if(mmt!=null)
			if(mmt.mId!=i)
				mmt.write(bytes);
		}
		
		return true;
	}
	
    public boolean broadcast(DataPacket packet, int i)
    {
    	return broadcast(packet.getBytes(), i);    	
    }		
    
	/**
	 * Both lists are cleared at the start of startServer and connect; sockets stay listed after
	 * their work thread ends, so disconnect can still close them.
	 */
	public ArrayList<BluetoothSocket> mSockets = null;
	public ArrayList<BluetoothWorkThread> mThreads = null;
	public boolean mIsServer = false;
	public int mClientId = 0;




    
	/*********************** SERVER ********************/
	public void threadbreaked(BluetoothWorkThread bluetoothWorkThread) 
	{
		if(mThreads.size()>bluetoothWorkThread.mId)
			mThreads.set(bluetoothWorkThread.mId, null);
		
	}
	
	/**
	 * Resets the thread list and id counter so the first client to connect gets id 0, and cancels
	 * listeners from any earlier start.
	 */
	public void startServer() {
		mBluetoothWorkThreadsCount = 0;
		mThreads.clear();
		mSockets.clear();
		Log.w("===RRR===","Bluetooth: Staring server...");				
		// Listeners from an earlier start are closed first
		if(mServerAcceptThreads!=null)
			for (BluetoothAcceptThread bluetoothAcceptThread : mServerAcceptThreads)
				bluetoothAcceptThread.cancel();
		mServerAcceptThreads = new ArrayList<BluetoothAcceptThread>();
		// Four listeners on UUID indexes 0 to 3, one per possible client link.
		for(int i=0;i<4;i++)
		{
			BluetoothAcceptThread t = new BluetoothAcceptThread(mBluetoothAdapter, this, getUUID(i));
			t.start();
			mServerAcceptThreads.add(t);
		}
		
		mIsServer = true;
		mListener.onServerStarted();		
		
	}	
	
	/******************** SERVER END ****************/	

	/******************* PROCESSING ********************/
    
	@Override
	public void onSocketConnected(BluetoothSocket socket) {
		Log.w("===RRR===","Connection..");
		mSockets.add(socket);
		// Post-increment gives the first link id 0, matching its index once it is added to
		// mThreads.
		BluetoothWorkThread t = new BluetoothWorkThread(socket, mBluetoothWorkThreadsCount++);
		mThreads.add(t);
		t.start();
		// The role comes from mIsServer, which startServer sets and connect clears.
		if(!mIsServer)
		{
			Log.w("===RRR===","Bluetooth: Connected to server, thread started..");
			mListener.onConnectedToServer();
			mIsConnectedToServer = true;
		}
		else
		{
			mListener.onNewIncommingConnection(t.mId);
			Log.w("===RRR===","Bluetooth: server New incomming connection, thread started..");
			mIsClientConnected = true;
			
		}
	}
	
	/**
	 * Owns one socket: its loop reads bytes into packets for the listener, while write sends
	 * encoded packets from whatever thread calls it.
	 */
	public class BluetoothWorkThread extends Thread {
	    private final BluetoothSocket mmSocket;
	    private final InputStream mmInStream;
	    private final OutputStream mmOutStream;
	    /**
	     * Also this link's index in mThreads.
	     */
	    int mId;
	    /**
	     * Packet whose payload is still arriving across reads; null between packets.
	     */
	    DataPacket mLastPacket;
	    /**
	     * Leading bytes of a header that a read split, fewer than 5; they are put in front of the
	     * next read.
	     */
	    byte[] mHeaderPart = new byte[0];

	    public BluetoothWorkThread(BluetoothSocket socket, int id) {
	        mmSocket = socket;
	        mId = id;
	        InputStream tmpIn = null;
	        OutputStream tmpOut = null;

	        // Get the input and output streams, using temp objects because
	        // member streams are final
	        try {
	            tmpIn = socket.getInputStream();
	            tmpOut = socket.getOutputStream();
	        } catch (IOException e) { }
	        mmInStream = tmpIn;
	        mmOutStream = tmpOut;
	    }        
	    
	    /**
	     * Blocks on read until an IOException, for example when disconnect closes the socket; it
	     * then reports the lost link and clears its slot before ending.
	     */
	    public void run() {
	        byte[] buffer = new byte[1024];	        
	        Log.d("===RRR===", "Bluetooth: work thread started");
	        
	    	int bytes;	 
	        // Keep listening to the InputStream while connected
	        while (true) { 
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					if(mShowLogs)
						Log.d("===RRR===", "Bluetooth: readed " + bytes + " bytes from input stream");
	                if(bytes>0)
	                	onReceived(buffer, bytes, mId);

				} catch (IOException e) {
					Log.e("===RRR===", "Work thread break", e);
						
	        		mListener.onConnectionLost(mId);
	        		threadbreaked(this);
	        		break; 	   

	        	} 
	        }
	    }  
	    
	    // Assembles packets from the stream; a read may hold part of a packet or several packets
	    private void onReceived(byte[] newBuff, int byteCount, int mId) { 
	    	// Bytes of a packet's header kept from the last read go in front
	    	byte [] buffer = new byte[mHeaderPart.length + byteCount];
	    	System.arraycopy(mHeaderPart,0,buffer,0,mHeaderPart.length);
	    	System.arraycopy(newBuff,0,buffer,mHeaderPart.length,byteCount);
	    	mHeaderPart = new byte[0];
			int bytesCopiedNow = 0;
	    	DataPacket packet = null;
	    	
	    	if(mLastPacket!=null)
	    	{
	    		// Lower by 5 so that after the +5 below it equals the bytes this read used to
	    		// finish the packet. Example: mSize 10 with 6 already copied gives -1; the packet
	    		// takes 4 bytes, -1 plus 5 is 4, and bytes from index 4 on start the next packet.
	    		bytesCopiedNow = mLastPacket.mSize - mLastPacket.mBytesCopied - 5;
				mLastPacket.addBytesToData(buffer);
				if(mLastPacket.mSize == mLastPacket.mBytesCopied) //packet recieved
				{
					packet = mLastPacket;
					mLastPacket = null;						
				}
				
	    	}
	    	
			if (mLastPacket ==  null) {
				if(packet == null)
				{
					// A header needs 5 bytes; fewer are kept in mHeaderPart until the next read.
					if(buffer.length<5) {
						mHeaderPart = buffer;
						return;
					}
		        	// Example: 9 bytes whose header says size 10 give a packet with 4 bytes
		        	// copied, so it becomes mLastPacket and waits for 6 more.
		        	packet = new DataPacket(buffer);
		    		bytesCopiedNow = packet.mSize;

				}
	        	
		    	// A packet whose size is outside the accepted range comes back marked complete
		    	// with no data and is passed on at once.
		    	if(packet.mSize>packet.mBytesCopied)
	    			mLastPacket = packet;
	    		else {
				
	    			if(mShowLogs)
	    				Log.d("===RRR===", "Bluetooth: packet received: size:"+ packet.mSize +" type:"+packet.mType);
					mListener.onPacketReceived(packet, mId);
				}
			}
			
			if (mLastPacket == null) {

				// Adds the 5 header bytes. Example: a new packet of size 3 in a 12-byte buffer
				// used 8 bytes, and the other 4 go back through onReceived as the next packet.
				bytesCopiedNow+=5;			
				
				// Remaining bytes belong to the next packet
				if(buffer.length>bytesCopiedNow)
				{
					byte[] newbuff = new byte[buffer.length - bytesCopiedNow];
					System.arraycopy(buffer, bytesCopiedNow, newbuff, 0, buffer.length-bytesCopiedNow);
					// Recursion handles each further packet in the same read, one level per
					// packet.
					onReceived(newbuff, newbuff.length, mId);

				}
				
			}
			
	    }

	    /* Sends data to the remote device */
	    public void write(byte[] bytes) {
	        try {
	        	if(mShowLogs)
	        		Log.w("===RRR===", "Bluetooth: writing to output stream: " + bytes.length + "  "+mmSocket.getRemoteDevice().getName() + "  " + mId );
	            mmOutStream.write(bytes);
	        } catch (IOException e) {
	        	Log.e("===RRR===", "Bluetooth: error writing", e);
	        }
	    }
	}	    
	
	/**
	 * Closing the sockets ends blocked reads, so each work thread clears its own slot; mThreads
	 * itself is left as is, and all server listeners are cancelled.
	 */
	public void disconnect() 
	{
		Log.e("===RRR===", "Bluetooth: disconnecting...");
		for (BluetoothSocket bluetoothSocket : mSockets) {
			try {
				bluetoothSocket.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}		
		
		if(mServerAcceptThreads!=null){
			for (BluetoothAcceptThread bluetoothAcceptThread : mServerAcceptThreads) {
				if(bluetoothAcceptThread!=null){
					bluetoothAcceptThread.cancel();
				}				
			}
			
		}
		mIsConnectedToServer = false;
		mIsClientConnected = false;
		
	}
	
	/******************* PROCESSING END *****************/
	
	/********************* CLIENT ********************/

	
	public void connect(BluetoothDevice devToConnectTo) {


		// Resets the same state as startServer so the first client link gets id 0.
		mBluetoothWorkThreadsCount = 0;
		mThreads.clear();
		mSockets.clear();
		mIsServer = false;
		mTryAgain = true;
		mSelectedDevice = devToConnectTo;
		mConnectionTries = 0;		
		// The first attempt uses UUID index 0; later indexes come from onConnectionError.
		mConnectThread = new BluetoothConnectThread(mBluetoothAdapter, devToConnectTo, this, getUUID(mConnectionTries));
		mConnectThread.start();

		
	}
	BluetoothConnectThread mConnectThread;
	/**
	 * Gives a distinct UUID for each index i; server listeners and client attempts meet only when
	 * they use the same index.
	 */
	public UUID getUUID(int i) {
		return new UUID(123, 321+i);
	}

	/**
	 * Retries with the next UUID index until mConnectionTries passes 5: after attempts on indexes
	 * 0 to 6, the seventh failure, or any failure after cancelConnection, is passed to the
	 * listener.
	 */
	@Override
	public void onConnectionError() {
		mConnectThread = null;

		if(mConnectionTries>5){
			mTryAgain = false;
		}
		if(mTryAgain)
		{
			mClientId++;
			Log.w("===RRR===","Bluetooth: Connecting ["+(mConnectionTries+1)+"]...");
			mConnectThread = new BluetoothConnectThread(mBluetoothAdapter, mSelectedDevice, this, getUUID(++mConnectionTries));
			mConnectThread.start();
		}
		else
			mListener.onConnectionError();
		

	}
	
	/**
	 * Stops further retries and cancels the attempt in progress, if there is one.
	 */
	public void cancelConnection(){
		mTryAgain = false;
		if(mConnectThread!=null)
			mConnectThread.cancel();
		
		
	}
	
	/*********************** CLIENT END *****************/
	
}
