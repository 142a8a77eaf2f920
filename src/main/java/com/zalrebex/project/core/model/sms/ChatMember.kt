package com.zalrebex.project.core.model.sms

import android.database.Cursor
import com.zalrebex.project.core.dataaccess.DBLoader
import com.zalrebex.project.core.dataaccess.dao.MemberConfigurationDAO
import com.zalrebex.project.core.model.contact.ContactNumber
import java.io.Serializable

/**
 * A member of a group (row of t_chat_members: m_chatjid holds the member's number, m_memberjid
 * the user jid). Two members are equal when their numbers are.
 */
class ChatMember() : Serializable, Comparable<ChatMember> {

    enum class CallState {
        CALLING,
        RINGING,
        IN_CALL,
        DECLINE,
        LEAVE
    }

    enum class AnimationType {
        NONE,
        LEFT_ANIMATION,
        RIGHT_ANIMATION,
        TOP_ANIMATION,
        BOTTOM_ANIMATION
    }

    var id: Long = 0
    var memberJid: String = ""
    var memberEmail: String? = null
    var userJidl: String? = null
    var groupId: Long? = null
    var groupUid: String? = null
    var memberType: MemberRole = MemberRole.MEMBER
    var memberConfiguration: MemberConfiguration? = null
    var callState: CallState = CallState.CALLING
    var animType: AnimationType = AnimationType.NONE
    private var deleteTime = 0

    /** When this member deleted the chat; 0 while it has not. */
    fun getDeleteTime(): Int = deleteTime

    constructor(memberJid: String?, memberType: MemberRole) : this() {
        this.memberJid = memberJid ?: ""
        this.memberType = memberType
    }

    constructor(cursor: Cursor) : this() {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("m_id"))
        memberJid = cursor.getString(cursor.getColumnIndexOrThrow("m_chatjid")) ?: ""
        memberEmail = cursor.getString(cursor.getColumnIndexOrThrow("m_chatemail"))
        userJidl = cursor.getString(cursor.getColumnIndexOrThrow("m_memberjid"))
        groupId = cursor.getLong(cursor.getColumnIndexOrThrow("m_member_group_id"))
        groupUid = cursor.getString(cursor.getColumnIndexOrThrow("m_member_chat_uid"))
        memberType = MemberRole.values().getOrElse(cursor.getInt(cursor.getColumnIndexOrThrow("m_memberrole"))) { MemberRole.MEMBER }
        memberConfiguration = MemberConfigurationDAO.getByDbId(cursor.getLong(cursor.getColumnIndexOrThrow("m_member_configuration_id")))
    }

    /** The stored number of this member, looked up on each read. */
    val contactNumber: ContactNumber?
        get() = DBLoader.getContactNumber(memberJid, memberEmail)

    /** The contact's name, else the profile name, else the email or number. */
    val displayName: String
        get() {
            val number = contactNumber
            val name = number?.firstContact?.getName()
            if (!name.isNullOrEmpty()) return name
            val profileName = number?.profile?.displayName
            if (!profileName.isNullOrEmpty()) return profileName
            if (!memberEmail.isNullOrEmpty()) return memberEmail!!
            return memberJid
        }

    /** The member's number (its chat jid), for avatars and search. */
    val number: String
        get() = memberJid

    /** Picked in the group call members list. */
    var isChecked = false

    /** 0 for the same member in the same call state, else 1 (the call screens rebind from the first change). */
    override fun compareTo(other: ChatMember): Int = if (other.memberJid == memberJid && other.callState == callState) 0 else 1

    override fun equals(other: Any?): Boolean = other is ChatMember && other.memberJid == memberJid

    override fun hashCode(): Int = memberJid.hashCode()
}
