/*
 * Shows the long file-not-found toast using the context of the SendAllItemsAsyncWithSeperated task
 * it holds.
 */
package com.zalrebex.project.screens.sms.gallery

import android.widget.Toast
import com.zalrebex.project.R

class SendAllItemsAsyncWithSeparatedFileNotFound(val seperated: ZangiImageEditActivity.SendAllItemsAsyncWithSeperated): Runnable{
    override fun run() {
        Toast.makeText(seperated.context,seperated.context.getString(R.string.file_not_found_desc), Toast.LENGTH_LONG).show()
    }

}
