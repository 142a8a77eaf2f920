/*
 * Downloads chat background assets from the "voltabackgrounds" bucket (per-screen archives, a
 * thumbnail archive and a plain settings file) and reports results to a weakly held delegate. Each
 * load method fills a DownloadingItem with bucket, key and local paths and hands it to an embedded
 * file-transfer service. That service's fetchTransferInfo prepares the local folder and file on a
 * pool thread and returns one FileTransferInfo on the main handler. On completion
 * onDownloadComplete unpacks zip archives or reads the plain file as text.
 */
package com.zalrebex.project.core.services.impl

import android.os.AsyncTask
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sticker.DownloadingItem
import com.zalrebex.project.core.services.ConversationBackgroundService
import com.zalrebex.project.core.services.ConversationBackgroundServiceDelegate
import com.zalrebex.project.core.services.IBaseService
import com.zalrebex.project.core.services.aws.FileTransferInfo
import com.zalrebex.project.core.services.aws.ZangiFileTransferServiceImpl
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.ref.WeakReference

class BackgroundServiceImpl : IBaseService, ConversationBackgroundService {
    private val TAG = ConversationBackgroundService::class.java.canonicalName
    /**
     * Held weakly, so once the delegate is collected every callback is silently dropped.
     */
    private var delegate: WeakReference<ConversationBackgroundServiceDelegate>? = null
    /**
     * The item's zipFilePath serves as its id; a null item gives a null id.
     */
    private var fileTransferService: ZangiFileTransferServiceImpl<DownloadingItem, String> = object : ZangiFileTransferServiceImpl<DownloadingItem, String>() {
        override fun getId(imgUploadItem: DownloadingItem?): String? {
            return imgUploadItem?.zipFilePath
        }

        // Prepares the target file off the main thread and reports the transfer info back on the main handler.
        override fun fetchTransferInfo(item: DownloadingItem?, checkOnly: Boolean, fetchTransferListener: IZangiFileTransferService.FetchTransferListener) {
            // A null item returns without ever calling the listener.
            if (item == null) {
                return
            }

            val taskRunnable = Runnable {
                val arr = ArrayList<FileTransferInfo>()
                // When the storage folders cannot be reached the listener still gets called on the
                // main thread, with an empty list.
                if (!ZangiFileUtils.checkFoldersExisting()) {
                    Log.e(IZangiFileTransferService.TAG, "CAN NOT ACCESS STORAGE")
                    MainApplication.mainHandler.post(Runnable { fetchTransferListener.onComplete(arr) })
                    return@Runnable
                }

                val zipFile = File(item.zipFilePath)
                val outputUnzip = File(item.outputUnzipFile)
                // The unpack target folder is created ahead of the download; the mkdirs result is
                // only logged.
                if (!outputUnzip.exists()) {
                    val isdirectorycreated = outputUnzip.mkdirs()
                    Log.d(IZangiFileTransferService.TAG, "fetchTransferInfo isdirectorycreated = $isdirectorycreated")
                }
                try {
                    // createNewFile returns false when the file already exists; opening a
                    // FileOutputStream on it without append truncates it to zero length, so a
                    // leftover file is emptied before downloading again.
                    if (!zipFile.createNewFile()) {
                        var outputStream: OutputStream? = null
                        try {
                            outputStream = BufferedOutputStream(FileOutputStream(zipFile))
                        } catch (e: Exception) {
                            Log.e(IZangiFileTransferService.TAG, "Exception = $e")
                        }
                        outputStream?.close()
                    }
                } catch (e: IOException) {
                    Log.e(IZangiFileTransferService.TAG, "IOException = $e")
                }

                // onDownloadComplete reads downloadingFile later, so it relies on this assignment
                // having run for the item.
                item.downloadingFile = zipFile
                // Bucket and key go into both the generic and the amazon fields, and
                // isDeleteAfterDownload is false so the file stays in place for unpacking or
                // reading.
                val info = FileTransferInfo()
                info.bucket = item.bucket
                info.amazonBucketName = item.bucket
                info.key = item.key
                info.file = item.downloadingFile
                info.amazonFilePath = item.key
                info.isDeleteAfterDownload = false
                arr.add(info)
                MainApplication.mainHandler.post(Runnable {
                    fetchTransferListener.onComplete(arr)
                })
            }
            // Runs on the AsyncTask thread pool, while both exits of the runnable deliver the
            // result through MainApplication.mainHandler.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(taskRunnable)
        }

    }
    companion object {
        /**
         * Created eagerly with the companion, and getInstance always returns this same object.
         */
        private val instance = BackgroundServiceImpl()
        fun getInstance(): BackgroundServiceImpl {
            return instance
        }
    }

    override fun setDelegate(delegate: ConversationBackgroundServiceDelegate) {
        this.delegate = WeakReference(delegate)
    }

    /**
     * For screenDestination "chat" the key is "android/chat/chat.zip", the archive is saved to
     * BACKGROUNDS_DIR + "chat/chat.zip" and unpacked into BACKGROUNDS_DIR + "chat/".
     */
    override fun loadBackgroundByScreenDestination(screenDestination: String) {
        val zipFilePath = "${PathManager.BACKGROUNDS_DIR}$screenDestination/$screenDestination.zip"
        val outputUnzip = "${PathManager.BACKGROUNDS_DIR}$screenDestination/"

        val downloadingItem = DownloadingItem()
        downloadingItem.bucket = "voltabackgrounds"
        downloadingItem.key = "android/$screenDestination/$screenDestination.zip"
        downloadingItem.zipFilePath = zipFilePath
        downloadingItem.outputUnzipFile = outputUnzip
        downloadingItem.fileName = "$screenDestination.zip"

        // Only onComplete and onFailed act; fetch failures, errors, progress and low-memory events
        // are ignored and never reach the delegate.
        fileTransferService.downloadFile(downloadingItem, object : AwsEventCallback {
            override fun onCreateId(id: Int) {
            }

            override fun onComplete(id: Int, _filePath: String) {
                onDownloadComplete(downloadingItem)
            }

            override fun onFetchFailed() {
            }

            override fun onFailed(id: Int) {
                delegate?.get()?.downloadFailed()
            }

            override fun onError(id: Int, _obj: Any) {
            }

            override fun onProgress(id: Int, progress: Long) {
            }

            override fun onLowMemory(errorType: Int) {
            }

        })
    }

