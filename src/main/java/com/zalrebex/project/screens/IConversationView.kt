/*
 * Declares the callbacks a conversation screen implements to hear about messaging events. These
 * cover received, sent, edited, deleted and replaced messages, status and transfer updates, group
 * and registration events, and media conversion progress. Only getConversationContext returns a
 * value; every other member is a notification with no result.
 */
package com.zalrebex.project.screens

import android.content.Context
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiMessagingService

interface IConversationView {
    fun getConversationContext(): Context?

    fun messageRecived(message: ZangiMessage)

    fun messageSent(message: ZangiMessage)

    fun messageDeleted(messageId: String)

    fun deleteSelectedMessage(message: ZangiMessage?, forAll: Boolean)

    fun updateMessageItem(message: ZangiMessage)

    fun updateMessageStatus(message: ZangiMessage?, status: String?)

    /**
     * Because the defaulted parameter comes before a required one, a caller who omits downloaded
     * must pass message by name.
     */
    fun singleStickerDownloaded(downloaded: Boolean = false, message: ZangiMessage)

    fun tarnsferIdCreated(transferId: String, message: ZangiMessage)

    fun groupEvent(conversation: Conversation, event: String)

    fun leavedFromConversation()

    fun sendMessageSeen()

    fun messageEdited(message: ZangiMessage)

    fun updateConversationWithMessage(message: ZangiMessage?, conversationId: String?)

    fun registrationEvent(args: RegistrationEventArgs?)

    fun notZangiUser(message: ZangiMessage?)

    fun replaceMessage(oldId: String?, newId: String, data: String)

    fun memoryIsFull()

    fun mediaFileConverte(state: ZangiMessagingService.MediaFileState, progress: Int, uploadFilePath: String, fileSize: Long)

    fun profileChanged(number: String?)
}
