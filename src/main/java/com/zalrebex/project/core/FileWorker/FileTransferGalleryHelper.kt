/*
 * Copies received image and video files into the device's shared DCIM media collection, and
 * prepares outgoing image and video attachments for sending. When saving, the public save methods
 * choose content values and a collection URI for the running Android version. They pass these to
 * the shared insert-and-copy routine, then post a gallery update notification. When sending, the
 * prepare methods load the stored message and may compress the file, moving the message's transfer
 * status to compress and then to sending. They then write the resulting path, file size and part
 * count back to the message. Video preparation reports its result through a callback instead of a
 * return value.
 */
package com.zalrebex.project.core.FileWorker

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.core.utils.ZangiFileUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

private const val TAG = "FileTransferGalleryHelper"

internal object FileTransferGalleryHelper {
    /**
     * Builds the intent posted with every UPDATE_GALLERY notification from this object; both of
     * its extras are always true.
     */
    private fun getGalleryUpdateIntent(): Intent {
        val result = Intent()
        result.putExtra("imageAndVideo", true)
        result.putExtra("savefile", true)
        return result
    }

    /**
     * On Android 10 (Q) and later the entry gets a PNG MIME type and a RELATIVE_PATH under DCIM.
     * Earlier versions set only title, display name, date and media type 1, with no relative path.
     * The display name is the current time in milliseconds.
     */
    private fun getPublicDirectoryImageContentValues(): ContentValues {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues().apply {
                // DISPLAY_NAME and DATE_ADDED each read the clock separately, so the two values
                // can differ slightly.
                put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis())
                put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis())
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DCIM}/Talkora"
                )
            }
        } else {
            ContentValues().apply {
                put(MediaStore.Images.ImageColumns.TITLE, "Talkora_Image")
                put(MediaStore.Images.ImageColumns.DISPLAY_NAME, System.currentTimeMillis())
                put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis())
                put(MediaStore.Files.FileColumns.MEDIA_TYPE, 1)
            }
        }
    }

    /**
     * The branch exists because VOLUME_EXTERNAL_PRIMARY only exists from Q onward; older versions
     * use the fixed external images URI.
     */
    private fun getPublicDirectoryImageUri(): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
    }

    /**
     * The duration comes from a MediaPlayer created on the path. MediaPlayer.create returns null
     * when the media cannot be prepared, so duration is then null and the DURATION column is
     * stored as null. The player is released as soon as the duration is read.
     */
    private fun getPublicDirectoryVideoContentValues(path: String): ContentValues {
        val uri = Uri.parse(path)
        val mediaPlayer: MediaPlayer? = MediaPlayer.create(MainApplication.mainContext, uri)
        val duration: Int? = mediaPlayer?.duration
        mediaPlayer?.release()
        // Same layout as the image values, but with an MP4 MIME type and the measured duration.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis())
                put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis())
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.VideoColumns.DURATION, duration)
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DCIM}/Talkora"
                )
            }
        } else {
            ContentValues().apply {
                put(MediaStore.Images.ImageColumns.TITLE, "Talkora_Image")
                put(MediaStore.Images.ImageColumns.DISPLAY_NAME, System.currentTimeMillis())
                put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis())
                put(MediaStore.Video.VideoColumns.DURATION, duration)
                // Unlike the image values, this uses the named video media type constant.
                put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            }
        }
    }

    private fun getPublicDirectoryVideoUri(): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
    }

    // Inserts a new media entry into the collection at [uri] and copies the file's bytes into it;
    // the inserted entry is removed again when the file is missing or cannot be opened.
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun insertFileInToDevicePublicDirectory(
        tempPath: String,
        contentValues: ContentValues,
        uri: Uri
    ) {
        val tempFile = File(tempPath)
        val resolver = MainApplication.mainContext.contentResolver
        var insertedUri: Uri? = null
        try {
            // insert can return null, in which case nothing is written and nothing needs deleting.
            insertedUri = resolver.insert(uri, contentValues)
            if (tempFile.exists() == true) {
                val outputStream: OutputStream? = resolver.openOutputStream(insertedUri ?: Uri.parse(""))
                try {
                    // The whole file is read into memory and written in one call, so a large video
                    // is held in full while it is copied.
                    val bytes = ZangiFileUtils.readFileToByteArray(tempFile)
                    outputStream?.write(bytes)
                } catch (e: Exception) {
                    // Rethrowing sends the failure to the outer catch, which removes the
                    // half-written entry; the finally block closes the stream before that happens.
                    throw e
                } finally {
                    outputStream?.close()
                }
            } else {
                // Without a source file the new entry would stay empty, so it is removed at once.
                if (insertedUri != null) resolver.delete(insertedUri, null, null)
            }
        } catch (ignore: Exception) {
            // A failure from insert, open, read or write deletes the entry. A failing delete is ignored, so
            // this method never throws.
            try {
                if (insertedUri != null) resolver.delete(insertedUri, null, null)
            } catch (ignore: Exception) {
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun saveToGalleryCompleted(url: String, name: String) {
    }

    /**
     * Returns the model's URL as it is; the worker is not consulted.
     */
    fun getFileUrlForSend(model: FileTransferBean, fileWorker: FileWorker): String? {
        return model.fileUrl
    }

    @Suppress("UNUSED_PARAMETER")
    fun saveImageToGalleryIfNeeded(message: ZangiMessage, image: Bitmap) {
    }

    /**
     * Does nothing unless the flag is true. The message is not used. The gallery notification is
     * posted after the copy attempt whether or not it succeeded, since the insert routine never
     * reports failure.
     */
    fun saveImageToGalleryIfNeeded(
        isSaveToGallery: Boolean,
        message: ZangiMessage?,
        imageUrl: String
    ) {
        if (isSaveToGallery) {
            insertFileInToDevicePublicDirectory(
                imageUrl,
                getPublicDirectoryImageContentValues(),
                getPublicDirectoryImageUri()
            )
            NotificationCenter.postNotificationName(
                NotificationType.UPDATE_GALLERY,
                getGalleryUpdateIntent()
            )
        }
    }

    /**
     * Mirrors the image save, using video content values whose duration is measured from the same
     * path that is copied.
     */
    @Suppress("UNUSED_PARAMETER")
    fun saveVideoToGalleryIfNeeded(
        isSaveToGallery: Boolean,
        message: ZangiMessage,
        videoUrl: String
    ) {
        if (isSaveToGallery) {
            insertFileInToDevicePublicDirectory(
                videoUrl,
                getPublicDirectoryVideoContentValues(videoUrl),
                getPublicDirectoryVideoUri()
            )
            NotificationCenter.postNotificationName(
                NotificationType.UPDATE_GALLERY,
                getGalleryUpdateIntent()
            )
        }
    }

    /**
     * Returns null when the model has no bitmap; otherwise it compresses the bitmap to PNG in
     * memory. The quality value has no effect for PNG, which is lossless.
     */
    fun getImageDataForSend(model: FileTransferBean): ByteArray? {
        if (model.image == null) return null
        val bitmap = model.image
        val stream = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val myByteArray = stream.toByteArray()
        return myByteArray
    }

    /**
     * Returns null when the model has no file URL. If the message is not found, it returns the
     * original URL and leaves everything else untouched. Otherwise the returned path is the
     * compressed one when compression succeeds, or the original one when compression is off or
     * throws.
     */
    fun getImageDataForSendAndCreatMessageThumbnail(
        model: FileTransferBean,
        fileWorker: FileWorker
    ): String? {
        var imageUrl: String? = model.fileUrl ?: return null
        // The message is looked up by model.msgId here, while the re-read after compression uses
        // fileWorker.id.
        val message = ZangiEngine.getInstance().storageService.getMessageById(model.msgId)
        message?.let {
            var msg: ZangiMessage = it
            msg.setFilePath(model.fileUrl ?: msg.getFilePath())
            if (fileWorker.option.isCompress) {
                msg.changeTransferStatus(MessageTransferStatus.transferCompress)
                try {
                    val path = FileTransferCompress.compressImage(msg, model)
                    imageUrl = path
                    model.fileUrl = path
                    // Compression may have saved changes to the stored message, so a fresh copy is
                    // read; if none is found, the current object is kept.
                    msg = ZangiEngine.getInstance().storageService.getMessageById(fileWorker.id) ?: msg
                    msg.setFilePath(path)
                } catch (ignore: java.lang.Exception) {
                    // A compression failure keeps the original path, and the status still moves on
                    // to sending below.
                    Log.e(TAG, "Crash.................................................")
                }
                msg.changeTransferStatus(MessageTransferStatus.transferSending)
            }
            // Thumbnails, size and part count come from the final path, whether compressed or
            // original.
            msg.createThumbnails()
            msg.fileSize = File(msg.getFilePath() ?: "").length()
            msg.partCount = fileWorker.count
            // The cache entry is dropped before saving so later reads see the updated message.
            CacheManager.removeFromCache(msg.msgId)
            ZangiEngine.getInstance().storageService.updateMessage(msg)
        }
        return imageUrl
    }

    /**
     * Calls completion on every path. It passes null when there is no URL or compression yields
     * null, the stored or compressed path when the message is found, and the original URL when no
     * message exists.
     */
    fun getVideoUrlForSendAndCreatMessageThumbnail(
        model: FileTransferBean,
        fileWorker: FileWorker,
        completion: (String?) -> Unit
    ) {
        val videoUrl = model.fileUrl
        if (videoUrl == null) {
            completion(null)
            return
        }

        val message = ZangiEngine.getInstance().storageService.getMessageById(fileWorker.id)
        // A message with a non-empty rel never compresses. This turns the option off on the worker
        // itself, so the change persists for this worker.
        if (!message?.rel.isNullOrEmpty()) {
            fileWorker.option.isCompress = false
        }

        // The let block ends with completion, which returns Unit rather than null, so the elvis
        // branch below runs only when no message was found.
        message?.let {
            var msg: ZangiMessage = it
            if (fileWorker.option.isCompress) {
                msg.changeTransferStatus(MessageTransferStatus.transferCompress)
                // The compressing status is stored and shown before the possibly long compression
                // starts.
                MessagingService.updateMessageWithountConversationAndNotifyView(msg)
                model.fileUrl = FileTransferCompress.compressVideoAndChangeMessageStatusToCompress(
                    fileWorker,
                    model.fileUrl,
                    msg
                )
                msg = ZangiEngine.getInstance().storageService.getMessageById(fileWorker.id) ?: msg
                if (model.fileUrl == null) {
                    Log.e(TAG, "failed from compress path is null ${fileWorker.id}")
                    msg.changeTransferStatus(MessageTransferStatus.transferFailed)
                    // Messages without a chat are updated through the variant that skips the
                    // conversation.
                    if (msg.chat == null) {
                        MessagingService.updateMessageWithountConversationAndNotifyView(msg)
                    } else {
                        MessagingService.updateMessageAndNotifyView(msg)
                    }
                    completion(null)
                    return
                }
                msg.changeTransferStatus(MessageTransferStatus.transferSending)
            }

            // After a successful compression, model.fileUrl holds the compressed path; without
            // compression it still equals videoUrl.
            msg.fileSize = File(model.fileUrl).length()
            msg.partCount = fileWorker.count
            MessagingService.updateMessageWithountConversationAndNotifyView(msg)
            completion(model.fileUrl)
        } ?: completion(videoUrl)
    }
}
