/*
 * Receives a callback after a tap on the waveform sets percent.
 */
package com.zalrebex.project.screens.widget.AudioWaveView

interface AmplitudeViewDelegate {

    fun sliderTapped()
}
