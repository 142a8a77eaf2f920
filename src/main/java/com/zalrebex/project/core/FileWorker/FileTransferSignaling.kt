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

/**
 * Builds the signaling messages for file transfers and sends them through MessagingService.
 */
object FileTransferSignaling {

    private fun createLastPartMessage(message: ZangiMessage, worker: FileWorker): ZangiMessage {
        return createMessageForSend(message, worker)
    }

    /**
     * Builds a new message that refers back to the original through rel. The recipient number must
     * be non-null, or this throws.
     */
    private fun createMessageForSend(message: ZangiMessage, worker: FileWorker): ZangiMessage {
        val zMessage = ZangiMessage()
        zMessage.setTo(worker.getUser().getNumber()!!)
        // Ids come from the clock, so two calls in the same millisecond get the same id.
        zMessage.setMsgId("msgId" + System.currentTimeMillis())
        zMessage.setMsg(message.getMsg())
        zMessage.setMsgInfo(message.getMsgInfo())
        zMessage.setFileRemotePath(message.getFileRemotePath())
        zMessage.setEncryptMessage(message.getEncryptMessage())
        zMessage.setEncryptMessageInfo(message.getEncryptMessageInfo())
        zMessage.setEncryptFileRemotePath(message.getEncryptFileRemotePath())
        zMessage.setEmail(AppUserManager.getUserEmail())
        zMessage.setMessageType(message.getMessageType())
        // The status follows the worker state: cancel, failed, or none.
        zMessage.changeTransferStatus(getTransferStatusForLastMessage(worker))
        zMessage.setRel(message.getMsgId())
        zMessage.setFileSize(worker.getLength())
        zMessage.setPartCount(worker.getCount())
        zMessage.setChat(worker.getUser().getNumber() ?: "")
        return zMessage
    }

    /**
     * The body is replaced with the missing part number as text.
     */
    private fun createPartFaildMessage(message: ZangiMessage, worker: FileWorker): ZangiMessage {
        val zMessage = createMessageForSend(message, worker)
        zMessage.setMsg(worker.getNotFoundPart().toString())
        return zMessage
    }

    /**
     * Returns null when parts are disabled. The caller then stores 0.
     */
    private fun getPartCountForStartMessage(worker: FileWorker): Int? {
        if (worker.getOption().isPartsEnable()) {
            return worker.getCount()
        }
        return null
    }

    private fun getTransferStatusForLastMessage(worker: FileWorker): MessageTransferStatus {
        if (worker.getState() == FileWorkerState.cancel) {
            return MessageTransferStatus.transferCancel
        } else if (worker.getState() == FileWorkerState.faild) {
            return MessageTransferStatus.transferFailed
        }
        return MessageTransferStatus.transferNone
    }

    /**
     * The id is concatenated with a digit: "abc" clears "abc1" and "abc0".
     */
    private fun ressetMessageCalculation(msgId: String) {
        MessageCalculation.removeCalculationObject(msgId + 1)
        MessageCalculation.removeCalculationObject(msgId + 0)
    }

    private fun sendMessage(message: ZangiMessage) {
        val map = message.toMap()
        MessagingService.send(map, message.getMsgId(), message.getTime(), isNeedTransport = true)
    }

    /**
     * Does nothing if the stored message is gone. The subscription state is read before
     * encryption.
     */
    fun encryptMessage(fileWorker: FileWorker) {
        val engine = ZangiEngine.getInstance()
        val dbMessage = engine.getStorageService().getMessageById(fileWorker.getUser().getId())
                ?: return
        dbMessage.setFileRemotePath(fileWorker.getUser().getRemotePath())
        val state = CryptManager.getCryptSubscription(dbMessage.getTo()!!)
        MessagingServiceEncryption.encryptMessage(dbMessage, fileWorker)
        dbMessage.setFileSize(fileWorker.getLength())
        val partCount = getPartCountForStartMessage(fileWorker)
        dbMessage.setPartCount(partCount ?: 0)
        // Changes the status only when it differs, so a sending message is not updated twice.
        if (dbMessage.getTransferStatus() != MessageTransferStatus.transferSending) {
            dbMessage.changeTransferStatus(MessageTransferStatus.transferSending)
        }
        MessagingService.updateMessageAndNotifyView(dbMessage)
        // Only when encryption is not ON is the first part marked uploaded and the start message
        // sent here.
        if (state != CryptSubscriptionStatus.ON) {
            fileWorker.setFirstTransferPartUploaded(true)
            sendStartMessage(fileWorker)
        }
    }

