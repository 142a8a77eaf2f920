/*
 * Hands a received message to the messaging service's handler and, when the handler returns true,
 * adds it to the notification list.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.sms.ZangiMessage

class DidReceiveMessageAction(private val message: ZangiMessage) : () -> Unit {
    override fun invoke() {
        val instance = MessagingService
        if (instance.messagingService?.messageRecived(message) == true) {
            MessagingService.notificationMessagesList.add(message)
        }
    }
}
