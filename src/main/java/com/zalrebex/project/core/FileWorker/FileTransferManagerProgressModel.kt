package com.zalrebex.project.core.FileWorker

/** A view that shows the progress (0..1) of a file transfer. */
interface FileTransferManagerProgressModel {
    fun onProgressChanged(progress: Double)
}
