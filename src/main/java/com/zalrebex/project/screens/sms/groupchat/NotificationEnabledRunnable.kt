/*
 * Stores an enabled notification status for the current RoomManager conversation, keyed by
 * NOTIFICATION followed by its jid. It does nothing once the manager has been garbage collected.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.managers.NotificationManager
import java.lang.ref.WeakReference

class NotificationEnabledRunnable(
    private val notificationManager: WeakReference<NotificationManager?>
) : Runnable {

    override fun run() {
        notificationManager.get()?.insertNotificationStatus("NOTIFICATION${RoomManager.conversation?.conversationJid}", true)
    }
}
