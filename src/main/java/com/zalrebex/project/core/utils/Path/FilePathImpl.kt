/*
 * Finds where a file message's attachment sits in the incoming directory. The visible copy is
 * preferred and the hidden one is the fallback. The name and extension come from the message, or
 * from its file info when they are blank.
 */
package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager

import java.io.File

class FilePathImpl : BasePath(), IPath {

    override val folderName: String
        get() = FOLDER_NAME

    override fun getMessagePathByMessage(message: ZangiMessage?): String {
        val zangiFileInfo = message?.getZangiFileInfo() ?: return ""


        var fileName = message.msg
        if (fileName == null || fileName == "") {
            fileName = zangiFileInfo.fileName
        }

        var fileExt = message.ext
        if (fileExt == null || fileExt == "") {
            fileExt = zangiFileInfo.fileType
        }


        return getFilePath(message.msgId, fileName, fileExt)
    }


    companion object {
        fun getFilePath(msgId: String?, fileName: String?, fileExt: String?) :String {
            // Directory parts are stripped, so name "docs/report" with ext "pdf" becomes
            // "report.pdf". With no name, the id and extension are joined without a dot.
            val entryName = entryName(if (fileName == null || fileName == "") "$msgId$fileExt" else "$fileName.$fileExt")
            var filePath = PathManager.INCOMING_DIR + entryName
            var file = File(filePath)
            // The hidden path is used only when the visible file is absent and the hidden one
            // exists. Otherwise the visible path is returned, even if nothing is there.
            if (!file.exists()) {
                val hiddenPath = PathManager.INCOMING_DIR_HIDDEN + entryName
                file = File(hiddenPath)
                if (file.exists()) {
                    filePath = hiddenPath
                }
            }

            return filePath
        }

        private fun entryName(name: String): String {
            return File(name).name
        }
    }
}
