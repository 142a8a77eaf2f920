/*
 * Marks every seen-but-undelivered message from one uid as seen and queues their seen statuses
 * together in one call.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.Pending.Pending
import com.zalrebex.project.core.Pending.PendingMessageType
import com.zalrebex.project.core.utils.AppUserManager

internal class SendSeensAction(private val uid: String) : () -> Unit {
    override fun invoke() {
        val messages = MessagingService.storageService?.getSeenUndeliveredMessages(uid) ?: return
        val list = java.util.ArrayList<Pending>()
        var isGroup = false
        messages.forEach {
            val from = it.from
            val msgId = it.msgId
            // Messages lacking a sender or id, or sent by the current user, are skipped entirely
            // and stay unchanged.
            if (from != null && msgId != null && from != AppUserManager.userNumber) {
                if (!it.isMyMessageFromOtherDevice || it.isGroup) {
                    val pending = MessagingService.createPendingForStatus(PendingMessageType.seen, it)
                    pending.isLock = false
                    list.add(pending)
                }
                it.isSeen = true
                // Only the last qualifying message sets this flag, which chooses the queue for the
                // whole list.
                isGroup = it.isGroup
                MessagingService.storageService?.updateMessage(it)
            }
        }
        // Group lists are queued as separate messages and others as one block. The list is handed
        // over even when empty.
        if (isGroup) MessagingService.addMessagesToQueue(list) else MessagingService.addBlockToQueue(list)
    }
}
