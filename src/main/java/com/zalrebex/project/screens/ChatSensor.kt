/*
 * Detects a raise-to-ear gesture from the motion and proximity sensors. It uses that gesture to
 * move chat audio between loudspeaker and earpiece, or to start and stop voice recording.
 * startRaiseToEarSensors stores the presenter and chat-state listeners and registers this object
 * for sensor events. onSensorChanged filters each event into shared gravity and
 * linear-acceleration arrays, advances a counter-based gesture state machine and then calls either
 * near() or far() on every event. near() takes a proximity wake lock and routes playing audio to
 * the earpiece or starts a recording; far() undoes it. stopRaiseToEarSensors unregisters
 * everything but refuses while still near.
 */
package com.zalrebex.project.screens

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.PhoneStateListener

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.signal.AVAudioSessionModeManager
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.BackgroundManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.voice.animations.VoiceAnimations
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager

import java.io.IOException

class ChatSensor : SensorEventListener {

    companion object {
        /**
         * Period in microseconds for the gravity, linear-acceleration and accelerometer
         * registrations; proximity is registered with SENSOR_DELAY_NORMAL instead.
         */
        private var SUMPLING_PERIOD_US = 30 * 1000 // 30MS
        private val TAG = ChatSensor::class.java.canonicalName

        init {
            SUMPLING_PERIOD_US = 30 * 1000
        }
    }

    private var sensorManager: SensorManager? = null
    private var proximityWakeLock: PowerManager.WakeLock? = null
    private var accelerometer: Sensor? = null
    private var proximity: Sensor? = null
    private var linearSensor: Sensor? = null
    private var gravitySensor: Sensor? = null
    private var vibrator: Vibrator? = null
    /**
     * True when the filtered gravity shows the phone held upright and tilted sideways, as measured
     * by the thresholds at the end of onSensorChanged; near() requires it.
     */
    private var accelerometerVertical: Boolean = false
    /**
     * Counts weak samples tolerated once the upward half of the gesture is complete; reaching 10
     * resets the whole gesture.
     */
    private var countLess: Int = 0
    private var lastTimestamp: Long = 0
    private var previousAccValue: Float = 0.toFloat()
    /**
     * Count consecutive strong samples of the upward and then the downward half of the gesture,
     * each capped at 6; raisedToBack equal to 6 marks a completed raise, which near() checks
     * against its argument.
     */
    private var raisedToTop: Int = 0
    private var raisedToBack: Int = 0
    /**
     * Wall-clock milliseconds when raisedToBack reached 6; 0 means no completed gesture is waiting
     * to expire.
     */
    private var timeSinceRaise: Long = 0
    private var raiseChat: Activity? = null
    private var proximityTouched: Boolean = false
    private var raiseToEarRecord: Boolean = false
    private var useFrontSpeaker: Boolean = false
    var isNear: Boolean = false
    private var sensorsStarted: Boolean = false
    /**
     * Set once the proximity sensor reports a second, different value; until then proximityTouched
     * is never updated and the wake lock is not taken for playback or recording.
     */
    private var proximityHasDifferentValues: Boolean = false
    // -100 marks that no proximity value has been read yet
    private var lastProximityValue = -100f
    var proximityStarted: Boolean = false
    /**
     * Shared by the accelerometer, linear and gravity branches of onSensorChanged; whichever
     * sensor delivered last overwrites the values.
     */
    private var gravity = FloatArray(3)
    private var gravityFast = FloatArray(3)
    private var linearAcceleration = FloatArray(3)
    private var startVoiceRecordPlayer: MediaPlayer? = null
    private var chatRecordStateListener: ChatStateListener? = null
    var presenterListener: ChatSensorPresenterListener? = null

