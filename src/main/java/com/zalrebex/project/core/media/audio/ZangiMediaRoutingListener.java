package com.zalrebex.project.core.media.audio;

/**
 * Told where the call's audio was routed.
 */
public interface ZangiMediaRoutingListener {
    void audioRoutedToBluetooth();

    void audioRoutedToHeadset();

    void audioRoutedToSpeakerPhone();
}
