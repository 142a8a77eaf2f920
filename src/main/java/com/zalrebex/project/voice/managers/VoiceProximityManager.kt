/*
 * Turns raise-to-ear gestures into hands-free voice recording. startManager subscribes to
 * proximity notifications and starts the motion sensor. When the phone comes near, a cue sound
 * plays and recording begins once it ends. When the phone moves away, the manager either stops
 * recording and prepares playback or just stops motion tracking. isProximityHandleStart keeps each
 * near or far state from being handled twice, and VoiceAnimations.canAnimateViews doubles as a
 * shared flag meaning the phone is at the ear.
 */
package com.zalrebex.project.voice.managers

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.ZFramework.ZSensorManager
import com.zalrebex.project.core.ZFramework.ZSensorManagerListener
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.voice.MotionChatSensor
import com.zalrebex.project.voice.animations.VoiceAnimations
import com.zalrebex.project.voice.enums.VoiceManagerState
import java.io.IOException

class VoiceProximityManager {
    private var motionChatSensor: MotionChatSensor? = null
    private var isProximityHandleStart = false
    private var zSensorManagerListener: ZSensorManagerListener? = null

    fun startManager() {
        addObserver()
        startProximity()
    }

    /**
     * Only the observer is removed; the sensor keeps running until stop is called.
     */
    fun stopManager() {
        NotificationCenter.removeObserver(this)
    }

    fun stopProximity() {
    }

    fun startProximity() {
        // The null check keeps a second call from starting another sensor while one is active.
        if (motionChatSensor == null) {
            motionChatSensor = MotionChatSensor()
            motionChatSensor?.startRaiseToEarSensors()
        }
    }

    fun stop() {
        motionChatSensor?.stopRaiseToEarSensors()
        motionChatSensor = null
    }

    private fun addObserver() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UIDeviceProximityStateDidChange) { catchProximityChange() }
    }

    fun catchProximityChange() {
        // Proximity changes are ignored entirely while an AVSession is active.
        if (AVSession.hasActiveSession()) {
            return
        }
        if (MotionChatSensor.proximityState) {
            onStartProximity()
        } else {
            onStopProximity()
        }
    }

    private fun onStartProximity() {
        if (isProximityHandleStart) return

        isProximityHandleStart = true

        // The completion listener below reads this flag; if the phone leaves the ear before the
        // cue ends, onStopProximity resets it to true and no recording starts.
        VoiceAnimations.canAnimateViews = false

        startVoiceRecordSound()
    }

    private fun onStopProximity() {
        if (!isProximityHandleStart) return

        isProximityHandleStart = false
        var local = false

        // An active recording is stopped and handed to playback; in any other state motion
        // tracking is stopped and recordingStoped is reported after animations are re-enabled.
        if (VoiceManager.state == VoiceManagerState.recording) {
            VoiceManager.stopRecordAndPreparePlayer()
        } else {
            ZSensorManager.stopMotion()
            local = true
        }

        VoiceAnimations.canAnimateViews = true

        if (local) {
            VoiceManager.recordingStoped()
        }
    }

    private fun startVoiceRecordSound() {
        val mp = MediaPlayer()
        try {
            mp.setDataSource(MainApplication.mainContext, Uri.parse("android.resource://${MainApplication.mainContext.packageName}/${R.raw.voice_record}"))
            // The cue uses the voice-call stream, which suits a phone held to the ear.
            mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
            mp.prepare()
            mp.start()
            // Recording starts once the cue sound ends, if the phone is still held to the ear
            mp.setOnCompletionListener {
                mp.release()
                if (!VoiceAnimations.canAnimateViews) {
                    VoiceManager.startRecord()
                }
            }
        } catch (e: IOException) {
            // If setup fails the player is released and no recording is started, since only the
            // completion listener starts it.
            mp.release()
            Log.i("", "cant init end call sound")
        }
    }
}
