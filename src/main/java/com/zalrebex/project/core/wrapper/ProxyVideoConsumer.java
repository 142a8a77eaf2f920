package com.zalrebex.project.core.wrapper;

/**
 * Receives remote video from the native core through its callback.
 */
public class ProxyVideoConsumer extends ProxyPlugin {
    private ProxyVideoConsumerCallback mCallback;

    public void setCallback(ProxyVideoConsumerCallback callback) {
        mCallback = callback;
    }

    public ProxyVideoConsumerCallback getCallback() {
        return mCallback;
    }

    @Override
    public int getRate() {
        return ProjectWrapper.getVideoBitrate();
    }
}
