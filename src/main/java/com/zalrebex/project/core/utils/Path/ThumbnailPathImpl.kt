/*
 * Names JPEG thumbnails in TEMP_DIR. A key gives its last path segment, so "a/b/x" becomes
 * TEMP_DIR plus "x.jpg". A message uses rel, extra or msgId. BasePath still creates the folderName
 * folder on construction.
 */
package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager

class ThumbnailPathImpl : BasePath(), IPath {
    override val folderName: String
        get() = FOLDER_NAME

    override fun getMessagePathByKey(key: String?): String {
        val filename = key?.split("/")?.last()

        return PathManager.TEMP_DIR + filename + ".jpg"
    }

    override fun getMessagePathByMessage(message: ZangiMessage?): String {
        val zangiMessage = message ?: return ""

        // This is checked before isGif, so a thumbnail GIF message is named by rel.
        if (zangiMessage.isThumbnailMessage()) {
            return PathManager.TEMP_DIR + zangiMessage.rel  + ".jpg"
        }

        if (zangiMessage.isGif()) {
            return PathManager.TEMP_DIR + zangiMessage.extra  + ".jpg"
        }

        return PathManager.TEMP_DIR + zangiMessage.msgId  + ".jpg"
    }

}
