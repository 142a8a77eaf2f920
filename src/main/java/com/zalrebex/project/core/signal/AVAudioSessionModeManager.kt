/*
 * Sets the system audio mode through the shared AudioManager and saves the mode to return to;
 * changeModeToPreviousMode restores it once and then resets it to MODE_NORMAL, and nothing happens
 * without an AudioManager.
 */
package com.zalrebex.project.core.signal

import android.media.AudioManager
import com.zalrebex.project.core.managers.SystemServiceManager

object AVAudioSessionModeManager {
    private var previousMode = 0

    fun setMode(mode: Int) {
        val audioSession = SystemServiceManager.audioManager
        if (audioSession != null) {
            if (mode == AudioManager.MODE_RINGTONE) {
                previousMode = audioSession.mode
            } else if (mode == AudioManager.MODE_IN_COMMUNICATION) {
                // Keeps the mode saved while ringing, so going from ringtone to communication
                // still returns to the mode from before the ring.
                if ((audioSession.mode != AudioManager.MODE_RINGTONE) && audioSession.mode != AudioManager.MODE_IN_COMMUNICATION) {
                    previousMode = audioSession.mode
                }
            }
            audioSession.mode = mode
        }
    }

    fun changeModeToPreviousMode() {
        setMode(previousMode)
        previousMode = AudioManager.MODE_NORMAL
    }
}
