/*
 * Invoking it passes the stored number string unchanged to ProjectWrapper.sendStatusNumberList.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.wrapper.ProjectWrapper

class RequestUsersOnlineStatusesAction(private val requestNumbers: String) : () -> Unit {
    override fun invoke() {
        ProjectWrapper.sendStatusNumberList(requestNumbers)
    }
}
