/*
 * Downloads a remote file in numbered parts and rebuilds it locally. Parts are persisted through
 * FileWorkerDao, given signed URLs and streamed to per-part files a limited number at a time. Each
 * part is then decrypted when security is on and written to the target path strictly in part
 * order. A finished part triggers decryption and the start of further parts. When every part is
 * saved, the rows are deleted, the total size is checked and the server copy may be removed. Part
 * lists and states are guarded by the per-id lock from FileWorkerStatic.getSyncObj.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.Categories.count
import com.zalrebex.project.core.Categories.string
import com.zalrebex.project.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.project.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.endtoend.services.CryptBean
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.utils.Log

internal class FileDownloadWorker : FileWorker() {
    companion object {
        const val TAG = "FileDownloadWorker"
    }

    private var spoildDecryption: Boolean = true
    /**
     * Separate lock used only to serialize the error handling at the end of
     * decryptAndSaveDataToFile. It is independent of the per-id part lock.
     */
    private var syncObj: Any = Any()

    /**
     * Rule that keeps the output in order: a part is decrypted only when its download has finished
     * and the part before it is already saved. With parts 0 and 1 finished but 0 not yet saved,
     * only part 0 qualifies.
     */
    private fun canDecryptData(partNumber: Int): Boolean {
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) {
            return false
        }
        if (parts[partNumber].state != FileWorkerState.finish) {
            return false
        }
        return partNumber == 0 || parts[partNumber - 1].state == FileWorkerState.saved
    }

    private fun createFolderIfNeed() {
        // Without a target path nothing is created.
        val path = filePath ?: return
        ZFileManager.createFile(path)
    }

    private fun createParts() {
        val userId: String = user.id ?: ""
        // With zero parts the list stays empty. isDownloadFinished then reports true for this
        // worker.
        if (count == 0) {
            Log.e(TAG, "parts count = 0 id = $userId")
            return
        }
        if (count < 0) {
            Log.e(TAG, "parts count < 0 id = $userId")
            faild(FileWorkerError.cunt)
        } else {
            // The list is checked again under the per-id lock, so two concurrent callers cannot
            // both create the parts.
            synchronized(FileWorkerStatic.getSyncObj(id)) {

                if (parts.count > 0) {
                    return
                }

                var index = 0
                while (index < count) {
                    var part = FileWorkerPart()
                    // Numbers come from the current list size, so parts are numbered 0 to count-1
                    // in creation order.
                    part.number = parts.count
                    part.key = getPartKey(user.remotePath, part.name)
                    // If the DAO returns a stored record, that record replaces the fresh part,
                    // keeping its saved state and sizes for resuming.
                    FileWorkerDao.insert(part)?.let {
                        part = it
                    }

                    // A part recorded as in progress is queued again rather than treated as still
                    // running.
                    if (part.state == FileWorkerState.inProgress) {
                        part.state = FileWorkerState.readyForDownload
                    }

                    // Saved or finished parts start with their progress already at full size.
                    setTreatmentBytes(part)
                    parts.add(part)
                    index++
                }
                Log.i(TAG, "parts count " + parts.count + " id = $userId")
            }
        }
    }

    /**
     * Runs after each finished download. It walks the parts in order under the per-id lock and
     * writes every consecutive ready part to the target file. It then handles the first error
     * outside that lock.
     */
    private fun decryptAndSaveDataToFile() {
        val userId: String = user.id ?: ""
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) {
            faild(FileWorkerError.none)
            return
        }
        var exception: FileTransferDecryptError? = null
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            val partsCount = parts.count
            var number = 0
            while (number < partsCount) {
                val part = parts[number]
                if (part.state != FileWorkerState.saved) {
                    // Stops at the first part that cannot be decrypted yet; later parts wait for a
                    // following call.
                    if (!canDecryptData(number)) {
                        break
                    }
                    // Single unencrypted file: the part file is moved to the target path and its
                    // length read back from the target. The stored chunk length is kept if the
                    // length is unavailable.
                    if (!option.isPartsEnable && !option.securityOn) {
                        ZFileManager.copyFile(part.filePath, filePath)
                        ZFileManager.removeFile(part.filePath)
                        part.chunkLength = FileWorkerStatic.getFileLenght(filePath)?.toInt() ?: part.chunkLength
                        if (part.fileSizeForTransfer <= 0) {
                            part.fileSizeForTransfer = part.chunkLength
                        }
                        part.state = FileWorkerState.saved
                        FileWorkerDao.update(part)
                    } else {
                        try {
                            Log.i(TAG, "Start decrypt and save part " + part.number + " id = $userId")
                            val decryptData = decryptData(part)
                            // Part 0 removes any existing target file before its data is written.
                            removeAlreadyDownloadedFileIfNeeded(number)
                            ZFileManager.saveDataToFile(decryptData, filePath!!)
                            part.chunkLength = decryptData.count
                            if (part.fileSizeForTransfer <= 0) {
                                part.fileSizeForTransfer = part.chunkLength
                            }
                            part.state = FileWorkerState.saved
                            FileWorkerDao.update(part)
                            Log.i(TAG, "finish decrypt and save part " + part.number + " id = $userId")
                        } catch (e: Exception) {
                            // Any exception that is not a FileTransferDecryptError is treated as a
                            // local file-not-found error.
                            exception = e as? FileTransferDecryptError ?: FileTransferDecryptError.getFileNotFound()
                            // For a missing server file the part is reset to none and the error is
                            // cleared. The loop goes on, but the next part fails canDecryptData
                            // because this one is not saved, so the loop ends.
                            if (exception == FileTransferDecryptError.getFileNotFoundInServer()) {
                                fileNotFoundFaild(part)
                                removePartFile(part)
                                part.state = FileWorkerState.none
                                FileWorkerDao.update(part)
                                exception = null
                            }
                        }
                    }
                    if (exception != null) {
                        break
                    }
                }
                number++
            }
        }

        synchronized(syncObj) {
            exception?.let {
                Log.e(TAG, it.localizedDescription + " id = $userId")

                // Decrypt failure: if parts 0 and 1 are saved, spoildPartNumber becomes 2. Parts
                // from 2 on are reset and refetched with new URLs. Any other error fails the
                // worker as not found.
                if (it == FileTransferDecryptError.getDecryptFaild()) {
                    if (state == FileWorkerState.faild || state == FileWorkerState.cancel) {
                        return
                    }
                    // Reset the parts from the first one that could not be decrypted and fetch new urls
                    setLastSpoildPartNumber()
                    faild(FileWorkerError.decrypt)
                    state = FileWorkerState.none
                    ressetSpoildParts()
                    refreashTreatmentBytes()
                    getSignUrls()
                } else {
                    faild(FileWorkerError.notFound)
                }
            }
        }

    }

    /**
     * Reads the part file; a read failure becomes FileTransferDecryptError.getFileNotFound().
     */
    private fun decryptData(fileWorkerPart: FileWorkerPart): ByteArray {
        var data: ByteArray? = try {
            ZFileManager.getDataFromFile(fileWorkerPart.filePath)
        } catch (e: Exception) {
            val userId: String = user.id ?: ""
            Log.e(TAG, e.toString() + " id = $userId")
            throw FileTransferDecryptError.getFileNotFound()
        }
        if (option.securityOn) {
            Log.i(TAG, "ex -> decrypt part " + fileWorkerPart.number + " id = " + id)
            val cryptBean = CryptBean()
            cryptBean.dataForDecrypt = data
            cryptBean.number = user.number
            val decryptData = CryptManager.decryptData(cryptBean)
            // When security is off, or the crypt result is not marked as encrypted, the raw file
            // bytes are returned unchanged.
            if (decryptData.isEncryption) {
                if (decryptData.data == null) {
                    val string = data!!.string
                    // Encrypted data that fails to decrypt but reads as text containing "xml
                    // version" is reported as missing on the server. Otherwise the security key
                    // for user.number is deleted and a decrypt error is thrown.
                    if (string != null && string.contains("xml version")) {
                        throw FileTransferDecryptError.getFileNotFoundInServer()
                    }
                    CryptManager.deleteSecurityKey(user.number)
                    throw FileTransferDecryptError.getDecryptFaild()
                }
                data = decryptData.data
            }
        }
        return data!!
    }

    /**
     * Deletes the stored record of every part before finish() checks the total size.
     */
    private fun downloadFinished() {
        val userId: String = user.id ?: ""
        Log.i(TAG, "downloadRequest download completed id = $userId")
        for (next in parts) {
            FileWorkerDao.delete(next.key)
        }
        finish()
    }

    private fun fileNotFoundFaild(part: FileWorkerPart) {
        val userId: String = user.id ?: ""
        Log.i(TAG, "finish fileNotFoundInServer save part " + part.number + " id = $userId")
        // Records which part was missing so the event listener can read it.
        notFoundPart = part.number
        event?.faildPart()
    }

    private fun hasDecryptPart(): Boolean {
        parts.forEach {
            if (it.state == FileWorkerState.saved) {
                return true
            }
        }
        return false
    }

    /**
     * Marks the part finished with full progress and persists it, then tries to decrypt. Next it
     * either completes the download or starts further parts, and finally releases the transaction
     * slot.
     */
    private fun onDownloadComplete(fileWorkerPart: FileWorkerPart) {
        val userId: String = user.id ?: ""
        Log.i(TAG, "downloadRequest, COMPLETED " + fileWorkerPart.name + " id = $userId")
        fileWorkerPart.state = FileWorkerState.finish
        fileWorkerPart.progess = fileWorkerPart.chunkLength
        fileWorkerPart.downloadRequest = null
        FileWorkerDao.update(fileWorkerPart)
        decryptAndSaveDataToFile()
        event?.partTransferComplete(fileWorkerPart)
        if (isDownloadFinished()) {
            downloadFinished()
        } else {
            startTransferParts()
            Log.i(TAG, "sendRequest download completed start next part id = $userId")
        }
        FileWorkerTransactionController.removeTransaction(id)
    }

    /**
     * Progress callback. If the worker has failed or been cancelled, the part's request is
     * cancelled instead.
     */
    private fun onDownloadProgress(fileWorkerPart: FileWorkerPart, length: Int, treatmentBytes: Int) {
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) {
            val downloadRequest = fileWorkerPart.downloadRequest
            downloadRequest?.cancelRequest()

            return
        }
        // Any length other than -1 marks the part in progress; only positive lengths overwrite the
        // chunk and transfer sizes.
        if (length != -1) {
            fileWorkerPart.state = FileWorkerState.inProgress
        }
        if (length > 0) {
            fileWorkerPart.chunkLength = length
            fileWorkerPart.fileSizeForTransfer = length
        }
        // Progress accumulates the deltas it receives. On completion sendRequest passes
        // chunkLength minus progress, so 900 of 1000 bytes adds 100.
        fileWorkerPart.progess += treatmentBytes
        Log.i(TAG, "download transfer progress length = ${this.length}, treatmentBytes = ${getTreatmentBytes()} id = ${user.id}")
        event?.progress(this.length, getTreatmentBytes())
    }

    /**
     * When transfers must stop, the part fails, its file is removed and the worker fails.
     * Otherwise the part is queued again and the retry or connection count is decremented.
     */
    private fun onDownloadRequestError(fileWorkerPart: FileWorkerPart) {
        if (isStopTransfer()) {
            fileWorkerPart.state = FileWorkerState.faild
            removePartFile(fileWorkerPart)
            faild(FileWorkerError.request)
        } else {
            fileWorkerPart.state = FileWorkerState.readyForDownload
            fileWorkerPart.downloadRequest = null
            decrementMaxCountOrRetryCount()
        }
        FileWorkerTransactionController.removeTransaction(id)
    }

    private fun refreashTreatmentBytes() {
        for (next in parts) {
            setTreatmentBytes(next)
        }
    }

    private fun removeAlreadyDownloadedFileIfNeeded(number: Int) {
        if (number == 0) {
            ZFileManager.removeFile(filePath)
        }
    }

    /**
     * Runs only when the option asks for server deletion. It requests signed delete URLs for every
     * part key, or for the single remote path, and then sends one delete per URL.
     */
    private fun removeFileFromServer() {
        if (!option.isDeleteFileFromServer) {
            return
        }
        val arrayList: ArrayList<String> = ArrayList<String>()
        if (option.isPartsEnable) {
            parts.forEach {
                arrayList.add(it.key)
            }
        } else {
            arrayList.add(user.remotePath)
        }
        if (arrayList.count == 0) {
            Log.e(TAG, "dont have part")
            return
        }
        val deleteRequest = getDeleteRequest(arrayList)
        deleteRequest?.sendRequestAsync { response, _, _ ->
            run {
                if (response is ArrayList<*>) {
                    // If the number of returned URLs differs from the number of paths, nothing is
                    // deleted.
                    if (response.count != arrayList.count) {
                        return@sendRequestAsync
                    }
                    for (i in 0 until response.count) {
                        val path = response[i] as String
                        FileDeleteRequest(path).sendRequestAsync { _, _, _ -> }
                    }
                }
            }
        }
    }

    /**
     * Clearing the state and server path keeps these parts out of startTransferParts until new
     * server paths are assigned.
     */
    private fun ressetSpoildParts() {
        for (part in parts) {
            if (part.number >= spoildPartNumber) {
                part.state = FileWorkerState.none
                part.serverPath = null
                FileWorkerDao.update(part)
            }
        }
    }

    /**
     * Takes the number of the last part in the leading run of saved parts, plus one. With parts 0
     * to 2 saved and part 3 not, the result is 3.
     */
    private fun setLastSpoildPartNumber() {
        for (part in parts) {
            if (part.state != FileWorkerState.saved) {
                break
            }
            spoildPartNumber = part.number
        }
        spoildPartNumber++
    }

    /**
     * Only saved or finished parts get their progress set to full size; other parts keep their
     * value.
     */
    private fun setTreatmentBytes(part: FileWorkerPart) {
        if (part.state == FileWorkerState.saved || part.state == FileWorkerState.finish) {
            part.progess = part.fileSizeForTransfer
        }
    }

    /**
     * Cancels every running part request under the lock, then marks the worker cancelled with no
     * error and notifies the listener.
     */
    override fun cancel() {
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            parts.forEach {
                val downloadRequest = it.downloadRequest
                downloadRequest?.cancelRequest()
            }
        }
        state = FileWorkerState.cancel
        error = FileWorkerError.none
        event?.faild()
    }

    /**
     * If any part is unsaved, transfer resumes instead of finishing. Otherwise the saved chunk
     * lengths must add up to at least length: 2000 + 2000 against a length of 5000 fails with
     * lngth.
     */
    override fun finish() {
        var i = 0
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            for (next in parts) {
                if (next.state != FileWorkerState.saved) {
                    startTransferParts()
                    return
                }
                i += next.chunkLength
            }
        }
        if (i < length) {
            val userId = user.id
            faild(FileWorkerError.lngth)
            Log.e(TAG, "file size not the same id = $userId this.length = " + length + " size = " + i)
            return
        }
        event?.finish()
        removeFileFromServer()
    }

    /**
     * Request for signed delete URLs of the given paths in the user's bucket.
     */
    fun getDeleteRequest(paths: ArrayList<String>): RequestService? {
        return GetFileTransferPaths(paths, user.bucket, FileTransferPathsMethod.delete)
    }

    override fun getHttpRequest(paths: ArrayList<String>): RequestService? {
        return FileDownloadRequset(paths, user.bucket)
    }

    /**
     * Request for signed GET URLs of the given paths in the user's bucket.
     */
    override fun getRequest(paths: ArrayList<String>): RequestService? {
        return GetFileTransferPaths(paths, user.bucket, FileTransferPathsMethod.get)
    }

    /**
     * True only when every part is saved; an empty part list also counts as finished.
     */
    fun isDownloadFinished(): Boolean {
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            parts.forEach {
                if (it.state != FileWorkerState.saved) {
                    return false
                }
            }
            return true
        }
    }

    override fun makePartsToReadyForDownload() {
        // When not prepared yet, the last part becomes the one to download and the parts are
        // created before the base step runs.
        if (!isPrepared) {
            partNumberForDownload = count - 1
            createParts()
        }
        super.makePartsToReadyForDownload()
    }

    /**
     * Creates the parts if needed and readies partNumberForDownload. If that is the last part, it
     * readies all parts. isPrepared is set before that call, so the override does not create parts
     * again.
     */
    override fun prepare() {
        isPreparedInProgress = true
        super.prepare()
        state = FileWorkerState.none

        if (!isPrepared || parts.count == 0) {

            createParts()
        }
        makePartToReadyForDownload(partNumberForDownload)
        isPreparedInProgress = false
        isPrepared = true
        if (partNumberForDownload == count - 1) {
            makePartsToReadyForDownload()
        }
    }

    override fun restart() {
        if (state != FileWorkerState.faild && state != FileWorkerState.cancel) {
            startTransferParts()
        }
    }

    /**
     * Streams the part's prepared request. Callbacks are ignored once the worker has failed or the
     * request was cancelled. On error a server resend is tried first, and only if none is done
     * does the part error handling run.
     */
    override fun sendRequest(part: FileWorkerPart) {
        val userId: String = user.id ?: ""
        val downloadRequest = part.downloadRequest
        Log.i(TAG, "sendRequest START for part " + part.name + " id = $userId")
        downloadRequest?.sendRequestWithStreameAsync(progress = { bytes, _, ts ->
            if (state != FileWorkerState.faild && !downloadRequest.isCancel) {
                onDownloadProgress(part, ts.toInt(), bytes.toInt())
            }
        }, completion = { _, _error, response ->
            if (state == FileWorkerState.faild || downloadRequest.isCancel) {
                return@sendRequestWithStreameAsync
            }
            _error?.let { it ->
                Log.e(TAG, "downloadRequest, error: " + part.name + " $_error!! id = $userId")
                if (!resendServerRequestIfNeeded(part)) {
                    onDownloadRequestError(part)
                }
            } ?: run {
                // Success records the transfer speed, tops progress up to the chunk length and
                // completes the part while holding this worker's monitor.
                FileWorkerTransactionController.calculateTransferSpeed(downloadRequest.requestDuration, part.fileSizeForTransfer.toDouble())
                if (part.chunkLength > 0) {
                    onDownloadProgress(part, part.chunkLength, part.chunkLength - part.progess)
                }
                synchronized(this@FileDownloadWorker) {
                    onDownloadComplete(part)
                }
            }
        })
    }

    /**
     * Does nothing for save-only or failed and cancelled workers. It prepares if needed, sets the
     * connection limit and requests signed URLs.
     */
    override fun start() {
        if (option.onlySave || state == FileWorkerState.faild || state == FileWorkerState.cancel) {
            return
        }
        if (!isPrepared) {
            prepare()
        }
        setConnectionsMaxCount()
        getSignUrls()

        // The base start runs only after the listener supplies the target path. Without an event
        // listener it never runs.
        event?.getFileUrl { url ->
            filePath = url

            createFolderIfNeed()
            super@FileDownloadWorker.start()
        }
    }

    /**
     * Walks the parts in order under the per-id lock and starts downloads while the connection
     * limit allows.
     */
    override fun startTransferParts() {
        val userId: String = user.id ?: ""
        Log.i(TAG, "startTransferParts START id = $userId")
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            Log.i(TAG, "startTransferParts START in syncronize id = $userId")
            val partsCount = parts.count
            for (index in 0 until partsCount) {
                val part = parts[index]
                // Stops at the first part when the worker has failed or was cancelled, or when the
                // part has no local file path or has failed.
                if (state == FileWorkerState.faild || state == FileWorkerState.cancel || part.filePath == "" || part.state == FileWorkerState.faild) {
                    Log.i(TAG, "startTransferParts START break part = " + part.number + " id = $userId")
                    break
                }
                // Only parts with a server path that are not finished, in progress, saved or reset
                // to none are started, such as readyForDownload.
                if (part.state != FileWorkerState.finish && part.state != FileWorkerState.inProgress && part.state != FileWorkerState.saved && part.serverPath != null && part.state != FileWorkerState.none) {
                    if (!option.onlySave && !option.onlyForPrepare) {
                        FileWorkerTransactionController.addWorker(this@FileDownloadWorker)
                    }
                    // Returning here also skips the finished check at the end of the method.
                    if (!canSendRequest()) {
                        Log.i(TAG, "startTransferParts cant send request = " + part.number + " id = $userId")
                        return
                    }

                    val filePath = part.filePath
                    val serverPath = part.serverPath!!
                    val singleFile = !option.isPartsEnable
                    part.downloadRequest = FileDownloadRequset(filePath, serverPath, singleFile)
                    part.state = FileWorkerState.inProgress
                    sendRequest(part)

                    // Stops once the connection limit is reached after sending.
                    if (!canSendRequest()) {
                        break
                    }
                }
            }
            // Completes the download when every part is already saved.
            if (isDownloadFinished()) {
                downloadFinished()
            }
        }
    }
}
