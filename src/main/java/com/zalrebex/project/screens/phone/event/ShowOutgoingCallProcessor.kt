package com.zalrebex.project.screens.phone.event

/** The call host switches to the outgoing call screen. */
interface ShowOutgoingCallProcessor {
    fun processOutgoingCall()
}
