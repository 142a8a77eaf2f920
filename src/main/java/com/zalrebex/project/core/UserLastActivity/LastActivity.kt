/*
 * One contact's presence record: state, last-activity value, id and text.
 */
package com.zalrebex.project.core.UserLastActivity

class LastActivity {
    var status: LastActivityState = LastActivityState.avalabile
    var lastActivity: Long = 0
    var id: String = ""
    var text: String = ""

    /**
     * Only status, lastActivity and id are compared, so two records that differ just in text are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        val otherLatsActivity = other as LastActivity
        if (status == otherLatsActivity.status && lastActivity == otherLatsActivity.lastActivity && id == otherLatsActivity.id) return true
        return false
    }
}
