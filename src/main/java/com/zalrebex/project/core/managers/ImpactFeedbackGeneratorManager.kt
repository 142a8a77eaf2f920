/*
 * Plays short haptic pulses of three strengths, light 32 ms, medium 54 ms and heavy 64 ms, through
 * a vibrator fetched lazily from SystemServiceManager. From API 26 a one-shot VibrationEffect at
 * default amplitude is used; older releases use the duration-only call, and a null vibrator makes
 * every call do nothing.
 */
package com.zalrebex.project.core.managers

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object ImpactFeedbackGeneratorManager {
    private val vibrator: Vibrator? by lazy {
        SystemServiceManager.vibratorManager
    }
    var vibrationEffect: VibrationEffect? = null

    private fun vibrateByDuration(duration: Long) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(duration)
        }
    }

    fun playLight() {
        val duration = 32L
        vibrateByDuration(duration)
    }

    fun playMedium() {
        val duration = 54L
        vibrateByDuration(duration)
    }

    fun playHeavy() {
        val duration = 64L
        vibrateByDuration(duration)
    }
}
