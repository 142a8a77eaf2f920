/*
 * Gives video paths. Keys get VIDEO_TYPE unless they contain it, and they land in FOLDER_NAME with
 * their parent folders created. A message's file is looked up by id in the private document
 * directory, else in the public one.
 */
package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager

class VideoPathImpl : BasePath(), IPath {

    override val folderName: String
        get() = FOLDER_NAME
    override fun getMessagePathByKey(key: String?): String {
        val k = key ?: return ""

        val videoKey = if (k.contains(VIDEO_TYPE)) k else k+ VIDEO_TYPE

        createSubDirectory(videoKey)
        return folderPath + "/" + videoKey
    }

    override fun getMessagePathByMessage(message: ZangiMessage?): String {
        val key = message?.msgId ?: return ""

        val privatePath = PathManager.getPrivateDocumentDirectoryPath() + key + VIDEO_TYPE
        // Only the private copy is checked; the public path is returned whether or not a file
        // exists there.
        if (ZFileManager.fileExists(privatePath)) {
            return privatePath
        }

        return PathManager.getDocumentDirectoryPath() + key + VIDEO_TYPE
    }
}
