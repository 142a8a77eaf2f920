/*
 * Declares the UI-side hooks for conversations and message notifications: setting a conversation's
 * last-message text, reporting a reply id, dropping a cached thumbnail, and showing, updating or
 * batch-showing notifications. IStorageService holds one through setConversationManager.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MsgNotification
import com.zalrebex.project.core.model.sms.ZangiMessage

interface IConversationManager {
    fun setLastMessageToConversation(message: String, conversation: Conversation)
    fun getReplyId(): String?
    fun removeThumbImageCache(path: String)
    fun showNotification(notification: MsgNotification, message: ZangiMessage)
    fun showNetworkChangeAlert()
    fun isConversationOpened(): Boolean
    /**
     * Overload of the no-argument check that asks about one conversation by its jid.
     */
    fun isConversationOpened(jid: String): Boolean
    fun updateNotificationFromDeleteMsg(msg: ZangiMessage)
    fun updateNotificationFromEditedMessage(msg: ZangiMessage)
    fun showNotificationsList(list: HashMap<MsgNotification, List<ZangiMessage>>)
}
