/*
 * Scrolls the conversation list to the adapter position of a message id, then hides the search
 * progress layout.
 */
package com.zalrebex.project.screens.sms

import android.view.View
import com.zalrebex.project.screens.ConversationScreen

internal class ScrollByMsgIdRunnable(
    private val screen: ConversationScreen,
    private val conversationView: ConversationView,
    private val msgId: Long
) : Runnable {
    override fun run() {
        val pos = conversationView.conversationAdapter?.getPositionById(msgId)
        // Requires a conversation adapter; a null position throws here, before the progress layout
        // is hidden.
        screen.recyclerView.scrollToPosition(pos!!)
        conversationView.conversationScreen?.searchMsgProgressLayout?.visibility = View.GONE
    }
}
