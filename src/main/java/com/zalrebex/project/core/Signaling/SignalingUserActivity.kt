package com.zalrebex.project.core.Signaling

import java.io.Serializable

/**
 * A user's online state and the time of their last activity.
 */
class SignalingUserActivity : Serializable {
    var number: String? = null
    var status: String? = null
    var lastActivity: Long = 0
}
