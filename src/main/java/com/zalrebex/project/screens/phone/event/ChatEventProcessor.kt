package com.zalrebex.project.screens.phone.event

/** The call screen is told whether the chat is open over it. */
interface ChatEventProcessor {
    fun setOpenChat(open: Boolean)
}
