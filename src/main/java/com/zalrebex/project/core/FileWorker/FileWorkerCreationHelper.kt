/*
 * Builds upload or download workers from a FileTransferBean by copying its fields into a new
 * FileWorkerUser and FileWorkerOption. Both are assigned to the worker before it is returned.
 */
package com.zalrebex.project.core.FileWorker

object FileWorkerCreationHelper {
    fun createUploadFileWorker(model: FileTransferBean): FileWorker {
        val worker = FileUploadWorker()
        createFileWorkerParametrs(model, worker)
        return  worker
    }

    fun createDownloadFileWorker(model: FileTransferBean): FileWorker {
        val worker  =  FileDownloadWorker()
        createFileWorkerParametrs(model, worker)
        return   worker
    }

    private fun createFileWorkerParametrs(bean: FileTransferBean, worker: FileWorker) {
        worker.user = createFileWorkerUser(bean)
        worker.option = createFileWorkerOption(bean)
    }

    private fun createFileWorkerUser(bean: FileTransferBean): FileWorkerUser {
        val user = FileWorkerUser()
        user.bucket = bean.bucket
        user.remotePath = bean.fileRemotePath
        user.number = bean.uid
        user.email = bean.email
        user.id = bean.msgId
        return user
    }

    private fun createFileWorkerOption(bean: FileTransferBean): FileWorkerOption {
        val option = FileWorkerOption()
        option.isCompress = bean.isCompress
        option.isPartsEnable = bean.isPartEnabled
        option.isSendPartMessages = bean.isSendPartMessages
        option.onlySave = bean.onlySave
        // For uploads, parts numbered below this value are marked finished and are not sent.
        option.startPart = bean.spoildPartNumber
        option.onlyForPrepare = bean.isPrepare
        // A null isSecurityOn counts as false.
        option.securityOn = bean.isSecurityOn == true
        option.maxSizeForTransfer = bean.maxSizeForTransfer
        // Deleting from the server applies only to conversation transfers that are not group
        // transfers.
        option.isDeleteFileFromServer = !bean.isGroup && bean.isConverstionTransfer
        option.isConversationTransfer = bean.isConverstionTransfer
        return option
    }
}
