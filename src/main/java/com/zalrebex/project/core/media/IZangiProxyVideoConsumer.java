package com.zalrebex.project.core.media;

/**
 * Told by ZangiProxyVideoConsumer how the remote video arrives.
 */
public interface IZangiProxyVideoConsumer {
    void onVideoDataRecive();

    void onVideoDataNotRecive();

    void onPoorConnection();
}
