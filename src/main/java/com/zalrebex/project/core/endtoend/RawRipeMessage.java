/*
 * Bundles message bytes with a second byte array and an int key length, exactly as given. The
 * arrays are kept by reference, so later changes the caller makes to them show through the
 * getters.
 */
package com.zalrebex.project.core.endtoend;

public class RawRipeMessage {

    private byte[] mMsgText;
    private int mKeyLength;
    private byte[] mRecData;

    public RawRipeMessage(byte[] msgText, byte[] recData, int keyLength) {
        this.mMsgText = msgText;
        this.mKeyLength = keyLength;
        this.mRecData = recData;
    }

    public int getKeyLength() {
        return mKeyLength;
    }

    public byte[] getMsgText() {
        return mMsgText;
    }

    public byte[] getRecData() {
        return mRecData;
    }

    public void setKeyLength(int keyLength) {
        this.mKeyLength = keyLength;
    }

    public void setMsgText(byte[] msgText) {
        this.mMsgText = msgText;
    }

    public void setRecData(byte[] recData) {
        this.mRecData = recData;
    }
}
