package com.zalrebex.project.screens.phone.event

import com.zalrebex.project.core.events.ZangiUIEventArgs

/** A call screen that follows the call events. */
interface ZangiUIEventProcessor {
    fun processUIEvent(args: ZangiUIEventArgs?)
}
