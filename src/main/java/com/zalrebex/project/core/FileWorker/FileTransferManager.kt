/*
 * Creates upload and download FileWorkers from a FileTransferBean, attaches callbacks to each
 * worker's FileWorkerEvent, and hands the worker to ZFileWorkerManager to run. The callbacks are
 * the return path. Start, finish, failure and progress events update the stored message's transfer
 * status, send signaling, update FileTransferProgress and remove the worker from the manager. The
 * faildWorkers map is the only state kept here, so failed workers can still answer part requests,
 * cancels and resends. Callbacks must be attached before a worker is started, and a resend clears
 * the old worker with the same id before the new one starts.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.Signaling.SignalingPartMessage
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncThreadNormal
import com.zalrebex.project.core.utils.asyncTransferThread

object FileTransferManager {
    private val TAG = FileTransferManager::class.java.getSimpleName()

    /**
     * Workers kept after a failure, keyed by message id, so a later part request or cancel can
     * still reach them. Entries are dropped when a transfer for that id starts again, is reset
     * for resend or is closed through cancelTransfer.
     */
    var faildWorkers : HashMap<String, FileWorker> = HashMap()

    fun connectionChanged() {
        ZFileWorkerManager.connectionChanged()
    }

    /**
     * Clears every progress entry as well as stopping the manager, so no progress is left showing
     * for workers that no longer run.
     */
    fun stopFileTransfer() {
        ZFileWorkerManager.stopFileManager()
        FileTransferProgress.removeAllProgresses()
    }

    /**
     * Only sets the manager's flag; any effect on running or queued workers depends on how
     * ZFileWorkerManager reads it.
     */
    fun lockAllTransfers() {
        ZFileWorkerManager.lockAllTransfers = true
    }

    fun openAllTransfers() {
        // Unlocking takes effect immediately, like locking; the queued workers start on a
        // background thread.
        ZFileWorkerManager.lockAllTransfers = false
    }

    /**
     * There are two paths. A worker still held by the manager is cancelled there with the given
     * state. Otherwise a retained failed worker is used, or a new upload worker is built from the
     * stored message, so that faild(close) can be called on it. The message status follows the
     * state: transferCancel and transferFaildByEncryption are kept as they are, and any other
     * state becomes transferFailed. The progress entry is removed on both paths.
     */
    fun cancelTransfer(id: String, state: MessageTransferStatus) {
        // Video compression is cancelled first, whether or not a worker exists, so a compression
        // still running cannot restart the transfer.
        FileTransferCompress.cancelVideoCompress(id)
        var fileWorker = ZFileWorkerManager.getWorker(id)

        if (fileWorker != null) {
            ZFileWorkerManager.cancelTransfer(id, state)
        } else {
            // Removing the entry means the failed worker is no longer retained, and removeAllParts
            // drops the parts it held.
            fileWorker = faildWorkers.remove(id)
            fileWorker?.removeAllParts()
            var message = ZangiEngine.getInstance().storageService.getMessageById(id)
            // A worker is built only when none was retained and the message belongs to a
            // conversation. Its state comes from getFileWorkerState, so transferCancel gives
            // FileWorkerState.cancel.
            if (message != null && message.conversation != null && fileWorker == null) {
                val model = FileTransferBean()
                model.configure(message)
                fileWorker = FileWorkerCreationHelper.createUploadFileWorker(model)
                fileWorker.state = getFileWorkerState(state)
            }

            if (state == MessageTransferStatus.transferCancel) {
                message?.changeTransferStatus(MessageTransferStatus.transferCancel)
            } else if (state == MessageTransferStatus.transferFaildByEncryption) {
                message?.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption)
            } else {
                message?.changeTransferStatus(MessageTransferStatus.transferFailed)
            }
            MessagingService.updateMessageAndNotifyView(message)
            Log.i(TAG, "transfer closed")
            // fileWorker stays null here when the message is missing or has no conversation, so no
            // close is signalled in that case.
            fileWorker?.faild(FileWorkerError.close)

        }

        FileTransferProgress.removeProgress(id)
    }

    /**
     * Unlike cancelTransfer, the message status is not changed and faildWorkers is not touched.
     */
    fun removeTransfer(id: String) {
        ZFileWorkerManager.fileWorkerCompleted(id)
        FileTransferCompress.cancelVideoCompress(id)
        FileTransferProgress.removeProgress(id)
    }

    /**
     * Same as uploadFile but without the resend reset, so an existing worker with the same id is
     * not cleared first.
     */
    fun prepareFile(model: FileTransferBean) {
        val worker = FileWorkerCreationHelper.createUploadFileWorker(model)
        addFileWorkerUploadEvents(worker, model)
        ZFileWorkerManager.startFileWorker(worker)
    }

    fun uploadFile(model: FileTransferBean) {
        val worker = FileWorkerCreationHelper.createUploadFileWorker(model)
        addFileWorkerUploadEvents(worker, model)
        // On a resend, the worker already registered under this id is failed with
        // FileWorkerError.none, its parts are dropped, and it is removed from both the manager and
        // faildWorkers. The new worker then starts without stale parts or a retained entry.
        if (model.isResendMessage) {
            ressetFileWorker(worker.user.id)
        }
        ZFileWorkerManager.startFileWorker(worker)
    }

    /**
     * Both flags are set on the model before delegating, so uploadFile always takes the reset
     * path.
     */
    fun reUploadFile(message: FileTransferBean) {
        message.isResendMessage = true
        message.isSendPartMessages = false
        uploadFile(message)
    }

    /**
     * Looks for a worker in this order: the running worker, then a retained failed worker, and
     * otherwise a new worker built from the stored message. The new worker has only the requested
     * part queued in partsNumbersForReTransfer. If the message is missing or has no conversation,
     * the request is ignored.
     */
    fun reUploadPart(event: SignalingPartMessage) {
        val fileWorker = ZFileWorkerManager.getWorker(event.msgId)
        if (fileWorker != null) {
            fileWorker.reloadPart(event.partNumber)
            return
        }

        val worker = faildWorkers.get(event.msgId)
        if (worker != null) {
            worker.reloadPart(event.partNumber)
            return
        }

        val message = ZangiEngine.getInstance().storageService.getMessageById(event.msgId)
        if (message?.conversation != null) {
            val model = FileTransferBean()
            model.configure(message)
            // Compression is turned on for every non-premium user when the upload is rebuilt.
            model.isCompress = !PremiumManager.isPremium
            val newWorker = FileWorkerCreationHelper.createUploadFileWorker(model)
            newWorker.option.partsNumbersForReTransfer.add(event.partNumber)
            addFileWorkerUploadEvents(newWorker, model)
            ZFileWorkerManager.startFileWorker(newWorker)
        }

    }

    fun downloadFile(message: ZangiMessage) {
        val model = FileTransferBean()
        model.configure(message)
        downloadFile(model)
    }

    fun downloadFileAsync(message: ZangiMessage) {
        asyncTransferThread {
            downloadFile(message)
        }
    }

    /**
     * The part count, total length and requested part number are copied from the model onto the
     * worker before the events are attached and the worker is started.
     */
    fun downloadFile(model: FileTransferBean) {
        val worker = FileWorkerCreationHelper.createDownloadFileWorker(model)
        worker.count = model.partCount
        worker.length = model.lenght
        worker.partNumberForDownload = model.partNumber
        addDonwloadEvent(worker, model)

        ZFileWorkerManager.startFileWorkerSync(worker)
    }

    /**
     * A part notice is validated first; any PartError is caught below and the part is dropped. A
     * model is then built from the event, its onlySave flag is decided, and a download is started
     * for that part.
     */
    fun addPart(event: SignalingPartMessage?) {
        if (event == null) return
        try {
            Log.i(TAG, "part -> add part ${event.msgId} - number -> ${event.partNumber}")
            val message = ZangiEngine.getInstance().storageService.getMessageById(event.msgId)
            checkEventConvertToPart(event, message)

            val model = FileTransferBean()
            model.configure(event)
            model.onlySave = isOnlySavePartMessage(event, message)
            // A part arriving for a cancelled message moves the message back to downloading and
            // refreshes the view before the download starts.
            if (message?.transferStatus == MessageTransferStatus.transferCancel) {
                message?.changeTransferStatus(MessageTransferStatus.transferDownloading)
                MessagingService.updateMessageAndNotifyView(message)
            }
            downloadFile(model)
        } catch (error: Exception) {
            Log.e(TAG, error.message + " id = ${event!!.msgId}")
        }
    }

    @Throws(FileTransferDecryptError::class)
    private fun checkEventConvertToPart(event: SignalingPartMessage?, message: ZangiMessage?) {
        if (event == null) throw PartError.invalidEvent
        if (event.convId == "") throw PartError.invalidConvId
        if (event.from == "") throw PartError.invalidFrom
        if (event.msgId == "") throw PartError.invalidMsgId
        if (event.type == "") throw PartError.invalidType
        if (event.partNumber == -1) throw PartError.invalidPartNumber
        if (event.partCount == 0) throw PartError.invalidCount
        if (event.fileSize == "") throw PartError.invalidFileSize
        if (!letPartToContinue(event)) throw PartError.badDecryptKey
        if ((message?.transferStatus ?: null) ==
            MessageTransferStatus.transferFaildByEncryption) throw PartError.invalidDecryptKey
        if ((message?.transferStatus ?: null) ==
            MessageTransferStatus.transferDone) throw PartError.messageDoneDownload
    }

    /**
     * Returns false only when convId equals from, the part is not the last one (partNumber differs
     * from partCount), encryption is enabled, and no key exists for convId. For example, with
     * convId and from equal, part 3 of 5, encryption on and no key, the result is false and the
     * part is rejected as badDecryptKey.
     */
    private fun letPartToContinue(event: SignalingPartMessage): Boolean {
        if (event.convId != event.from) return true

        if (event.partCount == event.partNumber) return true

        if (!Constants.IS_ENCRYPTION) return true

        return CryptManager.isEncryptionKeyExist(event.convId)
    }

    /**
     * onlySave is true when there is no stored message, when it failed or failed by low data
     * usage, or when a failed worker is still retained for the id.
     */
    private fun isOnlySavePartMessage(event: SignalingPartMessage, message: ZangiMessage?): Boolean {
        return (message == null
                || message.transferStatus == MessageTransferStatus.transferFailed
                || message.transferStatus == MessageTransferStatus.transferFaildByLowDataUsage
                || faildWorkers.get(event.msgId) != null)
    }

    /**
     * A fresh FileWorkerEvent replaces any previous one. The shared blocks are added first, then
     * the block for the message type. Message types other than these four get no filePathBlock.
     */
    private fun addFileWorkerUploadEvents(worker: FileWorker, model: FileTransferBean) {
        worker.event = FileWorkerEvent()
        addUploadEventBlock(worker, model)
        addUploadPartCompleteBlock(worker, model)
        addProgressBlock(worker, model)
        when {
            model.messageType == MessageType.video -> addVideoUploadEvent(worker, model)
            model.messageType == MessageType.image -> addImageUploadEvent(worker, model)
            model.messageType == MessageType.file -> addFileUploadEvent(worker, model)
            model.messageType == MessageType.voice -> addVoiceUploadEvent(worker, model)
        }
    }

    private fun addFileUploadEvent(worker: FileWorker, model: FileTransferBean) {
        val event = worker.event
        event?.filePathBlock = { _, completition ->
            completition(FileTransferGalleryHelper.getFileUrlForSend(model, worker))
        }
    }

    private fun addVoiceUploadEvent(worker: FileWorker, model: FileTransferBean) {
        val event = worker.event
        event?.filePathBlock = { _, completition ->
            completition(FileTransferGalleryHelper.getFileUrlForSend(model, worker))
        }
    }

    private fun addUploadPartCompleteBlock(worker: FileWorker, model: FileTransferBean) {
        val event = worker.event
        // A part message is sent only when the worker has both parts and part messages enabled; a
        // reUploadFile model turns part messages off.
        event?.partCompletitionBlock = { _, part ->
            if (worker.option.isPartsEnable && worker.option.isSendPartMessages) {
                FileTransferSignaling.sendPartMessage(model, worker, part)
            }
        }
    }

    /**
     * Images set both a dataBlock and a filePathBlock; pathEvent is the same event object as
     * event.
     */
    private fun addImageUploadEvent(worker: FileWorker, model: FileTransferBean) {
        val event = worker.event
        event?.dataBlock = { _: String ->
            FileTransferGalleryHelper.getImageDataForSend(model)
        }
        val pathEvent = worker.event
        pathEvent?.filePathBlock = { _, completition ->
            completition(FileTransferGalleryHelper.getImageDataForSendAndCreatMessageThumbnail(model, worker))
        }
    }

    private fun addVideoUploadEvent(worker: FileWorker, model: FileTransferBean) {
        val event = worker.event
        // The helper receives the completion callback itself and is left to call it with the path.
        event?.filePathBlock = { _, completition ->
            FileTransferGalleryHelper.getVideoUrlForSendAndCreatMessageThumbnail(model, worker, completition)
        }
    }

    /**
     * A start event is always handled. firstPart only sends the start message for conversation
     * transfers and never reaches the completion. When the model has a completion, every other
     * event type goes to it, with isComplete true only for finish, and the normal fail and finish
     * handling is skipped. After any terminal handling the event is reset and detached, so the
     * worker sends no further callbacks here.
     */
    private fun addUploadEventBlock(worker: FileWorker, model: FileTransferBean) {
        val event = worker.event
        event?.eventBlock = { _: String,  eventType: FileWorkerEventType ->
            if (eventType == FileWorkerEventType.start) uploadTransferStart(worker)
            else if (eventType == FileWorkerEventType.firstPart) {
                if (model.isConverstionTransfer) FileTransferSignaling.sendStartMessage(worker)
            }
            else if (model.completition != null) {
                val isComplete = (eventType == FileWorkerEventType.finish)
                val completition = model.completition!!
                // The completion is cleared before it is invoked, so a second event cannot run it
                // again.
                model.completition = null
                completition.invoke(isComplete, worker)
                ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
                worker.event?.resset()
                worker.event = null
            }
            else if (eventType == FileWorkerEventType.faild) {
                transferFaild(worker)
                worker.event?.resset(); worker.event = null;
            }
            else if (eventType == FileWorkerEventType.finish) {
                uploadTransferComplete(worker)
                worker.event?.resset()
                worker.event = null
            }
        }
    }

    private fun addDonwloadEvent(worker: FileWorker, model: FileTransferBean) {
        worker.event = FileWorkerEvent()
        addDownloadEventBlock(worker, model)
        addDownloadPathBlock(worker, model)
        addProgressBlock(worker, model)
    }

    /**
     * Mirrors the upload dispatch with a download start handler. It has no firstPart case, and a
     * faildPart event only signals the failed part and keeps the event attached, so the worker
     * goes on running.
     */
    private fun addDownloadEventBlock(worker: FileWorker, model: FileTransferBean) {
        val event = worker.event
        event?.eventBlock = { _: String,  eventType: FileWorkerEventType ->
            if (eventType == FileWorkerEventType.start) downloadTransferStart(worker)
            else if (model.completition != null) {
                val isComplete = (eventType == FileWorkerEventType.finish)
                model.completition!!.invoke(isComplete, worker)
                ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
                worker.event?.resset()
                worker.event = null
            }
            else if (eventType == FileWorkerEventType.faild) {
                transferFaild(worker)
                worker.event?.resset()
                worker.event = null
            }
            else if (eventType == FileWorkerEventType.faildPart) partFaild(worker)
            else if (eventType == FileWorkerEventType.finish) {
                downloadTransferComplete(worker)
                worker.event?.resset()
                worker.event = null
            }
        }
    }

    /**
     * For conversation transfers, the path comes from the message path for the worker's id. The
     * "AUSTOSAVE_SETTINGS" setting defaults to true when it is absent. Other transfers write to
     * the model's fileUrl.
     */
    private fun addDownloadPathBlock(worker: FileWorker, model: FileTransferBean) {
        val event = worker.event
        event?.filePathBlock = { _, completition ->
            if (model.isConverstionTransfer) {
                val autostorageEnabled = ZangiEngine.getInstance().configurationService.getBoolean("AUSTOSAVE_SETTINGS", true)
                var url = PathManager.getMessagePath(worker.user.id)
                // Without auto-save, downloads go to the private document directory
                if (!autostorageEnabled && url.contains(PathManager.getDocumentDirectoryPath())) {
                    url = url.replace(PathManager.getDocumentDirectoryPath(), PathManager.getPrivateDocumentDirectoryPath())
                }
                completition(url)
            }
            else {
                completition(model.fileUrl)
            }
        }
    }

    /**
     * Progress is completed bytes over total bytes. For example, 250 of 1000 gives 0.25. 1000 of
     * 1000 gives 1.0, which is not stored here; the completion handlers set it. A total of 0 or
     * less is ignored, so nothing is divided by zero.
     */
    private fun addProgressBlock(worker: FileWorker, model: FileTransferBean) {
        val event = worker.event
        event?.addProgress { id: String, totalSize: Int, completition: Int ->
            if (totalSize > 0) {
                val value = completition / totalSize.toDouble()
                if (value < 1) {
                    FileTransferProgress.setProgress(id, value)
                }
            }
        }
    }

    /**
     * The id is removed from faildWorkers because the transfer is running again. The starting
     * progress reflects bytes already handled, minus 0.001, so it stays under 1.0. For example,
     * 500 of 1000 bytes gives 0.499.
     */
    internal fun downloadTransferStart(worker: FileWorker) {
        FileTransferMessageHelper.changeMessageTransferStatusToDownloading(worker.user.id)
        faildWorkers.remove(worker.user.id)
        FileTransferProgress.setProgress(worker.user.id, worker.getTreatmentBytes().toDouble() / worker.length.toDouble() - 0.001)
    }

    internal fun uploadTransferStart(worker: FileWorker) {
        // The message is encrypted through signaling before the failed entry is cleared and
        // progress is set.
        FileTransferSignaling.encryptMessage(worker)
        faildWorkers.remove(worker.user.id)
        FileTransferProgress.setProgress(worker.user.id, worker.getTreatmentBytes().toDouble() / worker.length.toDouble() - 0.001)
    }

    internal fun downloadTransferComplete(worker: FileWorker) {
        Log.i(TAG, "downloadTransferComplete -> ${worker.id}")
        FileTransferMessageHelper.changeDownloadMessageToDone(worker)
        FileTransferProgress.setProgress(worker.user.id, 1.0)
        ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
    }

    /**
     * For conversation transfers, the message is marked done first. If no message comes back, the
     * worker is only marked completed on a background thread and the method returns, without
     * setting the worker state, sending signaling or setting progress. Otherwise the state becomes
     * finish before the completion message is sent. Other transfers go straight to progress 1.0
     * and completion.
     */
    internal fun uploadTransferComplete(worker: FileWorker) {
        Log.i(TAG, "uploadTransferComplete start ${worker.id}")
        if (worker.option.isConversationTransfer) {
            val message = FileTransferMessageHelper.changeUploadMessageToDone(worker.id)
            if (message == null) {
                asyncTransferThread {
                    ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
                }
                Log.e(TAG, "uploadTransferComplete message is null ${worker.id}")
                return
            }
            worker.state = FileWorkerState.finish
            FileTransferSignaling.sendTransferCompleteMessage(worker, message)
        }
        FileTransferProgress.setProgress(worker.user.id, 1.0)
        ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
        Log.i(TAG, "uploadTransferComplete end ${worker.id}")
    }

    /**
     * Signals the failed part only if the message exists; the worker is neither removed nor
     * retained.
     */
    internal fun partFaild(worker: FileWorker) {
        ZangiEngine.getInstance().storageService.getMessageById(worker.id)?.let {
            FileTransferSignaling.sendPartFaildMessage(it, worker)
        }
    }

    /**
     * A missing message or one already done only removes the worker. A decrypt error on a
     * conversation transfer always sends a bad message. The message is deleted and the worker
     * dropped only when parts are disabled or spoildPartNumber is 0; otherwise the worker stays in
     * the manager for part retries. Any other failure marks the message failed. A failure message
     * is sent unless the failure was for premium, the message has no chat, or parts are disabled.
     */
    internal fun transferFaild(worker: FileWorker) {
        val message = ZangiEngine.getInstance().storageService.getMessageById(worker.id)
        if (message == null || message.transferStatus == MessageTransferStatus.transferDone) {
            ZFileWorkerManager.removeFileWorker(worker.user.id)
            return
        }
        if (worker.error == FileWorkerError.decrypt && worker.option.isConversationTransfer) {
            Log.e(TAG, "transferStatus -> faild in decrypt send bad message")
            if (!worker.option.isPartsEnable || worker.spoildPartNumber == 0) {
                FileTransferMessageHelper.deleteMessage(worker.id)
                // The worker must be retained before removeFileWorker, because
                // putWorkerInFaildWorkers reads the worker from the manager and would find nothing
                // afterwards.
                putWorkerInFaildWorkersIfNeeded(worker.state, worker.user.id)
                ZFileWorkerManager.removeFileWorker(worker.user.id)
            }
            FileTransferSignaling.sendBadMessage(worker)
            return
        }
        val msg = FileTransferMessageHelper.setMessageFaildAndSaveToDb(worker, worker.user.id)
        if (msg != null && msg.transferStatus != MessageTransferStatus.transferFaildByPremium) {
            if (worker.option.isPartsEnable && msg.chat != "") {
                FileTransferSignaling.sendFaildMessage(msg, worker)
            }
        }
        putWorkerInFaildWorkersIfNeeded(worker.state, worker.user.id)
        ZFileWorkerManager.removeFileWorker(worker.user.id)
    }

    /**
     * Cancelled workers are never retained; every other state is.
     */
    private fun putWorkerInFaildWorkersIfNeeded(state: FileWorkerState, id: String) {
        if (state != FileWorkerState.cancel) putWorkerInFaildWorkers(id)
    }

    fun getCompletedTransferSize(id: String): Int {
        return FileWorker.getCompletedPartsSize(id)
    }

    /**
     * transferCancel maps to cancel and transferFaildByEncryption maps to encrypted. Every other
     * status maps to faild.
     */
    private fun getFileWorkerState(state: MessageTransferStatus): FileWorkerState {
        when (state){
            MessageTransferStatus.transferCancel -> return FileWorkerState.cancel
            MessageTransferStatus.transferFaildByEncryption -> return FileWorkerState.encrypted
            else -> return FileWorkerState.faild
        }
    }

    /**
     * Stores the worker only while the manager still holds it, and replaces any earlier entry for
     * the same id.
     */
    private fun putWorkerInFaildWorkers(id: String) {
        val worker = ZFileWorkerManager.getWorker(id)
        if (worker != null) {
            faildWorkers[id] = worker
        }
    }

    private fun ressetFileWorker(id: String) {
        val worker = ZFileWorkerManager.getWorker(id)
        worker?.faild(FileWorkerError.none)
        worker?.removeAllParts()
        ZFileWorkerManager.removeFileWorker(id)
        faildWorkers.remove(id)
    }
}
