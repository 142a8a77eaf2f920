/*
 * Turns raw signaling payloads, given as JSON bytes or strings, into typed SignalingBase models.
 * The four-argument signalingObject picks a model class from the SignalingEventType. For
 * instant-message events it hands off to the byte overload keyed by InstMessageType, and the
 * string overload only encodes UTF-8 before reaching that same overload. Group-call events parse
 * roomData rather than data. Types that are not listed fall back to SignalingMessage, and a null
 * payload yields null.
 */
package com.zalrebex.project.core.Signaling

import com.zalrebex.project.core.InstMessageType
import com.zalrebex.project.core.SignalingEventType
import com.zalrebex.project.core.utils.Json.Companion.jsonObject
import com.google.gson.reflect.TypeToken
import java.nio.charset.Charset

object Factory {
    /**
     * A status-list payload is a JSON array of SignalingUserInfo, not a single object. The parsed
     * list is wrapped in a SignalingUserActivityList through its statusList field.
     */
    private fun getSignalingUserStatus(data: ByteArray): SignalingBase {
        // The anonymous TypeToken subclass keeps the generic element type at runtime. Without it,
        // erasure would leave Gson with a raw ArrayList.
        val type = object : TypeToken<ArrayList<SignalingUserInfo>>() {}
        val list = jsonObject<ArrayList<SignalingUserInfo>>(data, type)

        val uiStatusList = SignalingUserActivityList()
        uiStatusList.statusList = list as ArrayList<SignalingUserInfo>
        return uiStatusList
    }

    fun signalingObject(data: ByteArray?, type: SignalingEventType, subType: InstMessageType, roomData: ByteArray? = null): SignalingBase? {
        // The null check looks at data even for group-call events, whose model comes from
        // roomData. Those events therefore still need a non-null data argument.
        if (data == null) {
            return null
        }
        val returnObject: SignalingBase?
        when (type) {
            SignalingEventType.chat_event_type_txt_msg_server_recieved,
            SignalingEventType.chat_event_result_dlv_notify,
            SignalingEventType.chat_event_type_txt_msg_recieved,
            SignalingEventType.chat_event_type_txt_msg_check_delivery_response,
            SignalingEventType.chat_event_type_txt_msg_delivered -> {
                returnObject = jsonObject<SignalingStatus>(data, SignalingStatus::class.java)
            }
            SignalingEventType.chat_event_type_inst_message,
            SignalingEventType.chat_event_type_inst_result_message -> {
                // subType picks the model here. For example, an inst_message event with subType
                // seen ends up as a SignalingStatus, the same model used for the delivery events
                // above.
                returnObject = signalingObject(data, subType)
            }
            SignalingEventType.chat_event_type_status_list -> {
                returnObject = getSignalingUserStatus(data)
            }
            SignalingEventType.group_call_event_mute,
            SignalingEventType.group_call_event_mute_all,
            SignalingEventType.group_call_event_change_initiator,
            SignalingEventType.group_call_event_create,
            SignalingEventType.group_call_event_join,
            SignalingEventType.group_call_event_add,
            SignalingEventType.group_call_event_check,
            SignalingEventType.group_call_event_end -> {
                // roomData defaults to null when the caller omits it, so group-call callers must
                // pass it explicitly.
                returnObject = jsonObject<SignalingMessageFromConference>(roomData, SignalingMessageFromConference::class.java)
            }
            SignalingEventType.chat_event_type_part_message -> {
                returnObject = jsonObject<SignalingPartMessage>(data, SignalingPartMessage::class.java)
            }
            SignalingEventType.chat_event_transfer_file_paths -> {
                returnObject = jsonObject<SignalingTransferFileUrls>(data, SignalingTransferFileUrls::class.java)
            }
            else -> {
                // Every event type not named above is parsed as a SignalingMessage.
                returnObject = jsonObject<SignalingMessage>(data, SignalingMessage::class.java)
            }
        }
        return returnObject
    }

    /**
     * Same mapping as the byte overload below, reached after UTF-8 encoding, so string and byte
     * inputs give identical results.
     */
    fun signalingObject(data: String?, type: InstMessageType): SignalingBase? {
        if (data == null) {
            return null
        }

        val b = data.toByteArray(Charset.forName("UTF-8"))
        return signalingObject(b, type)
    }

    /**
     * Maps instant-message subtypes to models. composing and paused share SignalingTyping, and
     * every group_* subtype listed becomes a SignalingGroupInfo. Any other subtype, including
     * plain text, becomes a SignalingMessage.
     */
    fun signalingObject(data: ByteArray?, type: InstMessageType): SignalingBase? {
        if (data == null) {
            return null
        }

        val returnObject: SignalingBase?
        when (type) {
            InstMessageType.composing,
            InstMessageType.paused -> {
                returnObject = jsonObject<SignalingTyping>(data, SignalingTyping::class.java)
            }
            InstMessageType.onlinestatus -> {
                returnObject = jsonObject<SignalingUserStatus>(data, SignalingUserStatus::class.java)
            }
            InstMessageType.seen -> {
                returnObject = jsonObject<SignalingStatus>(data, SignalingStatus::class.java)
            }
            InstMessageType.group_create,
            InstMessageType.group_create_info,
            InstMessageType.group_invite,
            InstMessageType.group_info,
            InstMessageType.group_kick,
            InstMessageType.group_leave,
            InstMessageType.group_member_add_member,
            InstMessageType.group_member_edit_avatar,
            InstMessageType.group_member_edit_name,
            InstMessageType.group_change_role,
            InstMessageType.group_change_role_all,
            InstMessageType.group_change_role_leave,
            InstMessageType.group_changename,
            InstMessageType.group_delete_reject,
            InstMessageType.group_delete_room,
            InstMessageType.group_change_group_avatar -> {
                returnObject = jsonObject<SignalingGroupInfo>(data, SignalingGroupInfo::class.java)
            }
            InstMessageType.batch -> {
                returnObject = jsonObject<SignalingBatch>(data, SignalingBatch::class.java)
            }
            else -> {
                returnObject = jsonObject<SignalingMessage>(data, SignalingMessage::class.java)
            }
        }
        return returnObject
    }
}
