/*
 * Carries the fields of a conference-call message for Gson; the flags isValid, isCallExist and
 * videoOn are nullable Int, so a key absent from the JSON leaves the field null rather than zero.
 */
package com.zalrebex.project.core.managers

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ConferenceCallMessageInfo {
    /**
     * Without SerializedName, Gson uses the field name isValid as the JSON key, and the same holds
     * for the other unannotated fields.
     */
    @Expose
    var isValid: Int? = null

    @Expose
    var isCallExist: Int? = null

    @Expose
    @SerializedName("roomName")
    var roomName: String? = null

    @Expose
    @SerializedName("initiator")
    var initiator: String? = null

    @Expose
    @SerializedName("callId")
    var callId: String? = null

    @Expose
    @SerializedName("videoOn")
    var videoOn: Int? = null

    @Expose
    @SerializedName("vStreamId")
    var vStreamId: Int? = null

    @Expose
    @SerializedName("membersIds")
    var membersIds: List<MemberStreamId>? = null

    @Expose
    @SerializedName("joinedMemberList")
    var joinedMemberList: ArrayList<String>? = null

    @Expose
    var memberStatusMap: HashMap<String, String>? = null

    @Expose
    var participantHoldMap: HashMap<String, Int>? = null

    @Expose
    var participantMuteMap: HashMap<String, String>? = null
}
