/*
 * Detects a raise-to-ear gesture from the motion sensors and the proximity sensor, and turns it
 * into a proximity state for voice playback and recording. onSensorChanged keeps filtered gravity
 * and linear acceleration, runs a counter-based gesture detector over their projection, and then
 * calls near or far on every event depending on the proximity reading. near and far update isNear
 * and the shared proximityState, post a proximity notification and manage a proximity wake lock;
 * far may also pause playback. startRaiseToEarSensors must run before any event is processed, and
 * stopRaiseToEarSensors does nothing while isNear is true.
 */
package com.zalrebex.project.voice

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.BackgroundManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.services.IMediaRecordAndPlayService
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import kotlin.math.abs

class MotionChatSensor : SensorEventListener {

    companion object {
        /**
         * Shared by all instances; it is set together with posting UIDeviceProximityStateDidChange
         * in near and far.
         */
        var proximityState = false
        private val TAG = MotionChatSensor::class.java.canonicalName
        /**
         * Passed to registerListener as the sampling period in microseconds for the gravity,
         * linear and accelerometer sensors, so 30000 means 30 ms.
         */
        private var SUMPLING_PERIOD_US = 30000
    }

    private var accelerometerSensor: Sensor? = null
    /**
     * Recomputed from gravityFast on every motion event; near only acts on a gesture while this is
     * true.
     */
    private var accelerometerVertical = false
    /**
     * Counts weak samples during a gesture; reaching 10 resets the detector.
     */
    private var countLess = 0
    private var gravitySensor: Sensor? = null
    private var linearSensor: Sensor? = null
    private var vibrator: Vibrator? = null
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    private var sensorsStarted = false
    /**
     * -100 marks that no proximity reading has been seen yet.
     */
    private var lastProximityValue = -100.0f
    /**
     * Becomes true on the first reading that differs from the first one and is never cleared here;
     * until then proximityTouched stays false.
     */
    private var proximityHasDifferentValues = false
    private var proximityWakeLock: PowerManager.WakeLock? = null
    private var proximityTouched = false
    private val gravity = FloatArray(3)
    /**
     * An 80/20 blend of filtered gravity and the raw sample, used only for the vertical-posture
     * test.
     */
    private val gravityFast = FloatArray(3)
    private val linearAcceleration = FloatArray(3)
    private var lastTimestamp = 0L
    private var previousAccValue = 0.0f
    /**
     * Counts strong same-sign samples, up to 6, in the first half of the gesture; raisedToTopSign
     * holds that sign (1 positive, 2 negative, 0 none).
     */
    private var raisedToTop = 0
    private var raisedToTopSign = 0
    /**
     * Counts strong opposite-sign samples, up to 6, after raisedToTop reached 6; a value of 6
     * means a complete gesture and freezes the detector.
     */
    private var raisedToBack = 0
    private var raiseChat: Activity? = null
    var isNear = false
    private var raiseToEarRecord = false
    private var useFrontSpeaker = false
    /**
     * Time in ms when raisedToBack reached 6; 0 means no gesture is pending.
     */
    private var timeSinceRaise = 0L

    init {
        val manager = SystemServiceManager
        sensorManager = manager.sensorManager
        val powerManager = manager.powerManager
        // Created once here; it is acquired in near and released in far or stopRaiseToEarSensors.
        proximityWakeLock = powerManager?.newWakeLock(32, "proximity")
        vibrator = manager.vibratorManager
        // Without a sensor manager every sensor field stays null, so startRaiseToEarSensors
        // returns early.
        if (sensorManager != null) {
            createSensorEventListener()
        }
    }

    private fun createSensorEventListener() {
        initializeSensors()
    }

