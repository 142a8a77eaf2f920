/*
 * Loads square thumbnails for gallery photo and video entries and hands them to a weakly held
 * delegate. loadGalleryImage first cancels this loader's previous task, then looks the entry's id
 * up in CacheManager's memory cache and returns a hit at once. On a miss it runs a
 * GalleryWorkerTask on a shared DispatchQueue (API below 16) or a shared thread pool. The task
 * decodes, crops, optionally rotates and caches the bitmap, then posts it to the main handler,
 * where bitmapCallback forwards it to the delegate.
 */
package com.zalrebex.project.bottomPanel

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.utils.DispatchQueue
import com.zalrebex.project.utils.ProjectUtils
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class GalleryImageLoader(context: Context) {

    /**
     * The one request this loader tracks; each cache miss replaces it, so only the newest request
     * can still deliver.
     */
    private var task: GalleryWorkerTask? = null
    /**
     * Held weakly, so a loader with a task still running does not keep the receiver alive; once
     * the reference is cleared, results are dropped without notice.
     */
    var delegate: WeakReference<GalleryImageLoaderDelegate?>? = null

    companion object {
        /**
         * Only one of queue and executorService is initialised, depending on the SDK level, and
         * only that one is used below.
         */
        private lateinit var queue: DispatchQueue
        private lateinit var executorService: ThreadPoolExecutor

        init {
            if (Build.VERSION.SDK_INT < 16) {
                queue = DispatchQueue("ContactImageView")
            } else {
                // Ten core threads share an unbounded LinkedBlockingQueue, so once all ten are
                // busy, further tasks wait in the queue instead of adding threads.
                executorService =
                    ThreadPoolExecutor(
                        10,
                        Math.max(
                            10,
                            Runtime.getRuntime().availableProcessors() * 2 - 1
                        ),
                        500,
                        TimeUnit.MILLISECONDS,
                        LinkedBlockingQueue(),
                        ThreadFactory { r ->
                            Thread(r).apply {
                                // Priority 5 is Thread.NORM_PRIORITY.
                                priority = 5
                            }
                        })
            }
        }

        /**
         * Number of 105 dp columns that fit across the screen, by integer division. For example, a
         * 1080 px width with dpToPx(105) at 315 gives 3. The context must be an Activity or the
         * cast throws.
         */
        private fun getItemCount(context: Context): Int {
            val metrics = DisplayMetrics()
            val wm = (context as Activity).windowManager
            wm.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels / ProjectUtils.dpToPx(105)
        }

        fun getItemSize(context: Context): Int {
            val metrics = DisplayMetrics()
            val wm = (context as Activity).windowManager
            wm.defaultDisplay.getMetrics(metrics)
            // Splits the full width evenly among the columns, so the leftover space is shared out.
            // In the example above, 1080 / 3 gives 360 px per item.
            return metrics.widthPixels / getItemCount(context)
        }

        /**
         * Does one thumbnail request and can be cancelled at any point before its result is
         * delivered on the main thread.
         */
        private class GalleryWorkerTask(
            var context: Context,
            var galleryItem: ObjectType,
            val bitmapCallBack: BitmapCallBack
        ) : Runnable {

            /**
             * Set only on API below 16, so cancel can interrupt the DispatchQueue thread.
             */
            private var runningThread: Thread? = null
            /**
             * Atomic because cancel sets it from the caller's thread while the worker thread and
             * the main thread read it.
             */
            private var isCancelled = AtomicBoolean()

            /**
             * Sets the flag that run checks at its start, after decoding, and again on the main
             * thread. Any exception from interrupt is swallowed.
             */
            fun cancel() {
                try {
                    isCancelled.set(true)
                    runningThread?.apply {
                        if (Build.VERSION.SDK_INT < 16) {
                            interrupt()
                        }
                    }
                } catch (ignore: Exception) {
                    // do nothing
                }
            }

            // Rotates the thumbnail according to the EXIF orientation of the stored image.
            @Throws(IOException::class)
            fun getOrientation(context: Context, thumb: Bitmap, id: Int): Bitmap {

                val cr: ContentResolver = context.contentResolver
                val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val selection = MediaStore.Images.Media._ID + "=?"
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                var orientation = ExifInterface.ORIENTATION_NORMAL
                // If no row matches the id, orientation stays ORIENTATION_NORMAL and an unrotated
                // copy is returned.
                val cursor = cr.query(uri, projection, selection, arrayOf("" + id), null)
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()

                    val path = cursor.getString(0)
                    cursor.close()
                    // The cursor is already closed here. A file that cannot be read throws
                    // IOException to the caller.
                    val exif = ExifInterface(path)

                    orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                } else {
                    cursor?.close()
                }
                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                }
                // Returns a filtered, rotated copy; for 90 and 270 the width and height swap.
                // Other EXIF values, such as flips, leave the matrix as identity.
                return Bitmap.createBitmap(thumb, 0, 0, thumb.width, thumb.height, matrix, true)
            }

            override fun run() {
                if (Build.VERSION.SDK_INT < 16) {
                    runningThread = Thread.currentThread()
                    // Clears an interrupt left over from an earlier cancelled task on the same
                    // reused thread, so this task does not start out interrupted.
                    Thread.interrupted()
                }
                if (isCancelled.get()) return

                var bitmap: Bitmap? = null
                val targetSize: Int = ProjectUtils.dpToPx(105)
                val options = BitmapFactory.Options()
                val size = getItemSize(context)
                options.outHeight = size
                options.outWidth = size
                options.inSampleSize = 1
                options.inPreferredConfig = Bitmap.Config.RGB_565
                if (Build.VERSION.SDK_INT < 21) {
                    options.inPurgeable = true
                    options.inInputShareable = true
                }
                options.inDither = false

                when (galleryItem) {
                    is VideoEntry -> {
                        // The memory cache gets a copy cropped to targetSize, but the callback
                        // receives the uncropped MINI_KIND image.
                        val image =
                            MediaStore.Video.Thumbnails.getThumbnail(
                                context.contentResolver,
                                (galleryItem as VideoEntry).videoId.toLong(),
                                MediaStore.Images.Thumbnails.MINI_KIND,
                                null
                            )
                        if (image != null) {
                            val key = (galleryItem as VideoEntry).videoId.toString()
                            CacheManager.addBitmapToMemoryCache(
                                key,
                                ThumbnailUtils.extractThumbnail(image, targetSize, targetSize)
                            )
                            bitmap = image
                        }
                    }
                    else -> {
                        // Any item that is not a VideoEntry is cast to PhotoEntry. The full file
                        // is decoded and then centre-cropped; an OutOfMemoryError leaves bitmap
                        // null.
                        val path = (galleryItem as PhotoEntry).path
                        try {
                            var bmp = BitmapFactory.decodeFile(path)
                            bmp = ThumbnailUtils.extractThumbnail(bmp, targetSize, targetSize)
                            bitmap = bmp
                        } catch (e: OutOfMemoryError) {
                            bitmap = null
                        }
                        bitmap?.apply {
                            // Rotates only when the entry reports a non-zero orientation. On
                            // IOException, the unrotated crop is kept.
                            if ((galleryItem as PhotoEntry).orientation != 0) {
                                try {
                                    bitmap = getOrientation(
                                        context,
                                        this,
                                        (galleryItem as PhotoEntry).imageId
                                    )
                                } catch (e: IOException) {
                                    Log.e("AlbumsThumbnailsLoader", "Ex = $e")
                                }
                            }
                        }
                        if (bitmap != null) {
                            // Keyed by imageId as a string, the same key that loadGalleryImage
                            // looks up.
                            CacheManager.addBitmapToMemoryCache(
                                (galleryItem as PhotoEntry).imageId.toString(),
                                bitmap!!
                            )
                        }
                    }
                }

                // Skips posting when the task was cancelled during decoding.
                if (isCancelled.get()) return

                MainApplication.mainHandler.post(object : Runnable {
                    override fun run() {
                        // Checked again because cancel can run after the post but before the main
                        // thread executes it.
                        if (isCancelled.get()) return
                        bitmapCallBack.onBitmapReady(bitmap)
                    }
                })
            }
        }
    }

    interface BitmapCallBack {
        fun onBitmapReady(bitmap: Bitmap?)
    }

    interface GalleryImageLoaderDelegate {
        fun bitmapResult(bitmap: Bitmap?)
    }

    /**
     * Bridges task results to whatever delegate is current when the result arrives, not when the
     * request was made.
     */
    private val bitmapCallback = object : BitmapCallBack {
        override fun onBitmapReady(bitmap: Bitmap?) {
            delegate?.get()?.bitmapResult(bitmap)
        }
    }

    fun loadGalleryImage(galleryItem: ObjectType, context: Context) {
        val image: Bitmap? =
            when(galleryItem) {
                is VideoEntry -> CacheManager.getBitmapFromMemCache((galleryItem as VideoEntry).videoId.toString())
                else -> CacheManager.getBitmapFromMemCache((galleryItem as PhotoEntry).imageId.toString())
            }
        // The older task is cancelled, so its result never reaches the current delegate.
        task?.cancel()

        // A cache hit is delivered at once on the calling thread, and no task is kept running.
        if (image != null) {
            delegate?.get()?.bitmapResult(image)
        } else {
            // The new task becomes the one the next call will cancel.
            task = GalleryWorkerTask(context, galleryItem, bitmapCallback)
            if (Build.VERSION.SDK_INT < 16) {
                queue.postRunnable(task)
            } else {
                executorService.execute(task)
            }
        }
    }
}
