package com.zalrebex.project.interfaces

/** State of the chat that the sensor reads before it starts recording. */
interface ChatStateListener {
    fun hasInputText(): Boolean
}
