/*
 * Shows the long file-not-found toast using the context of the SendAllItemsAsync task it holds.
 */
package com.zalrebex.project.screens.sms.gallery

import android.widget.Toast
import com.zalrebex.project.R

class SendAllItemsAsyncFileNotFound(val async: ZangiImageEditActivity.SendAllItemsAsync) : Runnable{
    override fun run() {
        Toast.makeText(async.context,async.context.getString(R.string.file_not_found_desc), Toast.LENGTH_LONG).show()
    }
}
