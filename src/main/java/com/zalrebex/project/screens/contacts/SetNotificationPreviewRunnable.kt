/*
 * Main-thread step that puts the notification status text into the fragment's preview layout, when
 * that layout exists.
 */
package com.zalrebex.project.screens.contacts

internal class SetNotificationPreviewRunnable(private val parent: CheckNotificationRunnable, private val text: String) : Runnable {
    override fun run() {
        parent.fragment.notificationPreviewLayout?.description = text
    }
}
