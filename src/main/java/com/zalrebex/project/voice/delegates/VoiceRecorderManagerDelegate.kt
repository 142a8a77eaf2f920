package com.zalrebex.project.voice.delegates

/** The recorder manager passes on the loudness and the time recorded. */
interface VoiceRecorderManagerDelegate {
    fun onNewAveragePower(averagePower: Float, peakPower: Float)
    fun onRecordTimeChanged(time: Long)
}
