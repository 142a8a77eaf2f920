/*
 * Encrypts outgoing one-to-one messages and recovers when a peer reports a message it could not
 * decrypt. encryptMessage fills the encrypted copies of the text, the info and the remote file
 * path. isCryptMessage spots incoming crypt notices carrying BAD_MESSAGE, deletes the stored keys
 * and either resends the original text or re-uploads its file. Outgoing bad-message notices go
 * through addBadMessage: while lockBadMessages is in effect they are parked in a shared list under
 * syncObj, and sendAllBadMessages later queues and clears them. unlockBadMessages restores direct
 * sending, and sendAllBadMessages does not change the lock flag itself.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.endtoend.services.BAD_MESSAGE
import com.zalrebex.project.core.Pending.Pending
import com.zalrebex.project.core.Pending.PendingMessageType
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils

import java.util.HashMap

private const val TAG = "MessagingServiceEncryption"

object MessagingServiceEncryption {

    /**
     * Guards lockBadMessagesForSend and badMessages; the lock, unlock, add and flush methods all
     * take this monitor.
     */
    private val syncObj: Any = Any()
    private var lockBadMessagesForSend: Boolean = false
    /**
     * Holds the msgIds of crypt notices already handled, so a repeated notice with the same msgId
     * starts recovery only once.
     */
    private val alreadyResendBadMessages: MutableList<String> = mutableListOf()
    private val badMessages: MutableList<Pending> = mutableListOf()

    @Synchronized
    private fun addAllreadyResendBadMessages(messageId: String): Boolean {
        if (alreadyResendBadMessages.contains(messageId)) {
            return false
        }
        alreadyResendBadMessages.add(messageId)
        return true
    }

    private fun encryptText(text: String?, conv: String): String? {
        // Null and empty text both give null, which leaves the encrypted field unset, so a later
        // encryptMessage call tries it again.
        return if (text != null && text != "") {
            CryptManager.encryptString(
                text,
                conv
            ).dataString
        } else {
            null
        }
    }

    private fun incrementResendCountAndCommit(message: ZangiMessage) {
        message.resendCount = message.resendCount + 1
        MessagingService.updateMessageAndNotifyView(message)
    }

    private fun isOldTransfer(partCount: Int): Boolean {
        return partCount == 0
    }

    private fun isTransferFaildByFirstPartOfDecrypt(status: MessageTransferStatus): Boolean {
        return status == MessageTransferStatus.transferFaildByEncryption
    }

    /**
     * A cancelled transfer is left alone; otherwise the message is saved and its transfer model is
     * rebuilt with isReSendFile set, compressing the file unless the user is premium.
     */
    private fun reUploadFileIfNeeded(message: ZangiMessage, partCount: Int) {
        if (message.transferStatus == MessageTransferStatus.transferCancel) {
            return
        }
        ZangiEngine.getInstance().storageService.updateMessage(message)
        val model = TransferModel.getTransferModel(message)
        model?.msgId = message.msgId!!
        model?.conversationId = message.chat!!
        model?.isCompress = !PremiumManager.isPremium
        model?.replyId = message.repId
        model?.isReSendFile = true
        model?.createMessageToDBAndSendFile()
    }

    private fun resendMessage(msgId: String, partCount: Int) {
        Log.i(TAG, "EC -> ressendMessage $msgId")
        val resMessage = ZangiEngine.getInstance().storageService.getMessageById(msgId)
        if (resMessage == null) {
            Log.i(TAG, "EC -> ressendMessage resMessage is null $msgId")
            return
        }
        resMessage.conversation = ZangiEngine.getInstance().storageService.getConversationItemById(resMessage.convId)
        if (resMessage.from == null || resMessage.conversation == null) {
            Log.i(TAG, "EC -> ressendMessage resMessage fullNumber is null $msgId")
            return
        }
        // resendCount is raised before each retry, so counts 0 through 9 allow a resend and the
        // notice that finds 10 only logs.
        if (resMessage.resendCount < 10) {
            // Deleting the stored keys for the sender and the recipient forces new key material
            // before the message is sent again.
            ZangiEngine.getInstance().storageService.deleteSecurityKey(resMessage.from!!)
            ConversationSize.recalculate(resMessage, false)

            // Media and file messages other than GIFs are re-uploaded with their encryption reset;
            // text and GIFs are reset and sent again as a packet marked NEED_TO_ENCRYPT_TWICE.
            if ((resMessage.isMedia() || resMessage.messageType == MessageType.file) && !resMessage.isGif()) {
                resMessage.ressetEncryption()
                CryptManager.deleteSecurityKey(resMessage.to)
                incrementResendCountAndCommit(resMessage)
                Log.i(TAG, "EC -> ressendMessage reuploadFile message $msgId")
                MessagingService.updateMessageAndNotifyView(resMessage)
                reUploadFileIfNeeded(resMessage, partCount)
            } else {
                resMessage.ressetMessage()
                incrementResendCountAndCommit(resMessage)
                val pNumber = ZangiEngineUtils.getNumberFromJid(resMessage.chat)
                CryptManager.deleteSecurityKey(pNumber)
                resMessage.cryptInfo = CryptType.NEED_TO_ENCRYPT_TWICE
                MessagingService.updateMessageAndNotifyView(resMessage)
                MessagingService.getMessagingService()?.sendMessagePacket(resMessage, resMessage.from)
                Log.i(TAG, "EC -> ressendMessage ressendEncriptMessage message $msgId")
            }
        } else {
            Log.e(TAG, "EC -> resend count limit reached $msgId")
        }
    }

    // MESSAGE
    fun addBadMessage(dict: HashMap<String, Any>) {
        synchronized(syncObj) {
            // A "time" entry must be a numeric string, otherwise toLong throws; a missing or
            // non-string entry falls back to the current time.
            val reqTime = (dict["time"] as? String)?.toLong() ?: System.currentTimeMillis()
            // While the lock is set, the notice is parked as a Pending, and the dict must then
            // hold msgId as a String for the cast to succeed.
            if (lockBadMessagesForSend) {
                badMessages.add(
                    Pending(
                        dict,
                        reqTime,
                        dict["msgId"] as String,
                        true,
                        PendingMessageType.message
                    )
                )
            } else {
                MessagingService.send(dict, dict["msgId"] as? String, reqTime, true)
            }
        }
    }

    // ENCRYPTION
    fun encryptMessage(message: ZangiMessage, worker: FileWorker?) {
        // Group conversations, and builds with Constants.IS_ENCRYPTION off, are left unencrypted
        // and securityOn is not touched.
        if (message.conversation?.isGroup() == true || !Constants.IS_ENCRYPTION) {
            return
        }
        // Each field is encrypted only while still null, so calling this again never re-encrypts a
        // field that already holds ciphertext.
        if (message.encryptMessage == null) {
            message.encryptMessage = encryptText(message.msg, message.to!!)
        }
        if (message.encryptMessageInfo == null) {
            message.encryptMessageInfo = encryptText(message.msgInfo, message.to!!)
        }
        if (message.encryptFileRemotePath == null) {
            message.encryptFileRemotePath = encryptText(message.getFileRemotePath(), message.to!!)
        }
        // securityOn is true when at least one of the three fields holds ciphertext.
        worker?.let {
            it.option.securityOn = message.encryptMessage != null ||
                    message.encryptMessageInfo != null ||
                    message.encryptFileRemotePath != null
        }
    }

    fun encryptMessageAndCommit(message: ZangiMessage) {
        encryptMessage(message, null)
        MessagingService.updateMessageAndNotifyView(message)
    }

    // CRYPT MESSAGE
    fun isCryptMessage(message: ZangiMessage): Boolean {
        // Returns true when the message is a crypt BAD_MESSAGE notice, meaning it was handled
        // here, and false so the caller treats anything else normally. Deduplication uses the
        // notice's own msgId, while msg names the message to recover: a second notice with the
        // same msgId returns true and does nothing.
        val infoMsg = message.msgInfo ?: return false
        if (message.messageType == MessageType.crypt && infoMsg == BAD_MESSAGE) {
            if (!addAllreadyResendBadMessages(message.msgId ?: "")) {
                return true
            }
            // A reset notice only marks a crypt reset for the recipient's number, and nothing is
            // resent.
            if (message.isReset) {
                CryptManager.setReset(true, ZangiEngineUtils.getNumberFromJid(message.to))
            } else {
                // When the transfer failed on encryption, it is cancelled and the original message
                // is marked failed with its encryption cleared. The sender's key is deleted and no
                // resend is attempted.
                if (isTransferFaildByFirstPartOfDecrypt(message.transferStatus)) {
                    FileTransferManager.cancelTransfer(
                        message.msg ?: "",
                        message.transferStatus
                    )
                    val resMessage =
                        ZangiEngine.getInstance().storageService.getMessageById(message.msg)
                    resMessage?.ressetEncryption()
                    resMessage?.changeTransferStatus(MessageTransferStatus.transferFailed)
                    MessagingService.updateMessageAndNotifyView(resMessage)
                    CryptManager.deleteSecurityKey(message.from)
                    return true
                }
                // A partCount of 0 becomes -1, while any other value such as 3 is passed on
                // unchanged.
                val partCount = if (message.partCount != 0) message.partCount else -1
                resendMessage(message.msg ?: "", partCount)
            }
            return true
        }
        return false
    }

    // BAD MESSAGE
    fun lockBadMessages() {
        synchronized(syncObj) {
            lockBadMessagesForSend = true
        }
    }

    /**
     * Queues the parked notices in the order they arrived, then empties the list so none is sent
     * twice.
     */
    fun sendAllBadMessages() = synchronized(syncObj) {
        if (badMessages.count() > 0) {
            Log.i(TAG, "have bad messages, will send them")
            badMessages.forEach {
                MessagingService.addMessageToQueue(it)
            }
            badMessages.clear()
        } else {
            Log.i(TAG, "don't have bad messages")
        }
    }

    /**
     * Routes the bean's map through addBadMessage, so it follows the current lock state.
     */
    fun sendCryptMessage(model: BadMessageBean) {
        addBadMessage(model.getBadMap())
    }

    fun unlockBadMessages() {
        synchronized(syncObj) {
            lockBadMessagesForSend = false
        }
    }
}
