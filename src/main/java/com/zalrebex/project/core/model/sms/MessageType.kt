package com.zalrebex.project.core.model.sms

import com.zalrebex.project.core.model.EnumCompanion

/**
 * Message kinds, stored by value in the message table. The group events lie between
 * group_begin and group_end, the group-call events after start_group_call up to end_group_call.
 */
enum class MessageType(val value: Int) {
    text(0),
    image(1),
    video(2),
    voice(3),
    audio(4),
    sticker(5),
    location(6),
    contact(7),
    file(8),
    thumb_image(9),
    thumb_video(10),
    delete(11),
    edit(12),
    crypt(13),
    caption(14),
    url(15),
    zangi(16),
    call(17),
    mute(18),
    unMute(19),
    notification(20),
    system(21),
    unread(22),
    unread_info(23),
    contact_join(24),
    e2e_message(25),
    transport(26),
    transport_locked(27),
    network_join(28),
    network_update(29),
    network_leave(30),
    network_kick(31),
    network_delete(32),
    join_service(33),
    remove_service(34),
    balance_transfer(35),

    group_begin(100),
    group(101),
    group_create(102),
    join(103),
    leave(104),
    kick(105),
    remove(106),
    rename(107),
    changename(108),
    change_avatar(109),
    group_delete(110),
    group_end(111),

    start_group_call(200),
    join_group_call(201),
    leave_group_call(202),
    decline_group_call(203),
    ringing_group_call(204),
    mute_group_call(205),
    hold_group_call(206),
    video_group_call(207),
    initiator_group_call(208),
    current_members_group_call(209),
    end_group_call(210);

    companion object : EnumCompanion<Int, MessageType>(values().associateBy { it.value }) {
        /** The name the type travels under in a message payload ("msgType"). */
        fun fromType(type: MessageType): String? = MessageTypeHelper.stringFromMessageType(type)
    }
}
