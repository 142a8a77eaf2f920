/*
 * Builds and sends the signaling messages that go with a file transfer driven by a FileWorker.
 * These are the start message, per-part notices, final and failure reports, bad-part reports, and
 * small files sent inline. Stored messages are loaded by the worker's user id, updated, and sent
 * through MessagingService. With parts enabled, final and failure reports are new messages copied
 * from the original, with rel pointing back to it. encryptMessage updates the stored message and,
 * when encryption is not ON, marks the first part uploaded and sends the start message.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.base64EncodedString
import com.zalrebex.project.core.utils.Log

private const val TAG = "FileTransferSignaling"

object FileTransferSignaling {

    private fun createLastPartMessage(message: ZangiMessage, worker: FileWorker): ZangiMessage {
        return createMessageForSend(message, worker)
    }

    /**
     * Copies content, remote path and encryption fields from the original message but gives the
     * copy its own id. It sets rel to the original id, so the receiver can link the report to the
     * transfer.
     */
    private fun createMessageForSend(message: ZangiMessage, worker: FileWorker): ZangiMessage {
        val zMessage = ZangiMessage()
        zMessage.to = worker.user.number!!
        // The id is the text "msgId" followed by the current epoch time in milliseconds.
        zMessage.msgId = "msgId" + System.currentTimeMillis()
        zMessage.msg = message.msg
        zMessage.msgInfo = message.msgInfo
        zMessage.setFileRemotePath(message.getFileRemotePath())
        zMessage.encryptMessage = message.encryptMessage
        zMessage.encryptMessageInfo = message.encryptMessageInfo
        zMessage.encryptFileRemotePath = message.encryptFileRemotePath
        zMessage.email = AppUserManager.userEmail
        zMessage.messageType = message.messageType
        // If the worker is in state cancel the status is transferCancel, if faild it is
        // transferFailed, and otherwise it is transferNone.
        zMessage.changeTransferStatus(getTransferStatusForLastMessage(worker))
        zMessage.rel = message.msgId
        zMessage.fileSize = worker.length.toLong()
        zMessage.partCount = worker.count
        zMessage.chat = worker.user.number ?: ""
        return zMessage
    }

    private fun createPartFaildMessage(message: ZangiMessage, worker: FileWorker): ZangiMessage {
        val zMessage = createMessageForSend(message, worker)
        // The body carries the worker's missing part as text instead of the original message text.
        zMessage.msg = worker.notFoundPart.toString()
        return zMessage
    }

    private fun getPartCountForStartMessage(worker: FileWorker): Int? {
        // Returns null when parts are disabled, and encryptMessage then stores a part count of 0.
        if (worker.option.isPartsEnable) {
            return worker.count
        }
        return null
    }

    private fun getTransferStatusForLastMessage(worker: FileWorker): MessageTransferStatus {
        if (worker.state == FileWorkerState.cancel) {
            return MessageTransferStatus.transferCancel
        } else if (worker.state == FileWorkerState.faild) {
            return MessageTransferStatus.transferFailed
        }
        return MessageTransferStatus.transferNone
    }

    private fun ressetMessageCalculation(msgId: String) {
        MessageCalculation.removeCalculationObject(msgId + 1)
        MessageCalculation.removeCalculationObject(msgId + 0)
    }

    private fun sendMessage(message: ZangiMessage) {
        val map = message.toMap()
        MessagingService.send(map, message.msgId, message.time, true)
    }

    fun encryptMessage(fileWorker: FileWorker) {
        val engine = ZangiEngine.getInstance()
        // The stored message is found by the worker's user id. If none is stored, nothing is
        // updated or sent.
        val dbMessage = engine.getStorageService().getMessageById(fileWorker.user.id)
                ?: return
        dbMessage.setFileRemotePath(fileWorker.user.remotePath)
        // The subscription state is read before encryption, and it later decides whether the start
        // message goes out here.
        val state = CryptManager.getCryptSubscription(dbMessage.to!!)
        MessagingServiceEncryption.encryptMessage(dbMessage, fileWorker)
        dbMessage.fileSize = fileWorker.length.toLong()
        val partCount = getPartCountForStartMessage(fileWorker)
        dbMessage.partCount = partCount ?: 0
        if (dbMessage.transferStatus != MessageTransferStatus.transferSending) {
            dbMessage.changeTransferStatus(MessageTransferStatus.transferSending)
        }
        MessagingService.updateMessageAndNotifyView(dbMessage)
        // When encryption is ON, no start message is sent from here and firstTransferPartUploaded
        // stays unchanged. That keeps sendFaildMessage silent for this worker until the flag is
        // set elsewhere.
        if (state != CryptSubscriptionStatus.ON) {
            fileWorker.firstTransferPartUploaded = true
            sendStartMessage(fileWorker)
        }
    }

    fun sendBadMessage(fileWorker: FileWorker) {
        // The peer's stored security key is deleted first. The report then names the spoiled part
        // number under the original message id.
        CryptManager.deleteSecurityKey(fileWorker.user.number)
        val badMessageBean = BadMessageBean()
        badMessageBean.to = fileWorker.user.number ?: ""
        badMessageBean.email = fileWorker.user.email ?: ""
        badMessageBean.msgId = fileWorker.user.id
        badMessageBean.fileTransferBadPartNumber = fileWorker.spoildPartNumber
        MessagingServiceEncryption.sendCryptMessage(badMessageBean)
    }

    fun sendBySignalingSocket(dbMessage: ZangiMessage, bean: FileTransferBean) {
        // Without a file path the method returns early, so nothing is sent and the status is not
        // changed.
        bean.fileUrl ?: return
        try {
            if (bean.isSecurityOn) {
                // With security on, the file bytes are encrypted for the recipient and
                // base64-encoded into encryptMessage, or null if encryption gave no data.
                // Otherwise the raw file goes base64-encoded into msg.
                val data = ZFileManager.getDataFromFile(bean.fileUrl!!)
                val encrypt = CryptManager.encryptData(data, dbMessage.to).data
                dbMessage.encryptMessage = if (encrypt != null) encrypt.base64EncodedString() else null
                MessagingServiceEncryption.encryptMessage(dbMessage, null)
            } else {
                dbMessage.msg = ZFileManager.getDataFromFile(bean.fileUrl!!).base64EncodedString()
            }
            // The message is marked done before it is sent. On any exception nothing is sent, and
            // the message is marked failed.
            FileTransferMessageHelper.changeUploadMessageToDone(dbMessage)
            sendMessage(dbMessage)

        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage)
            dbMessage.changeTransferStatus(MessageTransferStatus.transferFailed)
            MessagingService.updateMessageAndNotifyView(dbMessage)
        }
    }

    fun sendFaildMessage(message: ZangiMessage, fileWorker: FileWorker) {
        // A failure is reported only by the sender, only in parts mode, and only after the first
        // part is uploaded, since by then the receiver has had a start message.
        if (!message.isIncoming && fileWorker.option.isPartsEnable && fileWorker.firstTransferPartUploaded) {
            sendTransferMessage(createLastPartMessage(message, fileWorker))
        }
    }

    fun sendPartFaildMessage(message: ZangiMessage, fileWorker: FileWorker) {
        // Only the receiving side reports a missing part, addressed to the worker's user number.
        if (message.isIncoming && fileWorker.option.isPartsEnable) {
            sendTransferMessage(createPartFaildMessage(message, fileWorker))
        }
    }

    fun sendPartMessage(model: FileTransferBean, fileWorker: FileWorker, part: FileWorkerPart) {
        Log.i(TAG, "send Part message -> ${model.msgId} part number -> ${part.getNumber()}")
        val map: HashMap<String, Any> = HashMap()
        map["msgId"] = model.msgId!!
        // In a group chat the conversation id is the group uid. In a one-to-one chat it is the
        // local user's number, and "to" is the uid either way.
        if (model.isGroup) {
            map["convId"] = model.uid!!
        } else {
            map["convId"] = AppUserManager.userNumber!!
        }
        map["to"] = model.uid!!
        // The file size is sent as text, while partCount and partNumber are sent as numbers.
        map["fileSize"] = fileWorker.length.toString()
        map["partCount"] = fileWorker.count
        map["partNumber"] = part.getNumber()
        map["type"] = model.messageType.value
        MessagingService.sendPartMessage(map)
    }

    fun sendStartMessage(fileWorker: FileWorker) {
        val engine = ZangiEngine.getInstance()
        val dbMessage = engine.getStorageService().getMessageById(fileWorker.user.id)
                ?: return
        // A cancelled message is never announced. Without parts there is no start message at all,
        // and the stored message goes out only from sendTransferCompleteMessage.
        if (dbMessage.transferStatus != MessageTransferStatus.transferCancel) {
            if (fileWorker.option.isPartsEnable) {
                sendMessage(dbMessage)
            }
        }
    }

    fun sendTransferCompleteMessage(fileWorker: FileWorker, message: ZangiMessage?) {
        message ?: return
        // In parts mode a separate final report is sent that links to the original. Otherwise the
        // stored message itself is sent, carrying the transfer's content.
        if (fileWorker.option.isPartsEnable) {
            sendTransferMessage(createLastPartMessage(message, fileWorker))
        } else {
            sendMessage(message)
        }
    }

    fun sendTransferMessage(message: ZangiMessage) {
        MessagingService.send(message.toMap(), message.msgId, message.time, true)
    }
}