    init {
        sensorManager = SystemServiceManager.sensorManager
        val powerManager = SystemServiceManager.powerManager
        // A proximity-screen-off lock turns the display off while the sensor is covered; it is
        // acquired in near() and released in far() or stopRaiseToEarSensors.
        proximityWakeLock = powerManager?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "proximity")
        vibrator = SystemServiceManager.vibratorManager
        // Without a sensor manager no sensors are looked up, so proximity stays null and
        // startRaiseToEarSensors returns early.
        if (sensorManager != null) {
            createSensorEventListener()
        }
    }

    private fun createSensorEventListener() {
        initializeSensors()
    }

    private fun far() {
        // Depends on startRaiseToEarSensors having stored the chat-state listener; while the user
        // has typed text, proximity changes are ignored.
        if (chatRecordStateListener!!.hasInputText()) {
            return
        }
        // Only acts after near() set isNear, so repeated far events while uncovered do nothing.
        if (!isNear) {
            return
        }

        if (proximityWakeLock != null && proximityWakeLock!!.isHeld) {
            proximityWakeLock?.release()
        }

        proximityStarted = false
        isNear = false

        // Checked in priority order: record-service playback, voice player playback,
        // record-service recording, then VoiceManager recording; only the first match is handled.
        if (BaseScreen.getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
            Log.w(TAG, "far() PLAYING")
            // Switches back to the loudspeaker before pausing, undoing the earpiece routing chosen
            // in near().
            setAudioMode(true)
            isNear = false
            presenterListener?.isFar()
            BaseScreen.getRecordService().pauseMedia()
            presenterListener?.updatePlayItems()
            isNear = false
        } else if (VoiceManager.playerIsPlaying) {
            val audioPlayerUI = VoiceManager.getVoiceView().getUI().audioPlayerUI
            audioPlayerUI?.pause()
            presenterListener?.updatePlayItems()
            isNear = false
        } else if (BaseScreen.getRecordService().mediaRecordState == MediaRecordAndPlay.MediaState.RECORDING) {

            Log.w(TAG, "far() RECORDING")
            isNear = false
            // The stop runs 350 ms later on the calling thread's looper, while the vibration fires
            // immediately.
            Handler().postDelayed({
                BaseScreen.getRecordService().stopRecording(null)
                presenterListener?.stopRecord()
            }, 350L)

            isNear = false
            startVibrate()

        } else if (VoiceManager.isRecording()) {

            isNear = false
            Handler().postDelayed({
                VoiceManager.stopRecordAndPreparePlayer()
                VoiceAnimations.canAnimateViews = true
            }, 350L)

            isNear = false
            startVibrate()
        }
    }

    private fun initializeSensors() {
        // getDefaultSensor returns null when the device lacks that sensor; start and stop check
        // these nulls before registering.
        proximity = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        linearSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        gravitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY)
        try {
            val telephonyManager = SystemServiceManager.telephonyManager
            // Registers a default call-state listener; any throwable from the telephony service is
            // swallowed so sensor setup still finishes.
            telephonyManager?.listen(PhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: Throwable) {
        }
    }

    /**
     * A reading counts as near when it is below 5 and is not the sensor's maximum range. For
     * example, with a maximum range of 5, a reading of 0 is near and 5 is far; with a maximum of
     * 1, a reading of 1 is far.
     */
    private fun isNearToSensor(value: Float): Boolean {
        return value < 5.0f && value != proximity!!.maximumRange
    }

    /**
     * Receives 6 from onSensorChanged, so the gesture path runs only when raisedToBack has reached
     * 6.
     */
    private fun near(raisedState: Int) {

        try {
            // If the background check throws, the exception is ignored and handling continues as
            // if in the foreground.
            if (BackgroundManager.get(MainApplication.mainContext).isBackground) {
                return
            }
        } catch (ignore: Exception) {
        }
        if (chatRecordStateListener!!.hasInputText()) {
            return
        }

        // During an active audio/video session the wake lock is taken without any gesture; if it
        // is already held, execution falls through to the gesture checks.
        if (AVSession.hasActiveSession()) {
            if (proximityWakeLock != null && !proximityWakeLock!!.isHeld) {
                // The 20-minute timeout lets the lock release itself even if far() is never
                // reached.
                proximityWakeLock?.acquire(20 * 60 * 1000L /*20 minutes*/)
                proximityStarted = true
                isNear = true
                return
            }
        }

        // Requires a completed raise, an upright phone and a covered sensor all at once.
        if (raisedToBack != raisedState || !accelerometerVertical || !proximityTouched) {
            return
        }

        if (BaseScreen.getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY || VoiceManager.playerIsPlaying) {

            Log.w(TAG, "near() PLAYING")
            setAudioMode(false)

            // The lock is taken only once the proximity sensor has shown changing values.
            if (proximityHasDifferentValues && proximityWakeLock != null && !proximityWakeLock!!.isHeld) {
                proximityWakeLock?.acquire(20 * 60 * 1000L /*20 minutes*/)
                proximityStarted = true
            }

            isNear = true
            presenterListener?.isNear()
        } else if (VoiceManager.state == VoiceManagerState.none) {
            if (BaseScreen.getRecordService().mediaRecordState != MediaRecordAndPlay.MediaState.RECORDING && !VoiceManager.isRecording()) {

                Log.w(TAG, "near() RECORDING")
                isNear = true
                presenterListener?.isNear()

                val context = ConversationManager
                        .conversationScreenRef?.get()?.context

                // If audio permission is missing, near() returns with isNear already set and the
                // presenter already notified, but no recording started.
                if (!ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true
                ) { _, _ -> }) {
                    return
                }

                VoiceAnimations.canAnimateViews = false
                VoiceManager.startRecord()
                startVibrate()
                
                if (proximityHasDifferentValues && proximityWakeLock != null && !proximityWakeLock!!.isHeld) {
                    proximityWakeLock?.acquire(20 * 60 * 1000L /*20 minutes*/)
                    proximityStarted = true
                    return
                }
            }
        }
    }

    /**
     * Motion sensors are registered only if present; proximity is registered unconditionally
     * because startRaiseToEarSensors has already checked it.
     */
    private fun registerSensors(listener: SensorEventListener) {
        if (gravitySensor != null) {
            sensorManager!!.registerListener(listener, gravitySensor, SUMPLING_PERIOD_US)
        }
        if (linearSensor != null) {
            sensorManager!!.registerListener(listener, linearSensor, SUMPLING_PERIOD_US)
        }
        if (accelerometer != null) {
            sensorManager!!.registerListener(listener, accelerometer, SUMPLING_PERIOD_US)
        }

        sensorManager!!.registerListener(listener, proximity, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * Returns without changes when no activity is available. Otherwise it resets the audio mode to
     * MODE_NORMAL; true then selects the loudspeaker and false turns the speakerphone off for
     * earpiece playback.
     */
    private fun setAudioMode(speaker: Boolean) {
        val ac = ConversationManager.activity?.get()
        val audioManager = ac?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        AVAudioSessionModeManager.setMode(AudioManager.MODE_NORMAL)
        if (speaker) {
            audioManager.setWiredHeadsetOn(false)
            audioManager.setSpeakerphoneOn(true)
        } else {
            audioManager.setSpeakerphoneOn(false)
            audioManager.setWiredHeadsetOn(true)
        }
    }

    /**
     * The player is created and prepared once on the voice-call stream; later calls restart the
     * same instance.
     */
    private fun startVoiceRecordSound() {
        if (startVoiceRecordPlayer == null) {
            startVoiceRecordPlayer = MediaPlayer()
            try {
                startVoiceRecordPlayer?.setDataSource(MainApplication.mainContext, Uri.parse("android.resource://com.example.app/2131689490"))
                startVoiceRecordPlayer?.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
                startVoiceRecordPlayer?.prepare()
                startVoiceRecordPlayer?.start()
                startVoiceRecordPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                    override fun onCompletion(mp: MediaPlayer?) {

                    }
                })
            } catch (e: IOException) {
                Log.i("", "cant init end call sound")
            }

        } else {
            startVoiceRecordPlayer?.start()
        }
    }

    /**
     * Mirrors registerSensors so every registration made there is removed.
     */
    private fun unregisterSensors(listener: SensorEventListener) {
        if (linearSensor != null) {
            sensorManager!!.unregisterListener(listener, linearSensor)
        }
        if (gravitySensor != null) {
            sensorManager!!.unregisterListener(listener, gravitySensor)
        }
        if (accelerometer != null) {
            sensorManager!!.unregisterListener(listener, accelerometer)
        }
        sensorManager!!.unregisterListener(listener, proximity)
    }

    override fun onSensorChanged(event: SensorEvent?) {

        if (event == null) return

        if (event.sensor == proximity) {
            // The first reading is only stored; proximityTouched is evaluated from the first event
            // that differs from it onward.
            if (lastProximityValue == -100f) {
                lastProximityValue = event.values[0]
            } else if (lastProximityValue != event.values[0]) {
                proximityHasDifferentValues = true
            }
            if (proximityHasDifferentValues) {
                proximityTouched = isNearToSensor(event.values[0])
            }
        } else if (event.sensor == accelerometer) {
            val alpha: Double
            // On the first sample alpha is 0.98. Afterwards dt is in nanoseconds, so a 20 ms gap
            // (20,000,000 ns) gives alpha = 1/(1+0.02) ≈ 0.980 and a longer gap gives a smaller
            // alpha. A smaller alpha weights the raw reading more.
            if (lastTimestamp == 0L) {
                alpha = 0.98
            } else {
                val dt = (event.timestamp - lastTimestamp).toDouble()
                alpha = 1.0 / (1.0 + dt / 1000000000.0)
            }
            lastTimestamp = event.timestamp
            gravity[0] = (alpha * gravity[0] + (1 - alpha) * event.values[0]).toFloat()
            gravity[1] = (alpha * gravity[1] + (1 - alpha) * event.values[1]).toFloat()
            gravity[2] = (alpha * gravity[2] + (1 - alpha) * event.values[2]).toFloat()
            // Blends 80% of the smoothed gravity with about 20% of the raw reading, giving an
            // estimate that reacts faster.
            gravityFast[0] = 0.8f * gravity[0] + 0.19999999f * event.values[0]
            gravityFast[1] = 0.8f * gravity[1] + 0.19999999f * event.values[1]
            gravityFast[2] = 0.8f * gravity[2] + 0.19999999f * event.values[2]
            // Linear acceleration is derived as the raw reading minus the low-pass gravity
            // estimate.
            linearAcceleration[0] = event.values[0] - gravity[0]
            linearAcceleration[1] = event.values[1] - gravity[1]
            linearAcceleration[2] = event.values[2] - gravity[2]
        } else if (event.sensor == linearSensor) {
            linearAcceleration[0] = event.values[0]
            linearAcceleration[1] = event.values[1]
            linearAcceleration[2] = event.values[2]
        } else if (event.sensor == gravitySensor) {
            gravity[0] = event.values[0]
            gravityFast[0] = gravity[0]
            gravity[1] = event.values[1]
            gravityFast[1] = gravity[1]
            gravity[2] = event.values[2]
            gravityFast[2] = gravity[2]
        }

        if (event.sensor == linearSensor || event.sensor == gravitySensor || event.sensor == accelerometer) {

            // This dot product is the acceleration along the gravity vector, scaled by gravity's
            // magnitude. For example, gravity (0, 9.8, 0) and linear (0, 2, 0) give 19.6, which
            // passes the 15 threshold.
            val acc = gravity[0] * linearAcceleration[0] + gravity[1] * linearAcceleration[1] + gravity[2] * linearAcceleration[2]
            // Updates stop once raisedToBack is 6. A sample is counted only when it has the same
            // sign as the previous one, so a sign change skips both branches.
            if (raisedToBack != 6) {
                if (acc > 0 && previousAccValue > 0) {
                    if (acc > 15 && raisedToBack == 0) {
                        // Upward samples are counted only while the sensor is uncovered and the
                        // downward half has not begun.
                        if (raisedToTop < 6 && !proximityTouched) {
                            raisedToTop++
                            if (raisedToTop == 6) {
                                countLess = 0
                            }
                        }
                    } else {
                        if (acc < 15) {
                            countLess++
                        }
                        // Before the upward half reaches 6, any weak sample resets everything;
                        // after it, up to 9 weak samples are tolerated.
                        if (countLess == 10 || raisedToTop != 6 || raisedToBack != 0) {
                            raisedToBack = 0
                            raisedToTop = 0
                            countLess = 0
                        }
                    }
                } else if (acc < 0 && previousAccValue < 0) {
                    // The downward half counts only after a full upward half and needs samples
                    // below -15.
                    if (raisedToTop == 6 && acc < -15) {
                        if (raisedToBack < 6) {
                            raisedToBack++
                            if (raisedToBack == 6) {
                                raisedToTop = 0
                                countLess = 0
                                timeSinceRaise = System.currentTimeMillis()
                            }
                        }
                    } else {
                        if (acc > -15) {
                            countLess++
                        }
                        if (countLess == 10 || raisedToTop != 6 || raisedToBack != 0) {
                            raisedToTop = 0
                            raisedToBack = 0
                            countLess = 0
                        }
                    }
                }
            }
            previousAccValue = acc
            // Example: gravityFast (2.0, 9.0, 1.0) is upright (9 > 2.5, |1| < 4, |2| > 1.5), while
            // (0, 9.8, 0) is not, because x must exceed 1.5 in magnitude.
            accelerometerVertical = gravityFast[1] > 2.5f && Math.abs(gravityFast[2]) < 4.0f && Math.abs(gravityFast[0]) > 1.5f
        }
        // near() runs on every event while covered, and the gesture counters are then cleared, so
        // a new raise is needed before the gesture path can run again.
        if (proximityTouched) {
            near(6)
            if (raiseToEarRecord) {
                useFrontSpeaker = true
                raiseToEarRecord = true
                useFrontSpeaker = false
            }
            raisedToBack = 0
            raisedToTop = 0
            countLess = 0
        } else {
            far()
            if (raiseToEarRecord) {
                raiseToEarRecord = false
            } else if (useFrontSpeaker) {
                useFrontSpeaker = false
            }
        }
        // A completed raise expires if the sensor is not covered within one second.
        if (timeSinceRaise != 0L && raisedToBack == 6 && Math.abs(System.currentTimeMillis() - timeSinceRaise) > 1000) {
            raisedToBack = 0
            raisedToTop = 0
            countLess = 0
            timeSinceRaise = 0
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    fun startRaiseToEarSensors(presenterListener: ChatSensorPresenterListener, chatRecordStateListener: ChatStateListener) {
        // Returns without registering unless a proximity sensor exists and either an accelerometer
        // or both gravity and linear sensors exist.
        if (accelerometer == null && (gravitySensor == null || linearSensor == null) || proximity == null) {
            return
        }
        Log.w(TAG, "startRaiseToEarSensors")
        this.presenterListener = presenterListener
        this.chatRecordStateListener = chatRecordStateListener

        // Listeners are replaced on every call, but filters and counters are reset only when the
        // sensors are not already running.
        if (!sensorsStarted) {
            gravity[0] = 0f
            gravity[1] = gravity[0]
            gravity[2] = gravity[1]

            linearAcceleration[0] = 0f
            linearAcceleration[1] = linearAcceleration[0]
            linearAcceleration[2] = linearAcceleration[1]

            gravityFast[0] = 0f
            gravityFast[1] = gravityFast[0]
            gravityFast[2] = gravityFast[1]

            lastTimestamp = 0
            previousAccValue = 0f
            raisedToTop = 0
            raisedToBack = raisedToTop
            countLess = raisedToBack

            registerSensors(this)
            sensorsStarted = true
        }
    }

    fun startVibrate() {
        try {
            // A 50 ms pulse; exceptions from the vibrator are logged instead of thrown.
            vibrator?.vibrate(50)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    fun stopRaiseToEarSensors() {
        // Does nothing while isNear is set, so the sensors keep running until far() has run.
        if (!sensorsStarted || accelerometer == null && (gravitySensor == null || linearSensor == null)
                || proximity == null || isNear) {
            return
        }

        Log.w(TAG, "stopRaiseToEarSensors")
        raiseChat = null
        sensorsStarted = false
        accelerometerVertical = false
        proximityTouched = false
        raiseToEarRecord = false
        useFrontSpeaker = false

        unregisterSensors(this)

        // The wake lock is released here only when proximityHasDifferentValues is set.
        if (proximityHasDifferentValues && proximityWakeLock != null && proximityWakeLock!!.isHeld) {
            proximityWakeLock?.release()
        }

        proximityStarted = false

        presenterListener = null
        chatRecordStateListener = null
    }

    enum class RECORD_FROM {
        SENSOR,
        CLICK,
        NONE
    }

    enum class RECORD_STATE {
        LOCK,
        PROCESS,
        NONE
    }
}
