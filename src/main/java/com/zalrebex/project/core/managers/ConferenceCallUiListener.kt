/*
 * Callbacks through which conference-call events (leave, decline, mute, hold, call state and
 * member changes) reach the UI.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.ChatMember

interface ConferenceCallUiListener {
    fun callLeave(callId: String)
    fun callDecline(callId: String)
    fun changeMute(jID: String, isMute: String)
    fun updateCallStatus(jID: String, state: ChatMember.CallState)
    fun changeHold(jID: String, isHold: Boolean)
    fun callEnd()
    fun inCallMembersChange()

}
