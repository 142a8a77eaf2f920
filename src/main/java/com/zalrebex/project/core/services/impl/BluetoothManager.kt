/*
 * Switches call audio to and from a Bluetooth SCO link through an AudioManager that is read once,
 * when the object is first initialized.
 */
package com.zalrebex.project.core.services.impl

import android.media.AudioManager

import com.zalrebex.project.core.managers.SystemServiceManager

object BluetoothManager {

    private val audioManager: AudioManager? = SystemServiceManager.audioManager

    fun startBluetooth() {
        // Each call does nothing when that AudioManager is null.
        audioManager?.startBluetoothSco()
        audioManager?.isSpeakerphoneOn = false
        audioManager?.isBluetoothScoOn = true
    }

    fun stopBluetooth() {
        audioManager?.stopBluetoothSco()
        audioManager?.isBluetoothScoOn = false
    }

    fun isBluetoothAvalaible(){

    }

}
