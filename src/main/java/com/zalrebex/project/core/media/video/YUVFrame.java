package com.zalrebex.project.core.media.video;

import java.nio.ByteBuffer;

/**
 * Splits a copied planar YUV 4:2:0 buffer into Y, U and V views: Y holds width*height bytes, then
 * U and V hold a quarter of that each. For a 4x2 frame, sizeY is 8 and sizeUV is 2, so Y covers
 * bytes 0 to 7, U bytes 8 to 9 and V bytes 10 to 11.
 */
public class YUVFrame {
	private ByteBuffer Y = null;
	private ByteBuffer U = null;
	private ByteBuffer V = null;
	private int frameWidth, frameHeight;
	
	public YUVFrame(byte[] YUV, int width, int height){
        // The input is copied, so later writes to the caller's array do not change this frame.
        byte[] yuvbuffer = new byte [YUV.length];
        System.arraycopy(YUV, 0, yuvbuffer, 0, YUV.length);
        
		this.frameWidth = width;
		this.frameHeight = height;
        int sizeY = frameWidth * frameHeight;
        int sizeUV = sizeY /4;
        this.Y = ByteBuffer.wrap(yuvbuffer, 0, sizeY).slice();
        this.U = ByteBuffer.wrap(yuvbuffer, sizeY, sizeUV).slice();
        // The V plane starts 1.25 times sizeY in, right after the U plane; an input shorter than
        // 1.5 times width*height makes wrap throw IndexOutOfBoundsException.
        this.V = ByteBuffer.wrap(yuvbuffer, (int) (sizeY*1.25), sizeUV).slice();
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	/**
	 * Index 0 gives Y, 1 gives U, and any other value gives V.
	 */
	public ByteBuffer getPlane(int index) {
		if (index == 0) {
			return Y;
		} else if (index == 1) {
			return U;
		} else {
			return V;
		}
	}

	public ByteBuffer getU() {
		return U;
	}

	public ByteBuffer getV() {
		return V;
	}

	public ByteBuffer getY() {
		return Y;
	}
}
