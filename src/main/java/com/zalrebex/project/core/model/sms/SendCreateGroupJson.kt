/*
 * Holds the fields of a create-group request and turns the whole object into JSON with Jackson, so
 * every public property, including the default empty member and admin lists, becomes a key.
 */
package com.zalrebex.project.core.model.sms

import com.zalrebex.project.core.utils.Log
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

class SendCreateGroupJson {
    private val TAG = SendCreateGroupJson::class.java.canonicalName

    var type: Int = 0
    var title: String? = null
    var description: String? = null
    var email: String? = null
    var roomUid: String? = null
    var members: List<String> = ArrayList()
    var avatarSize: Long = 0
    var admins: List<String> = ArrayList()

    /**
     * A Jackson failure is only logged and the method then returns null, so callers must handle a
     * null result.
     */
    @JsonIgnore
    fun toJsonString(): String? {
        val mapper = ObjectMapper()
        var json: String? = null
        try {
            json = mapper.writeValueAsString(this)
        } catch (e: IOException) {
            Log.e(TAG, e.message, e)
        }

        return json
    }
}
