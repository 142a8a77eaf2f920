/*
 * Exception for rejected part messages, where the description text serves as its identity.
 * Equality matches text against another PartError or a FileTransferDecryptError, and the companion
 * supplies ready-made errors for each missing or unusable part field.
 */
package com.zalrebex.project.core.FileWorker

class PartError(msg: String) : Exception(msg) {
    /**
     * getLocalizedDescription and equals read this mutable copy, so reassigning it changes
     * equality but leaves Exception.message as it was built.
     */
    var msg: String = msg
    fun getLocalizedDescription(): String {
        return msg
    }

    /**
     * Equality compares description text only. Values that are neither a PartError nor a
     * FileTransferDecryptError are never equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is PartError) return other.getLocalizedDescription() == getLocalizedDescription()
        if (other !is FileTransferDecryptError) return false
        return other.localizedDescription == getLocalizedDescription()
    }

    companion object {
        /**
         * Each getter builds a new FileTransferDecryptError on every access, so these values must
         * be compared by equals or by description, never by reference.
         */
        val invalidMsgId: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message msgId is null")
        val invalidFrom: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message from is null")
        val invalidFileSize: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message fileSize is null")
        val invalidPartNumber: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message partNumber is null")
        val invalidCount: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message count is null")
        val invalidConvId: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message convId is null")
        val invalidType: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message type is null")
        val invalidEvent: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message event is null")
        val messageDoneDownload: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message done download")
        /**
         * A part that could not be decrypted with the current key gets the short text "ignore
         * part", unlike the other "can't add part message" errors.
         */
        val badDecryptKey: FileTransferDecryptError
            get() = FileTransferDecryptError("ignore part")
        val invalidDecryptKey: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message can't decrypt")
    }
}
