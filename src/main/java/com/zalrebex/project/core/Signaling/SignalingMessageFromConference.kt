/*
 * Gson model of group-call event data, which Factory parses from roomData for each listed
 * group_call_event type. It carries room and call identity, the initiator, member stream ids,
 * video state, joined members and per-participant mute entries. Every field is nullable, so values
 * a payload omits stay null.
 */
package com.zalrebex.project.core.Signaling

import com.zalrebex.project.core.managers.MemberStreamId
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

class SignalingMessageFromConference : SignalingBase(), Serializable {
    @Expose()
    @SerializedName("time")
    var time: String? = null

    @Expose()
    @SerializedName("roomName")
    var roomName: String? = null

    @Expose()
    @SerializedName("callId")
    var callId: String? = null

    @Expose()
    @SerializedName("initiator")
    var initiator: String? = null

    @Expose()
    @SerializedName("membersIds")
    var membersIds: List<MemberStreamId>? = null

    @Expose()
    @SerializedName("vStreamId")
    var vStreamId: Int? = null

    @Expose()
    @SerializedName("videoOn")
    var videoOn: Int? = null

    @Expose()
    @SerializedName("roomUid")
    var roomUid: String? = null

    @Expose()
    @SerializedName("joinedMemberList")
    var joinedMemberList: ArrayList<String>? = null

    @Expose()
    var isCallExist: Int? = null

    @Expose
    var isValid: Int? = null

    @Expose
    var participantMuteMap: ArrayList<ConferenceMut>? = null
}
