/*
 * When the date picker dialog shows, hides the bottom search view at once, then after 300 ms posts
 * HideSearchKeypadRunnable on the main handler to close the search keypad.
 */
package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import com.zalrebex.project.MainApplication

class DatePickerDialogShowListener(val conversationView: ConversationView) : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        conversationView.bottomSheet?.hideBottomSearchView()
        val handler = MainApplication.mainHandler
        handler.postDelayed(HideSearchKeypadRunnable(this@DatePickerDialogShowListener), 300)
    }
}
