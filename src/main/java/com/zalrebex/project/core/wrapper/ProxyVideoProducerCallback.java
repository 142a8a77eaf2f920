package com.zalrebex.project.core.wrapper;

/**
 * What the native core asks of the camera producer; each answers 0 on success.
 */
public abstract class ProxyVideoProducerCallback {
    public abstract int prepare(int width, int height, int fps);

    public abstract int start();

    public abstract int stop();

    public abstract int pause();
}
