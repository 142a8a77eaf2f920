/*
 * Serializable model of group data, which Factory builds for every group_* instant-message
 * subtype. It holds descriptive strings, lists of members, owners and admins, and four integer
 * fields.
 */
package com.zalrebex.project.core.Signaling

import java.io.Serializable

class SignalingGroupInfo : SignalingBase(), Serializable {
    var desc: String? = null
    var from: String? = null
    var members: java.util.ArrayList<String>? = null
    var roomName: String? = null
    var roomUid: String? = null
    var title: String? = null
    var owners: java.util.ArrayList<String>? = null
    var admins: java.util.ArrayList<String>? = null
    var requestId: String? = null
    var avatarSize: String? = null
    /**
     * These four integers default to 0, so a payload that omits them leaves 0 rather than null.
     */
    var allAdmins: Int = 0
    var memberAddMember: Int = 0
    var memberEditAvatar: Int = 0
    var memberEditName: Int = 0
}
