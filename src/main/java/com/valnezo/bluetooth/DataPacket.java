/*
 * Holds one message of the Bluetooth link: a type byte and a payload, framed on the wire as a
 * 5-byte header of type and big-endian size followed by the payload. getBytes encodes a packet,
 * the byte-array constructor decodes a header and whatever payload has arrived, and addBytesToData
 * appends later bytes until mBytesCopied reaches mSize. Other constructors wrap raw bytes or a
 * serialized object, which getObject reads back only for the listed classes.
 */
package com.valnezo.bluetooth;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.List;

public class DataPacket {
	protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";
	public byte mType;
	public int mSize;
	public byte[] mData;
	/**
	 * Payload bytes filled so far; equals mSize once the packet is complete.
	 */
	public int mBytesCopied;
	/** The only classes that getObject builds: the camera transform that sessions send, and its parts */
	private static final List<String> OBJECT_CLASSES = Arrays.asList("com.valnezo.rrrts.CameraTransform",
			"javax.vecmath.Vector3f", "javax.vecmath.Tuple3f", "javax.vecmath.Quat4f", "javax.vecmath.Tuple4f");
	
	public byte[] getBytes() {
		byte[] retval = new byte[mSize+5];
		// 5-byte header: type, then size in big-endian order
		retval[0] = mType;
		
		// Example: mSize 300 is written as 0, 0, 1, 44.
		retval[1] = (byte) (mSize >>> 24);
		retval[2] = (byte) (mSize >>> 16);
		retval[3] = (byte) (mSize >>> 8);
		retval[4] = (byte) mSize;
		
		
		System.arraycopy(mData, 0, retval, 5, mSize);
		
		return retval;
	}

	public DataPacket(byte[] bytes) {
		
		mType = bytes[0];
		
		// Only bytes 2 to 4 are masked; shifting byte 1 by 24 puts its sign bit in the int's top
		// bit anyway.
		mSize = (bytes[1] << 24) + ((bytes[2] & 0xFF) << 16) + ((bytes[3] & 0xFF) << 8) + (bytes[4] & 0xFF);
		
		// A size of 0 or below, or 16384 and up, leaves mData null and counts the packet as
		// complete.
		if(mSize>0 && mSize<16384){
			try{
				mData = new byte[mSize];
				System.arraycopy(bytes, 5, mData, 0, bytes.length-5>mSize?mSize:bytes.length-5);
			}catch(Exception e)
			{
				Log.e("===RRR===", "Packet " + mType + " add bytes error :"+mData.length+":"+bytes.length+":"+mSize ,e);
				
			}
			// Excludes the header, and is clamped so bytes of a following packet in the same array
			// are not counted.
			mBytesCopied = bytes.length - 5;
			if(mBytesCopied>mSize)
				mBytesCopied = mSize;
		}else
			mBytesCopied = mSize;
	}
	

	/**
	 * Copies from the start of bytes into the next free slots, at most the missing count, so a
	 * longer array gives only its leading bytes.
	 */
	public void addBytesToData(byte[] bytes){
		if (mData==null) {
			mBytesCopied = mSize;
		}else{
			try{
				if(mSize>mBytesCopied){
					int count = Math.min(bytes.length, mSize-mBytesCopied);
					System.arraycopy(bytes, 0, mData, mBytesCopied, count); 
					mBytesCopied += count;
				}
			}catch(Exception e)
			{
				Log.e("===RRR===", "Packet " + mType + " add bytes error :"+mData.length+":"+bytes.length+":"+mSize ,e);
				
			}
		}

	}
	
	/**
	 * mSize is taken as given and must not exceed data.length, since getBytes copies mSize bytes
	 * from mData.
	 */
	public DataPacket(byte type, int size, byte[] data) {
		mType = type;
		mSize = size;
		mData = data;
	}	
	
	public DataPacket(byte type, byte[] data) {
		mType = type;
		mSize = data.length;
		mData = data;
	}	
	
	public DataPacket(byte type, Serializable object) {
		mType = type;		
		ByteArrayOutputStream bos = null;
		
	    try {
	       bos = new ByteArrayOutputStream();
	    
	       ObjectOutput out = new ObjectOutputStream(bos);
	       out.writeObject(object);
	       out.close();
	
	       // Get the bytes of the serialized object
	       mData = bos.toByteArray();
	       mSize = mData.length;
	       
	    } catch (IOException e) {
	    	// A failed serialization leaves a one-byte payload.
	    	mData = new byte[1]; 
		    mSize = 1;
	       e.printStackTrace();
	    
	    }
		
	}
	
	public Object getObject() {
		ObjectInputStream in;
		Object retval = null;
	    try {
	       in = new ObjectInputStream(new ByteArrayInputStream(mData)) {
	    	   @Override
	    	   protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	    		   // Any class not in OBJECT_CLASSES makes readObject fail, and getObject then
	    		   // returns null, as it does for corrupt data.
	    		   if (!OBJECT_CLASSES.contains(desc.getName()))
	    			   throw new InvalidClassException(desc.getName(), "not a packet object");
	    		   return super.resolveClass(desc);
	    	   }
	       };
	       retval = in.readObject();
	    
	       in.close();
	    } catch (StreamCorruptedException e) {
	    
	       e.printStackTrace();
	    } catch (IOException e) {
	    
	       e.printStackTrace();
	    } catch (ClassNotFoundException e) {
	    
	       e.printStackTrace();
	    }
	    
	    return retval;
	}
	
}