    /**
     * The thumbnail archive is unpacked straight into THUMB_BACKGROUNDS_DIR, the same folder that
     * holds the archive.
     */
    override fun loadBackgroundThumbnails() {
        val zipFilePath = PathManager.THUMB_BACKGROUNDS_DIR + "thumbnails.zip"
        val outputUnzip = PathManager.THUMB_BACKGROUNDS_DIR

        val downloadingItem = DownloadingItem()
        downloadingItem.bucket = "voltabackgrounds"
        downloadingItem.key = "android/thumbnails/thumbnails.zip"
        downloadingItem.zipFilePath = zipFilePath
        downloadingItem.outputUnzipFile = outputUnzip
        downloadingItem.fileName = "thumbnails.zip"

        fileTransferService.downloadFile(downloadingItem, object : AwsEventCallback {
            override fun onCreateId(id: Int) {
            }

            override fun onComplete(id: Int, _filePath: String) {
                onDownloadComplete(downloadingItem)
            }

            override fun onFetchFailed() {
            }

            override fun onFailed(id: Int) {
                delegate?.get()?.downloadFailed()
            }

            override fun onError(id: Int, _obj: Any) {
            }

            override fun onProgress(id: Int, progress: Long) {}
            override fun onLowMemory(errorType: Int) {
            }
        })
    }


    // Zip archives are unpacked; any other file is read as text and handed to the delegate.
    private fun onDownloadComplete(downloadingItem: DownloadingItem?) {
        if (downloadingItem == null) {
            return
        }
        // The lowercase check makes "THUMBNAILS.ZIP" take the unpack branch too; "settings" has no
        // extension and goes to the text branch.
        if (downloadingItem.fileName.lowercase().endsWith(".zip")) {
            val unzipResult = ZangiFileUtils.mUnpackZipFile(downloadingItem.zipFilePath, downloadingItem.outputUnzipFile)
            if (unzipResult) {
                // outputUnzipFile + fileName equals zipFilePath for both zip loads, e.g.
                // BACKGROUNDS_DIR + "chat/" + "chat.zip", so this removes the archive after a
                // successful unpack.
                val file = File(downloadingItem.outputUnzipFile + downloadingItem.fileName)
                if (file.exists()) {
                    val isdeleted = file.delete()
                    Log.d(TAG, "onDownloadComplete isdeleted = $isdeleted")
                }
                // Only the thumbnail archive signals success to the delegate; a per-screen archive
                // unpacks without any delegate call.
                if (downloadingItem.fileName == "thumbnails.zip") {
                    delegate?.get()?.downloadCompeted()
                }
            } else {
                // A failed unpack deletes the downloaded archive and notifies nobody.
                val isdeleted: Boolean = downloadingItem.downloadingFile.delete()
                Log.d(TAG, "onDownloadComplete isdeleted = $isdeleted")
            }
        } else {
            try {
                val fileString: String
                val fileInputStream = FileInputStream(downloadingItem.downloadingFile.absolutePath)
                val inputStreamReader = InputStreamReader(fileInputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                var line: String? = ""
                try {
                    // Lines are appended without separators, so "a\nb" becomes "ab"; an empty file
                    // yields an empty string.
                    while (line != null) {
                        line = bufferedReader.readLine()
                        if (line != null) {
                            stringBuilder.append(line)
                        }
                    }
                } finally {
                    bufferedReader.close()
                }
                fileString = stringBuilder.toString()

                delegate?.get()?.versionCheckFinished(fileString)
            } catch (e: Exception) {
                Log.e(TAG, e.message)
            }

        }
    }

    /**
     * The settings file is saved as THUMB_BACKGROUNDS_DIR + "settings" and, lacking ".zip", is
     * read as text and passed to versionCheckFinished.
     */
    override fun loadCheckingFile() {
        val zipFilePath = PathManager.THUMB_BACKGROUNDS_DIR + "settings"
        val outputUnzip = PathManager.THUMB_BACKGROUNDS_DIR

        val downloadingItem = DownloadingItem()
        downloadingItem.bucket = "voltabackgrounds"
        downloadingItem.key = "android/settings"
        downloadingItem.zipFilePath = zipFilePath
        downloadingItem.outputUnzipFile = outputUnzip
        downloadingItem.fileName = "settings"

        fileTransferService.downloadFile(downloadingItem, object : AwsEventCallback {
            override fun onCreateId(id: Int) {
            }

            override fun onComplete(id: Int, _filePath: String) {
                onDownloadComplete(downloadingItem)
            }

            override fun onFetchFailed() {
            }

            override fun onFailed(id: Int) {
                delegate?.get()?.downloadFailed()
            }

            override fun onError(id: Int, _obj: Any) {
            }

            override fun onProgress(id: Int, progress: Long) {
            }

            override fun onLowMemory(errorType: Int) {
            }

        })
    }

    /**
     * Both lifecycle methods do nothing and report false.
     */
    override fun start(): Boolean {
        return false
    }

    override fun stop(): Boolean {
        return false
    }
}
