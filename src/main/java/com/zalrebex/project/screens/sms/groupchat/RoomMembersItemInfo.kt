package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.utils.AppUserManager

data class RoomMembersItemInfo(
        var source: Any,
        var role: MemberRole,
        var number: String,
        var name: CharSequence,
        var type: String,
        var isChecked: Boolean,
        var isLoading: Boolean = false,
        var isEnabled: Boolean = true
) : Comparable<RoomMembersItemInfo> {
    /**
     * Sort order: empty number first, then the current user, then the owner, then ascending role,
     * then name. Two empty numbers are ordered by the remaining rules.
     */
    override fun compareTo(other: RoomMembersItemInfo): Int {
        if (number == "" && other.number != "") return -1
        if (other.number == "" && number != "") return 1

        if (number == AppUserManager.userNumber && other.number != AppUserManager.userNumber) return -1
        if (other.number == AppUserManager.userNumber && number != AppUserManager.userNumber) return 1

        if (role == MemberRole.OWNER && other.role != MemberRole.OWNER) return -1
        if (other.role == MemberRole.OWNER && role != MemberRole.OWNER) return 1

        if (role < other.role) return -1
        if (role > other.role) return 1

        return name.toString().compareTo(other.name.toString())
    }
}
