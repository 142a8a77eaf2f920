package com.zalrebex.project.core.model.sms

import com.zalrebex.project.core.utils.Log
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

/**
 * Wire form of a group's info (ZangiGroup.toGroupInfoJsonObj): members and owners hold member keys.
 */
class GroupInfoJson {
    private val TAG = GroupInfoJson::class.java.canonicalName

    var type: Int = 0
    var title: String? = null
    var description: String? = null
    var email: String? = null
    var roomUid: String? = null
    var avatarSize: Long = 0
    var members: MutableList<String> = ArrayList()
    var owners: MutableList<String> = ArrayList()

    /** Null when Jackson fails (logged only). */
    @JsonIgnore
    fun toJsonString(): String? {
        try {
            return ObjectMapper().writeValueAsString(this)
        } catch (e: IOException) {
            Log.e(TAG, e.message, e)
        }
        return null
    }
}
