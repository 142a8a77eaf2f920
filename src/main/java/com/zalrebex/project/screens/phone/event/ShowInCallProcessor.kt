package com.zalrebex.project.screens.phone.event

/** The call host switches to the in-call screen. */
interface ShowInCallProcessor {
    fun processInCall(needSpeakerOff: Boolean)
}
