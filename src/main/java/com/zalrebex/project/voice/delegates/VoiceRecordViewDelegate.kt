package com.zalrebex.project.voice.delegates

/** The record panel switched between recording and its other states. */
interface VoiceRecordViewDelegate {
    fun conversationVoiceViewisOnVoiceRecordingState()
}
