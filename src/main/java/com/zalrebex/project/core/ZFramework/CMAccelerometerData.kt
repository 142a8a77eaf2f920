package com.zalrebex.project.core.ZFramework

/** One reading of the device orientation sensors (azimuth, pitch, roll in radians). */
class CMAccelerometerData {
    var x: Double = 0.0
    var y: Double = 0.0
    var z: Double = 0.0
}
