package com.zalrebex.project.screens.phone.event

/** A screen that reacts to the proximity sensor (near: true). */
interface ProximityEventProcessor {
    fun processProximityEvent(isOn: Boolean)
}
