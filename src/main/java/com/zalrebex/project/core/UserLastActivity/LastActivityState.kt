/*
 * Two presence states with integer codes; the companion resolves codes through EnumCompanion's
 * map.
 */
package com.zalrebex.project.core.UserLastActivity

enum class LastActivityState(val value: Int) {
    avalabile(0), unavalabile(1);

    companion object : EnumCompanion<Int, LastActivityState>(LastActivityState.values().associateBy(LastActivityState::value)) {
        /**
         * Unknown codes fall back to avalabile, e.g. fromInt(5).
         */
        fun fromInt(type: Int) = LastActivityState.valueOf(type) ?: LastActivityState.avalabile

        fun fromString(type: String?): LastActivityState {
            if (type == null) {
                return LastActivityState.avalabile
            }

            // Only the exact string "unavailable" maps to unavalabile; any other text yields
            // avalabile.
            return when (type) {
                "unavailable" -> LastActivityState.unavalabile
                else -> LastActivityState.avalabile
            }
        }
    }
}
