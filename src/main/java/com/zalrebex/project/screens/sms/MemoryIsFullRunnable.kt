/*
 * Shows a full-memory alert with close and storage settings labels, passing null and an
 * OpenStorageClickListener as its two button listeners.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.R
import com.zalrebex.project.utils.AlertDialogUtils

internal class MemoryIsFullRunnable(
    val conversationView: ConversationView
) : Runnable {
    override fun run() {
        AlertDialogUtils.showAlertWithMessage(conversationView.context,
            R.string.titel_zangi,
            R.string.full_memory_text,
            R.string.close,
            R.string.storage_settings_text,
            null,
            OpenStorageClickListener(this),
            true
        )
    }
}
