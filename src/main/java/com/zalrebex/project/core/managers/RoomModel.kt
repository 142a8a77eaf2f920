package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.Conversation

/**
 * A screen of the open group conversation that RoomManager tells about the group's changes and
 * about the answers to its requests. Each has an empty default.
 */
interface RoomModel {
    fun destroy() {}

    fun infoChanged(conversation: Conversation) {}

    fun onMembersChanged() {}

    fun rollChanged(jid: String) {}

    fun requestFaild(command: GroupCommand, jid: String, number: String?) {}

    fun requestResponce(command: GroupCommand, conversation: Conversation, number: String?) {}
}
