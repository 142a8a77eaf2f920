/*
 * Builds a FilterableContactsAdapter from the contact pairs held by
 * InitFilterableListViewRunnable, makes ConversationView its delegate and attaches it to the
 * conversation screen's contact filter list.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.adapter.FilterableContactsAdapter

class FilterableContactsRunnable(
    private val listener: InitFilterableListViewRunnable
) : Runnable {

    override fun run() {
        // Without a context nothing is created or attached.
        if (listener.conversationView.getContext() != null) {
            val conversationScreen = listener.conversationView.conversationScreen
            listener.conversationView.filterableContactsAdapter = FilterableContactsAdapter(listener.conversationView.getContext(), listener.contactsPairList, conversationScreen?.contactFilterListView)
            listener.conversationView.filterableContactsAdapter?.delegate = listener.conversationView

            // Safe nullable access for the chain
            listener.conversationView.conversationScreen?.contactFilterListView?.adapter = listener.conversationView.filterableContactsAdapter
        }
    }
}
