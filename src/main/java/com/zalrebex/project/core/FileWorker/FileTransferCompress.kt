/*
 * Prepares media before upload. Images are handed to the file utilities, which write the
 * compressed copy. Videos are scheduled on the shared converter, and the calling thread then
 * blocks on a monitor until the converter's listener reports finish, failure or cancel, or until a
 * fixed deadline passes. The result is the path of the file to send.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.videoconvert.VideoConvertInfo
import com.zalrebex.project.core.utils.videoconvert.VideoConverter

import java.io.File
import java.io.IOException

private const val TAG = "FileTransferCompress"

object FileTransferCompress {

    /**
     * One monitor serves every call, but each call has its own done flag, so notifyAll may wake
     * other waiters; each of them re-checks its own flag and waits again.
     */
    private var lock = java.lang.Object()

    @Throws(IOException::class)
    fun compressImage(message: ZangiMessage, model: FileTransferBean): String {
        val filename = message.getFileName()
        return ZangiFileUtils.compressFile(MainApplication.mainContext, message, filename, model.fileUrl)
    }

    /**
     * Returns the temporary compressed path on finish, the original path on failure, and null on
     * cancel or timeout. In the first two cases it also updates message.fileSize to that file's
     * length. It blocks the calling thread.
     */
    fun compressVideoAndChangeMessageStatusToCompress(worker: FileWorker, filePath: String?, message: ZangiMessage): String? {
        var path: String? = null
        var done = false
        val info = VideoConvertInfo()
        info.cachePath = message.getTmpCompressFilePath()
        info.originalPath = filePath
        info.msg = message
        info.setListener(object : VideoConvertInfo.VideoConvertListener {
            override fun onFinish() {
                path = message.getTmpCompressFilePath()
                message.fileSize = File(path!!).length()
                synchronized(lock) {
                    done = true
                    (lock as java.lang.Object).notifyAll()
                }
            }

            override fun onFail() {
                path = filePath
                message.fileSize = File(path!!).length()
                synchronized(lock) {
                    done = true
                    (lock as java.lang.Object).notifyAll()
                }
            }

            override fun onCancel() {
                synchronized(lock) {
                    done = true
                    (lock as java.lang.Object).notifyAll()
                }
            }
        })
        // The video is opened first so that the size estimate has data to work with, and only then
        // is the conversion scheduled.
        VideoConverter.getInstance().processOpenVideo(info, filePath)
        info.estimatedSize = VideoConverter.getInstance().calculateEstimatedSize(info)
        VideoConverter.getInstance().scheduleVideoConvert(info)

        // blocks until the converter listener reports back or the timeout ends
        synchronized(lock) {
            val deadline = System.currentTimeMillis() + 45000000L
            // The loop handles wakeups meant for other calls and spurious wakeups, and each wait
            // is limited to the time left before the deadline.
            while (!done) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                (lock as java.lang.Object).wait(left)
            }
        }

        // A failed or cancelled worker is only logged; the path is still returned as it is.
        if (worker.state == FileWorkerState.faild || worker.state == FileWorkerState.cancel) {
            Log.e(TAG, "faild from compress put path to null " + worker.id)
        }
        return path
    }

    fun cancelVideoCompress(id: String) {
        VideoConverter.getInstance().cancelVideoConvertWithId(id)
    }

}
