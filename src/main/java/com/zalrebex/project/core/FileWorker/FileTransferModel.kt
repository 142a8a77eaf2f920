/*
 * Configures a file-message transfer by filling the inherited transfer bean from a
 * FileTransferModelParametrs object. configureTransferBean copies the file URL, then writes name,
 * type and size both as a JSON string in msgInfo and as separate bean fields, and only then lets
 * the parent class finish configuring. fileParametrs must be assigned before configureTransferBean
 * or getFileUrl runs, because both dereference it with !!.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Json

class FileTransferModel : TransferModel() {

    var fileParametrs: FileTransferModelParametrs? = null

    init {
        messageType = MessageType.file
    }

    private fun setTransferParametrs() {
        val parametrs = HashMap<String, Any>()
        parametrs["fileName"] = fileParametrs!!.fileName
        parametrs["fileType"] = fileParametrs!!.fileType
        parametrs["fileSize"] = fileParametrs!!.fileSize
        val string = Json.jsonString(parametrs)
        // The bean's fields are set through safe calls, so a null bean here is skipped without an
        // error; configureTransferBean has already required a non-null bean with !!.
        transferBean?.msgInfo = string

        transferBean?.msg = fileParametrs!!.fileName

        transferBean?.fileSize = fileParametrs!!.fileSize.toString()

        transferBean?.fileExtension = fileParametrs!!.fileType
    }

    override fun configureTransferBean() {
        transferBean!!.fileUrl = fileParametrs!!.fileUrl
        setTransferParametrs()
        super.configureTransferBean()
    }

    override fun getFileUrl(message: ZangiMessage?): String? {
        return fileParametrs!!.fileUrl
     }

    override fun sendFile(message: ZangiMessage?) {
        super.sendFile(message)
     }
}
