/*
 * Loads message thumbnails off the main thread and keeps them in a shared memory cache under key
 * plus the message ID. load answers from the cache at once on the caller's thread when it can;
 * otherwise it queues a ThumbnailWorkerTask, which decodes the bitmap, caches it and posts it to
 * the main handler. The size fields, set once from the screen size, are used only on older API
 * levels to round the bitmap's corners.
 */
package com.zalrebex.project.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Looper

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.ZangiFileUtils

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object ThumnailLoader {

    private val deleteBitmap by lazy {
        BitmapFactory.decodeResource(MainApplication.mainContext.resources, R.drawable.deletet_file)
    }

    private val roundPx: Int = MainApplication.mainContext.resources.getDimensionPixelOffset(R.dimen.corner_radius)
    private val queue = DispatchQueue("AvatarImageView")
    /**
     * Holds only the most recently queued task; each load that misses the cache replaces it.
     */
    var task: ThumbnailWorkerTask? = null

    var key = "thumb_"
        private set

    private var horizontaImageWidth = 0

    private var horizontaImageHeight = 0

    private var verticalImageWidth = 0

    private var verticalImageHeight = 0

    /**
     * Example: with a smaller screen side of 1080 px, horizontal is 810 x 550 and vertical 604 x
     * 800, since integer division drops the remainder before scaling (810 / 16 = 50, 50 * 11 =
     * 550).
     */
    init {
        key = "thumb_"
        val size = ProjectUtils.getRealSize(MainApplication.mainContext)
        horizontaImageWidth = (Math.min(size[0], size[1]) * 75) / 100
        horizontaImageHeight = (horizontaImageWidth / 16) * 11
        verticalImageWidth = (Math.min(size[0], size[1]) * 56) / 100
        verticalImageHeight = (verticalImageWidth / 12) * 16
    }

    fun load(message: ZangiMessage?, completition: (Bitmap?) -> Unit) {
        // A null message is answered at once with null.
        if (message == null) {
            completition(null)
            return
        }

        val bitmap = CacheManager.getBitmapFromMemCache(key + message.msgId)

        if (bitmap != null) {
            completition(bitmap)
            return
        }

        task = ThumbnailWorkerTask(message, completition)
        queue.postRunnable(task!!)
    }

    /**
     * Cancellation is checked before decoding and before delivery, not during it, so a task
     * cancelled mid-decode still caches its bitmap but skips the callback.
     */
    class ThumbnailWorkerTask(private val message: ZangiMessage, private var completition: (Bitmap?) -> Unit) : Runnable {

        private var runningThread: Thread? = null
        private var isCancelled = AtomicBoolean(false)

        /**
         * The thread is interrupted only when cancel runs off the main thread and the task has
         * already started running.
         */
        fun cancel() {
            try {
                isCancelled.set(true)
                if (runningThread != null && Looper.myLooper() != Looper.getMainLooper()) {
                    runningThread!!.interrupt()
                }
            } catch (e: java.lang.Exception) {

            }
        }

        override fun run() {
            // Records the worker thread for cancel and clears any interrupt left on the queue's
            // thread from earlier work.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runningThread = Thread.currentThread()
                Thread.interrupted()
            }

            if (isCancelled.get()) {
                return
            }

            var bitmap: Bitmap? = null
            // A saved JPEG in the temp directory named after the message ID takes precedence over
            // the thumbnail from the message.
            val file = File(PathManager.TEMP_DIR + message.msgId + ".jpg")
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.absolutePath)
                } else {
                    bitmap = message.getThumbnail(MainApplication.mainContext)
                }

            } else {
                // older devices get the corners rounded on the bitmap itself
                if (file.exists()) {
                    var sourceBitmap = BitmapFactory.decodeFile(file.absolutePath)

                    bitmap = ZangiFileUtils.getRoundedBitmap(sourceBitmap, horizontaImageWidth, horizontaImageHeight, verticalImageWidth, verticalImageHeight, roundPx)

                } else {
                    var sourceBitmap = message.getThumbnail(MainApplication.mainContext)
                    bitmap = ZangiFileUtils.getRoundedBitmap(sourceBitmap, horizontaImageWidth, horizontaImageHeight, verticalImageWidth, verticalImageHeight, roundPx)
                }
            }

            // Only non-null bitmaps are cached, so a failed load is tried again on the next load.
            if (bitmap != null) {
                CacheManager.addBitmapToMemoryCache(key + message.msgId, bitmap)
            }


            // The callback runs on the main thread and is skipped if the task was cancelled
            // meanwhile.
            MainApplication.mainHandler.post {
                if (isCancelled.get()) {
                    return@post
                }
                completition(bitmap)
            }
        }
    }
}
