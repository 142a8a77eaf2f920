/*
 * Tracks a transfer's progress, accepting only increases and passing them to the attached model no
 * more than once per second.
 */
package com.zalrebex.project.core.FileWorker

internal class FileTransferManagerProgress {
    var model: FileTransferManagerProgressModel? = null
    var _progress: Double = 0.0
    private var progressTime = System.currentTimeMillis()

    var progress: Double
        get() {
            return _progress
        }
        set(value) {
            // Values that are not larger are dropped. An increase inside the one-second window is
            // stored but not reported, and the first report waits at least one second after
            // construction.
            if (_progress < value) {
                _progress = value
                if (canSendProgress()) {
                    model?.onProgressChanged(progress)
                    progressTime = System.currentTimeMillis()
                }
            }
        }

    fun canSendProgress(): Boolean {
        if (System.currentTimeMillis() - progressTime > 1000) {
            return true
        } else {
            return false
        }
    }
}
