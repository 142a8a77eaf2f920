package com.zalrebex.project.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Sets the role of the listed members of a group.
 */
class SendChangeRoomMembersRoleJson(val requestId: String, val roomUid: String, val command: Int, val role: Int, val members: List<String>) {
    @JsonIgnore
    fun toJsonString(): String? = ObjectMapper().writeValueAsString(this)
}
