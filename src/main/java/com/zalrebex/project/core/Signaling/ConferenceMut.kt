/*
 * Gson-mapped pair of a participant number and a status string. It is used as one entry of
 * SignalingMessageFromConference.participantMuteMap.
 */
package com.zalrebex.project.core.Signaling

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ConferenceMut {
    @Expose()
    @SerializedName("number")
    var number: String? = null

    @Expose()
    @SerializedName("status")
    var status: String? = null
}
