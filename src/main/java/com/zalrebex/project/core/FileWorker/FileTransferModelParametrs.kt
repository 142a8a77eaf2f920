/*
 * Holds a file's name, type, size and URL for a transfer, and can rebuild the first three from a
 * JSON string.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.utils.Json

class FileTransferModelParametrs {
    companion object {
        fun getFileTransferModelParametrs(json: String): FileTransferModelParametrs {
            val parametrs = FileTransferModelParametrs()
            // An empty string skips parsing and returns the defaults. fileUrl is never read from
            // JSON, so it stays null.
            if (json != "") {
                val dict = Json
                        .jsonObjectFromString(json)

                parametrs.fileName = dict?.get("fileName") as? String ?: ""
                parametrs.fileType = dict?.get("fileType") as? String ?: ""
                // The size is kept only if the parsed value is a Long. An Int or Double value
                // falls back to 0, just as a missing key does.
                parametrs.fileSize = dict?.get("fileSize") as? Long ?: 0
            }
            return parametrs
        }
    }

    var fileName: String = ""
    var fileType: String = ""
    var fileSize: Long = 0
    var fileUrl: String? = null
}