    private fun far() {
        if (!isNear) {
            return
        }
        val wakeLock = proximityWakeLock
        if (wakeLock != null && wakeLock.isHeld) {
            proximityWakeLock?.release()
        }
        val recordService: IMediaRecordAndPlayService = BaseScreen.getRecordService()
        // With nothing playing and VoiceManager idle, isNear drops at once. During an active
        // recording, proximityState and the notification follow 350 ms later.
        if (recordService.mediaPlayState != MediaRecordAndPlay.MediaState.IN_PLAY) {
            if (VoiceManager.state == VoiceManagerState.none) {
                if (VoiceManager.isRecording()) {
                    Log.w(TAG, "far() RECORDING")
                    isNear = false
                    Handler().postDelayed({
                        proximityState = false
                        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UIDeviceProximityStateDidChange, null)
                    }, 350L)
                    isNear = false
                } else {
                    isNear = false
                    proximityState = false
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UIDeviceProximityStateDidChange, null)
                }
                return
            }
        }
        // Reached when media is playing or VoiceManager is not idle; playback is paused after the
        // notification.
        Log.w(TAG, "far() PLAYING")
        isNear = false
        proximityState = false
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UIDeviceProximityStateDidChange, null)
        BaseScreen.getRecordService().pauseMedia()
        isNear = false
    }

    private fun initializeSensors() {
        // Any of these lookups may return null; startRaiseToEarSensors checks which sensors exist
        // before registering.
        proximitySensor = sensorManager!!.getDefaultSensor(8)
        accelerometerSensor = sensorManager!!.getDefaultSensor(1)
        linearSensor = sensorManager!!.getDefaultSensor(10)
        gravitySensor = sensorManager!!.getDefaultSensor(9)
        // A failure while registering the phone state listener is swallowed so sensor setup still
        // completes.
        try {
            val listener = PhoneStateListener()
            val telephonyManager: TelephonyManager? = SystemServiceManager.telephonyManager
            telephonyManager?.listen(listener, 32)
        } catch (e: Throwable) {
        }
    }

    private fun isNearToSensor(value: Float): Boolean {
        // A reading is near only if it is under 5 and is not the sensor's maximum range: with
        // maximumRange 5, a reading of 0 is near and 5 is far, while with maximumRange 3 a reading
        // of 3 is far even though it is under 5.
        return value < 5.0f && value != proximitySensor!!.maximumRange
    }

    /**
     * onSensorChanged calls this with 6, so the gesture branch needs raisedToBack to equal 6,
     * which means a complete raise.
     */
    private fun near(dir: Int) {
        try {
            // While the app is in the background nothing changes; a failing background check is
            // ignored and processing goes on.
            val backgroundManager = BackgroundManager.get(MainApplication.getMainContext())
            if (backgroundManager.isBackground) {
                return
            }
        } catch (e: Exception) {
        }
        // With an active AV session the wake lock is taken for 1,200,000 ms (20 minutes) and
        // isNear is set without a notification; if the lock is already held, the gesture checks
        // below still run.
        if (AVSession.hasActiveSession()) {
            val wakeLock = proximityWakeLock
            if (wakeLock != null && !wakeLock.isHeld) {
                proximityWakeLock?.acquire(1200000L)
                isNear = true
                return
            }
        }
        // Requires a complete gesture, the vertical posture and a covered proximity sensor all at
        // once.
        if (raisedToBack == dir && accelerometerVertical && proximityTouched) {
            val recordService: IMediaRecordAndPlayService = BaseScreen.getRecordService()
            if (recordService.mediaPlayState != MediaRecordAndPlay.MediaState.IN_PLAY) {
                val state = VoiceManager.state
                if (state == VoiceManagerState.none) {
                    if (VoiceManager.state == VoiceManagerState.none) {
                        // While recording, nothing changes, but the method still returns.
                        if (BaseScreen.getRecordService().mediaRecordState != MediaRecordAndPlay.MediaState.RECORDING) {
                            Log.w(TAG, "near() RECORDING")
                            isNear = true
                            proximityState = true
                            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UIDeviceProximityStateDidChange, null)
                            // The wake lock is only taken for a proximity sensor that has reported
                            // varying values.
                            if (proximityHasDifferentValues) {
                                val wakeLock = proximityWakeLock
                                if (wakeLock != null && !wakeLock.isHeld) {
                                    proximityWakeLock?.acquire(1200000L)
                                }
                            }
                        }
                    }
                    return
                }
            }
            // Reached when media is playing or VoiceManager is not idle: only isNear is set, and
            // no notification is posted.
            Log.w(TAG, "near() PLAYING")
            isNear = true
        }
    }

    private fun registerSensors(listener: SensorEventListener) {
        if (gravitySensor != null) {
            sensorManager!!.registerListener(listener, gravitySensor, SUMPLING_PERIOD_US)
        }
        if (linearSensor != null) {
            sensorManager!!.registerListener(listener, linearSensor, SUMPLING_PERIOD_US)
        }
        if (accelerometerSensor != null) {
            sensorManager!!.registerListener(listener, accelerometerSensor, SUMPLING_PERIOD_US)
        }
        // Registered without a null check; startRaiseToEarSensors only gets here after confirming
        // that proximitySensor exists.
        sensorManager!!.registerListener(listener, proximitySensor, 3)
    }

    private fun unregisterSensors(listener: SensorEventListener) {
        if (linearSensor != null) {
            sensorManager!!.unregisterListener(listener, linearSensor)
        }
        if (gravitySensor != null) {
            sensorManager!!.unregisterListener(listener, gravitySensor)
        }
        if (accelerometerSensor != null) {
            sensorManager!!.unregisterListener(listener, accelerometerSensor)
        }
        sensorManager!!.unregisterListener(listener, proximitySensor)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Events that arrive before startRaiseToEarSensors or after stopRaiseToEarSensors are
        // ignored.
        if (sensorsStarted && event != null) {
            if (event.sensor == proximitySensor) {
                // The first reading is only stored; proximityTouched follows the readings only
                // after one of them differs from it, so a sensor stuck on one value never counts
                // as touched.
                if (lastProximityValue == -100.0f) {
                    lastProximityValue = event.values[0]
                } else if (lastProximityValue != event.values[0]) {
                    proximityHasDifferentValues = true
                }
                if (proximityHasDifferentValues) {
                    proximityTouched = isNearToSensor(event.values[0])
                }
            } else if (event.sensor == accelerometerSensor) {
                // low-pass filter separating gravity from the raw acceleration
                val alpha = if (lastTimestamp == 0L) {
                    0.98
                } else {
                    // alpha is 1/(seconds since the last event + 1): with events 30 ms apart alpha
                    // is 1/1.03 ≈ 0.971, so gravity keeps about 97% of its old value; the first
                    // event uses 0.98.
                    1.0 / ((event.timestamp - lastTimestamp).toDouble() / 1000000000.0 + 1.0)
                }
                lastTimestamp = event.timestamp
                val values = event.values
                gravity[0] = (gravity[0] * alpha + values[0] * (1.0 - alpha)).toFloat()
                gravity[1] = (gravity[1] * alpha + values[1] * (1.0 - alpha)).toFloat()
                gravity[2] = (alpha * gravity[2] + (1.0 - alpha) * values[2]).toFloat()
                gravityFast[0] = gravity[0] * 0.8f + values[0] * 0.19999999f
                gravityFast[1] = gravity[1] * 0.8f + values[1] * 0.19999999f
                gravityFast[2] = gravity[2] * 0.8f + 0.19999999f * values[2]
                // Linear acceleration is what remains of the raw sample after the filtered gravity
                // is removed.
                linearAcceleration[0] = values[0] - gravity[0]
                linearAcceleration[1] = values[1] - gravity[1]
                linearAcceleration[2] = values[2] - gravity[2]
            } else if (event.sensor == linearSensor) {
                val values = event.values
                linearAcceleration[0] = values[0]
                linearAcceleration[1] = values[1]
                linearAcceleration[2] = values[2]
            } else if (event.sensor == gravitySensor) {
                val values = event.values
                // A hardware gravity reading replaces both the filtered estimate and gravityFast
                // directly.
                gravity[0] = values[0]
                gravityFast[0] = gravity[0]
                gravity[1] = values[1]
                gravityFast[1] = gravity[1]
                gravity[2] = values[2]
                gravityFast[2] = gravity[2]
            }
            if (event.sensor == linearSensor || event.sensor == gravitySensor || event.sensor == accelerometerSensor) {
                // projection of the linear acceleration on the gravity direction
                val accValue = gravity[0] * linearAcceleration[0] + gravity[1] * linearAcceleration[1] +
                        gravity[2] * linearAcceleration[2]
                // While a complete gesture is pending (raisedToBack is 6), the counters stay
                // frozen until proximity clears them or the one-second timeout below does.
                if (raisedToBack != 6) {
                    // Only samples whose sign matches the previous sample's sign are counted, so a
                    // single sign flip is skipped.
                    if (accValue > 0f && previousAccValue > 0f || accValue < 0f && previousAccValue < 0f) {
                        val strong: Boolean
                        val sign: Int
                        if (accValue > 0f) {
                            // For example, gravity (0, 9.8, 0) with linear (0, 2, 0) gives
                            // accValue 19.6, which is strong with sign 1; a linear y of 1 gives
                            // 9.8, which is weak.
                            strong = accValue > 15.0f
                            sign = 1
                        } else {
                            strong = accValue < -15.0f
                            sign = 2
                        }
                        // A sign opposite to the first phase counts toward raisedToBack only once
                        // raisedToTop is 6 and the sample is strong.
                        if (raisedToTopSign != 0 && raisedToTopSign != sign) {
                            if (raisedToTop == 6 && strong) {
                                if (raisedToBack < 6) {
                                    raisedToBack++
                                    if (raisedToBack == 6) {
                                        // Completing the back phase clears the first-phase
                                        // counters and starts the one-second window that is
                                        // checked at the end of this method.
                                        raisedToTop = 0
                                        raisedToTopSign = 0
                                        countLess = 0
                                        timeSinceRaise = System.currentTimeMillis()
                                    }
                                }
                            } else {
                                if (!strong) {
                                    countLess++
                                }
                                // A weak opposite sample resets everything before raisedToTop
                                // reaches 6 or once raisedToBack has started; otherwise weak
                                // samples pile up until countLess hits 10.
                                if (countLess == 10 || raisedToTop != 6 || raisedToBack != 0) {
                                    raisedToTop = 0
                                    raisedToTopSign = 0
                                    raisedToBack = 0
                                    countLess = 0
                                }
                            }
                        } else if (strong && raisedToBack == 0 && (raisedToTopSign == 0 || raisedToTopSign == sign)) {
                            // The first phase only counts while the proximity sensor is uncovered.
                            // For example, six strong positive samples in a row give raisedToTop 6
                            // with sign 1, and six strong negative ones after that give
                            // raisedToBack 6.
                            if (raisedToTop < 6 && !proximityTouched) {
                                raisedToTopSign = sign
                                raisedToTop++
                                if (raisedToTop == 6) {
                                    countLess = 0
                                }
                            }
                        } else {
                            if (!strong) {
                                countLess++
                            }
                            // Weak same-sign samples reset the detector during the first phase,
                            // and so does a strong same-sign sample once raisedToBack has started;
                            // after raisedToTop reaches 6, weak ones only add to countLess until
                            // 10.
                            if (raisedToTopSign != sign || countLess == 10 || raisedToTop != 6 || raisedToBack != 0) {
                                raisedToBack = 0
                                raisedToTop = 0
                                raisedToTopSign = 0
                                countLess = 0
                            }
                        }
                    }
                }
                previousAccValue = accValue
                // True when gravity lies mostly along the device y axis, with some x tilt and only
                // a small z component.
                accelerometerVertical = gravityFast[1] > 2.5f && abs(gravityFast[2]) < 4.0f &&
                        abs(gravityFast[0]) > 1.5f
            }
            if (proximityTouched) {
                // near must run before the counters below are cleared, because it compares
                // raisedToBack with 6.
                near(6)
                if (raiseToEarRecord) {
                    useFrontSpeaker = true
                    raiseToEarRecord = true
                    useFrontSpeaker = false
                }
                raisedToBack = 0
                raisedToTop = 0
                raisedToTopSign = 0
                countLess = 0
            } else {
                // Called on every event while the sensor is uncovered; it returns at once unless
                // isNear is set.
                far()
                if (raiseToEarRecord) {
                    raiseToEarRecord = false
                } else if (useFrontSpeaker) {
                    useFrontSpeaker = false
                }
            }
            // A complete gesture that is not followed by a covered proximity sensor within 1000 ms
            // is discarded.
            if (timeSinceRaise != 0L && raisedToBack == 6 &&
                abs(System.currentTimeMillis() - timeSinceRaise) > 1000
            ) {
                raisedToBack = 0
                raisedToTop = 0
                raisedToTopSign = 0
                countLess = 0
                timeSinceRaise = 0L
            }
        }
    }

    fun startRaiseToEarSensors() {
        // Needs the proximity sensor plus either the accelerometer or both the gravity and linear
        // sensors.
        if (accelerometerSensor == null && (gravitySensor == null || linearSensor == null) || proximitySensor == null) {
            return
        }
        Log.w(TAG, "startRaiseToEarSensors")
        // Repeated calls while the sensors are started do nothing.
        if (!sensorsStarted) {
            // Clearing the filters and counters keeps stale values from an earlier session out;
            // lastTimestamp 0 makes the first accelerometer event use alpha 0.98.
            gravity[2] = 0.0f
            gravity[1] = 0.0f
            gravity[0] = 0.0f
            linearAcceleration[2] = 0.0f
            linearAcceleration[1] = 0.0f
            linearAcceleration[0] = 0.0f
            gravityFast[2] = 0.0f
            gravityFast[1] = 0.0f
            gravityFast[0] = 0.0f
            lastTimestamp = 0L
            previousAccValue = 0.0f
            raisedToTop = 0
            countLess = 0
            raisedToBack = 0
            raisedToTopSign = 0
            registerSensors(this)
            sensorsStarted = true
        }
    }

    fun startVibrate() {
        try {
            // Vibrates for 50 ms; failures are logged and not rethrown.
            vibrator?.vibrate(50L)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    fun stopRaiseToEarSensors() {
        // Nothing happens while isNear is true, so the sensors and the wake lock stay active until
        // a later call made after far.
        if (sensorsStarted && (accelerometerSensor != null || gravitySensor != null && linearSensor != null) &&
            proximitySensor != null && !isNear
        ) {
            Log.w(TAG, "stopRaiseToEarSensors")
            raiseChat = null
            sensorsStarted = false
            accelerometerVertical = false
            proximityTouched = false
            raiseToEarRecord = false
            useFrontSpeaker = false
            unregisterSensors(this)
            // The release follows the same condition as the acquire in near's gesture branch.
            if (proximityHasDifferentValues) {
                val wakeLock = proximityWakeLock
                if (wakeLock != null && wakeLock.isHeld) {
                    proximityWakeLock?.release()
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
