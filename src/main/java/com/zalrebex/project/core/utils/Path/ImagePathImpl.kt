/*
 * Finds an image message's file by message id, preferring the private document directory and
 * otherwise giving the public one. With no folderName override, construction and key lookups use
 * the private directory itself.
 */
package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager

class ImagePathImpl : BasePath(), IPath {
    override fun getMessagePathByMessage(message: ZangiMessage?): String {
        val key = message?.msgId ?: return ""

        val privatePath = PathManager.getPrivateDocumentDirectoryPath() + key + IMAGE_TYPE
        if (ZFileManager.fileExists(privatePath)) {
            return privatePath
        }

        return PathManager.getDocumentDirectoryPath() + key + IMAGE_TYPE
    }
}
