/*
 * Keeps a process-wide table of transfer progress keyed by id. Each entry is a
 * FileTransferManagerProgress that holds a progress value and an optional delegate. Reads and
 * changes to the map happen under a lock on this object, but the entry's progress is written after
 * the lock is released. Ids with no entry read as 1.0, so they look finished rather than unknown.
 */
package com.zalrebex.project.core.FileWorker

object FileTransferProgress {

    private val progresses: HashMap<String, FileTransferManagerProgress> = HashMap<String, FileTransferManagerProgress>()

    fun getProgress(id: String?): Double {
        if (id == null) {
            // A null id reports 1.0, which is the same value as a completed transfer.
            return 1.0
        }
        var progress = 1.0
        synchronized(this) {
            val managerProgress = progresses[id] ?: return progress
            progress = managerProgress.progress
        }
        return progress

    }

    fun ressetProgress(id: String) {
        val model: FileTransferManagerProgress
        synchronized(this) {
            // The entry is created on demand, so a reset or a setProgress for a new id also
            // registers that id.
            model = progresses[id] ?: FileTransferManagerProgress().also {
                progresses[id] = it
            }
        }
        // Resetting writes the backing field _progress, while setProgress assigns the progress
        // property.
        model._progress = 0.0

    }

    fun addProgressModel(id: String?, delegate: FileTransferManagerProgressModel?) {
        if (id == null) {
            return
        }
        synchronized(this) {
            var model = progresses.get(id)
            // A missing entry is created, so a delegate can be attached before any progress is
            // reported.
            if (model == null) {
                model = FileTransferManagerProgress()
            }
            model.model = delegate
            progresses[id] = model
        }

    }

    fun removeProgressModel(id: String?) {
        if (id == null) {
            return
        }
        synchronized(this) {
            val model = progresses[id] ?: return
            // Only the delegate is detached. The entry and its progress stay readable until
            // removeProgress is called.
            model.model = null
        }
    }

    fun setProgress(id: String, progress: Double) {
        val model: FileTransferManagerProgress
        synchronized(this) {
            model = progresses[id] ?: FileTransferManagerProgress().also {
                progresses[id] = it
            }
        }
        model.progress = progress
    }

    fun removeProgress(id: String?) {
        if (id == null) {
            return
        }
        synchronized(this) {
            progresses.remove(id)
        }
    }

    fun removeAllProgresses() {
        synchronized(this) {
            progresses.clear()
        }
    }
}
