package com.zalrebex.project.core.media.audio;

/**
 * Told when a Bluetooth headset connects or disconnects and when its call audio (SCO) goes up or
 * down.
 */
public interface ZangiBluetoothListener {
    void onBluetoothHeadsetConnected();

    void onBluetoothHeadsetDisconnected();

    void onScoAudioConnected();

    void onScoAudioDisconnected();
}
