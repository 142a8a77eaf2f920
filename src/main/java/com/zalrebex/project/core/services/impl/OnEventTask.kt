/*
 * Wraps one signaling event as a Runnable. Running it passes the signaling object, the event type,
 * the event's thumb and the instant-message type to MessagingService._onEvent.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.InstMessageType
import com.zalrebex.project.core.MessageEvent
import com.zalrebex.project.core.Signaling.SignalingBase
import com.zalrebex.project.core.SignalingEventType

class OnEventTask : Runnable {
    private val event: MessageEvent
    private val signalingObj: SignalingBase
    private val type: SignalingEventType
    private val instType: InstMessageType

    constructor(event: MessageEvent, signalingObj: SignalingBase, type: SignalingEventType, instType: InstMessageType) {
        this.event = event
        this.signalingObj = signalingObj
        this.type = type
        this.instType = instType
    }

    override fun run() {
        // Only the event's thumb is forwarded, not the whole event.
        MessagingService._onEvent(signalingObj, type, event.thumb, instType)
    }
}
