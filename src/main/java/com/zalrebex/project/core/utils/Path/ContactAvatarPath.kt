package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import java.io.File

/** Contact avatars are cached under the profile folder's "Contacts" folder, by key. */
class ContactAvatarPath : BasePath(), IPath {
    override fun getMessagePathByKey(key: String?): String {
        val k = key ?: return ""
        val path = PathManager.PROFILE_IMAGE_DIR + "Contacts/" + k
        File(path).parentFile?.mkdirs()
        return path
    }

    override fun getMessagePathByMessage(message: ZangiMessage?): String = ""
}
