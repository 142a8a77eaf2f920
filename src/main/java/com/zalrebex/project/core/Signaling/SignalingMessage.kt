/*
 * Serializable catch-all model for chat signaling. Factory falls back to it for any event or
 * instant-message type it does not map to a more specific class. Its fields therefore cover text,
 * replies and edits, file transfer and sender profile data.
 */
package com.zalrebex.project.core.Signaling

import java.io.Serializable

class SignalingMessage : SignalingBase(), Serializable {
    var from: String? = null
    var to: String? = null
    var repId: String? = null
    var isEdit: Boolean = false
    var msg: String? = null
    var msgId: String? = null
    var type: String? = null
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var msgType: String? = null
    var msgInfo: String? = null
    var ext: String? = null
    /**
     * isExistKey, reset and role default to -1, unlike partCount and transferStatus, which default
     * to 0. A payload that omits them therefore leaves -1 in place.
     */
    var isExistKey: Int = -1
    var avatarHash: String? = null
    var fileRemotePath: String? = null
    var alias: String? = null
    var rel: String? = null
    var time: String? = null
    var reset: Int = -1
    var role: Int = -1
    var fileSize: String? = null
    var resolution: String? = null
    var isGeneratedFromPush: Boolean = false
    var partCount: Int = 0
    var transferStatus: Int = 0
}
