/*
 * Builds a thumbnail for a file on disk and writes it as a JPEG to the message's thumbnail path
 * from PathManager, returning that path or null. It first tries the file as an image, then as a
 * video.
 */
package com.zalrebex.project.core.services.impl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.Path.PathType
import java.io.File
import java.io.FileOutputStream

/**
 * Makes the thumbnail of a message's image or video file and keeps it as the thumbnail of the
 * given id.
 */
object ZangiFileManager {
    private const val TAG = "ZangiFileManager"
    private const val THUMB_SIZE = 320

    fun createThumbFromFullPath(chat: String?, id: String, fullPath: String?): String? {
        // A null or missing path answers null before any decoding.
        if (fullPath == null || !File(fullPath).exists()) {
            return null
        }
        // decodeFile gives null for anything that is not an image, so a video falls through to
        // createVideoThumbnail. If both give null, the method returns null. An image is scaled and
        // cropped to a centred 320 by 320 square.
        val bitmap: Bitmap = BitmapFactory.decodeFile(fullPath)?.let { ThumbnailUtils.extractThumbnail(it, THUMB_SIZE, THUMB_SIZE) }
            ?: ThumbnailUtils.createVideoThumbnail(fullPath, MediaStore.Images.Thumbnails.MINI_KIND)
            ?: return null
        val thumbPath = PathManager.getMessagePath(id, PathType.thumbnail)
        return try {
            // The folders are created first because FileOutputStream does not create missing
            // parent folders.
            File(thumbPath).parentFile?.mkdirs()
            // use closes the stream even when compress throws; JPEG quality is 80 out of 100.
            FileOutputStream(thumbPath).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            thumbPath
        } catch (e: Exception) {
            // chat is used only in this log line, and any failure to write answers null.
            Log.e(TAG, "thumbnail for $chat not saved: ${e.message}")
            null
        }
    }
}
