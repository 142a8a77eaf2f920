/*
 * Hides the keypad for the toolbar search field after a date picker dialog shows.
 */
package com.zalrebex.project.screens.sms

class HideSearchKeypadRunnable(
    private val listener: DatePickerDialogShowListener
) : Runnable {

    override fun run() {
        listener.conversationView.hideKeyPad(listener.conversationView.toolbarSearchView?.searchEditText)
    }
}
