package com.zalrebex.project.core.Signaling

import java.io.Serializable

/**
 * A typing start or stop from a user, in a group when is_group is not 0.
 */
class SignalingTyping : SignalingBase(), Serializable {
    var from: String? = null
    var email: String? = null
    var groupId: String? = null
    var is_group: Int = 0
}
