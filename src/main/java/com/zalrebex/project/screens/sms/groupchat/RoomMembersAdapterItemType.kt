/*
 * Two row kinds, admin and member, each built with an integer value.
 */
package com.zalrebex.project.screens.sms.groupchat

enum class RoomMembersAdapterItemType(value: Int) {
    ADMIN_TYPE(0),
    MEMBER_TYPE(1)
}
