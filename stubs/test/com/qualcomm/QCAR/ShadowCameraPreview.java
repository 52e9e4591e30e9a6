// Stand-in for the tracker's frame feed in libQCAR: CameraPreview's native newFrameAvailable
// takes each new camera frame and counts it.
package com.qualcomm.QCAR;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(CameraPreview.class)
public class ShadowCameraPreview {

	@RealObject
	private CameraPreview realPreview;

	public int framesTaken;
	public byte[] lastFrame;

	@Implementation
	protected void newFrameAvailable() {
		lastFrame = realPreview.getImageBuffer();
		framesTaken++;
	}
}
