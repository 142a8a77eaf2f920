/*
 * Serializable per-user signaling entry with an optional activity, an engine version and a deleted
 * flag defaulting to false.
 */
package com.zalrebex.project.core.Signaling

import java.io.Serializable

class SignalingUserInfo : SignalingBase(), Serializable {
    var activity: SignalingUserActivity? = null
    var engineVersion: String? = null
    var userDeleted: Boolean = false
}
