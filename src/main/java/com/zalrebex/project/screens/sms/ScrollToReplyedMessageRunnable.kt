/*
 * Runnable that loads messages for the current conversation from the presenter, calling
 * getMessages with 300, 0 and msgId. It stores them in the shared ObjectRef, then on the UI thread
 * fills the adapter and scrolls to msgId.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.ZangiMessage
import kotlin.jvm.internal.Ref

class ScrollToReplyedMessageRunnable(
    private val conversationView: ConversationView,
    private val messages: Ref.ObjectRef<List<ZangiMessage>?>,
    private val msgId: Long
) : Runnable {
    override fun run() {
        // A null conversation or conversationJid throws here, before any UI work is queued.
        messages.element = conversationView.presenter?.getMessages(conversationView.conversation?.conversationJid!!, 300, 0, msgId)
        conversationView.activity?.runOnUiThread {
            conversationView.setAdapterItems(messages.element, true)
            conversationView.setScrollMsgID(msgId)
            conversationView.scrollByMsgId(msgId)
        }
    }
}
