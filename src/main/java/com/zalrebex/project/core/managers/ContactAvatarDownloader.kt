/*
 * Fills a FileTransferBean for a contact-avatar download and hands it to FileTransferManager,
 * turning the transfer's two-argument completion into the single success flag the caller expects.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.FileTransferBean
import com.zalrebex.project.core.FileWorker.FileTransferManager
import com.zalrebex.project.core.FileWorker.FileWorker
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Path.PathType

internal class ContactAvatarDownloader() {
    fun downloadAvatar(model: FileTransferBean, completition: (Boolean) -> Unit) {
        model.fileUrl = PathManager.getMessagePath(model.fileRemotePath, PathType.contactAvatar)
        model.messageType = MessageType.image
        // The FileWorker argument is dropped, so callers learn only success or failure.
        model.completition = { s: Boolean, _: FileWorker ->
            completition(s)
        }
        FileTransferManager.downloadFile(model)
    }
}
