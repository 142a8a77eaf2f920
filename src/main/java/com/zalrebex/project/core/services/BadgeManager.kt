/*
 * Keeps cached counts of unread messages and missed calls and shows their sum on the launcher icon
 * badge through ShortcutBadger. Both counts start at -1, meaning not loaded, and their getters
 * load them on first read from the storage service or configuration service. The
 * calculateMessageBadges overloads reload the unread count under a lock, post a badge update to
 * the main thread and broadcast a CONVERSATION_BADGES_CHANGED notification. The missed-call setter
 * persists the value before refreshing the badge.
 */
package com.zalrebex.project.core.services

import android.app.Notification
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import me.leolin.shortcutbadger.ShortcutBadger

object BadgeManager {

    private var TAG = BadgeManager::class.java.canonicalName

    /**
     * -1 is the not-loaded marker; the getters replace it with a stored value on first read.
     */
    private var totalUnreadMessages: Int = -1
    private var missedCallsCount: Int = -1

    /**
     * Both calculateMessageBadges overloads hold this lock, so their reload-badge-notify sequences
     * never interleave with each other.
     */
    private var syncObject = Any()

    // Updates the launcher icon badge on the main thread; on Xiaomi the count is attached to the given notification.
    private fun setAppIconBadges(notification: Notification?) {

        Handler(Looper.getMainLooper()).post(Runnable {
            try {
                // The sum is taken when the runnable runs, not when posted, so it uses the counts
                // current at that time; for example 3 unread and 2 missed give a badge of 5.
                val count = getTotalUnreadMessages() + getMissedCallsCount()
                if (DeviceManager.isXiaomi && notification != null) {
                    ShortcutBadger.applyNotification(MainApplication.mainContext, notification, count)
                } else {
                    ShortcutBadger.applyCount(MainApplication.mainContext, count)
                }
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.message)
            }

        })

    }

    fun calculateMessageBadges() {
        synchronized(syncObject) {
            totalUnreadMessages = ZangiEngine.getInstance().storageService.totalUnreadMessages()

            setAppIconBadges(null)

            notifyBadgeChanges()
        }
    }

    fun getMissedCallsCount(): Int {
        if (missedCallsCount == -1) {
            missedCallsCount = ZangiEngine.getInstance().configurationService.getInt(Constants.MISSED_CALLS_COUNT, 0)
        }
        return missedCallsCount
    }

    fun getTotalUnreadMessages(): Int {
        if (totalUnreadMessages == -1) {
            totalUnreadMessages = ZangiEngine.getInstance().storageService.totalUnreadMessages()
        }
        return totalUnreadMessages
    }

    /**
     * With a jid the intent carries it as an extra; without one the broadcast has no extra.
     */
    fun notifyBadgeChanges(jid: String? = null) {
        val intent = Intent("com.voltamovement.org.voltasecurecommunications.ScreenTabSms.badge")
        if (jid != null) {
            intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", jid)
        }
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_BADGES_CHANGED, intent)
    }

    fun setMissedCallsCount(missedCallsCount: Int) {
        // Passing the cached value again is a no-op: nothing is persisted and the badge is not
        // refreshed.
        if (this.missedCallsCount != missedCallsCount) {
            ZangiEngine.getInstance().configurationService.putInt(Constants.MISSED_CALLS_COUNT, missedCallsCount, true)
            BadgeManager.missedCallsCount = missedCallsCount

            setAppIconBadges(null)
        }
    }

    /**
     * Only replaces the cache, without refreshing the badge or sending a notification.
     */
    fun setTotalUnreadMessages(totalUnreadMessages: Int) {
        BadgeManager.totalUnreadMessages = totalUnreadMessages
    }

    fun calculateMessageBadges(notification: Notification) {
        synchronized(syncObject) {
            totalUnreadMessages = ZangiEngine.getInstance().storageService.totalUnreadMessages()

            setAppIconBadges(notification)

            notifyBadgeChanges()
        }
    }


}
