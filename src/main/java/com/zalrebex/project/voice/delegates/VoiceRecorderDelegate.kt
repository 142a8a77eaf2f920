package com.zalrebex.project.voice.delegates

/** The recorder: the loudness of the last moment, and the time recorded. */
interface VoiceRecorderDelegate {
    fun onNewAveragePower(averagePower: Float, peakPower: Float)
    fun onRecordTimeChanged(time: Long)
}
