/*
 * Schedules upload and download workers, keyed by user id, across an active map capped at
 * maxWorkersCount and a pending map. A new worker either starts, waits in pending, or is only
 * prepared or saved, depending on its options and the global lock. A repeated request for a known
 * id restarts the existing worker at the new part position. Completion or removal frees a slot and
 * promotes one pending worker. A one-second timer, refreshed by calls and progress events, cancels
 * or fails prepared workers once no activity is seen for timerTimeOut.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.Categories.count
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "ZFileWorkerManager"

/**
 * Worker manager manage workers for download and upload
 */
object ZFileWorkerManager {
    /********************* Worker conteiners *********************/
    private val workers     = ConcurrentHashMap<String, FileWorker>()
    /**
     * Holds workers waiting for a slot, plus workers kept only for preparing or saving. It uses
     * the same user-id keys as workers.
     */
    private val pendingWorkers = ConcurrentHashMap<String, FileWorker>()
    /********************* Timer conteiners *********************/
    private var timer: Timer? = null
    /**
     * Guards creation and teardown of timer.
     */
    private var timerSyncObj: Any = Any()
    /**
     * Time of the last refresh in ms. Idle time is measured from this value, not from when the
     * timer started.
     */
    private var activityTime: Long = 0

    /********************* Logic    *********************/

    private fun cancelWorker(worker: FileWorker, status: MessageTransferStatus) {
        // Maps a status to an outcome: transferCancel cancels the worker,
        // transferFaildByEncryption fails it with encrypt, and any other status, such as
        // transferFailed, fails it with close.
        if (status == MessageTransferStatus.transferCancel) {
            Log.e(TAG, "cancel worker id = ${worker.id}")
            worker.cancel()
        } else if(status == MessageTransferStatus.transferFaildByEncryption) {
            Log.e(TAG, "faild worker id = ${worker.id} encrypt")
            worker.faild(FileWorkerError.encrypt)
        } else {
            Log.e(TAG, "faild worker id = ${worker.id} close")
            worker.faild(FileWorkerError.close)
        }
    }

    private fun cancelWorkerFromTimer(worker: FileWorker){
        // On timeout, downloads are cancelled, while every other worker kind is failed with close.
        if (worker is FileDownloadWorker) {
            cancelWorker(worker, MessageTransferStatus.transferCancel)
        } else {
            cancelWorker(worker, MessageTransferStatus.transferFailed)
        }
    }

    /**
     * Skips keys whose entry vanished, prepare-only or save-only workers, and unprepared workers.
     * If an exception is thrown, the walk restarts from the first key.
     */
    private fun cancelWorkersFromTimer(workersMap: ConcurrentHashMap<String, FileWorker>): Unit = try {
        for (key in workersMap.keys) {
            val worker = workersMap[key]
            if (worker == null) {
                continue
            }

            if ((worker.option.onlyForPrepare || worker.option.onlySave)) {
                continue
            }

            if (worker.isPrepared) {
                cancelWorkerFromTimer(worker)
            }
        }
    } catch (ex: Exception) {
        cancelWorkersFromTimer(workersMap)
    }

    /**
     * True once more than timerTimeOut ms have passed since the last refreashTimer call.
     */
    private fun isTimeOut(): Boolean = (System.currentTimeMillis() - activityTime) > FileWorkerOption.timerTimeOut

    /**
     * Runs every second on the timer thread and does nothing until the idle window passes. It then
     * stops the timer, so a later refresh can create a new one, and moves the cancelling to a
     * background thread.
     */
    internal fun onTimerFired() {
        if (!isTimeOut()) return

        Log.i(TAG, "on timer fired")
        invalidateTimer()

        // With both maps empty there is nothing to time out, and the timer stays stopped until the
        // next refresh.
        if (ZFileWorkerManager.pendingWorkers.count == 0 && ZFileWorkerManager.workers.count == 0) {
            Log.i(TAG, "on timer fired don't have workers")
            return
        }

        asyncThread { stopTransferFromTimer() }
    }

