/*
 * Callback that receives the parsed presence list each time LastActivityManager handles an
 * online-status event.
 */
package com.zalrebex.project.core.UserLastActivity

interface LastActivityModel {
    fun onReciveStatus(statuses: ArrayList<LastActivity>)
}
