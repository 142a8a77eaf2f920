package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager

/** Voice messages live in the documents folder as "<msgId>.m4a"; the folder is made when a path is first asked for, as the recorder writes there. */
class VoicePathImpl : BasePath(), IPath {
    override fun getMessagePathByKey(key: String?): String {
        val k = key ?: return ""
        val folder = PathManager.getDocumentDirectoryPath()
        if (!ZFileManager.fileExists(folder)) ZFileManager.createDirectory(folder)
        return folder + if (k.endsWith(VOICE_TYPE)) k else k + VOICE_TYPE
    }

    override fun getMessagePathByMessage(message: ZangiMessage?): String {
        return getMessagePathByKey(message?.msgId ?: return "")
    }
}
