package com.zalrebex.project.core.model.sms

/** Whether every member of a group is an admin; stored by ordinal (the server sends 0 or 1). */
enum class AdminState {
    NONE,
    ALL_ADMIN;

    companion object {
        fun valueOf(ordinal: Int): AdminState = values().getOrElse(ordinal) { ALL_ADMIN }
    }
}
