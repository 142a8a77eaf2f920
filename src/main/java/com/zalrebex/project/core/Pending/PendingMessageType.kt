/*
 * Codes for the kinds of pending content, stored as integers in the database.
 */
package com.zalrebex.project.core.Pending

enum class PendingMessageType(val value: Int) {
    message(0),
    delivery(1),
    deliveryAck(2),
    seen(3),
    seenAck(4),
    muteMemberInConference(5),
    muteUnMuteAllMembersInConference(6),
    changeConferenceInitiator(7),
    cancelMemberInConferenece(8),
    checkConferenceCallExist(9),
    holdUnlholdInConference(10);
    /**
     * valueOf(Int) maps a stored code back to its constant and returns null for unknown codes,
     * which the cursor constructor replaces with message.
     */
    companion object :  EnumCompanion<Int, PendingMessageType>(values().associateBy(PendingMessageType::value))
}
