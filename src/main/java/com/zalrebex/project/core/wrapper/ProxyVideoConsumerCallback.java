package com.zalrebex.project.core.wrapper;

/**
 * What the native core asks of the remote video view, given to it through
 * ProjectWrapper.setVideoHandler; the int methods answer 0 on success.
 */
public abstract class ProxyVideoConsumerCallback {
    public abstract int prepare(int width, int height, int fps);

    public abstract int start();

    public abstract int consume();

    public abstract int pause();

    public abstract int stop();

    public abstract void videoHandler(byte[] data, int width, int height);

    public abstract void videoHandler(int streamId);
}
