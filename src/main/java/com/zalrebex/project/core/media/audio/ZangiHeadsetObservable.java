package com.zalrebex.project.core.media.audio;

/**
 * The wired headset state and its listeners.
 */
public interface ZangiHeadsetObservable {
    void addHeadsetListener(ZangiHeadsetListener listener);

    void removeHeadsetListener(ZangiHeadsetListener listener);

    boolean isHeadsetConnected();
}
