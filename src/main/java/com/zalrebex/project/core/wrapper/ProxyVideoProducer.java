package com.zalrebex.project.core.wrapper;

/**
 * Sends camera frames to the native core.
 */
public class ProxyVideoProducer extends ProxyPlugin {
    private ProxyVideoProducerCallback mCallback;
    private int mRotation;

    public void setCallback(ProxyVideoProducerCallback callback) {
        mCallback = callback;
    }

    public ProxyVideoProducerCallback getCallback() {
        return mCallback;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    @Override
    public int getRate() {
        return ProjectWrapper.getVideoBitrate();
    }

    /**
     * The native side picks key frames and the rate itself, so both go as 0. The frame's rotation
     * is kept as the current one.
     */
    public int push(byte[] data, int length, int width, int height, int rotation) {
        if (isDeleted() || data == null || length <= 0) {
            return -1;
        }
        mRotation = rotation;
        return ProjectWrapper.sendVideo(data, width, height, 0, 0);
    }
}
