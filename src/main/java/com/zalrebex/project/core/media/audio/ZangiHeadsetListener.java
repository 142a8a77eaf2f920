package com.zalrebex.project.core.media.audio;

/**
 * Told when a wired headset is plugged in or out.
 */
public interface ZangiHeadsetListener {
    void onHeadsetConnected();

    void onHeadsetDisconnected();
}
