/*
 * Uploads a contact's bitmap as image.png under its identifier to the avatar bucket through
 * ImageTransferModel and reports the outcome through a Boolean callback.
 */
package com.zalrebex.project.core.managers

import android.graphics.Bitmap
import com.zalrebex.project.core.FileWorker.FileWorker
import com.zalrebex.project.core.FileWorker.ImageTransferModel
import com.zalrebex.project.core.utils.Log

private val TAG = "ContactAvatarSender"

internal class ContactAvatarSender() {

    fun sendContactAvatarToServer(identifire: String, image: Bitmap, completition: (Boolean) -> Unit) {
        Log.i(TAG, "send Contact avatar")
        val model = ImageTransferModel()
        model.image = image
        model.conversationId = "123456789"
        model.fileRemotePath = "$identifire/image.png"
        model.isConversationTransfer = false
        model.isCompress = false
        model.bucket = "voltacontactavatar"
        model.completition = { s: Boolean, _: FileWorker ->
            if (!s) Log.e(TAG, "Thumb image failed to upload")
            completition.invoke(s)
        }
        // The upload starts here; the completion set above runs only when the transfer finishes,
        // logging an error on failure before passing the flag on.
        model.createMessageToDBAndSendFile()
    }
}
