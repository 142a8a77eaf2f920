/*
 * Declares the signaling service contract: registration and online state, its signaling manager,
 * background-mode reporting to the server, handling of network changes and push wake-ups, and the
 * durations and active state of two check phases.
 */
package com.zalrebex.project.core.services

import com.zalrebex.project.core.managers.ISignalingManager

interface ISignalingService : IBaseService {

    val isRegistered: Boolean
    var signalingManager: ISignalingManager?

    fun setBackgroundMode(background: Boolean)
    fun sendBkgModeToServer(bkgMode: Boolean)
    fun sendBkgModeToServer()

    fun networkChange()

    fun wakeFromPush()

    val isOnline: Boolean
    fun updateLastCheckTimeMillis(fromHeartBeatMessage: Boolean)

    val firstCheckPhaseActualDuration: Long
    val secondCheckPhaseActualDuration: Long
    val firstCheckPhaseDuration: Long
    val secondCheckPhaseDuration: Long
    val isFirstCheckPhaseActual: Boolean
    val isSecondCheckPhaseActual: Boolean
}
