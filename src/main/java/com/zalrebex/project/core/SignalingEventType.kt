/*
 * Numeric codes for signaling events, grouped by value into blocks: connection 0 to 9, call
 * results 51 to 59, registration 101 to 104, call states 121 to 157, status flags 201 to 216, chat
 * 301 to 329, file transfer 351 to 357, group chat 401 to 421, group calls 451 to 458, and a few
 * from 1000 to 1003. The companion builds a value-to-constant map through EnumCompanion and adds
 * alias names. signalingEventTypeValueOf wraps that lookup so that an unlisted code maps to
 * event_type_unknown instead of null.
 */
package com.zalrebex.project.core

/**
 * Look up by value, not ordinal: call_event_result_accept has ordinal 10 but value 51. Every value
 * is distinct, so associateBy keeps one constant per code.
 */
enum class SignalingEventType(val value: Int) {

    /**
     * signalingEventTypeValueOf(0) and signalingEventTypeValueOf(10) both return this constant, so
     * a caller cannot tell code 0 from an unlisted code.
     */
    event_type_unknown(0),
    event_connected(1),
    event_disconnected(2),
    event_audiodata(3),
    event_videodata(4),
    event_publisher_stream_created(5),
    event_publishe_started(6),
    event_ping(7),
    event_pong(8),
    chat_event_type_change_udp_2_tcp(9),


    //******************************************** Audio Events  **********************************************************************//
    call_event_result_accept(51),
    call_event_result_call(52),
    call_event_result_trying(53),
    call_event_result_hangup(54),
    call_event_result_decline(55),
    call_event_result_ringing(56),
    call_event_result_hold(57),
    call_event_result_unhold(58),
    call_event_result_end(59),
    /**
     * Registration codes stop at 104; 105 to 120 have no constant.
     */
    reg_event_type_registration_success(101),
    reg_event_type_unregistration_success(102),
    reg_event_type_registration_failure(103),
    reg_event_type_login(104),
    /**
     * Call-state codes run without gaps from 121 to 157.
     */
    call_event_type_status(121),
    call_event_type_incoming(122),
    call_event_type_inprogress(123),
    call_event_type_ringing(124),
    call_event_type_accepted(125),
    call_event_type_connected(126),
    call_event_type_closed(127),
    call_event_type_decline(128),
    call_event_type_canceled(129),
    call_event_type_busy_here(130),
    call_event_type_not_acceptable_here(131),
    call_event_type_request_terminated(132),
    call_event_type_temporarily_unavailable(133),
    call_event_type_not_found(134),
    call_event_type_notenoughcredit(135),
    call_event_type_calllimitreached(136),
    call_event_type_requesttimeout(137),
    call_event_type_local_hold_ok(138),
    call_event_type_local_hold_nok(139),
    call_event_type_local_resume_ok(140),
    call_event_type_local_resume_nok(141),
    call_event_type_remote_hold(142),
    call_event_type_remote_unhold(143),
    call_event_type_refer(144),
    call_event_type_forbidden(145),
    call_event_type_ringing_wm(146),
    call_event_type_media(147),
    call_event_type_changemedia(148),
    call_event_type_acceptchangemedia(149),
    call_event_type_missedcall(150),
    call_event_type_nosuchcall(151),
    call_event_type_incompleteaddress(152),
    call_event_type_service_unavailable(153),
    call_event_type_incoming_second(154),
    call_event_type_busy_here_2(155),
    call_event_type_response(156),
    /**
     * Like the other *_end constants, it holds the highest value in its block and is looked up
     * like any other code.
     */
    call_event_end(157),

    //************************************internal flags ***************************************************************************//
    status_event_increase(201),
    /**
     * Status flags run without gaps from 201 to 216.
     */
    status_event_decrease(202),
    status_event_initmedia(203),
    status_event_video_rtrnsmt(204),
    status_event_call_prepared(205),
    status_event_service(206),
    status_event_changeaudiosettings(207),
    status_event_video_on(208),
    status_event_video_bitrate(209),
    status_event_type_callfailed(210),
    status_event_noaudio(211),
    status_event_audio(212),
    status_event_tcpconnected(213),
    status_event_tcpdisconnected(214),
    status_event_type_acceptfailed(215),
    status_event_activity(216),

    //*******************************************************chat events start *********************************************************//
    chat_event_type_txt_message(301),
    /**
     * The chat block runs without gaps from 301 to 329, though 320, 322 and 325 to 327 carry call_
     * names.
     */
    chat_event_type_txt_msg_delivered(302),
    chat_event_type_roster(303),
    chat_event_type_presence(304),
    chat_event_result_txt_message(305),
    chat_event_result_dlv_notify(306),
    chat_event_type_txt_msg_server_recieved(307),
    chat_event_type_txt_msg_check_status(308),
    chat_event_type_txt_msg_check_delivery_response(309),
    chat_event_type_inst_message(310),
    chat_event_type_inst_result_message(311),
    chat_event_type_secret_message(312),
    chat_event_type_secret_result_message(313),
    chat_event_e2e_state(314),
    chat_event_type_txt_msg_recieved(315),
    chat_event_type_synchronization(316),
    chat_event_type_result_sync(317),
    chat_event_type_msg_status_batch(318),
    chat_event_type_msg_status_batch_result(319),
    call_event_result_conf_cancel(320),
    chat_event_type_status_list(321),
    call_event_conf_call_existing_ack(322),
    chat_event_type_reject(323),
    chat_event_type_part_message(324),
    call_event_result_conf_mute(325),
    call_event_result_conf_mute_all(326),
    call_event_result_conf_change_initiator(327),
    chat_event_transfer_file_paths(328),
    chat_event_end(329),

