/*
 * Watches accelerometer samples for orientation changes and, when the device is tilted while
 * canActivateSensor allows it, turns on proximity monitoring. startMotion registers background and
 * foreground observers and starts updates under the object's lock, and stopMotion undoes both and
 * resets the orientation baseline. Each detected change replaces the one-shot timer, and when that
 * timer fires it turns monitoring off unless the proximity sensor reports true.
 */
package com.zalrebex.project.core.ZFramework

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.NotificationCenter

object ZSensorManager {
    private val motion = MotionSensor()
    private var deviceOrientation: UIDeviceOrientation? = null
    private var setDeviceOrientationFirstTime = true
    private var timer: ZTimer? = null
    private var startTime: Long = 0L
    private var listener: ZSensorManagerListener? = null

    init {
        motion.deviceMotionUpdateInterval = 10000
    }

    /**
     * Returns true only when there is no active AV session, the speakerphone is off, audio is not
     * going over Bluetooth and the app is not in the background. A null audio manager skips the
     * speakerphone check.
     */
    fun canActivateSensor(): Boolean {
        if (AVSession.hasActiveSession()) {
            return false
        }

        val audioManager = SystemServiceManager.audioManager
        if ((audioManager != null) && audioManager.isSpeakerphoneOn) {
            return false
        }

        val zangiMediaRoutingService = ZangiEngine.getInstance().zangiMediaRoutingService
        if (zangiMediaRoutingService.isAudioGoesByBluetooth) {
            return false
        }

        return RegistrationService.onBackground.not()
    }

    private fun invalidateTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    /**
     * Replaces any pending timer with a one-shot ZTimer that calls timerFired on the main thread
     * one second later, so repeated triggers keep pushing the shut-off back.
     */
    fun startTimer() {
        invalidateTimer()
        timer = ZTimer(1L, false) {
            timerFired()
        }
        timer?.scheduleInMainThread()
    }

    fun addObserver() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.BECOME_BACKGROUND) {
            onBackgroundState()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.BECOME_FOREGROUND) {
            onForgroundState()
        }
    }

    fun isSensorStart(): Boolean {
        return motion.isDeviceMotionActive == true
    }

    fun onBackgroundState() {
        stopMotion()
    }

    fun onForgroundState() {
        startMotion(null)
    }

    fun startMotion(sensorListener: ZSensorManagerListener?) {
        // A null listener leaves the previous one in place, which is how onForgroundState restarts
        // with the old listener.
        sensorListener?.let {
            this.listener = sensorListener
        }
        synchronized(this) {
            // While updates are already running, this return prevents registering the observers
            // and the accelerometer callback a second time.
            if (isSensorStart()) {
                return@synchronized
            }
            addObserver()

            startTime = System.currentTimeMillis()

            motion.startAccelerometerUpdates { data: CMAccelerometerData? ->
                data?.let {
                    val tilt = AccelerationVoice(it)
                    // The first two samples only set the baseline from a portrait guess and never
                    // trigger anything. deviceOrientation is set on the first sample, but the flag
                    // is cleared only on the second.
                    if (deviceOrientation == null) {
                        tilt.calculateDeviceOrientation(UIDeviceOrientation.portrait)
                        deviceOrientation = tilt.getAccelerationOrientation()
                        return@let
                    }

                    if (setDeviceOrientationFirstTime) {
                        tilt.calculateDeviceOrientation(UIDeviceOrientation.portrait)
                        deviceOrientation = tilt.getAccelerationOrientation()
                        setDeviceOrientationFirstTime = false
                        return@let
                    }

                    // From the third sample on, orientation is computed relative to the stored
                    // one, and only a change leads to any action.
                    tilt.calculateDeviceOrientation(deviceOrientation!!)
                    if (tilt.getAccelerationOrientation() != deviceOrientation) {
                        deviceOrientation = tilt.getAccelerationOrientation()
                        if (canActivateSensor()) {
                            if (listener == null || listener!!.voiceManagerIsInNoneState()) {
                                if (UIDevice.isProximityMonitoringEnabled != true) {
                                    UIDevice.isProximityMonitoringEnabled = true
                                }
                                startTimer()
                            }
                        }
                    }
                }
            }
        }
    }

    fun stopMotion() {
        synchronized(this) {
            // Resetting both flags makes the next startMotion rebuild the two-sample baseline.
            setDeviceOrientationFirstTime = true
            deviceOrientation = null
            motion.stopAccelerometerUpdates()
            UIDevice.checkPowerManagerIsHeld()
            UIDevice.isProximityMonitoringEnabled = false
            NotificationCenter.removeObserver(this)
        }
    }

    fun timerFired() {
        invalidateTimer()
        if (UIDevice.proximityState == true) {
            return
        }
        UIDevice.isProximityMonitoringEnabled = false
    }
}
