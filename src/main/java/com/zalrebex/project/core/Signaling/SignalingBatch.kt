package com.zalrebex.project.core.Signaling

import java.io.Serializable

/**
 * Messages and statuses that the server delivers together.
 */
class SignalingBatch : SignalingBase(), Serializable {
    var messages: ArrayList<SignalingMessage>? = null
    var statuses: ArrayList<SignalingStatus>? = null
}
