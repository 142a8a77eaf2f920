/*
 * Classifies device orientation from one accelerometer sample. The constructor negates x and fixes
 * the tilt angle atan2(y, x) and |z|. calculateDeviceOrientation takes the previous orientation,
 * sets the face-up and face-down flags from it, and tests the candidates in a fixed order. The
 * thresholds depend on that previous state, so the same sample can classify differently. When no
 * test matches, the previous orientation is kept. getAccelerationOrientation returns portrait
 * until calculateDeviceOrientation has run.
 */
package com.zalrebex.project.core.ZFramework

import kotlin.math.atan2

class AccelerationVoice(aData: CMAccelerometerData) {
    var x: Double = -aData.x
    var y: Double = aData.y
    var z: Double = aData.z

    private var _orientation: UIDeviceOrientation = UIDeviceOrientation.portrait

    var isFaceUp: Boolean = false
    var isFaceDown: Boolean = false

    /**
     * Computed once at construction, in radians from -π to π; later changes to x or y do not
     * update angle.
     */
    var angle: Double = atan2(y, x)
    var absoluteZ: Double  = Math.abs(z)

    /**
     * Priority order: faceUp, faceDown, portrait, portraitUpsideDown, landscapeRight,
     * landscapeLeft; e.g. z = 0.9 after a portrait state gives faceUp because 0.9 > 0.844.
     */
    private fun getOrientation(): UIDeviceOrientation {
        if (isDeviceOrientationFaceUp()) {
            return UIDeviceOrientation.faceUp
        } else if (isDeviceOrientationFaceDown()) {
            return UIDeviceOrientation.faceDown
        } else if (isDeviceOrientationPortrait()) {
            return UIDeviceOrientation.portrait
        } else if (isDeviceOrientationPortraitUpsideDown()) {
            return UIDeviceOrientation.portraitUpsideDown
        } else if (isDeviceOrientationLendscapeRight()) {
            return UIDeviceOrientation.landscapeRight
        } else if (isDeviceOrientationLendscapeLeft()) {
            return UIDeviceOrientation.landscapeLeft
        }
        return _orientation
    }

    private fun isDeviceOrientationFaceUp(): Boolean {
        // Staying in a face state needs only z on the same side of zero, while entering one from
        // another state needs |z| above 0.844.
        return (if (isFaceUp || isFaceDown) z > 0 else z > AccelerationVoiceConstants.faceUpDownZ)
    }

    private fun isDeviceOrientationFaceDown(): Boolean {
        return (if (isFaceUp || isFaceDown) z < 0 else z < -AccelerationVoiceConstants.faceUpDownZ)
    }

    private fun isDeviceOrientationPortrait(): Boolean {
        if (isFaceUp || isFaceDown) {
            return (angle > AccelerationVoiceConstants.portraitAngleInFaceUpDownMode1 && angle < AccelerationVoiceConstants.portraitAngleInFaceUpDownMode2)
        } else {
            // From landscapeLeft, portrait needs angle below -1.075; from landscapeRight, angle
            // between -2.055 and 0. In any other state this check is false.
            if (_orientation == UIDeviceOrientation.landscapeLeft) {
                return (angle < AccelerationVoiceConstants.portraitAngleInLandscapeLeftMode)
            } else if (_orientation == UIDeviceOrientation.landscapeRight) {
                return ((angle > AccelerationVoiceConstants.portraitAngleInLandscapeRightMode) && (angle < 0))
            } else {
                return false
            }
        }
    }

    private fun isDeviceOrientationPortraitUpsideDown(): Boolean {
        if (isFaceUp || isFaceDown) {
            return (angle > AccelerationVoiceConstants.portraitUpsideDownAngleInFaceUpDownMode1) && angle < AccelerationVoiceConstants.portraitUpsideDownAngleInFaceUpDownMode2
        } else {
            if (_orientation == UIDeviceOrientation.landscapeLeft) {
                return (angle > AccelerationVoiceConstants.portraitUpsideDownAngleInLandscapeLeftMode)
            } else if (_orientation == UIDeviceOrientation.landscapeRight) {
                return ((angle < AccelerationVoiceConstants.portraitUpsideDownAngleInLandscapeRightMode) && angle > 0)
            } else {
                return false
            }
        }
    }

    fun calculateDeviceOrientation(newValue: UIDeviceOrientation) {
        // Store the previous state before the flags and getOrientation run, because every check
        // reads _orientation to choose its thresholds.
        this._orientation = newValue

        this.isFaceUp = (newValue == UIDeviceOrientation.faceUp)
        this.isFaceDown = (newValue == UIDeviceOrientation.faceDown)

        _orientation = getOrientation()
    }

    private fun isDeviceOrientationLendscapeLeft(): Boolean {
        if (isFaceUp || isFaceDown) {
            // In face states, landscapeLeft needs angle inside the band -0.48 to 0.48.
            return (angle > -AccelerationVoiceConstants.lendscapeLeftAngleInDefaultMode && angle < AccelerationVoiceConstants.lendscapeLeftAngleInDefaultMode)
        } else {
            // E.g. from portrait with angle 1.0: upside-down is false there, 1.0 is not below
            // -2.645, and 1.0 > 0.48, so the result is landscapeLeft.
            if (_orientation == UIDeviceOrientation.portraitUpsideDown) {
                return (angle < AccelerationVoiceConstants.lendscapeLeftAngleInDefaultMode)
            } else {
                return (angle > AccelerationVoiceConstants.lendscapeLeftAngleInDefaultMode)
            }
        }
    }

    private fun isDeviceOrientationLendscapeRight(): Boolean {
        if (isFaceUp || isFaceDown) {
            return (angle < AccelerationVoiceConstants.lendscapeRightAngleInFaceUpDownMode)
        } else {
            if (_orientation == UIDeviceOrientation.portraitUpsideDown) {
                return (angle > AccelerationVoiceConstants.lendscapeRightAngleInPortraitUpsideDownMode)
            } else {
                return (angle < AccelerationVoiceConstants.lendscapeRightAngleInDefaultMode)
            }
        }
    }

    fun getAccelerationOrientation(): UIDeviceOrientation {
        return this._orientation
    }
}
