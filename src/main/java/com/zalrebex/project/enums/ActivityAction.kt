/*
 * Lists the actions an activity can be asked to perform, each paired with an integer value.
 */
package com.zalrebex.project.enums

enum class ActivityAction(val value: Int) {
    ACTION_NONE(0),
    ACTION_RESTORE_LAST_STATE(1),
    ACTION_SHOW_AVSCREEN(2),
    ACTION_SHOW_CONTSHARE_SCREEN(3),
    ACTION_SHOW_SMS(4),
    ACTION_SHOW_CHAT_SCREEN(5),
    ACTION_SHOW_HOME1_SCREEN(6),
    ACTION_SHOW_MISSED_CALL(7),
    ACTION_SHOW_VIRTUAL_NETWORK_SCREEN(8),
    ACTION_SHOW_SERVICES_SCREEN(9);

    companion object {
        private val allValues = values()
        /**
         * Looks an action up by declaration position, not by value. An n outside 0 to 9 throws
         * ArrayIndexOutOfBoundsException.
         */
        fun fromOrdinal(n: Int): ActivityAction = allValues[n]
    }
}
