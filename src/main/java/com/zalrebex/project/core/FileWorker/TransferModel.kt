/*
 * Builds an outgoing file transfer and hands it to FileTransferManager. The model holds message
 * and destination settings and turns them into a FileTransferBean, which prepare() or
 * createMessageToDBAndSendFile() creates once under the model's lock. configureTransferBean fills
 * the bean from the stored conversation, creating the conversation and a message if needed.
 * sendFile then either finishes the message without uploading or uploads, often on
 * asyncTransferThread. resset clears per-send state for reuse, and the companion builds a model
 * from a stored message's type.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.contact.ContactsManagerVersionHelper
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.asyncTransferThread
import java.io.File

open class TransferModel {
    var replyId: String? = null
    var forwardId: String? = null
    var msgId: String = "msgId" + System.currentTimeMillis()
    var messageType = MessageType.image
    var transferBean: FileTransferBean? = null
    var fileRemotePath = ""
    var removed: Boolean = false
    /**
     * Null lets shouldCompress decide from the file path; a premium user never gets compression
     * whatever this holds.
     */
    var isCompress: Boolean? = true
    var completition: ((Boolean, FileWorker) -> Unit)? = null
    var progressCompletition: ((progress: Int, size: Int) -> Unit)? = null
    var isConversationTransfer = true
    var bucket = ""
    var isSend = true
    var spoildPartNumber = -1
    var isReSendFile: Boolean = false
    var conversationId: String = ""
    var email: String? = null

    /**
     * shouldCompress is applied again after configureTransferBean, so the final flag reflects any
     * fileUrl a subclass set during configuration.
     */
    private fun createTransferBean() {
        transferBean = FileTransferBean().apply { isPrepare = true }
        configureTransferBean()
        transferBean!!.isCompress = shouldCompress()
    }

    /**
     * For a user number "100" and msgId "m1", this gives "100/m1" for a personal chat and
     * "<to>/100/m1" for a group. A non-conversation transfer returns fileRemotePath as given. It
     * needs AppUserManager.userNumber and the bean to be non-null.
     */
    private fun getCorrectFileRemotePath(): String {
        val email = AppUserManager.userNumber!!
        if (!isConversationTransfer){
            return fileRemotePath
        }
        if (transferBean!!.isGroup) {
            return "${transferBean!!.to}/$email/${transferBean!!.msgId}"
        }
        return "$email/${transferBean!!.msgId}"
    }

    /**
     * A caller-set path is used only while it is non-empty; otherwise the path is computed.
     */
    private fun getFileRemotePathIfNeeded(): String {
        if (fileRemotePath != "") return fileRemotePath
        return getCorrectFileRemotePath()
    }

    private fun setTransferBeenNoPremiumUploadFileMaxSize() {
        val premiumManager = PremiumManager
        // The free-tier cap applies only to conversation transfers of non-premium users; otherwise
        // the bean keeps its own limit.
        if (!premiumManager.isPremium && isConversationTransfer) {
            transferBean?.maxSizeForTransfer = premiumManager.noSubscribedTransferMaxSize
        }
    }

    private fun setTransferStatus() {
        // A personal transfer is marked done at once, and any other is marked as sending.
        if (transferBean!!.isPersonal) {
            transferBean!!.changeTransferStatus(MessageTransferStatus.transferDone)
        } else {
            transferBean!!.changeTransferStatus(MessageTransferStatus.transferSending)
        }
    }

    /**
     * Repeat calls return at once because the bean already exists. A chat with the user's own
     * number, or a removed model, still gets a bean but is never passed to prepareFile.
     */
    fun prepare() {
        synchronized(this) {
            if (transferBean == null) {
                createTransferBean()
            } else return
            if (conversationId == AppUserManager.userNumber) {
                return
            }
            if (!removed) {
                FileTransferManager.prepareFile(transferBean!!)
            }
        }
    }

    fun prepareAsync() {
        asyncTransferThread {
            prepare()
        }
    }

    fun remove() {
        asyncTransferThread {
            _remove()
        }
    }

    /**
     * This shares the model lock with prepare, so removal cannot run in the middle of bean
     * creation and configuration.
     */
    fun _remove() {
        synchronized(this) {
            removed = true
            val storage = ZangiEngine.getInstance().storageService
            storage.deleteMessage(msgId)
            FileTransferManager.removeTransfer(msgId)
        }
    }

    /**
     * The order matters: isGroup must be set before the security, key, recipient and part flags
     * that read it, and the remote path must be set before a message is generated.
     */
    open fun configureTransferBean() {
        val storage = ZangiEngine.getInstance().storageService
        var item = storage.getConversationItemByChat(conversationId)
        if (item == null && isConversationTransfer) {
            // A missing conversation is created only for conversation transfers; an id containing
            // "gid" makes it a group.
            item = storage.createConversation(conversationId, email, (conversationId.contains("gid")), false)
        }
        transferBean!!.msgId = msgId
        transferBean!!.messageType = messageType
        // Without a stored conversation, the transfer is treated as personal and the recipient
        // falls back to conversationId.
        transferBean!!.isGroup = item?.isGroup() ?: false
        transferBean!!.isSecurityOn = !transferBean!!.isGroup && isConversationTransfer && Constants.IS_ENCRYPTION
        transferBean!!.uid = item?.conversationJid ?: conversationId
        transferBean!!.isExistKey = !transferBean!!.isGroup && Constants.IS_ENCRYPTION
        transferBean!!.isIncoming = false
        transferBean!!.email = AppUserManager.userEmail
        transferBean!!.bucket = bucket
        transferBean!!.forwardId = forwardId
        transferBean!!.spoildPartNumber = spoildPartNumber
        transferBean!!.isCompress = shouldCompress()
        if (transferBean!!.isGroup) {
            transferBean!!.to = item?.conversationJid ?: conversationId
        } else {
            transferBean!!.to = item?.contactNumber?.fullNumber ?: conversationId
        }
        transferBean!!.fileRemotePath = getFileRemotePathIfNeeded()
        setTransferStatus()
        transferBean!!.lenght = getFileSize()
        transferBean!!.status = MessageStatus.pending
        transferBean!!.isConverstionTransfer = isConversationTransfer
        // Part uploads only for personal chats whose peer runs a version newer than 4.5.4
        transferBean!!.isPartEnabled =
            Constants.IS_PARTS_ENABLED &&
            isConversationTransfer &&
            !transferBean!!.isGroup &&
            ContactsManagerVersionHelper.isContactNumberVersionHigher(item!!.contactNumber, "4.5.4")

        // A resend reuses its existing message instead of generating a new one.
        if (isConversationTransfer && !isReSendFile) {
            ZangiMessagingService.generateMessageForTransfer(transferBean!!)
        }
        // This is recomputed after message generation. For conversation transfers, a caller-set
        // fileRemotePath therefore reaches only generateMessageForTransfer, and the bean ends up
        // with the computed path.
        transferBean!!.fileRemotePath = getCorrectFileRemotePath()
        setTransferBeenNoPremiumUploadFileMaxSize()
    }

    /**
     * Premium (true, not null) gives false, and an explicit isCompress wins next. Otherwise the
     * file is compressed unless its path contains "<APP_STR>/": for example, a null fileUrl with
     * isCompress null gives true.
     */
    private fun shouldCompress(): Boolean {
        val isPremium = PremiumManager.isPremium
        if (isPremium == true) return false
        if (isCompress != null) {
            return isCompress!!
        }
        val fileUrl = transferBean!!.fileUrl
        return fileUrl == null || !fileUrl.contains("${Constants.APP_STR}/")
    }

    open fun createMessageToDBAndSendFile() {
        // Waits for a prepare() under way: it sets transferBean before it configures it.
        synchronized(this) {
            if (transferBean == null) {
                createTransferBean()
            }
        }
        transferBean?.replyId = replyId
        var message: ZangiMessage? = null
        // Only conversation transfers store a message; otherwise sendFile receives null.
        if (isConversationTransfer) {
            message = ZangiMessagingService.addMediaMessageToConversation(transferBean!!)
        }
        sendFile(message)
    }

    open fun getFileSize(): Int {
        // A null path or missing file yields 0, since File.length returns 0 for a file that does
        // not exist.
        return File(transferBean?.fileUrl ?: "").length().toInt()
    }

    open fun getFileUrl(message: ZangiMessage?): String? {
        return message?.getFilePath()
    }

    /**
     * There are three paths. A personal or message-less non-conversation transfer gets the
     * callbacks and uploads on the caller's thread. A personal conversation transfer with a
     * message only marks that message done at progress 1.0. Any other transfer is configured from
     * the message and uploaded on asyncTransferThread.
     */
    open fun sendFile(message: ZangiMessage?) {
        if (transferBean!!.isPersonal || message == null) {
            if (!isConversationTransfer) {
                transferBean!!.completition = completition
                transferBean!!.progressCompletition = progressCompletition
                transferBean!!.isPrepare = false
                transferBean!!.isCompress = shouldCompress()
                transferBean!!.fileUrl = getFileUrl(message)
                if (isSend) {
                    uploadFile(message)
                }
            } else message?.also {
                FileTransferMessageHelper.changeUploadMessageToDone(message)
                FileTransferProgress.setProgress(message.msgId!!, 1.0)
            }
        } else {
            transferBean!!.isPrepare = false
            transferBean!!.configure(message)
            transferBean!!.fileUrl = getFileUrl(message)
            transferBean!!.isCompress = shouldCompress()
            if (isSend) {
                asyncTransferThread {
                    uploadFile(message)
                }
            }
        }
    }

    /**
     * conversationId, msgId, messageType and the callbacks survive, so the next prepare builds a
     * fresh bean with the same msgId.
     */
    open fun resset() {
        transferBean = null
        fileRemotePath = ""
        removed = false
        replyId = null
        isCompress = true
    }

    open fun uploadFile(message: ZangiMessage?) {
        if (isReSendFile) {
            FileTransferManager.reUploadFile(transferBean!!)
        } else {
            FileTransferManager.uploadFile(transferBean!!)
        }
    }

    companion object {
        /**
         * Voice fields take null values as "", with the duration read from msg.msg and the
         * amplitudes from msgInfo. File parameters are parsed from msgInfo, and any other type
         * yields null.
         */
        fun getTransferModel(msg: ZangiMessage): TransferModel? {
            return when (msg.messageType) {
                MessageType.image -> {
                    ImageTransferModel().apply {
                        imageUrl = msg.getFilePath()
                    }
                }
                MessageType.video -> {
                    VideoTransferModel().apply {
                        videoUrl = msg.getFilePath()
                    }
                }
                MessageType.voice -> {
                    VoiceTransferModel().apply {
                        voiceParametrs = VoiceTransferModelParametrs().apply {
                            msgId = msg.msgId ?: ""
                            path = msg.getFilePath() ?: ""
                            duration = msg.msg ?: ""
                            amplitudes = msg.msgInfo ?: ""
                        }
                    }
                }
                MessageType.file -> {
                    FileTransferModel().apply {
                        fileParametrs = FileTransferModelParametrs.getFileTransferModelParametrs(msg.msgInfo ?: "")
                    }
                }
                else -> null
            }
        }
    }
}
