/*
 * Serializable message-status payload; isE2ESupport stays -1 until a value is assigned.
 */
package com.zalrebex.project.core.Signaling

import java.io.Serializable

class SignalingStatus : SignalingBase(), Serializable {
    var msgId: String? = null
    var from: String? = null
    var to: String? = null
    var status: String? = null
    var isE2ESupport: Int = -1
}
