package com.zalrebex.project.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Sets one role for every member of a group.
 */
class SendChangeRoomStateJson(val requestId: String, val roomUid: String, val command: Int, val role: Int) {
    @JsonIgnore
    fun toJsonString(): String? = ObjectMapper().writeValueAsString(this)
}
