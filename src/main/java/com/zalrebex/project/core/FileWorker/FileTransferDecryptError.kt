/*
 * Exception for file-transfer decryption problems. Its message is copied into msg and exposed as
 * localizedDescription, and two instances are equal when that text matches. Companion factories
 * create the three fixed cases.
 */
package com.zalrebex.project.core.FileWorker

class FileTransferDecryptError : Exception {
    var msg: String = ""
    val localizedDescription: String
        get() {
            return msg
        }

    override fun equals(obj: Any?): Boolean {
        val other = obj as? FileTransferDecryptError ?: return false
        return other.localizedDescription == this.localizedDescription
    }

    constructor(message: String) : super(message) {
        msg = message
    }

    companion object {

        /**
         * Every call returns a new instance, so compare these errors with equals rather than by
         * identity.
         */
        fun getFileNotFound(): FileTransferDecryptError {
            return FileTransferDecryptError("can't find file")
        }

        fun getDecryptFaild(): FileTransferDecryptError {
            return FileTransferDecryptError("can't decrypt part")
        }

        fun getFileNotFoundInServer(): FileTransferDecryptError {
            return FileTransferDecryptError("can't find file in server")
        }
    }

}
