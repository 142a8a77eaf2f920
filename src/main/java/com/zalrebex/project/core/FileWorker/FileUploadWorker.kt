/*
 * Uploads a file or in-memory data to a bucket as numbered chunks, each sent as its own streamed
 * request. prepare takes the data or a file path from event, and preparationFinish then checks the
 * length, prepares the cutter, builds and persists the parts through FileWorkerDao and requests
 * sign URLs. start sets the connection limit and asks the cutter to cut; startTransferParts, under
 * a lock per worker id, sends each ready part. Request callbacks lead to onUploadProgress,
 * onUploadComplete or onUploadError, which update part state in the DAO. When every part is
 * finished, their records are deleted and finish closes the cutter.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.Categories.count
import com.zalrebex.project.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.project.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.project.core.utils.Log
import java.io.File
import java.lang.ref.WeakReference
import java.net.URL
import java.util.ArrayList

private var TAG = "FileUploadWorker"

internal class FileUploadWorker : FileWorker() {

    /**
     * Reads the number of parts; assigning a value has no effect.
     */
    override var count: Int
    get() = parts.count
    set(value) {}

    /**
     * Reads go through getFileLength, which caches in option.length; a stored zero means unknown
     * and is worked out again on each read.
     */
    override var length: Int
    get() = getFileLength()
    set (value) {
        option.length = value
    }

    internal var _count = 0
    private var cutCount = 0
    private var cutter = FileWorkerCuter()

    init {
        // The cutter holds only a weak reference, so it does not keep this worker alive.
        cutter.worker = WeakReference(this)
    }

    /**
     * Does nothing while preparation is still running or an error is set; otherwise it sets the
     * connection limit before cutting starts.
     */
    override fun start() {
        super.start()
        if (isPreparedInProgress) {
            return
        }
        if (error != FileWorkerError.none) {
            return
        }
        setConnectionsMaxCount()
        cutter.cut()
    }


    /**
     * Locking on this makes a second call during preparation return at once. In-memory data is
     * used first; otherwise preparationFinish runs from the getFileUrl callback, which may come
     * after this lock is released.
     */
    override fun prepare() {
        synchronized(this) {
            if (isPreparedInProgress == true) {
                return
            }
            isPreparedInProgress = true

            super.prepare()

            val event = this.event
            data = event?.getData()
            if (data != null) {
                preparationFinish()
            } else {
                this.event?.getFileUrl {
                    filePath  = it
                    preparationFinish()
                }
            }
        }
    }

    override fun restart() {
        // Setting faild first makes in-flight request callbacks, which check state != faild,
        // ignore results while the parts are rebuilt from option.
        state = FileWorkerState.faild
        this.error = FileWorkerError.none
        onCancel()
        this.removeAllParts()

        parts.clear()
        this.state = FileWorkerState.none
        this.createParts()
        this.start()
    }

    override fun onCancel() {
        firstTransferPartUploaded = false
        cutter.close()
        // Parts caught mid-upload are set back to encrypted and saved, which is a state
        // _startTransferParts does not skip, so they are sent again later.
        for (part in this.parts) {
            if (part.state == FileWorkerState.inProgress) {
                part.state = FileWorkerState.encrypted
                FileWorkerDao.update(part)
            }
        }
        super.onCancel()
    }

    override fun reloadPart(index: Int) {
        super.reloadPart(index)
        // Cutting only resumes if the worker has not failed or been cancelled.
        if (state != FileWorkerState.faild && this.state != FileWorkerState.cancel) {
            cutter.cut()
        }
    }

    private fun fireStartEvent() {
        // Fires onFirstPartUploaded at most once per run; the flag is reset in onCancel, and no
        // event fires while an error is set.
        if (firstTransferPartUploaded == false && error == FileWorkerError.none) {
            Log.i(TAG, "first part finished fire part id = ${this.id}")
            this.event?.onFirstPartUploaded()
            firstTransferPartUploaded = true
        }
    }

    override fun getRequest(paths: ArrayList<String>): RequestService {
        return GetFileTransferPaths(paths, user.bucket, FileTransferPathsMethod.put)
    }

    override fun getHttpRequest(paths: ArrayList<String>): RequestService {
        return FileUploadRequset(paths, user.bucket)
    }

    /**
     * Splits length into getChunkPartsCount parts: each starts at the running total, and the last
     * part takes the remainder. For example, length 10, chunk 4 and count 3 give starts 0, 4, 8
     * and lengths 4, 4, 2.
     */
    private fun createParts() {
        val count = this.option.getChunkPartsCount
        var fullLength = 0
        for (i in 0 until count) {
            var part = FileWorkerPart()
            part.startIndex = fullLength
            val chunkLength = if (i == count - 1) this.length - part.startIndex else this.option.getChunk()
            part.chunkLength = chunkLength
            part.fileSizeForTransfer = part.chunkLength
            part.number = i
            part.key = getPartKey(this.user.remotePath, part.name)
            // Clamps a part that would run past the end of the data, for example when a chunk is
            // larger than what is left.
            if (part.startIndex + part.chunkLength > length) {
                part.chunkLength = length - part.startIndex
            }

            // The range is taken from the newly built part, before it may be replaced by the
            // record that FileWorkerDao.insert returns.
            val range = part.getRange()

            val insertPart = FileWorkerDao.insert(part)
            if (insertPart != null) {
                part = insertPart
            }

            // Parts numbered below option.startPart count as already finished and are not sent.
            if (option.startPart > part.number) {
                part.state = FileWorkerState.finish
            }
            // Only parts with a state other than none, such as a stored record or a part marked by
            // startPart, are read back through the cutter, and only when parts or security are on.
            if (part.state != FileWorkerState.none && (option.isPartsEnable || option.securityOn == true)) {
                cutter.read(range)
            }

            // For a stored encrypted part with no size, the size comes from its chunk file on
            // disk; if that is still zero, the part drops back to state none.
            if (part.fileSizeForTransfer == 0 && part.state == FileWorkerState.encrypted) {
                val url = File(part.filePath).toURI().toURL()
                val lenght = FileWorkerStatic.getFileLenght(url)?.toInt() ?: 0

                part.fileSizeForTransfer = lenght
                if (part.fileSizeForTransfer == 0) {
                    part.state = FileWorkerState.none
                }
            }

            // Finished parts and parts in the re-transfer array count as fully transferred in
            // progress totals.
            if (isPartAlreadyFinished(part)) {
                part.progess = part.fileSizeForTransfer
            }

            // The running start uses the unclamped chunkLength.
            fullLength += chunkLength
            this.parts.add(part)
        }
        Log.i(TAG, "Created file parts count ${this.parts.count} id = ${this.id}")
    }

    /**
     * Streams part.uploadRequest asynchronously, and does nothing if it is null. Both callbacks
     * ignore results once the worker has failed or the request is cancelled. An error is first
     * offered to resendServerRequestIfNeeded and otherwise goes to onUploadError.
     */
    internal override fun sendRequest(part: FileWorkerPart) {
        Log.i(TAG, "sendRequest START for part ${part.name} id = ${this.id}")
        val file = File(part.filePath)
        // A missing file is only logged; the request still goes ahead.
        if(!file.exists() && data == null) {
            Log.i(TAG, "file not exist will be error")
        }

        val uploadRequest = part.uploadRequest
        uploadRequest?.sendRequestWithStreameAsync ( { progress, percentage, speed ->
            if (state != FileWorkerState.faild && !uploadRequest.isCancel) {
                this.onUploadProgress(part, progress.toInt())
            }
        }, { response, error, request ->
            if (state != FileWorkerState.faild && !uploadRequest.isCancel) {
                if (error != null) {
                    Log.e(TAG, "uploadRequest, error: ${part.name} $error id = ${this.id}")
                    if (resendServerRequestIfNeeded(part)) {
                        return@sendRequestWithStreameAsync
                    }
                    onUploadError(part)
                } else {
                    FileWorkerTransactionController.calculateTransferSpeed(uploadRequest.requestDuration, part.fileSizeForTransfer.toDouble())
                    // Adds the bytes not yet reported, so progress reaches the full size; for
                    // example, a size of 100 with 70 already reported adds 30.
                    this.onUploadProgress(part, part.fileSizeForTransfer - part.progess)
                    // The lock and the finish check make sure a part completes only once.
                    synchronized(this) {
                        if (part.state != FileWorkerState.finish) {
                            this.onUploadComplete(part)
                        }
                    }
                }
            }
        })

    }

    /**
     * progress is a delta added to the part's total. Each call also lets the cutter prepare the
     * next part, and the event fires only for parts not in the re-transfer array.
     */
    private fun onUploadProgress(part: FileWorkerPart, progress: Int) {
        part.state = FileWorkerState.inProgress
        part.progess += progress
        cutter.cutNextPart()
        if (canShowProgress(part)) {
            Log.i(TAG, "upload transfer progress length = $length, treatmentBytes = ${getTreatmentBytes()} id = ${this.user.id}")
            event?.progress(length, getTreatmentBytes())
        }
    }

    private fun onUploadComplete(part: FileWorkerPart) {
        Log.i(TAG, "uploadRequest, COMPLETED ${part.name} id = ${this.id}")
        part.state = FileWorkerState.finish
        part.progess = part.fileSizeForTransfer

        // The finished state is saved before the request is released.
        FileWorkerDao.update(part)

        part.uploadRequest = null

        // If the worker failed or was cancelled meanwhile, only the transaction is removed.
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) {
            FileWorkerTransactionController.removeTransaction(this.id)
            return
        }

        // There are three cases. When all parts are done, the upload finishes. A part that is not
        // the last also fires partTransferComplete. The last part, finishing while others are
        // still pending, fires no part event and only removes its file and continues cutting.
        if (isUploadFinished()) {
            this.fireStartEvent()
            removePartFile(part)
            uploadFinished()
        } else if (!isLastPart(part)) {
            this.fireStartEvent()
            event?.partTransferComplete(part)
            removePartFile(part)
            cutter.cut()
            Log.i(TAG, "sendRequest upload completed start next part id = ${this.id}")
        } else {
            this.fireStartEvent()
            removePartFile(part)
            cutter.cut()
        }
        FileWorkerTransactionController.removeTransaction(this.id)
    }

    private fun onUploadError(part: FileWorkerPart) {
        // When isStopTransfer says so, the whole worker fails with a request error. Otherwise the
        // part goes back to encrypted with its progress reset, so a later scan sends it again.
        if (isStopTransfer()) {
            this.faild(FileWorkerError.request)
        } else {
            part.state = FileWorkerState.encrypted
            part.uploadRequest = null
            FileWorkerDao.update(part)
            decrementMaxCountOrRetryCount()
            part.progess = 0
        }
        FileWorkerTransactionController.removeTransaction(this.id)
    }

    private fun canShowProgress(part: FileWorkerPart): Boolean {
        return !isPartNumberExistInReTransferArray(part.number)
    }

    private fun isLastPart(part: FileWorkerPart): Boolean {
        return (part.number == this.parts.count - 1)
    }

    /**
     * Returns true for an empty parts list.
     */
    fun isUploadFinished(): Boolean {
        for (part in this.parts) {
            if (part.state != FileWorkerState.finish) {
                return false
            }
        }
        return true
    }

    private fun isPartAlreadyFinished(part: FileWorkerPart): Boolean {
        if (part.state == FileWorkerState.finish) {
            return true
        }
        if (isPartNumberExistInReTransferArray(part.number)) {
            return true
        }
        return false
    }

    override fun startTransferParts() {
        Log.i(TAG, "startTransferParts START id = ${this.id}")

        // The sync object is looked up by worker id.
        synchronized (FileWorkerStatic.getSyncObj(id)) {
            this._startTransferParts()
        }
    }

    /**
     * Scans parts in order and stops at the first one with an empty path or in a failed state, or
     * when the worker is cancelled or failed. It skips parts that are finished, in progress, in
     * state none or without a server path. The early return when canSendRequest is false also
     * skips the final finished check, while the break after sending does not.
     */
    private fun _startTransferParts() {
        val count = parts.count

        for (i in 0 until count) {
            val part = parts[i]
            val path = part.filePath

            if (path == "") {
                break
            } else if (part.state == FileWorkerState.faild || this.state == FileWorkerState.cancel || this.state == FileWorkerState.faild) {
                break
            }

            if (part.state == FileWorkerState.finish || part.state == FileWorkerState.inProgress || part.state == FileWorkerState.none || part.serverPath == null) {
                Log.i(TAG, "startTransferParts part state = ${part.state} part number = ${part.number} continue id = ${this.id}")
                continue
            }

            if (!option.onlySave && !option.onlyForPrepare) {
                FileWorkerTransactionController.addWorker(this)
            }

            if (!canSendRequest()) {
                return
            }

            val serverPath = part.serverPath
            if (serverPath != null) {
                part.uploadRequest = FileUploadRequset(path, serverPath)
                part.uploadRequest?.length = part.fileSizeForTransfer.toLong()
            } else {
                throw NullPointerException()
            }

            // The part is marked in progress before sending, so a later scan skips it.
            part.state = FileWorkerState.inProgress
            sendRequest(part)
            if (!canSendRequest()) {
                break
            }
        }

        if (isUploadFinished()) {
            this.uploadFinished()
        }
    }

    /**
     * A file path takes priority over in-memory data; an unknown file length becomes 0, which is
     * not cached as a result.
     */
    private fun getFileLength(): Int {
        if (option.length == 0) {
            if (filePath != null) {
                val length = FileWorkerStatic.getFileLenght(filePath!!)
                option.length = length?.toInt() ?: 0
            } else if (data != null) {
                option.length = data!!.count
            }
        }

        return option.length
    }

    private fun preparationFinish() {
        // A zero length fails with a filePath error and clears the in-progress flag, so prepare
        // can be called again.
        if (this.length == 0) {
            this.faild(FileWorkerError.filePath)
            isPreparedInProgress = false
            return
        }

        cutter.prepare()

        createParts()

        getSignUrls()

        // isPrepared is set only if the sign-URL step left the worker neither failed nor
        // cancelled.
        if (state != FileWorkerState.faild && this.state != FileWorkerState.cancel) {
            isPrepared = true
        }

        isPreparedInProgress = false

        if (isStartAfterPrepare) {
            // The flag is cleared before calling start, so a deferred start runs only once.
            isStartAfterPrepare = false
            this.start()
        }
    }

    override fun finish() {
        cutter.close()
        super.finish()
    }

    private fun uploadFinished() {
        Log.i(TAG, "sendRequest upload completed id = ${this.id}")
        for (part in parts) {
            FileWorkerDao.delete(part.key)
        }
        finish()
    }

    /**
     * Each part counts its progress minus chunkAndEncryptSizeDelta, floored at 0. An unfinished
     * part is capped at chunkLength × animationProgressRatio; for example, with a ratio of 0.9, an
     * unfinished 1000-byte part at 950 counts as 900.
     */
    override fun calculateTotalTransferBytes(): Int {
        var length = 0
        for (part in parts) {
            var progress = part.progess - part.chunkAndEncryptSizeDelta
            if (progress < 0) {
                progress = 0
            }
            val animationProgressRatio = FileWorkerOption.animationProgressRatio

            if (progress > part.chunkLength * animationProgressRatio && part.state != FileWorkerState.finish) {
                val signLength = (part.chunkLength * animationProgressRatio).toInt()
                progress = signLength
            }
            length += progress
        }
        return length
    }

}
