/*
 * Jackson writes the request id, room uid and email of a group deletion as one JSON string.
 */
package com.zalrebex.project.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Deletes a group.
 */
class SendDeleteRoomJson(val requestId: String, val roomUid: String, val email: String) {
    @JsonIgnore
    fun toJsonString(): String? = ObjectMapper().writeValueAsString(this)
}
