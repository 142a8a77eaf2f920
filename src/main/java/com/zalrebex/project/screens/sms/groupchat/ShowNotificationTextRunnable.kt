/*
 * Writes the checked notification text into the preview layout's property text view, and skips the
 * write when no view is returned.
 */
package com.zalrebex.project.screens.sms.groupchat

class ShowNotificationTextRunnable(
    private val parent: CheckNotificationRunnable,
    private val text: String
) : Runnable {

    override fun run() {
        parent.fragment.getPropertyTextView(parent.fragment.notificationPreviewLayout)?.text = text
    }
}
