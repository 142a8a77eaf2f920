package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.model.sms.ZangiMessage

/** Folder and file-name suffixes shared by the path strategies of this package. */
internal const val FOLDER_NAME = "media"
internal const val FOLDER_NAME_TEMP = "temp"
internal const val IMAGE_TYPE = ".jpg"
internal const val VIDEO_TYPE = ".mp4"
internal const val GIF_TYPE = ".gif"
internal const val VOICE_TYPE = ".m4a"

/** Where the files of one media type are kept: by a storage key, or by their message. */
interface IPath {
    fun getMessagePathByKey(key: String?): String
    fun getMessagePathByMessage(message: ZangiMessage?): String
}
