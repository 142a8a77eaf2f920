/*
 * Turns accelerometer and magnetometer readings into orientation angles and hands them to a
 * callback. startAccelerometerUpdates fetches the sensor manager, keeps the callback, removes any
 * earlier listener and registers one new listener for both sensors. Each event copies three values
 * into the matching reading array and recomputes the rotation matrix and the angles.
 * stopAccelerometerUpdates unregisters that listener, drops the manager and replaces all arrays,
 * so a later start begins from zero readings.
 */
package com.zalrebex.project.core.ZFramework

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.zalrebex.project.core.managers.SystemServiceManager

import kotlin.math.abs

class MotionSensor {
    private var sensorManager: SensorManager? = null
    private var accelerometerSensorCallBack: ((CMAccelerometerData?) -> Unit)? = null
    private var accelerometerSensorEventListener: SensorEventListener? = null
    /**
     * Null until the first start or stop, then true or false.
     */
    var isDeviceMotionActive : Boolean? = null


    var accelerometerReading = FloatArray(3)
    var magnetometerReading = FloatArray(3)
    var rotationMatrix = FloatArray(9)
    var orientationAngles = FloatArray(3)

    var deviceMotionUpdateInterval: Int = 0

    private fun createAndGetAccelerometerEventListener(): SensorEventListener {
        val accelerometerEventListener = object: SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                if (event == null) return
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    System.arraycopy(event.values, 0, accelerometerReading,
                        0, accelerometerReading.size)
                } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    System.arraycopy(event.values, 0, magnetometerReading,
                        0, magnetometerReading.size)
                }
                // Runs after either sensor's event, so each update mixes the newest reading of one
                // sensor with the last kept reading of the other.
                updateOrientationAngles()
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }
        }
        this.accelerometerSensorEventListener = accelerometerEventListener
        return accelerometerEventListener
    }

    private fun updateOrientationAngles() {
        SensorManager.getRotationMatrix(rotationMatrix, null,
            accelerometerReading, magnetometerReading)
        // getOrientation fills in azimuth, pitch and roll in radians; if getRotationMatrix failed,
        // the matrix keeps its previous contents.
        SensorManager.getOrientation(rotationMatrix, orientationAngles)
        val tmpPointer = CMAccelerometerData()
        tmpPointer.x = orientationAngles[0].toDouble()
        tmpPointer.y = orientationAngles[1].toDouble()
        tmpPointer.z = orientationAngles[2].toDouble()
        // Before both sensors have reported, the zero readings make getRotationMatrix fail, the
        // all-zero matrix gives three zero angles, and the callback receives null.
        if (abs(tmpPointer.x) == 0.0
            &&  abs(tmpPointer.y) == 0.0
            &&  abs(tmpPointer.z) == 0.0) {
            accelerometerSensorCallBack?.invoke(null)
        } else {
            accelerometerSensorCallBack?.invoke(tmpPointer)
        }
    }

    fun startAccelerometerUpdates(callback: ((CMAccelerometerData?) -> Unit)) {
        if (sensorManager == null) {
            sensorManager = SystemServiceManager.sensorManager
        }
        accelerometerSensorCallBack = callback
        // Removing the old listener first keeps repeated starts from stacking listeners.
        accelerometerSensorEventListener?.let { sensorManager?.unregisterListener(it) }
        // Registers at normal delay with a maximum report latency of 2 microseconds.
        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also {accelerometer ->
            sensorManager?.registerListener(
                createAndGetAccelerometerEventListener(),
                accelerometer, SensorManager.SENSOR_DELAY_NORMAL, 2)
        }

        // Reuses the listener stored by createAndGetAccelerometerEventListener, so this step must
        // follow the accelerometer registration.
        sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also {magnetometer ->
            sensorManager?.registerListener(
                accelerometerSensorEventListener,
                magnetometer, SensorManager.SENSOR_DELAY_NORMAL, 2)
        }
        isDeviceMotionActive = true
    }

    fun stopAccelerometerUpdates() {
        sensorManager?.unregisterListener(accelerometerSensorEventListener)
        sensorManager = null
        accelerometerSensorEventListener = null
        isDeviceMotionActive = false
        accelerometerReading = FloatArray(3)
        magnetometerReading = FloatArray(3)
        rotationMatrix = FloatArray(9)
        orientationAngles = FloatArray(3)
    }
}
