/*
 * Transfers a file, or a byte array held in memory, as numbered parts. Each part's state is stored
 * through FileWorkerDao, and the outcome is reported through an optional event. start runs prepare
 * when needed and checks the source, the part count and the length before calling event.start;
 * subclasses supply sendRequest, startTransferParts, getRequest and getHttpRequest. getSignUrls
 * asks the server for one path per unfinished part, retries over HTTP when the first reply carries
 * neither a result nor an error, and assigns the returned paths by index. Failure and cancel both
 * go through onCancel, which cancels every live request, restores the connection and retry budgets
 * and unregisters the worker from FileWorkerTransactionController.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.Categories.count
import com.zalrebex.project.core.Categories.getLocalizedDescription
import com.zalrebex.project.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.project.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.utils.globalDelay
import com.zalrebex.project.core.utils.Log

open class FileWorker : IFileWorkerTransaction {

    lateinit var option: FileWorkerOption
    lateinit var user: FileWorkerUser
    open var count: Int = 0

    open var length: Int = 0
    var data: ByteArray? = null

    var event: FileWorkerEvent? = null
    var pathsRequest: RequestService? = null

    var isPrepared = false
    var isPreparedInProgress = false
    var isStartAfterPrepare = false

    var state: FileWorkerState = FileWorkerState.none
    var error: FileWorkerError = FileWorkerError.none

    var filePath: String? = null

    var spoildPartNumber = -1
    var notFoundPart = -1
    var firstTransferPartUploaded = false

    /**
     * Parts are indexed by list position; makePartToReadyForDownload and reloadPart both assume
     * that index equals part number.
     */
    internal var parts = arrayListOf<FileWorkerPart>()
    var partNumberForDownload = -1

    override val id: String
        get() = user.id

    /**
     * Counts the parts that getNotFinishParts still reports, not the requests currently in flight;
     * allreadyInTransactionsCount gives those.
     */
    override val transactionsCount: Int
        get() = getNotFinishParts().count

    override val maxTransactionsCount: Int
        get() = option.fileTransferConnectionsCount

    /**
     * A new request is allowed only while the in-flight requests are fewer than the controller's
     * free slots for this id, e.g. free 3 and in flight 2 gives true, while free 0 always gives
     * false.
     */
    internal fun canSendRequest(): Boolean {
        val freeCount = FileWorkerTransactionController.getFreeTransactionsCountForWorker(id)
        return allreadyInTransactionsCount() < freeCount && freeCount != 0
    }

    open fun start() {
        // Because lastError is read after this reset it is always none, so event.start fires only
        // when none of the checks below, nor prepare, called faild.
        error = FileWorkerError.none

        val lastError = error

        if (!isPrepared) {
            if (isPreparedInProgress) {
                isStartAfterPrepare = true
                Log.i(TAG, "prepare in progress return")
                return
            } else if (state == FileWorkerState.faild) {
                state = FileWorkerState.none
                return faild(FileWorkerError.request)
            } else {
                prepare()
            }
        }

        if (filePath == null && data == null) {
            faild(FileWorkerError.filePath)
            return
        }

        if (count == 0) {
            faild(FileWorkerError.cunt)
            return
        }

        if (length == 0) {
            if (option.isConversationTransfer) {
                faild(FileWorkerError.lngth)
                return
            }
        }
        if (error!!.equals(lastError)) {
            event?.start()
        }
    }

    /**
     * Only checks the user; when the user is not normal it fails and clears the in-progress flag,
     * and it never sets isPrepared itself.
     */
    open fun prepare() {
        event?.id = user.id
        if (!user.isNormalUser) {
            faild(FileWorkerError.unnormalUser)
            isPreparedInProgress = false
        }
    }

    override fun startTransaction() {
        startTransferParts()
    }

    open fun restart() {

    }

    /**
     * Does nothing once the worker is cancelled or already failed. The first error is kept, except
     * that a decrypt error can still be replaced by a later one.
     */
    fun faild(_error: FileWorkerError) {

        if (state == FileWorkerState.cancel || state == FileWorkerState.faild) {
            return
        }

        if (error == FileWorkerError.none || error == FileWorkerError.decrypt) {
            error = _error
        }

        printFaild()
        onCancel()

        // isPrepared is cleared so that the next start goes through prepare again.
        isPrepared = false
        state = FileWorkerState.faild

        if (error != FileWorkerError.none) {
            // An encrypt failure also deletes every stored part row found by key probing, so a
            // later run starts without saved parts.
            if (error == FileWorkerError.encrypt) {
                removeAllParts()
            }

            event?.faild()
        }
    }

    private fun printFaild() {
        val id = user.id ?: ""
        when (error) {
            FileWorkerError.lngth -> {
                Log.e(TAG, "file lenght is unnormal err -> length id = $id")
            }
            FileWorkerError.filePath -> {
                Log.e(TAG, "Can't find file err -> filePath id = $id")
            }
            FileWorkerError.unnormalUser -> {
                Log.e(TAG, "user information is incorrenct err -> unnormalUser id = $id")
            }
            FileWorkerError.cunt -> {
                Log.e(TAG, "parts count is incorrect err -> count id = $id")
            }
            FileWorkerError.request -> {
                Log.e(TAG, "transfer part request faild err -> request id = $id")
            }
            FileWorkerError.notFound -> {
                Log.e(TAG, "not found file err -> notFound id = $id")
            }
            FileWorkerError.encrypt -> {
                Log.e(TAG, "encrypt failed err -> encrypt id = $id")
            }
            FileWorkerError.decrypt -> {
                Log.e(TAG, "decrypt failed err -> decrypt id = $id")
            }
            else -> {
            }
        }
    }

    /**
     * The state is set before onCancel so that any faild call triggered afterwards returns early
     * instead of overwriting cancel.
     */
    open fun cancel() {
        state = FileWorkerState.cancel
        onCancel()
        event?.faild()
    }


    /**
     * parts[partNumber] throws for an out-of-range number. The part's local file is deleted and
     * its state reset to none in the database before the duplicate check, so even a rejected
     * reload leaves the part cleared.
     */
    open fun reloadPart(partNumber: Int) {
        Log.i(TAG, "reloadPart number = $partNumber id = $id")
        val part = parts[partNumber]
        removePartFile(part)

        part.state = FileWorkerState.none
        FileWorkerDao.update(part)

        // A second reload of a part that is still queued for retransfer fails the whole worker
        // with notFound rather than queuing the part twice.
        if (isPartNumberExistInReTransferArray(partNumber)) {
            Log.e(TAG, "reloadPart faild already exist $partNumber id = $id")
            return faild(FileWorkerError.notFound)
        }

        option.partsNumbersForReTransfer.add(partNumber)
    }

    internal open fun sendRequest(part: FileWorkerPart) {

    }

    /**
     * Uses one of the part's retries and resets its progress, then sends again after a
     * globalDelay. The error is checked again when the delay fires, so a failure in the meantime
     * drops the retry. Returns false when there is an error or no retries are left.
     */
    internal fun resendServerRequestIfNeeded(part: FileWorkerPart): Boolean {
        if (error == FileWorkerError.none && part.retryCountOfTransfer > 0) {
            part.retryCountOfTransfer -= 1
            part.progess = 0

            globalDelay({
                if (error == FileWorkerError.none) sendRequest(part)
            }, 1)

            return true
        }
        return false
    }

    /**
     * With parts disabled every part gets the bare remotePath as its key, so all of them share one
     * database key.
     */
    internal fun getPartKey(remotePath: String, name: String): String {
        return if (option.isPartsEnable) "$remotePath/$name" else remotePath
    }

    internal open fun finish() {
        data = null
        event?.finish()
    }

    /**
     * Relies on the numeric ordering of FileWorkerState values; an empty part list returns true.
     */
    fun isAllPartReadyForDownload(): Boolean {
        for (part in parts) {
            if (part.state.value < FileWorkerState.readyForDownload.value) {
                return false
            }
        }
        return true
    }

    internal open fun getRequest(paths: ArrayList<String>): RequestService? {
        return null
    }

    internal open fun getHttpRequest(paths: ArrayList<String>): RequestService? {
        return null
    }

    internal fun getSignUrls() {

        // A zero or negative count fails at once, before any request is built.
        if (count <= 0) {
            faild(FileWorkerError.cunt)
            return
        }

        val paths = ArrayList<String>()
        val parts = getNotFinishParts()
        val id = user.id ?: ""

        for (part in parts) {
            paths.add(part.key)
            Log.i(TAG, "paths path = ${part.key} id = $id")
        }

        // When every part already has a server path, no request is made and the transfer starts
        // directly.
        if (paths.count == 0) {
            Log.e(TAG, "paths count = 0 id = $id")
            return startTransferParts()
        }

        pathsRequest = getRequest(paths)
        pathsRequest?.sendRequestAsync { responseObject, error, _ ->
            var serverArray = responseObject as? ArrayList<String>
            this@FileWorker.pathsRequest = null

            // A reply with neither an error nor a string list is not treated as a failure here;
            // the same paths are retried over HTTP after a globalDelay.
            if (error != null || serverArray != null) {
                getRequestResponse(serverArray, error, parts)
            } else {
                globalDelay({
                    getSignUrlHttp(paths, parts)
                }, 2)
            }
        }
    }

    private fun getRequestResponse(serverArray: ArrayList<String>?, error: Error?, parts: ArrayList<FileWorkerPart>) {
        pathsRequest = null
        val id = user.id ?: ""
        if (error != null) {
            Log.e(TAG, "uploadRequest, error: ${error.getLocalizedDescription()} id = $id")
            faild(FileWorkerError.request)
        } else if (serverArray != null) {
            // Paths are matched to parts by position, so a length mismatch fails the worker with
            // the count error instead of mislabelling parts.
            if (serverArray.count != parts.count) {
                Log.e(TAG, "faild server array count != parts count id = $id")
                faild(FileWorkerError.cunt)
                return
            }

            for (index in 0..(serverArray.count - 1)) {
                parts[index].serverPath = serverArray[index]
            }
            startTransferParts()
            // The state becomes finish only if startTransferParts did not fail or cancel the
            // worker.
            if (state != FileWorkerState.faild && state != FileWorkerState.cancel) {
                state = FileWorkerState.finish
            }
        }
    }

    private fun getSignUrlHttp(paths: ArrayList<String>, parts: ArrayList<FileWorkerPart>) {
        pathsRequest = getHttpRequest(paths)
        pathsRequest?.sendRequestAsync { responseObject, error, _ ->
            var serverArray = responseObject as? ArrayList<String>
            pathsRequest = null
            // Unlike getSignUrls this is the last attempt, so an unusable reply fails the worker
            // with a request error.
            if (error != null || serverArray != null) {
                getRequestResponse(serverArray, error, parts)
            } else {
                val id = user.id ?: ""
                Log.e(TAG, "RESPONSE OBJECT IS INCORRECT FORMAT id = $id")
                faild(FileWorkerError.request)
            }
        }
    }

    /**
     * First lowers the connection limit by one and clamps it to the requests in flight, e.g. limit
     * 4, minimum 1 and 2 in flight gives 3, then 2. Only at the minimum does it spend a retry and
     * restart the part transfers; isStopTransfer reports when both are used up.
     */
    internal fun decrementMaxCountOrRetryCount() {
        val id = user.id ?: ""
        if (option.fileTransferConnectionsCount > FileWorkerOption.minConnections) {
            option.fileTransferConnectionsCount = option.fileTransferConnectionsCount - 1
            correctConnectionsCountWithCompletedParts()
            Log.i(TAG, "option file transfer connections count is ${option.fileTransferConnectionsCount} id = $id")
        } else {
            option.retryCount -= 1
            Log.i(TAG, "option recount is ${option.retryCount} id = $id")
            startTransferParts()
        }
    }

    internal open fun startTransferParts() {

    }

    open fun onCancel() {
        for (part in parts) {
            part.uploadRequest?.cancelRequest()
            part.downloadRequest?.cancelRequest()
            part.uploadRequest = null
            part.downloadRequest = null
            part.progess = 0
        }
        pathsRequest?.cancelRequest()

        // Restores the budgets to the FileWorkerOption defaults, so a restarted worker does not
        // inherit limits that were reduced by earlier errors.
        option.fileTransferConnectionsCount = FileWorkerOption.fileTransferConnectionsCount
        option.retryCount = FileWorkerOption.retryCount

        FileWorkerTransactionController.removeWorker(this)

    }

    internal fun deleteParts() {
        for (part in parts) {
            FileWorkerDao.delete(part.key)
        }
    }

    /**
     * Builds keys for part numbers 0, 1, 2 and so on from fresh parts and deletes each stored row.
     * It stops at the first number with no stored row, so parts after a gap are left in the
     * database.
     */
    fun removeAllParts() {

        var i = 0
        while (true) {
            val part = FileWorkerPart()
            part.number = i
            part.key = getPartKey(user.remotePath, part.name)
            val array = FileWorkerDao.getByKey(part.key)
            if (array.count <= 0) {
                break
            }
            FileWorkerDao.delete(part.key)
            i += 1
        }
    }

    fun removeAllPartsFromDB() {
        for (part in parts) {
            FileWorkerDao.delete(part.key)
        }
    }

    /**
     * Caps the connection limit at the number of parts, e.g. a default of 4 with 2 parts gives 2,
     * and leaves it unchanged otherwise.
     */
    internal fun setConnectionsMaxCount() {
        if (parts.count < FileWorkerOption.fileTransferConnectionsCount) {
            option.fileTransferConnectionsCount = parts.count
        }
    }

    fun makePartToReadyForDownload(number: Int) {
        val mParts = parts
        if (number < 0 || parts.count <= number) {
            return
        }

        val part = mParts[number]

        // Only a part still in state none is promoted; parts already further along keep their
        // state, and the number check guards against list index and part number disagreeing.
        if (part.number == number && part.state == FileWorkerState.none) {
            Log.i(TAG, "make parts to ready id = $id -> number = ${part!!.number}")
            part.state = FileWorkerState.readyForDownload
            FileWorkerDao.update(part)
        }
    }

    open fun makePartsToReadyForDownload() {
        for (index in 0..(parts.count - 1)) {
            makePartToReadyForDownload(index)
        }
    }

    private fun correctConnectionsCountWithCompletedParts() {
        val inProgress = allreadyInTransactionsCount()
        if (option.fileTransferConnectionsCount > inProgress) {
            option.fileTransferConnectionsCount = inProgress
        }
    }

    internal fun removePartFile(part: FileWorkerPart) {
        ZFileManager.removeFile(part.filePath)
    }

    override fun allreadyInTransactionsCount(): Int {
        var i = 0
        for (index in 0 until parts.count) {
            val part = parts[index]
            if (part.uploadRequest != null || part.downloadRequest != null) {
                i += 1
            }
        }
        return i
    }

    /**
     * Besides parts that are neither finish nor saved, finished parts with no server path are
     * included, so getSignUrls requests paths for them too. The list is built under a lock shared
     * per id.
     */
    fun getNotFinishParts(): ArrayList<FileWorkerPart> {
        val arrayList = ArrayList<FileWorkerPart>()
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            for (part in parts) {
                if ((part.state != FileWorkerState.finish && part.state != FileWorkerState.saved)
                        || (part.state == FileWorkerState.finish && part.serverPath == null)) {
                    arrayList.add(part)
                }
            }
        }

        return arrayList

    }

    /**
     * The database rows are removed before parts is cleared, because removeAllPartsFromDB deletes
     * only the keys found in that list.
     */
    fun reset() {
        state = FileWorkerState.none
        removeAllPartsFromDB()
        isPrepared = false
        parts.clear()
    }

    internal fun isStopTransfer(): Boolean {
        // True only when the connection limit is at or below the minimum and no retries remain.
        return (option.fileTransferConnectionsCount <= FileWorkerOption.minConnections && option.retryCount == 0)
    }

    fun removeFromReTransferArray(number: Int) {
        val count = option.partsNumbersForReTransfer.count
        if (count < 0) {
            return
        }
        for (index in 0..(count - 1)) {
            if (option.partsNumbersForReTransfer[index] == number) {
                option.partsNumbersForReTransfer.removeAt(index)
                break
            }
        }
    }

    fun isPartNumberExistInReTransferArray(number: Int): Boolean {
        for (mNumber in option.partsNumbersForReTransfer) {
            if (mNumber == number) {
                return true
            }
        }
        return false
    }

    /**
     * Each part adds its progress minus chunkAndEncryptSizeDelta, clamped at zero, e.g. progress
     * 100 with delta 16 adds 84, while progress 10 with delta 16 adds 0.
     */
    internal open fun calculateTotalTransferBytes(): Int {
        var summ: Int = 0
        for (part in parts) {
            var partBytes: Int = (part.progess - part.chunkAndEncryptSizeDelta)
            if (partBytes < 0) partBytes = 0
            summ += partBytes
        }
        Log.i(TAG, "test -> ${summ}, ${length}")
        return summ
    }

    /**
     * Two workers are equal when their user ids are equal, whatever their state or parts.
     */
    override fun equals(other: Any?): Boolean {
        var equal = false
        if (other != null) {
            val worker = other as? FileWorker
            if (worker != null) {
                equal = worker.user.id.equals(user.id)
            }
        }
        return equal
    }

    fun getTreatmentBytes(): Int {
        return calculateTotalTransferBytes()
    }

    companion object {
        internal const val TAG = "FileWorker"

        /**
         * Reads from the database rather than from memory, and sums fileSizeForTransfer only over
         * parts in state finish, so parts in state saved are not counted.
         */
        fun getCompletedPartsSize(id: String): Int {
            var summ = 0
            val parts = FileWorkerDao.getByLikeId(id)
            for (part in parts) {
                if (part.state == FileWorkerState.finish) {
                    summ += part.fileSizeForTransfer
                }
            }
            return summ
        }
    }
}
