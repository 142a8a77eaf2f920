/*
 * Declares the presenter contract for a conversation screen. It covers sending text, files,
 * stickers, locations, typing and seen signals, and loading paged messages and unread counts. It
 * also carries callbacks for received, sent, edited, deleted or replaced messages, and for group,
 * profile and registration events. Several send methods return a nullable ZangiMessage, so callers
 * must handle null.
 */
package com.zalrebex.project.core.services.impl

import android.content.Context

import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage

interface IConversationPresenter {
    fun messageRecived(item: ZangiMessage?)
    fun memoryIsFull()
    /**
     * The defaulted isServerSticker comes before the required item, so a caller that omits the
     * flag must pass item by name, as in singleStickerDownloaded(item = msg).
     */
    fun singleStickerDownloaded(isServerSticker: Boolean = false, item: ZangiMessage)
    fun isConversationOpened(jid: String?): Boolean
    fun sendLocation(location: String, isGroup: Boolean, msg: String, message: ZangiMessage?): ZangiMessage?
    fun sendMessage(
        jid: String?,
        text: String?,
        email: String?,
        isGroup: Boolean,
        messageInfo: Map<String, Int>?,
        replyMessage: ZangiMessage?,
        tagRanges: String?,
        isOutgoingSMS: Boolean = false
    ): ZangiMessage?
    fun sendFile(item: ZangiMessage, filePath: String? = null, context: Context, reply: ZangiMessage?)
    fun sendSticker(jid: String, isConference: Boolean, item: ZangiMessage?)
    fun sendMessagesSeen(jid: String)
    fun sendTyping(isTyping: Boolean, jid: String?, type: Int)
    fun getUnreadMessagesCount(jid: String?): Int
    /**
     * lastDbId defaults to null, so callers can page by start and count alone; IStorageService
     * splits the same idea into separate getMessages overloads, one with a non-null lastDbId.
     */
    fun getMessages(jid: String?, start: Int, count: Int, lastDbId: Long? = null): List<ZangiMessage>?
    fun getConversationByNumber(number: String): Conversation?
    fun getMessageById(id: String?): ZangiMessage?
    fun updateConversationWithMessage(item: ZangiMessage?, jid: String?)
    fun messageDeleted(msgId: String)
    fun configureFile(item: ZangiMessage, filePath: String? = null, context: Context)
    fun tarnsferIdCreated(fileId: String, item: ZangiMessage)
    fun deleteConversation(conversationItem: Conversation?)
    fun registrationEvent(eventArgs: RegistrationEventArgs?)
    fun getCurrentConversation(): Conversation?
    fun updateMessageStatus(item: ZangiMessage?)
    fun notZangiUser(item: ZangiMessage?)
    fun messageSent(item: ZangiMessage)
    fun messageEdited(item: ZangiMessage)
    fun updateItem(item: ZangiMessage)
    fun profileChanged(jid: String?)
    fun replaceMessage(jid: String?, oldId: String, newId: String)
    /**
     * Progress arrives as the state enum nested in ZangiMessagingService, an integer percentage,
     * the output path and a Long transfer id.
     */
    fun mediaFileConverte(state: ZangiMessagingService.MediaFileState, percentageProgress: Int, outputStreamPath: String, transferid: Long)
    fun setUnreadToRead(jid: String?)
    fun leavedFromConversation(jid: String, leavedMembers: MutableList<ChatMember>)
    fun groupEvent(conversationItem: Conversation, data: String)
    /**
     * update is an optional callback taking a String and defaults to null, so callers that need
     * that String must pass it.
     */
    fun saveIncompleteAndDraftText(conversationItem: Conversation?, text: CharSequence?, update: ((String) -> Unit)? = null)
}
