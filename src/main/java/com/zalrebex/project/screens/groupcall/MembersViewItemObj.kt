/*
 * Wraps an optional ChatMember with a section or item type. When both wrappers have a member,
 * ordering defers to the members' own compareTo. If exactly one side lacks a member, the result is
 * 1. Two memberless wrappers compare as 0 only when their memberType is equal; otherwise the
 * result is 1.
 */
package com.zalrebex.project.screens.groupcall

import com.zalrebex.project.core.model.sms.ChatMember

class MembersViewItemObj (val member: ChatMember?) : Comparable<MembersViewItemObj> {

    var memberType: MemberType? = null
    var isHostChanged = false

    override fun compareTo(other: MembersViewItemObj): Int {
        return if (other.member == null && this.member != null || (other.member != null && this.member == null)){
            1
        } else if (other.member==null && this.member==null) {
            if (this.memberType == other.memberType )0 else 1
        } else {
            this.member?.compareTo(other = other.member!!)!!
        }
    }

    enum class MemberType(val value: Int) {
        IN_CALL_SECTION(1),
        IN_CALL_ITEM(2),
        NOT_IN_CALL_SECTION(3),
        NOT_IN_CALL_ITEM(4)
        }
}
