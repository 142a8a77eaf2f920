package com.zalrebex.project.core.utils

import com.zalrebex.project.core.model.sms.ZangiMessage

/** The profile fields (names and avatar hash) sent with a number or with a message. */
class ProfileResponse {
    var firstName: String? = null
    var lastName: String? = null
    var avatarHash: String? = null

    constructor(map: Map<String, Any?>?) {
        firstName = map?.get("firstName") as? String
        lastName = map?.get("lastName") as? String
        avatarHash = map?.get("avatarHash") as? String
    }

    constructor(message: ZangiMessage) {
        firstName = message.firstName
        lastName = message.lastName
        avatarHash = message.avatarHash
    }
}
