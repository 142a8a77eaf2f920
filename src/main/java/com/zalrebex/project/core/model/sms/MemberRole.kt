package com.zalrebex.project.core.model.sms

/** A member's role in a group; stored by ordinal in t_chat_members.m_memberrole. */
enum class MemberRole {
    MEMBER,
    ADMIN,
    OWNER,
    DELETED
}
