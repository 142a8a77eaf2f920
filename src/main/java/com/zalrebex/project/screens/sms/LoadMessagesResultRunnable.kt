/*
 * Delivers loaded messages to the conversation view, passing the list to onRefreshComplete before
 * clearing mIsLoading.
 */
package com.zalrebex.project.screens.sms

import kotlin.jvm.internal.Ref
import com.zalrebex.project.core.model.sms.ZangiMessage

internal class LoadMessagesResultRunnable(
    private val thread: LoadMessagesThreadRunnable,
    private val resultList: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
        thread.conversationView.onRefreshComplete(resultList.element as List<ZangiMessage?>)
        thread.conversationView.mIsLoading = false
    }
}
