/*
 * Gives GIF paths in the FOLDER_NAME_TEMP folder nested in FOLDER_NAME, adding GIF_TYPE unless the
 * key already contains it.
 */
package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.model.sms.ZangiMessage

class GifTempPathImpl : BasePath(), IPath {

    override val folderName: String
        get() = FOLDER_NAME + "/" + FOLDER_NAME_TEMP

    override fun getMessagePathByKey(key: String?): String {
        val k = key ?: return ""

        val gifKey = if (k.contains(GIF_TYPE)) k else "$k$GIF_TYPE"
        createSubDirectory(gifKey)

        return folderPath + "/" + gifKey
    }

    override fun getMessagePathByMessage(message: ZangiMessage?): String {
        val gifRemoteUrl = message?.extra

        if (gifRemoteUrl == null || gifRemoteUrl == "")
            return ""

        // The extra value serves as the key, so its folders are created just as they are for a
        // direct key.
        return getMessagePathByKey(gifRemoteUrl)
    }
}
