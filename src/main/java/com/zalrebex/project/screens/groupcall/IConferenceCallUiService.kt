package com.zalrebex.project.screens.groupcall

import com.zalrebex.project.core.model.sms.ChatMember

/** Group call events that the call activity passes to the group call screen. */
interface IConferenceCallUiService {
    fun memberLeave(jid: String)
    fun memberDecline(jid: String)
    fun memberCallStatusUpdate(jid: String, state: ChatMember.CallState)
    fun changeMembers()
    fun activeUsersIds(memberIds: ByteArray)
    fun changeMute(message: String, from: String)
    fun changeHold(from: String, hold: Boolean)
}
