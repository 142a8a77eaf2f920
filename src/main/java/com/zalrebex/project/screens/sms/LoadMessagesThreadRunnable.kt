/*
 * Loads the next page of messages for the view's conversation from storage. A non-empty result is
 * posted to the main looper as a LoadMessagesResultRunnable.
 */
package com.zalrebex.project.screens.sms

import android.os.Handler
import android.os.Looper
import com.zalrebex.project.Engine
import kotlin.jvm.internal.Ref

internal class LoadMessagesThreadRunnable(
    val conversationView: ConversationView
) : Runnable {
    override fun run() {
        val conversationAdapter = conversationView.conversationAdapter
        val itemCount = conversationAdapter?.itemCount

        var resultList: Ref.ObjectRef<List<*>?> = Ref.ObjectRef()
        if (conversationView.conversation != null) {
            val storageService = Engine.getInstance().storageService
            val conversationJid = conversationView.conversation?.conversationJid
            // The adapter's current item count is the offset and loadMessagesCount is the page
            // size. When a conversation is set, an adapter must exist, or the !! throws.
            resultList.element = storageService
                .getMessages(conversationJid, conversationView.loadMessagesCount, itemCount!!)
        }
        val list = resultList.element
        // Nothing is posted for an empty or missing result, so mIsLoading is not changed on that
        // path.
        if (list != null && list.isNotEmpty()) {
            Handler(Looper.getMainLooper()).post(LoadMessagesResultRunnable(this, resultList))
        }
    }
}
