/*
 * Outcomes of a conference call join attempt, each given a numeric code.
 */
package com.zalrebex.project.core.managers

enum class ConferenceCallJoinStatus(code: Int) {
    CONFCALL_JOIN_CALL_INVALIED (0),
    CONFCALL_JOIN_CALL_VALIED (1),
    CONFCALL_JOIN_ALREADY_JOINED (2),
    CONFCALL_JOIN_CALL_NOT_ALLOWED (3);
}