    /**
     * Deletes the peer's security key before reporting the spoiled part number.
     */
    fun sendBadMessage(fileWorker: FileWorker) {
        CryptManager.deleteSecurityKey(fileWorker.getUser().getNumber())
        val badMessageBean = BadMessageBean()
        badMessageBean.setTo(fileWorker.getUser().getNumber() ?: "")
        badMessageBean.setEmail(fileWorker.getUser().getEmail() ?: "")
        badMessageBean.setMsgId(fileWorker.getUser().getId())
        badMessageBean.setFileTransferBadPartNumber(fileWorker.getSpoildPartNumber())
        MessagingServiceEncryption.sendCryptMessage(badMessageBean)
    }

    /**
     * Sends the whole file content base64-encoded inside the message. Does nothing without a file
     * URL.
     */
    fun sendBySignalingSocket(dbMessage: ZangiMessage, bean: FileTransferBean) {
        bean.getFileUrl() ?: return
        try {
            if (bean.isSecurityOn()) {
                val data = ZFileManager.getDataFromFile(bean.getFileUrl()!!)
                val encrypt = CryptManager.encryptData(data, dbMessage.getTo()).getData()
                // A null encryption result leaves the encrypted body null.
                dbMessage.setEncryptMessage(if (encrypt != null) base64EncodedString(encrypt) else null)
                MessagingServiceEncryption.encryptMessage(dbMessage, null)
            } else {
                dbMessage.setMsg(base64EncodedString(ZFileManager.getDataFromFile(bean.getFileUrl()!!)))
            }
            // The message is marked done before it is sent. Any exception is only logged, and
            // nothing is sent.
            FileTransferMessageHelper.changeUploadMessageToDone(dbMessage)
            sendMessage(dbMessage)

        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage)
        }
    }

    /**
     * Sent only for outgoing parted transfers whose first part has already been sent.
     */
    fun sendFaildMessage(message: ZangiMessage, fileWorker: FileWorker) {
        if (!message.isIncoming() && fileWorker.getOption().isPartsEnable() && fileWorker.getFirstTransferPartUploaded()) {
            sendTransferMessage(createLastPartMessage(message, fileWorker))
        }
    }

    /**
     * Only the receiving side of a parted transfer reports a missing part.
     */
    fun sendPartFaildMessage(message: ZangiMessage, fileWorker: FileWorker) {
        if (message.isIncoming() && fileWorker.getOption().isPartsEnable()) {
            sendTransferMessage(createPartFaildMessage(message, fileWorker))
        }
    }

    fun sendPartMessage(model: FileTransferBean, fileWorker: FileWorker, part: FileWorkerPart) {
        Log.i(TAG, "send Part message -> ${model.getMsgId()} part number -> ${part.getNumber()}")
        val map: HashMap<String, Any> = HashMap()
        map["msgId"] = model.getMsgId()!!
        // For groups, convId is the group uid. Otherwise it is the user's own number.
        if (model.isGroup()) {
            map["convId"] = model.getUid()!!
        } else {
            map["convId"] = AppUserManager.getUserNumber()!!
        }
        map["to"] = model.getUid()!!
        map["fileSize"] = fileWorker.getLength().toString()
        map["partCount"] = fileWorker.getCount()
        map["partNumber"] = part.getNumber()
        map["type"] = model.getMessageType().getValue()
        MessagingService.sendPartMessage(map)
    }

    /**
     * Skipped when the stored message is cancelled or when parts are disabled.
     */
    fun sendStartMessage(fileWorker: FileWorker) {
        val engine = ZangiEngine.getInstance()
        val dbMessage = engine.getStorageService().getMessageById(fileWorker.getUser().getId())
                ?: return
        if (dbMessage.getTransferStatus() != MessageTransferStatus.transferCancel) {
            if (fileWorker.getOption().isPartsEnable()) {
                sendMessage(dbMessage)
            }
        }
    }

    /**
     * A parted transfer sends a separate closing message. Otherwise the original message itself is
     * sent.
     */
    fun sendTransferCompleteMessage(fileWorker: FileWorker, message: ZangiMessage?) {
        message ?: return
        if (fileWorker.getOption().isPartsEnable()) {
            sendTransferMessage(createLastPartMessage(message, fileWorker))
        } else {
            sendMessage(message)
        }
    }

    fun sendTransferMessage(message: ZangiMessage) {
        MessagingService.send(message.toMap(), message.getMsgId(), message.getTime(), isNeedTransport = true)
    }
}
