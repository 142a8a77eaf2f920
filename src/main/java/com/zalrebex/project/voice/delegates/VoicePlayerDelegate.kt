package com.zalrebex.project.voice.delegates

/** Events of the voice message player service and of its playback. */
interface VoicePlayerDelegate {
    fun onVoiceServiceStarted()
    fun onVoiceServiceStoped()
    fun onPlayerInit()
    fun onPlayerPause()
    fun onPlayerResume()
    fun onPlayerCallbackError(error: String?)
    fun onPlayerCallbackPlaying()
    fun onPlayerCallbackOnStop()
    fun onPlayerCallbackComplete()
    fun onPlayerMessageUpdate(s: String?)
    fun onPlayerDuration(duration: Int)
}
