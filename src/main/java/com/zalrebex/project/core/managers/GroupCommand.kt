/*
 * Group actions, each carrying a fixed integer code from 0 to 6.
 */
package com.zalrebex.project.core.managers

enum class GroupCommand(value: Int) {
    changeRoleAll(0),
    changeRole(1),
    memberEditAvatar(2),
    memberEditName(3),
    memberAddMember(4),
    delete(5),
    changeRoleAndLeave(6)
}