    /**
     * Clearing the field to null is what lets refreashTimer schedule a new timer.
     */
    private fun invalidateTimer() = synchronized(timerSyncObj) {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    /**
     * Registers a prepare-only worker as pending, then prepares it only if both maps, counting
     * this worker, hold fewer than maxWorkersCount. For example, with a max of 3 and two already
     * pending, the count reaches 3 and preparation is skipped. A worker that fails to prepare is
     * removed from pending.
     */
    private fun prepareNewWorker(worker: FileWorker) {
        ZFileWorkerManager.pendingWorkers[worker.user.id] = worker

        val workersCount = ZFileWorkerManager.workers.count
        if (workersCount >= FileWorkerOption.maxWorkersCount ||
                ZFileWorkerManager.pendingWorkers.count >= FileWorkerOption.maxWorkersCount) {
            return
        }

        worker.prepare()

        if (!worker.isPrepared) {
            ZFileWorkerManager.pendingWorkers.remove(worker.user.id)
        }
    }

    /**
     * A save-only worker is always kept pending and prepared, and its own part number decides
     * which parts are marked ready.
     */
    private fun prepareSpoildWorker(worker: FileWorker){
        ZFileWorkerManager.pendingWorkers[worker.user.id] = worker

        worker.prepare()
        makePartsReadyForWork(worker, worker)
    }

    private fun startNewWorker(worker: FileWorker) {
        // Prepare-only and save-only options take priority. Otherwise the worker starts if the
        // active map has room and transfers are unlocked, and waits in pending if not.
        when {
            worker.option.onlyForPrepare -> {
                Log.i(TAG, "prepareNewWorker -> id = ${worker.id}")
                prepareNewWorker(worker)
            }
            worker.option.onlySave -> {
                Log.i(TAG, "prepareSpoildWorker -> id = ${worker.id}")
                prepareSpoildWorker(worker)
            }
            else -> run {
                val workersCount = ZFileWorkerManager.workers.count
                if (workersCount >= FileWorkerOption.maxWorkersCount) {
                    Log.i(TAG, "add to pendings worker -> id = ${worker.id}")
                    ZFileWorkerManager.pendingWorkers[worker.user.id] = worker
                } else {
                    if (lockAllTransfers) {
                        Log.i(TAG, "add to pendings worker -> id = ${worker.id}")
                        ZFileWorkerManager.pendingWorkers[worker.user.id] = worker
                        Log.i(TAG, "startNewWorker -> transfer is lock return")
                        return
                    }

                    Log.i(TAG, "startWorker -> id = ${worker.id}")
                    // A worker already in the faild state is still prepared and started, but is
                    // not stored in workers.
                    if (worker.state != FileWorkerState.faild) {
                        ZFileWorkerManager.workers[worker.user.id] = worker
                    }

                    worker.prepare()
                    startWorker(worker)
                }
            }
        }
    }

    /**
     * Reuses the active worker for a repeated request. The new request's part number chooses which
     * parts become ready, and its start part replaces the old one before the restart.
     */
    private fun restartWorker(worker: FileWorker, newWorker: FileWorker){
        Log.i(TAG, "restartWorker -> id = ${newWorker.id}")
        makePartsReadyForWork(worker, newWorker)
        worker.option.startPart = newWorker.option.startPart

        if (!worker.isPrepared) {
            worker.prepare()
        }
        worker.restart()
    }

    /**
     * Applies the same part handling to a pending worker. A request that is not save-only clears
     * both options so the pending scan can pick this worker, then promotes at most one pending
     * worker, which need not be this one.
     */
    private fun restartPendingWorker(oldWorker: FileWorker, newWorker: FileWorker){
        Log.i(TAG, "restartPendingWorker -> id = ${newWorker.id}")
        makePartsReadyForWork(oldWorker, newWorker)
        oldWorker.option.startPart = newWorker.option.startPart

        if (!newWorker.option.onlySave) {
            Log.i(TAG, "startFromPendingWorkers -> id = ${newWorker.id}")
            oldWorker.option.onlySave = false
            oldWorker.option.onlyForPrepare = false
            startFromPendingWorkers()
        }
    }

    /**
     * If the requested part equals count - 1, all parts are reset, unless the part is -1 (count
     * 0), in which case nothing happens. Any other number resets only that part. For example, with
     * count 5, part 4 resets all parts and part 2 resets only part 2.
     */
    private fun makePartsReadyForWork(worker: FileWorker, newWorker: FileWorker) {
        if (newWorker.partNumberForDownload == newWorker.count - 1) {
            if (newWorker.partNumberForDownload != -1) {
                Log.i(TAG, "make all parts ready id = ${worker.id}")
                worker.makePartsToReadyForDownload()
            }
        } else {
            worker.makePartToReadyForDownload(newWorker.partNumberForDownload)
        }
    }

    /**
     * The progress listener is added to the passed worker, but the worker started is the one
     * stored in workers under worker.id. Nothing starts if that key is absent.
     */
    private fun startWorker(worker: FileWorker) {
        val realWorker = ZFileWorkerManager.workers[worker.id]
        // any progress counts as activity and keeps the timeout timer from firing
        worker.event?.addProgress { _, _, _ ->
            refreashTimer()
        }
        realWorker?.start()
    }

    /**
     * Promotes at most one pending worker that is neither prepare-only nor save-only, in map
     * iteration order. It does so only while a slot is free and transfers are unlocked.
     */
    private fun startFromPendingWorkers(){
        if(workers.count >= FileWorkerOption.maxWorkersCount) {
            Log.i(TAG, "startFromPendingWorkers -> return")
            return
        }

        if(lockAllTransfers){
            Log.i(TAG, "startFromPendingWorkers -> transfer is lock return")
            return
        }

        for ((key, value) in pendingWorkers){
            if (!value.option.onlySave && !value.option.onlyForPrepare) {
                Log.i(TAG, "startFromPendingWorkers -> start worker ${value.id}")
                if (value.state != FileWorkerState.faild) {
                    workers[value.user.id] = value
                }
                if (!value.isPrepared) {
                    value.prepare()
                }
                startWorker(value)
                // Removing during ConcurrentHashMap iteration is permitted, and the return ends
                // the scan right after.
                pendingWorkers.remove(key)
                return
            }
        }
    }

    internal fun stopTransferFromTimer() {
        // While transfers are locked, pending workers are left alone so they can start after
        // unlock; active workers are always checked.
        if(!lockAllTransfers) {
            cancelWorkersFromTimer(ZFileWorkerManager.pendingWorkers)
        }
        cancelWorkersFromTimer(ZFileWorkerManager.workers)
    }

    fun refreashTimer() {
        // Every call counts as activity. The null check is repeated under the lock on the main
        // thread, so concurrent calls create one timer. It fires immediately and then every 1000
        // ms.
        activityTime = System.currentTimeMillis()
        if (timer != null) return

        mainThread {
            synchronized(timerSyncObj) {
                if (timer == null) {
                    timer = Timer()
                    timer?.schedule(object : TimerTask() {
                        override fun run() {
                            onTimerFired()
                        }
                    }, 0, 1000L)
                }
            }
        }
    }

    /**
     * Refreshes activity, then restarts the worker already held under the same user id, looking in
     * active workers before pending ones. If neither map holds one, the worker is started as new.
     */
    fun startFileWorker(worker: FileWorker) {
        refreashTimer()

        var currentWorker = ZFileWorkerManager.workers[worker.user.id]
        if (currentWorker != null) {
            restartWorker(currentWorker, worker)
        } else {
            currentWorker = ZFileWorkerManager.pendingWorkers[worker.user.id]
            if (currentWorker != null) {
                restartPendingWorker(currentWorker, worker)
            }
        }

        if (currentWorker == null) {
            startNewWorker(worker)
        }
    }

    /**
     * Uses the object's own monitor, the same one that fileWorkerCompleted and stopFileManager
     * lock, so concurrent starts run one at a time.
     */
    @Synchronized
    fun startFileWorkerSync(worker: FileWorker) {
        startFileWorker(worker)
    }

    /**
     * Fails the worker with no error and drops it. Only removal from the active map promotes a
     * pending worker.
     */
    fun removeFileWorker(id: String) {
        var worker = ZFileWorkerManager.workers[id]
        if (worker != null) {
            worker.faild(FileWorkerError.none)
            ZFileWorkerManager.workers.remove(id)
            ZFileWorkerManager.pendingWorkers.remove(id)
            startFromPendingWorkers()
        } else {
            worker = ZFileWorkerManager.pendingWorkers[id]
            if (worker != null) {
                worker.faild(FileWorkerError.none)
                ZFileWorkerManager.pendingWorkers.remove(id)
            }
        }
    }

    /**
     * Clears the worker's parts and removes it from both maps, then fills the freed slot and
     * refreshes activity so idle time counts from completion.
     */
    fun fileWorkerCompleted(id: String) {
        Log.i(TAG, "fileWorkerCompleted -> $id")
        val worker = getWorker(id)
        worker?.onCancel()
        worker?.removeAllParts()

        synchronized(this) {
            ZFileWorkerManager.workers.remove(id)
            ZFileWorkerManager.pendingWorkers.remove(id)
        }

        startFromPendingWorkers()
        refreashTimer()
    }

    /**
     * If an id is in both maps, the pending entry wins.
     */
    fun getWorker(id: String): FileWorker? {
        val worker = ZFileWorkerManager.pendingWorkers[id]
        return worker ?: ZFileWorkerManager.workers[id]
    }

    /**
     * Fails every worker with close but leaves both maps unchanged.
     */
    fun stopFileManager() = synchronized(this) {
        for ((_, value) in ZFileWorkerManager.pendingWorkers) {
            cancelWorker(value, MessageTransferStatus.transferFailed)
        }

        for ((_, value) in ZFileWorkerManager.workers) {
            cancelWorker(value, MessageTransferStatus.transferFailed)
        }
    }

    /**
     * Pending workers are searched first, and only the first key match is handled.
     */
    fun cancelTransfer(id: String, state: MessageTransferStatus) {
        for ((key, value) in ZFileWorkerManager.pendingWorkers) {
            if (key == id) {
                cancelWorker(value, state)
                return
            }
        }

        for ((key, value) in ZFileWorkerManager.workers) {
            if (key == id) {
                cancelWorker(value, state)
                return
            }
        }
    }

    fun connectionChanged() {
        // Prepares any unprepared active worker and calls start on every active worker. Pending
        // workers are not touched.
        if (workers.count > 0) {
            for ((_, value) in ZFileWorkerManager.workers) {
                if (value is FileWorker) {
                    if (!value.isPrepared) {
                        value.prepare()
                    }
                    value.start()
                }
            }
        }
    }

    /**
     * Backing field for lockAllTransfers, whose setter adds a side effect.
     */
    private var _lockAllTransfers: Boolean = false
    var lockAllTransfers: Boolean
        set(newValue) {
            // Only a change to false releases queued workers, on a background thread. Setting true
            // just records the lock.
            if ((_lockAllTransfers != newValue) && !newValue) {
                _lockAllTransfers = newValue
                asyncThread { startFromPendingWorkers() }
            } else {
                _lockAllTransfers = newValue
            }
        }
        get() = _lockAllTransfers
}
