/*
 * Holds one indexed triangle mesh in direct, native-order NIO buffers and draws it through the
 * fixed-function GL10 client-array calls. generateBuffers must run first, after mVertexCount,
 * mTrianglesCount and both mHas flags are set, because it sizes and fills each buffer from them.
 * renderArrays then points GL at those buffers and issues a single glDrawElements call.
 */
package com.valnezo.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Shape
{
protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. You may not extract any information, disassemble, decompile or otherwise attempt to derive the source code of this software. If you read this you have committed a crime of decompilation the application";

	public FloatBuffer mVertices;
	public FloatBuffer mTexCoords;
	public FloatBuffer mNormals;
	public ShortBuffer mIndices;
	/**
	 * When false, generateBuffers leaves mNormals unset and renderArrays skips glNormalPointer.
	 */
	public boolean mHasNormals = true;
	public boolean mHasTexCoords = true;
	
	public int mVertexCount;
	public int mTrianglesCount;
	
	public int mVaoId;
	public int mVboId;
	
	   public int renderArrays(GL10 gl)
	   {
		int polyCount = 0;
	  	// An empty mesh issues no GL calls and returns 0.
	  	if (mTrianglesCount!= 0)
	  	{
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);

			if (mHasNormals)
				gl.glNormalPointer( GL10.GL_FLOAT, 0, mNormals);
			if (mHasTexCoords)
				gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mTexCoords);	  			

			// Three unsigned-short indices per triangle, so only vertices 0 to 65535 can be
			// addressed.
			gl.glDrawElements(GL10.GL_TRIANGLES, mTrianglesCount * 3, GL10.GL_UNSIGNED_SHORT, mIndices);
			
			polyCount += mTrianglesCount;
	  	}	    	

		return polyCount;
	  }
		
	
public void generateBuffers(float[] vert, short[] indices)
{
	// Three 4-byte floats per vertex, e.g. 100 vertices need 1200 bytes; direct allocation in
	// native byte order is what GL reads from a client pointer.
	ByteBuffer vbb = ByteBuffer.allocateDirect(
			mVertexCount
			* 3 * 4);/*size of float*/
	vbb.order(ByteOrder.nativeOrder());
	
	// vert layout: positions, then normals, then texture coordinates
                		mVertices = vbb.asFloatBuffer();
                		// Copies vert[0, 3n) for n = mVertexCount; put advances the position, so
                		// it is rewound to 0 for GL to read from the first float. If vert is
                		// shorter than a requested range, put throws IndexOutOfBoundsException.
                		mVertices.put(vert, 0, mVertexCount*3);
                		((Buffer) mVertices).position(0);
                		
                		if (mHasNormals)
                		{
                			vbb = ByteBuffer.allocateDirect(
                				mVertexCount
                				* 3 * 4); /*size of float*/
                			vbb.order(ByteOrder.nativeOrder());
                    		mNormals = vbb.asFloatBuffer();
                    		// Normals start right after the positions, at offset 3n.
                    		mNormals.put(vert, mVertexCount*3, mVertexCount*3);
                    		((Buffer) mNormals).position(0);
                		}

                		if (mHasTexCoords)
                		{
                			vbb = ByteBuffer.allocateDirect(
                				mVertexCount
                				* 2 * 4); /*size of float*/
                			vbb.order(ByteOrder.nativeOrder());
                    		mTexCoords = vbb.asFloatBuffer();
                    		// Texture coordinates always start at offset 6n, even when mHasNormals
                    		// is false, so vert must keep the normal slot; e.g. n = 4 reads
                    		// vert[24..31].
                    		mTexCoords.put(vert, mVertexCount*6, mVertexCount*2);
                     		((Buffer) mTexCoords).position(0);                			
                		}

                   // Two bytes per short and three per triangle, e.g. 10 triangles take 60 bytes.
                   ByteBuffer ibb = ByteBuffer.allocateDirect(
        	        mTrianglesCount * 3
        	                * 2); /*size of short*/
        	        ibb.order(ByteOrder.nativeOrder());
                    		mIndices = ibb.asShortBuffer();
                    		// indices must hold at least 3 * mTrianglesCount entries, or put
                    		// throws.
                    		mIndices.put(indices,0,mTrianglesCount*3);
                    		((Buffer) mIndices).position(0);

}	
	

}
