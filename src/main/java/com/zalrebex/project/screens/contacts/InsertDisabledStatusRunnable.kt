/*
 * Writes a disabled status for each item, keyed as NOTIFICATION followed by the item. If the
 * weakly held manager has been collected, each write is skipped without error.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.managers.NotificationManager
import java.lang.ref.WeakReference

internal class InsertDisabledStatusRunnable(private val items: ArrayList<String>, private val parent: NotificationDialogItemClickListener, private val notificationManager: WeakReference<NotificationManager>) : Runnable {
    override fun run() {
        for (item in items) {
            notificationManager.get()?.insertNotificationStatus("NOTIFICATION" + item, false)
        }
    }
}
