package com.zalrebex.project.voice.delegates

/** Playback of a recorded voice message: its position, and its end. */
interface VoicePlayManagerDelegate {
    fun onPlayTimeChanged(time: Long)
    fun playFinish()
}
