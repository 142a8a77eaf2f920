/*
 * Opens the system internal storage settings from the runnable's conversation view with request
 * code 0, whichever button is clicked.
 */
package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

internal class OpenStorageClickListener(
    private val memoryIsFull: MemoryIsFullRunnable
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        memoryIsFull.conversationView.startActivityForResult(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS), 0)
    }
}
