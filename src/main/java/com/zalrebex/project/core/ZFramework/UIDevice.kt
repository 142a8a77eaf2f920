/*
 * Watches the proximity sensor and, while something is near, holds a proximity screen-off wake
 * lock, posting a notification after each near/far transition. Setting
 * isProximityMonitoringEnabled to true registers a single listener that is created lazily; any
 * other value unregisters it and sets proximityState to false. The listener keeps the last reading
 * in isProximityNear so that only transitions take action. The sensor manager, sensor and wake
 * lock are looked up once when the object initializes, and each may be null, in which case the
 * calls on it do nothing.
 */
package com.zalrebex.project.core.ZFramework

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager

import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter

import kotlin.math.min

object UIDevice {
    private var tag: String = "UIDevice"

    private val sensorManager: SensorManager? = SystemServiceManager.sensorManager

    private val proximitySensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    private var proximityEventListener: SensorEventListener? = null

    private var isProximityNear = false

    private val wakeLockFlags = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
    private var wakeLock: PowerManager.WakeLock? = null

    init {
        val powerManager = SystemServiceManager.powerManager
        wakeLock = powerManager?.newWakeLock(wakeLockFlags, UIDevice::class.java.toString())
    }

    var isProximityMonitoringEnabled: Boolean? = null
        set(value) {
            field = value
            if (value == true) {
                registerProximity()
            } else {
                unregisterProximity()
            }
        }

    var proximityState: Boolean? = null

    /**
     * Releases the wake lock if it is held, without touching isProximityNear or proximityState.
     */
    fun checkPowerManagerIsHeld() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    private fun createProximityEventListenerIfNeededAndGet() : SensorEventListener {
        // Returns the cached instance, so register and unregister always refer to the same
        // listener object.
        if (null != proximityEventListener) return proximityEventListener!!

        proximityEventListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                if (event != null && event.sensor?.type == Sensor.TYPE_PROXIMITY) {
                    // The threshold is the smaller of the sensor's maximum range and 3.0. For
                    // example, with a range of 5.0 a reading of 0.0 counts as near and 5.0 as far;
                    // with a range of 1.0 a reading of 1.0 counts as far because the comparison is
                    // strict.
                    val isNear = event.values[0] < min(event.sensor.maximumRange, 3.0f)
                    if (isNear != isProximityNear) {
                        isProximityNear = isNear
                        try {
                            if (isProximityNear) {
                                // The timeout is 20 × 60 × 1000 = 1,200,000 ms (20 minutes), so
                                // the lock lapses by itself if no far reading arrives.
                                wakeLock?.acquire(20 * 60 * 1000L)
                                proximityState = true
                            } else {
                                // proximityState becomes false only when a held lock is actually
                                // released here.
                                if (wakeLock?.isHeld == true) {
                                    wakeLock?.release()
                                    proximityState = false
                                }
                            }
                            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UIDeviceProximityStateDidChange, null)
                        } catch (e: Exception) {
                            Log.e(tag, "onSensorChanged CRASHH")
                        }
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // Nothing to do
            }
        }

        return proximityEventListener!!
    }

    private fun registerProximity() {
        sensorManager?.registerListener(createProximityEventListenerIfNeededAndGet(), proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    private fun unregisterProximity() {
        sensorManager?.unregisterListener(proximityEventListener)
        proximityState = false
    }
}
