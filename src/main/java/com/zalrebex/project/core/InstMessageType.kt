/*
 * Numeric codes for instant-message kinds, with reverse lookup from code to constant and alias
 * names for some codes. The companion is an EnumCompanion built from values().associateBy(value),
 * so InstMessageType.valueOf(5) returns onlinestatus, while valueOf("seen") still looks up by
 * name. Codes 18 and 23 to 26 have no constant and give null, and no non-null fallback is declared
 * here.
 */
package com.zalrebex.project.core

/**
 * Lookups go by value, not ordinal: the two match up to group_change_group_avatar(17), but seen
 * has ordinal 18 and value 19.
 */
enum class InstMessageType(val value: Int) {
    unknown(0),
    request(1),
    recived(2),
    composing(3),
    paused(4),
    onlinestatus(5),
    visiblestatus(6),
    group_create(7),
    group_join(8),
    group_invite(9),
    group_destroy(10),
    group_leave(11),
    group_kick(12),
    group_info(13),
    group_member_join(14),
    group_member_leave(15),
    group_changename(16),
    group_change_group_avatar(17),
    seen(19),
    when_to_audio(20),
    decline_audio(21),
    audio_accept(22),
    /**
     * A separate constant from onlinestatus(5); the usersOnlineStatus alias resolves to 5, not 27.
     */
    online_status(27),
    group_member_edit_name(28),
    group_member_edit_avatar(29),
    group_member_add_member(30),
    group_change_role(31),
    group_change_role_all(32),
    group_delete_room(33),
    group_change_role_leave(34),
    group_create_info(35), // for create group info
    group_kick_reject(36),
    group_delete_reject(37),

    batch(999997),

    showjoinpush(999998);


    /**
     * Each alias getter returns an existing constant, so it compares equal to that constant;
     * room_added and room_add_result are both group_create, and so are room_kick/room_kick_result,
     * room_leave/room_leave_result and room_members_role/room_member_role_result, so neither
     * member of a pair can be told apart from the other.
     */
    companion object : EnumCompanion<Int, InstMessageType>(values().associateBy(InstMessageType::value)) {
        // The names MessagingService dispatches on, for the subtypes Factory parses.
        val typing_on get() = composing
        val typing_off get() = paused
        val usersOnlineStatus get() = onlinestatus
        val room_added get() = group_create
        val room_updated get() = group_info
        val room_kick get() = group_kick
        val room_leave get() = group_leave
        val room_member_role get() = group_change_role_all
        val room_members_role get() = group_change_role
        val room_info_name get() = group_member_edit_name
        val room_info_photo get() = group_member_edit_avatar
        val room_add_members get() = group_member_add_member
        val room_member_leave get() = group_change_role_leave
        val room_delete get() = group_delete_room
        val room_add_result get() = group_create
        val room_join_result get() = group_join
        val room_leave_result get() = group_leave
        val room_invite_result get() = group_invite
        val room_kick_result get() = group_kick
        val edit_room_name_result get() = group_changename
        val room_photo_edit_result get() = group_change_group_avatar
        val room_member_role_result get() = group_change_role
    }
}
