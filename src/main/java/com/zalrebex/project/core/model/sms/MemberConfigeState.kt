package com.zalrebex.project.core.model.sms

/** Who may do a group action; stored and sent by ordinal. */
enum class MemberConfigeState {
    ONLY_ADMINS,
    ALL_MEMBERS;

    companion object {
        fun valueOf(ordinal: Int): MemberConfigeState = values().getOrElse(ordinal) { ONLY_ADMINS }
    }
}
