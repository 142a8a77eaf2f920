/*
 * Callback contract for signaling events: an implementer reacts to missed push notifications,
 * conference screen requests, network changes, invites with a result code, and registration
 * events; every event argument may be null.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.events.InviteEventArgs
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.ZangiNetworkChangeEventArgs

interface ISignalingManager {
    fun missedPushNotify(from: String?, text: String?, subject: String?, isConference: Boolean)
    fun openConferenceCallScreen(requestFromNotification: Int)
    fun actionNetworkChangeEventArgs(eventArgs: ZangiNetworkChangeEventArgs?)
    fun actionInviteEvent(eventArgs: InviteEventArgs?, zangiResultCode: Int)
    fun actionRegistrationEvent(eventArgs: RegistrationEventArgs?)
}
