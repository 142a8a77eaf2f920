/*
 * Marks one stored message as read and seen, queuing a seen status unless it is the user's own
 * message from another device outside a group. An unknown id does nothing.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.Pending.PendingMessageType

internal class SendSeenAction(private val msgId: String) : () -> Unit {
    override fun invoke() {
        val message = MessagingService.storageService?.getMessageById(msgId) ?: return

        if (!message.isMyMessageFromOtherDevice || message.isGroup) {
            val pending = MessagingService.createPendingForStatus(PendingMessageType.seen, message)
            MessagingService.addMessageToQueue(pending)
        }
        message.isUnread = false
        message.isSeen = true
        MessagingService.storageService?.updateMessage(message)
    }
}
