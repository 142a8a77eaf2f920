/*
 * Fixed thresholds for AccelerationVoice: faceUpDownZ bounds the z component, and the rest are
 * radian angles compared with atan2(y, x).
 */
package com.zalrebex.project.core.ZFramework

object AccelerationVoiceConstants {

    val faceUpDownZ: Double = 0.844

    val portraitAngleInFaceUpDownMode1: Double = -2.055
    val portraitAngleInFaceUpDownMode2: Double = -1.15

    val portraitAngleInLandscapeLeftMode: Double = -1.075
    val portraitAngleInLandscapeRightMode: Double = -2.055

    val portraitUpsideDownAngleInFaceUpDownMode1: Double = 1.085
    val portraitUpsideDownAngleInFaceUpDownMode2: Double = 2.085

    val portraitUpsideDownAngleInLandscapeLeftMode: Double = 1.085
    val portraitUpsideDownAngleInLandscapeRightMode: Double = 2.055

    val lendscapeRightAngleInFaceUpDownMode: Double = -2.65
    val lendscapeRightAngleInPortraitUpsideDownMode: Double = 2.665
    val lendscapeRightAngleInDefaultMode: Double = -2.645

    /**
     * Used as a symmetric band from -0.48 to 0.48 in face states and as a one-sided cut otherwise.
     */
    val lendscapeLeftAngleInDefaultMode: Double = 0.48

}
