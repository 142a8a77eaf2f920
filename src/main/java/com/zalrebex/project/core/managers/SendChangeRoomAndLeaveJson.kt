package com.zalrebex.project.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Leaves a group, handing its ownership to admin.
 */
class SendChangeRoomAndLeaveJson(val requestId: String, val roomUid: String, val admin: String, val number: String) {
    @JsonIgnore
    fun toJsonString(): String? = ObjectMapper().writeValueAsString(this)
}
