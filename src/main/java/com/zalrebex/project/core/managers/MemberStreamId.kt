/*
 * Gson model pairing a numeric id with a number string; both fields may be null.
 */
package com.zalrebex.project.core.managers

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MemberStreamId {

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("number")
    @Expose
    var number: String? = null
}
