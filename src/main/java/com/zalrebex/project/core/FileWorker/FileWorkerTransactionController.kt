/*
 * Shares a pool of transfer connections among workers that each want several parallel
 * transactions. addWorker either gives a worker a slot share in the active list or parks it in a
 * waiting map. removeTransaction and removeWorker free slots, then call startNextWorker, which
 * grows active shares before promoting waiting workers. Public methods lock on this object, and
 * the private helpers rely on that lock being held.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncTransferThread
import com.zalrebex.project.core.utils.toKb

private const val TAG = "FileWorkerTransactionController"

object FileWorkerTransactionController {

    private val isLogEnabled = false
    /**
     * Keyed by worker id, so HashMap order, not arrival order, decides which waiting worker is
     * promoted first.
     */
    private val waitingWorkers = HashMap<String, FileWorkerTransactionModel>()
    private val activeWorkers = ArrayList<FileWorkerTransactionModel>()
    /**
     * 0 means nothing has been measured since the pool last went idle, and only then does
     * calculateTransferSpeed store a value.
     */
    private var _transferSpeed:Long = 0

    private val transferSpeed : Long
    get() {
        return _transferSpeed
    }

    private fun isExistWorker(id:String):Boolean {
        return (getTransactionModelById(id) != null)
    }

    private fun isActiveWorker(id:String):Boolean {
        return (getActiveWorkerModel(id) != null)
    }

    /**
     * Registers the model without starting it, and caps its share at its own transaction total.
     */
    private fun addWorkerModel(model:FileWorkerTransactionModel) {
        val count = getFreeTransactionsCount()
        if (isLogEnabled) Log.i(TAG, "freeTransactionsCount = $count")
        if (count == 0) {
            waitingWorkers[model.worker.id] = model
            return
        }
        setUsedTransactionsCountForWorker(model, count)
        activeWorkers.add(model)
    }

    /**
     * For example, 3 free slots with 5 transactions gives 3, and 6 free slots with 2 transactions
     * gives 2.
     */
    private fun setUsedTransactionsCountForWorker(model:FileWorkerTransactionModel, count:Int) {
        if (count > model.allTransactionsCount) {
            model.usedTransactionsCount = model.allTransactionsCount
        } else {
            model.usedTransactionsCount = count
        }
        if (isLogEnabled) Log.i(TAG, "usedTransactionsCount = ${model.usedTransactionsCount} id = ${model.worker.id}")
    }

    private fun getTransactionModelById(id:String):FileWorkerTransactionModel? {
        return getActiveWorkerModel(id) ?: waitingWorkers[id]
    }

    private fun getActiveWorkerModel(id:String):FileWorkerTransactionModel? {
        activeWorkers.forEach {
            if (it.worker.id == id) {
                return it
            }
        }
        return null
    }

    private fun removeFromActiveWorkers(id:String) {
        for ((i, worker) in activeWorkers.withIndex()) {
            if (worker.worker.id == id) {
                activeWorkers.removeAt(i)
                return
            }
        }
    }

    /**
     * Capacity minus every active share; the result is not clamped at zero.
     */
    private fun getFreeTransactionsCount():Int {
        var count = FileWorkerOption.fileTransferConnectionsCount
        // A known slow connection is limited to a single transaction
        if (transferSpeed < FileWorkerOption.transferSpeedForStartTransferWithParts && transferSpeed > -1) {
            // Speed 0, the value before any measurement, also falls in this range when the
            // threshold is positive.
            count = 1
        }
        activeWorkers.forEach {
            count -= it.usedTransactionsCount
        }
        return count
    }

    private fun setTransferSpeed(speed: Long) {
        _transferSpeed = speed
        Log.i(TAG, "transfer speed = $_transferSpeed")
    }

    /**
     * With capacity 4, active A (share 1 of 3) sees 3 free, is offered 4, and is capped to 3.
     * Waiting B (2 transactions) then gets the last slot, and the loop stops.
     */
    private fun startNextWorker() {
        var count = getFreeTransactionsCount()
        if (isLogEnabled) Log.i(TAG, "freeTransactionsCount = $count")
        if (count == 0) {
            return
        }
        activeWorkers.forEach {
            // Adding back the worker's own share lets it grow into freed slots; each visited
            // active worker is started again.
            count = getFreeTransactionsCount() + it.usedTransactionsCount
            setUsedTransactionsCountForWorker(it, count)
            asyncTransferThread {
                it.worker.startTransaction()
            }
            if (getFreeTransactionsCount() == 0) {
                return
            }
        }
        // Removal waits until after the loop, because removing from a HashMap while iterating it
        // throws ConcurrentModificationException.
        val keyList = ArrayList<FileWorkerTransactionModel>()
        for (key in waitingWorkers) {
            val it = key.value
            addWorkerModel(it)

            asyncTransferThread {
                it.worker.startTransaction()
            }
            keyList.add(it)
            if (getFreeTransactionsCount() == 0) {
                break
            }
        }

        removeModelsFromWatingWorkers(keyList)
    }

    private fun removeModelsFromWatingWorkers(models:ArrayList<FileWorkerTransactionModel>) {
        models.forEach {
            waitingWorkers.remove(it.worker.id)
        }
    }

    /**
     * Returns 0 for a waiting worker even if this call promotes it, so the worker must ask again.
     */
    fun getFreeTransactionsCountForWorker(id:String):Int {
        synchronized(this) {
            if (waitingWorkers[id] == null) {
                val activeWorkerModel = getActiveWorkerModel(id) ?: return 0
                val maxTransactionsCount = activeWorkerModel.worker.maxTransactionsCount
                var count = maxTransactionsCount
                if (activeWorkerModel.usedTransactionsCount < maxTransactionsCount) {
                    count = activeWorkerModel.usedTransactionsCount
                }
                return count
            } else {
                if (activeWorkers.size == 0) {
                    startNextWorker()
                }
            }
            return 0
        }
    }

    /**
     * Resetting the speed once idle lets the next calculateTransferSpeed call measure again.
     */
    fun removeWorker(worker: IFileWorkerTransaction) {
        synchronized(this)  {
            waitingWorkers.remove(worker.id)
            removeFromActiveWorkers(worker.id)
            startNextWorker()
            if (waitingWorkers.size == 0 && activeWorkers.size == 0) {
                setTransferSpeed(0)
            }
        }
    }

    /**
     * For example, a total of 3 with a share of 3 becomes 2 and 2, which frees a slot for
     * startNextWorker.
     */
    fun removeTransaction(id: String) {
        synchronized(this) {
            val model = getTransactionModelById(id)
            if (model != null) {

                if (model.allTransactionsCount == 1) {
                    removeFromActiveWorkers(id)
                } else {
                    model.allTransactionsCount--
                    if (model.allTransactionsCount < model.usedTransactionsCount) {
                        model.usedTransactionsCount = model.allTransactionsCount
                    }
                }
            }
            startNextWorker()
        }
    }

    /**
     * A known id is ignored.
     */
    fun addWorker(worker: IFileWorkerTransaction) {
        synchronized(this) {
            if (!isExistWorker(worker.id)) {
                if (isLogEnabled) Log.i(TAG, "add worker ${worker.id}")
                val model = FileWorkerTransactionModel()
                model.worker = worker
                model.allTransactionsCount = worker.transactionsCount
                addWorkerModel(model)
            }
        }
    }

    /**
     * time is divided by 1000, so it is read as milliseconds: 500 from toKb over 2000 yields 250.
     */
    fun calculateTransferSpeed(time:Long, size:Double) {
        synchronized(this) {
            if (transferSpeed != 0L) {
                return
            }
            setTransferSpeed((size.toKb() / (time.toDouble() / 1000)).toLong())
        }
    }
}