    //********************************************************chat events end**************//
    //*********************************************************file trasfer events start *****//

    file_transfer_send(351),
    /**
     * File-transfer codes 351 to 357.
     */
    file_transfer_accept(352),
    file_transfer_reject(353),
    file_transfer_cancel(354),
    file_transfer_eof(355),
    file_transfer_delivered(356),
    file_transfer_end(357),

    //***********************************************Group chat events *************//

    group_chat_event_searched_channels(401),
    /**
     * Group-chat codes 401 to 421.
     */
    group_chat_event_join_public_room(402),
    group_chat_event_public_room_info(403),
    group_chat_event_public_room_exist_link(404),
    group_chat_event_public_room_set_link(405),
    group_chat_event_public_room_remove_link(406),
    group_chat_event_public_room_edit_room(407),
    group_chat_event_public_room_add_members(408),
    group_chat_event_public_room_add_admins(409),
    group_chat_event_public_room_delete(410),
    group_chat_event_public_room_kick_member(411),
    group_chat_event_public_room_member_leave(412),
    group_chat_event_public_room_revoke_admin(413),
    group_chat_event_public_room_revoke_link(414),
    group_chat_event_public_room_check_limit(415),
    group_chat_event_public_get_room_users(416),
    group_chat_event_get_user_rooms(417),
    group_chat_event_public_get_sup_users(418),
    group_chat_event_get_user_status(419),
    group_chat_event_updated_public_rooms(420),
    group_chat_event_end(421),

    //*****************************************************Group call events*******//

    group_call_event_create(451),
    /**
     * Group-call codes 451 to 458; the companion's eight group_call_* aliases map onto these eight
     * constants one to one.
     */
    group_call_event_join(452),
    group_call_event_add(453),
    group_call_event_check(454),
    group_call_event_mute(455),
    group_call_event_mute_all(456),
    group_call_event_change_initiator(457),
    group_call_event_end(458),


    /**
     * Codes from 1000 upward stand apart from the blocks; 459 to 999 have no constant and resolve
     * to event_type_unknown through signalingEventTypeValueOf.
     */
    call_event_type_outgoing_call(1000),
    call_event_type_faild(1001),
    status_close_answering(1002),
    status_close_call_result(1003);


    /**
     * Alias getters return existing constants, so an alias equals its target under == and in when
     * branches; seen and instMessage both give chat_event_type_inst_message (310), and
     * seenResponse and instMessageResult both give 311, so code 310 alone cannot show which name
     * was meant.
     */
    companion object : EnumCompanion<Int, SignalingEventType>(values().associateBy(SignalingEventType::value)) {
        // The names MessagingService dispatches on, for the events Factory parses.
        val serverRecived get() = chat_event_type_txt_msg_server_recieved
        /**
         * recived resolves to 315, while serverRecived resolves to 307.
         */
        val recived get() = chat_event_type_txt_msg_recieved
        val delivery get() = chat_event_type_txt_msg_delivered
        val deliveryResponse get() = chat_event_type_txt_msg_check_delivery_response
        val seen get() = chat_event_type_inst_message
        val seenResponse get() = chat_event_type_inst_result_message
        val instMessage get() = chat_event_type_inst_message
        val instMessageResult get() = chat_event_type_inst_result_message
        /**
         * Code 321; InstMessageType.usersOnlineStatus is a different type with code 5.
         */
        val usersOnlineStatus get() = chat_event_type_status_list
        val partMessage get() = chat_event_type_part_message
        /**
         * Resolves to chat_event_transfer_file_paths, code 328.
         */
        val lastSeen get() = chat_event_transfer_file_paths
        val group_call_create get() = group_call_event_create
        val group_call_join get() = group_call_event_join
        val group_call_add get() = group_call_event_add
        val group_call_check get() = group_call_event_check
        val group_call_mute get() = group_call_event_mute
        val group_call_mute_all get() = group_call_event_mute_all
        val group_call_change_initiator get() = group_call_event_change_initiator
        val group_call_end get() = group_call_event_end
    }


}

/**
 * The constant with this value; event_type_unknown for a value that no constant has.
 */
fun signalingEventTypeValueOf(value: Int): SignalingEventType = SignalingEventType.valueOf(value) ?: SignalingEventType.event_type_unknown
