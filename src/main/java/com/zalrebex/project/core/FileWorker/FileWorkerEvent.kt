/*
 * Collects the callbacks registered for one transfer and forwards each transfer event to them,
 * tagged with this object's id. Progress goes to every block in a list. Part completion, lifecycle
 * events, data and file path requests each go to one optional block. Events fired while a block is
 * unset, or after resset, are dropped, getData yields null and getFileUrl completes with null.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.FileWorker.DataBase.FileWorkerPart

class FileWorkerEvent {
    /**
     * Several progress listeners can be registered; they are called in the order they were added.
     */
    var progressBlocks: ArrayList<(id: String, done: Int, total: Int) -> Unit>
    var partCompletitionBlock: ((id:String, part: FileWorkerPart) -> Unit)?
    var eventBlock: ((id:String, event:FileWorkerEventType) -> Unit)?
    var dataBlock: ((id:String) -> ByteArray?)?
    var filePathBlock: ((id:String, completiotion : (filePath : String?) -> Unit)-> Unit)?

    var id: String = ""

    init {
        progressBlocks = ArrayList()
        partCompletitionBlock = null
        eventBlock = null
        dataBlock = null
        filePathBlock = null
    }

    fun addProgress(block: (id: String, done: Int, total: Int) -> Unit) {
        progressBlocks.add(block)
    }

    fun progress(done: Int, total: Int) {
        for (block in progressBlocks) {
            block(id, done, total)
        }
    }

    fun partTransferComplete(part: FileWorkerPart) {
        partCompletitionBlock?.invoke(id, part)
    }

    fun finish() {
        eventBlock?.invoke(id, FileWorkerEventType.finish)
    }

    fun faild() {
        eventBlock?.invoke(id, FileWorkerEventType.faild)
    }

    fun start() {
        eventBlock?.invoke(id, FileWorkerEventType.start)
    }


    fun onFirstPartUploaded() {
        eventBlock?.invoke(id, FileWorkerEventType.firstPart)
    }

    fun faildPart() {
        eventBlock?.invoke(id, FileWorkerEventType.faildPart)
    }

    fun getData(): ByteArray? {
        return dataBlock?.invoke(id)
    }

    /**
     * Clears every callback, so later events go nowhere until blocks are set again; id is kept.
     */
    fun resset() {
        progressBlocks = ArrayList()
        partCompletitionBlock = null
        eventBlock = null
        dataBlock = null
        filePathBlock = null
    }

    fun getFileUrl(completion: (filePath: String?) -> Unit) {
        if (filePathBlock == null) {
            completion(null)
            return
        }

        // The completion is passed on, and the path block decides when and with which path to call
        // it.
        filePathBlock!!(id, completion)
    }
}
