package com.zalrebex.project.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Turns one member permission of a group on or off.
 */
class SendChangeRoomConfigurationJson(val requestId: String, val roomUid: String, val command: Int, val state: Int) {
    @JsonIgnore
    fun toJsonString(): String? = ObjectMapper().writeValueAsString(this)
}
