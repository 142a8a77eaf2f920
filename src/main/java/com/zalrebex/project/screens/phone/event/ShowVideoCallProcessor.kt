package com.zalrebex.project.screens.phone.event

/** The call host switches to video. */
interface ShowVideoCallProcessor {
    fun processVideoCall(value: String)
}
