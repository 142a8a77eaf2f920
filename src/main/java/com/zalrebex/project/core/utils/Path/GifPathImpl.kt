/*
 * Gives paths for GIF files. Keyed paths go under this class's folder with GIF_TYPE added. Message
 * paths go in the animations directory, named after the message's extra value.
 */
package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager

import java.io.File
import java.io.IOException

class GifPathImpl : BasePath(), IPath {
    override val folderName: String
        get() = FOLDER_NAME

    override fun getMessagePathByKey(key: String?): String {
        val k = key ?: return ""

        val gifKey = if (k.contains(GIF_TYPE)) k else "$k$GIF_TYPE"
        createSubDirectory(gifKey)

        return folderPath + "/" + gifKey
    }

    override fun getMessagePathByMessage(message: ZangiMessage?): String {
        var gifRemoteUrl = message?.extra
        val messageId = message?.msgId
        // A missing extra is reloaded from storage by message id. If there is no stored message or
        // no stored extra, the path is empty. An empty extra is kept as it is.
        if (gifRemoteUrl == null) {
            val dbMessage = ZangiEngine.getInstance().storageService.getMessageById(messageId) ?: return ""
            gifRemoteUrl = dbMessage.extra ?: return ""
        }

        return getGifDirectory() + "/" + gifRemoteUrl + GIF_TYPE
    }

    private fun getGifDirectory(): String {
        val dir = File(PathManager.ANIMATIONS_DIR)
        // The directory is created only when it is missing. An IOException is printed and the path
        // is still returned.
        if (!dir.exists()) {
            try {
                dir.mkdirs()
                dir.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return dir.absolutePath
    }
}
