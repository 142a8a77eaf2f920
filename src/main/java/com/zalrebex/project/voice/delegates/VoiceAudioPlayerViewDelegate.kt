package com.zalrebex.project.voice.delegates

/** The voice player of the record panel was played, paused or stopped. */
interface VoiceAudioPlayerViewDelegate {
    fun onVoiceAudioPlayerPlay()
    fun onVoiceAudioPlayerPause()
    fun onVoiceAudioPlayerStop()
}
