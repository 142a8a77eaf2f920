/*
 * Moves a transfer's message into its final transfer states and saves each change through the
 * messaging service, which also refreshes views. On failure, the new status is chosen from the
 * worker's state and error. On a finished download, media can be saved to the gallery, thumbnails
 * are built and the conversation size is recalculated. On a finished upload, the conversation's
 * last message is also updated and a sound notification may be posted. The id-based completion
 * methods share this object's lock and skip messages already marked done.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType

private const val TAG = "FileTransferMessageHelper"

internal object FileTransferMessageHelper {
    /**
     * Removes the two calculation entries formed by appending "1" and "0" to the message id.
     */
    private fun ressetMessageCalculation(id: String) {
        val videoKey = id + "1"
        MessageCalculation.removeCalculationObject(videoKey)
        val imageKey = id + "0"
        MessageCalculation.removeCalculationObject(imageKey)
    }

    fun changeMessageTransferStatusFaildByEncryption(message: ZangiMessage) {
        message.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption)
        MessagingService.updateMessageAndNotifyView(message)
    }

    /**
     * Does nothing when the message is missing or already downloading or done, so repeated calls
     * cause no extra saves or view updates.
     */
    fun changeMessageTransferStatusToDownloading(msgId: String) {
        val message = ZangiEngine.getInstance().storageService.getMessageById(msgId) ?: return
        if (message.transferStatus == MessageTransferStatus.transferDownloading) return
        if (message.transferStatus == MessageTransferStatus.transferDone) return
        Log.i(TAG, "transferStatus -> change message status to downloading")
        message.changeTransferStatus(MessageTransferStatus.transferDownloading)
        MessagingService.updateMessageAndNotifyView(message)
    }

    /**
     * Returns null when the message is not found, and the message unchanged when it is already in
     * a failed status. An encrypted state maps to failed-by-encryption. A cancel state maps to
     * failed for an incoming message whose parts are all ready for download, and to cancel
     * otherwise. Any other state maps to failed-by-premium for a premium error, and to failed
     * otherwise.
     */
    fun setMessageFaildAndSaveToDb(fileWorker: FileWorker, msgId: String): ZangiMessage? {
        val message = ZangiEngine.getInstance().storageService.getMessageById(msgId) ?: return null
        if (message.isMessageTransferStatusFaild()) return message
        when (fileWorker.state) {
            FileWorkerState.encrypted -> {
                Log.i(TAG, "transferStatus -> change message status to faild by encryption ${fileWorker.id}")
                message.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption)
            }
            FileWorkerState.cancel -> {
                Log.i(TAG, "transferStatus -> change message status to cancel ${fileWorker.id}")
                if (message.isIncoming && fileWorker.isAllPartReadyForDownload()) {
                    message.changeTransferStatus(MessageTransferStatus.transferFailed)
                } else {
                    message.changeTransferStatus(MessageTransferStatus.transferCancel)
                }
            }
            else -> {
                Log.i(TAG, "transferStatus -> change message status to failed ${fileWorker.id}")
                if (fileWorker.error == FileWorkerError.premium) {
                    message.changeTransferStatus(MessageTransferStatus.transferFaildByPremium)
                } else {
                    message.changeTransferStatus(MessageTransferStatus.transferFailed)
                }
            }
        }
        MessagingService.updateMessageAndNotifyView(message)
        // Throws if the message has no id; the calculation entries are cleared only after the
        // status is saved.
        ressetMessageCalculation(message.msgId!!)
        return message
    }

    fun deleteMessage(msgId: String) {
        ZangiEngine.getInstance().storageService.deleteMessage(msgId)
    }

    /**
     * Locks on the object itself, the same lock used by the id-based upload completion. A second
     * call for the same message therefore waits, then returns at the done check.
     */
    @Synchronized
    fun changeDownloadMessageToDone(fileWorker: FileWorker) {
        // The message is found through fileWorker.user.id, not fileWorker.id.
        val message = ZangiEngine.getInstance().storageService.getMessageById(fileWorker.user.id) ?: return
        if (message.transferStatus == MessageTransferStatus.transferDone) return

        Log.i(TAG, "transferStatus -> change message status to done ${fileWorker.id}")
        if (message.isVideoMessage()) {
            // Autosave defaults to true when the setting is absent. The worker's file path must be
            // non-null here, or this throws.
            FileTransferGalleryHelper.saveVideoToGalleryIfNeeded(
                ZangiEngine.getInstance().configurationService.getBoolean(
                    "AUSTOSAVE_SETTINGS",
                    true
                ), message, fileWorker.filePath!!
            )
        } else if (message.isImage()) {
            FileTransferGalleryHelper.saveImageToGalleryIfNeeded(
                ZangiEngine.getInstance().configurationService.getBoolean(
                    "AUSTOSAVE_SETTINGS",
                    true
                ), message, fileWorker.filePath!!
            )
        }
        if (message.isImageOrVideoMessage()) message.createThumbnails()
        // The cache entry is dropped before the message is changed and saved, so later reads load
        // the new state.
        CacheManager.removeFromCache(message.msgId!!)
        message.status = MessageStatus.delivery
        message.changeTransferStatus(MessageTransferStatus.transferDone)
        ConversationSize.recalculate(message, true)
        MessagingService.updateMessageAndNotifyView(message)
    }

    /**
     * Returns null when the message is missing or already done; otherwise it marks the message
     * done and returns it. The lookup, the check and the update all run under the object's lock.
     */
    fun changeUploadMessageToDone(id: String): ZangiMessage? {
        Log.i(TAG, "changeUploadMessageToDone start $id")
        synchronized(this) {
            val message = ZangiEngine.getInstance().storageService.getMessageById(id)
                ?: return null
            Log.i(TAG, "changeUploadMessageToDone start transferStatus $id")
            if (message.transferStatus == MessageTransferStatus.transferDone) return null
            changeUploadMessageToDone(message)
            return message
        }
    }

    /**
     * This overload neither takes the lock nor checks for done, so calling it directly can repeat
     * the completion work.
     */
    fun changeUploadMessageToDone(message: ZangiMessage) {
        Log.i(TAG, "changeUploadMessageToDone with message start transferStatus ${message.msgId}")
        message.changeTransferStatus(MessageTransferStatus.transferDone)
        ConversationSize.recalculate(message, true)
        ressetMessageCalculation(message.msgId!!)
        MessagingService.updateMessageAndNotifyView(message)

        // For a message with a non-empty chat, the conversation's last message is set to this
        // message and saved.
        if (message.chat != null && message.chat != "") {
            val conversation = ZangiEngine.getInstance().storageService.getConversationItemByChat(message.chat)
            if (conversation != null) {
                conversation.zangiMessages = message
            }
            ZangiEngine.getInstance().storageService.updateConversationLastMessage(conversation)
        }

        // Compares statuses by order, so the sound notification is posted only for statuses ranked
        // after pending.
        if (message.status > MessageStatus.pending) {
            NotificationCenter.postNotificationName(NotificationType.PLAY_SOUND_FOR_MESSAGE_RECIVED, message.msgId)
        }
    }
}
