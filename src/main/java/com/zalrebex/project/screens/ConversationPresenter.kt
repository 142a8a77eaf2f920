/*
 * Sits between the conversation screen and the engine's messaging and storage services. Service
 * events such as received, sent, edited or deleted messages are forwarded to the view through a
 * weak reference. Sending actions and storage queries are passed to services taken from BaseScreen
 * or Engine. The view field must be set for forwarding to have any effect; while it is null or its
 * referent has been collected, those calls do nothing. Several handlers check
 * ConversationManager's current conversation to choose between updating the open screen and
 * playing a sound, and saving draft text runs on MainApplication.mainExecutor with its completion
 * posted back to the main handler.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.utils.ImageLoader
import java.lang.ref.WeakReference

class ConversationPresenter : IConversationPresenter {
    var TAG: String = "ConversationPresenter"
    /**
     * Held weakly so the presenter does not keep the screen from being garbage collected; every
     * forwarding method uses safe calls, so a missing view silently drops the event.
     */
    var view:WeakReference<IConversationView>? = null

    /**
     * When a cache key is given, the thumbnail bitmap is moved from the in-memory image cache onto
     * message.cachedThumb before the messaging service configures the file; a null key leaves
     * cachedThumb as it was.
     */
    override fun configureFile(message: ZangiMessage, cacheKey:String?, context: Context) {
        val imageCache = ImageLoader.getImageCache()
        if(cacheKey != null) {
        // Read before removal so the message still holds the bitmap after its cache entry is gone.
        val thmBitmap = imageCache.getBitmapFromMemCache(cacheKey)
        message.cachedThumb = thmBitmap
        imageCache.removeFromCache(cacheKey)
        }
        BaseScreen.getMessagingService().configureFile(message)
    }

    override fun getConversationByNumber(number: String): Conversation? {
        return BaseScreen.getStorageService().getConversationItemByChat(number)
    }

    override fun getMessageById(msgId:String?): ZangiMessage? {
        return Engine.getInstance().getStorageService().getMessageById(msgId)
    }

    override fun deleteConversation(conversation: Conversation?) {
        Engine.getInstance().getStorageService().deleteConversation(conversation)
    }

    override fun updateConversationWithMessage(message: ZangiMessage?,jid: String?) {
        if(message == null){
            Log.e(TAG,"updateConversationWithMessage -> message is null")
            return
        }
        // A null or empty jid falls back to the message's own chat, so jid "" with message.chat
        // "a@x" updates conversation "a@x".
        if(TextUtils.isEmpty(jid)) {
            if(view != null) {
                view?.get()?.updateConversationWithMessage(message, message?.chat)
            }
        }
        else {
            if(view != null) {
                view?.get()?.updateConversationWithMessage(message, jid)
            }
        }

    }

    override fun updateItem(message: ZangiMessage) {
        view?.get()?.updateMessageItem(message)
    }

    override fun updateMessageStatus(message: ZangiMessage?) {
        if(message == null){
            Log.e(TAG,"updateConversationWithMessage -> message is null")
            return
        }

        view?.get()?.updateMessageStatus(message, message?.chat)
    }

    override fun groupEvent(conversation: Conversation, action: String) {
        view?.get()?.groupEvent(conversation, action)

    }

    override fun leavedFromConversation(jid: String, chatMember: MutableList<ChatMember>) {
        // Acts only when the group being left is the one currently open; for any other jid neither
        // the member list nor the view is touched.
        if(ConversationManager.getCurrentJid() == jid) {
            var currentConversation = getCurrentConversation()
            if (currentConversation != null) {
                // Replaces the open group's actual members with the given list; skipped when the
                // current conversation has no group.
                currentConversation.zangiGroup?.setActualMembers(chatMember)
            }
            view?.get()?.leavedFromConversation()
        }
    }

    override fun messageEdited(message: ZangiMessage) {
        view?.get()?.messageEdited(message)

    }

    override fun messageDeleted(msgId: String) {
        view?.get()?.messageDeleted(msgId)
    }

    override fun messageSent(message: ZangiMessage) {
        // The view hears about a sent message only when it belongs to the open conversation; the
        // in-call check below runs either way.
        if(ConversationManager.getCurrentConversation()?.conversationJid == message.chat) {
            view?.get()?.messageSent(message)
        }

        val mediaRoutingService = Engine.getInstance().getZangiMediaRoutingService();
        // Sets the shared needUpdate flag while a call is active; nothing in this class clears it.
        if(mediaRoutingService.isInCall()) {
            ConversationManager.needUpdate = true
        }
    }


    override fun notZangiUser(message: ZangiMessage?) {
        view?.get()?.notZangiUser(message)
    }

    override fun profileChanged(jid: String?) {
        view?.get()?.profileChanged(jid)
    }

    override fun mediaFileConverte(state: ZangiMessagingService.MediaFileState, precentage: Int, msgId: String, value: Long) {
        view?.get()?.mediaFileConverte(state, precentage, msgId, value)
    }

    override fun replaceMessage(jid: String?, oldId: String, newId: String) {
        view?.get()?.replaceMessage(jid, oldId, newId)
    }

    override fun registrationEvent(eventArgs: RegistrationEventArgs?) {
        view?.get()?.registrationEvent(eventArgs)
    }

    override fun memoryIsFull() {
        view?.get()?.memoryIsFull()
    }

    /**
     * A null jid gives false without consulting ConversationManager.
     */
    override fun isConversationOpened(jid: String?): Boolean {
        return jid != null && ConversationManager.isConversationOpened(jid)
    }

    override fun messageRecived(message: ZangiMessage?) {
        if(message == null) return
        // No open conversation, an open conversation marked new, or a message from another chat
        // all take the sound path; only a message for the open, non-new conversation reaches the
        // view, and then no sound is played.
        if(ConversationManager.getCurrentConversation() == null || ConversationManager.getCurrentConversation()?.isNew == true || ConversationManager.getCurrentConversation()?.conversationJid != message.chat) {
            // The sound plays only when the CHAT_SETTINGS_SOUND setting is true; it defaults to
            // false when unset.
            if(BaseScreen.getConfigurationService().getBoolean(Constants.CHAT_SETTINGS_SOUND, false)) {
                BaseScreen.getSoundService().msgSound()
            }
        } else {
            view?.get()?.messageRecived(message)
        }

        val mediaRoutingService = Engine.getInstance().getZangiMediaRoutingService();
        if(mediaRoutingService.isInCall()) {
            ConversationManager.needUpdate = true
        }
    }

    override fun setUnreadToRead(jid: String?) {
        Engine.getInstance().getStorageService().setChatReaded(jid)
    }

    override fun getMessages(jid: String?, skip: Int, take: Int, quoteMessageId: Long?): List<ZangiMessage>? {
        // A null jid yields null rather than an empty list; a non-null quoteMessageId selects the
        // storage overload that takes it.
        if(jid == null) return null
        return if(quoteMessageId == null) {
            BaseScreen.getStorageService().getMessages(jid, skip, take)
        } else {
            BaseScreen.getStorageService().getMessages(jid, skip, take, quoteMessageId)
        }
    }

    override fun sendMessage(jid: String?, text: String?, email: String?, isGroup: Boolean, messageInfo: Map<String, Int>?, replyMessage: ZangiMessage?, tagRanges: String?, isOutgoingSMS: Boolean): ZangiMessage? {
        return BaseScreen.getMessagingService().sendMessagePacket(jid, text, email, isGroup, messageInfo, replyMessage, tagRanges, isOutgoingSMS)
    }

    override fun getCurrentConversation(): Conversation? {
        return ConversationManager.getCurrentConversation()
    }

    override fun tarnsferIdCreated(conversationId: String, message: ZangiMessage) {
         view?.get()?.tarnsferIdCreated(conversationId, message)
    }

    override fun singleStickerDownloaded(isDownloaded: Boolean, message: ZangiMessage) {
        view?.get()?.singleStickerDownloaded(isDownloaded, message)
    }

    override fun sendLocation(location: String, isGroup: Boolean, msg: String, message: ZangiMessage?): ZangiMessage? {
        return BaseScreen.getMessagingService().sendLocation(location, isGroup, msg, message)
    }

    override fun getUnreadMessagesCount(jid: String?): Int {
        // A null jid counts as zero unread messages.
        if(jid == null) return 0
       return Engine.getInstance().getStorageService().getUnreadMessagesCount(jid)
    }

    override fun sendFile(message: ZangiMessage, cacheKey: String?, context: Context,eventMessage: ZangiMessage?) {
        val imageCache = ImageLoader.getImageCache()
        // Same thumbnail transfer as configureFile, after which the message and the optional event
        // message go to the messaging service.
        if(cacheKey != null) {
        val thmBitmap = imageCache.getBitmapFromMemCache(cacheKey)
            message.cachedThumb = thmBitmap
            imageCache.removeFromCache(cacheKey)

        }
        BaseScreen.getMessagingService().sendFile(message, eventMessage)
    }

    override fun sendSticker(key: String, isGroup: Boolean, replyMessage: ZangiMessage?) {
        BaseScreen.getMessagingService().sendSticker(key, isGroup, replyMessage)
    }

    override fun sendTyping(istyping: Boolean, jid: String?, what: Int) {
       BaseScreen.getMessagingService().sendTyping(istyping, jid,what)
    }

    override fun sendMessagesSeen(jid: String) {
        // Seen receipts are sent only while this chat is open on screen.
        if(ConversationManager.isConversationOpened(jid)) {
            MessagingService.sendSeens(jid)
            Log.i(TAG, "sendMessagesSeen")
        }

    }

    /**
     * Returns at once; the conversation is looked up on the calling thread, and the storage
     * writes, completion and notification all happen later on the executor.
     */
    override fun saveIncompleteAndDraftText(conversation: Conversation?, incompleteMessageText: CharSequence?, completion: ((String) -> Unit)?) {
        val newConversation = Engine.getInstance().getStorageService().getConversationItemByChat(conversation?.conversationJid)
        val runnable = object : Runnable {
            override fun run() {
                // A missing conversation or empty jid ends the work silently: nothing is saved,
                // completion is never called and no notification is posted.
                if (newConversation == null || TextUtils.isEmpty(newConversation.conversationJid)) {
                    return
                }
                // Creates an empty conversation row first when none exists yet, so the draft
                // update has a stored conversation to write to.
                if (!Engine.getInstance().getStorageService().isConversationCreated(newConversation.conversationJid)) {
                    Engine.getInstance().getStorageService().createEmptyConversationForDraftText(newConversation)
                }
                // A null draft is saved as an empty string, which clears any earlier draft text.
                val text = incompleteMessageText?.toString() ?: ""

                newConversation.incompleteText = text
                Log.d(TAG, "__setIncompleteText__  SET  jid = " + newConversation.conversationJid + " setIncompleteText = " + text)
                BaseScreen.getStorageService().updateConversationIncompleteText(newConversation)
                // Completion runs later on the main thread with the conversation's jid, so it may
                // run after the notification below has been posted.
                MainApplication.mainHandler.post(object : Runnable {
                    override fun run() {
                        if (completion != null) {
                            completion(newConversation.conversationJid!!)
                        }
                    }
                })

                // Observers of CONVERSATION_CHANGED receive the affected jid as a string extra in
                // this intent.
                val intent = Intent()
                intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", newConversation.conversationJid)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
            }
        }
        MainApplication.mainExecutor.execute(runnable)
    }
}
