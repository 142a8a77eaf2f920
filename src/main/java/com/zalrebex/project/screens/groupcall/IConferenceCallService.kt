/*
 * Callback contract between the conference call screens and their controller. Its groups cover the
 * call info controls, the members screen (search, mute, host change, removal) and the contact
 * picker screen (list and horizontal strip clicks, search, confirm, back). Item callbacks pass
 * adapter positions, or a member or JID where identity matters.
 */
package com.zalrebex.project.screens.groupcall

import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.MemberRole

interface IConferenceCallService {
    //Info
    fun videoBtnClick()

    fun speakerBtnClick()

    fun mutBtnClick(tag: String)

    fun cameraBtnClickInCallInfo()

    fun closeCallBtnClick()

    fun backBtnClickInCallInfo()

    fun addToCallBtnClick()

    fun addButtonClickInMembersItemView(position: Int)
    //Conference MembersScreen
    fun addButtonClickInMembersView()

    fun cancelButtonClickInCallItem(cahtMember: ChatMember?)

    fun searchTextChangeInMembersView(text: String?)

    fun muteAllButtonClickInMembersView()

    fun unMuteAllButtonClickInMembersView()

    fun membersViewItemClickWhenChangeHost(position: Int)

    fun membersViewItemMuteUnMuteButtonClick(position: Int, memberJid: String)

    fun membersViewBackButtonClick()


    //ConferenceContactScreen
    fun contactScreenItemClick(pos: Int)

    fun contactScreenHorizontalItemClick(pos: Int)

    fun confirmButtonClickInContactScreen()

    fun backButtonClickInContactScreen()

    fun searchViewTextChangeInContactScreen(searchKey: String?)

    fun notFondItemClickInContactScreen()

    fun cancelButtonClickIbMembersItem(position: Int)

    /**
     * The default returns null, so implementers need not override it unless they know the user's
     * role.
     */
    fun getMyChatMemberStatusInGroup(): MemberRole? {
        return null
    }
}
