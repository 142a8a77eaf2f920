package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager

/** Voice messages live in the documents folder as "<msgId>.m4a". */
class VoicePathImpl : BasePath(), IPath {
    override fun getMessagePathByKey(key: String?): String {
        val k = key ?: return ""
        return PathManager.getDocumentDirectoryPath() + if (k.endsWith(VOICE_TYPE)) k else k + VOICE_TYPE
    }

    override fun getMessagePathByMessage(message: ZangiMessage?): String {
        return getMessagePathByKey(message?.msgId ?: return "")
    }
}
