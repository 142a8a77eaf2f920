package com.zalrebex.project.core.media.audio;

/**
 * The Bluetooth headset state and its listeners.
 */
public interface ZangiBluetoothObservable {
    void addBluetoothListener(ZangiBluetoothListener listener);

    void removeBluetoothListener(ZangiBluetoothListener listener);

    boolean isBluetoothAudioConnected();

    boolean isBluetoothConnected();
}
