/*
 * Loads an image file in the background, caches it in memory under the path joined with a text
 * key, and gives the bitmap to a weakly held delegate on the main thread. loadLinck serves cache
 * hits at once. On a miss it starts a LinkWorkerTask on a shared thread pool, or on a
 * DispatchQueue before Jelly Bean. Each loader keeps only its latest task and cancels the one
 * before it. The task reports through bitmapCallback, which forwards to the delegate, and it
 * checks its cancel flag before decoding, after caching and again on the main thread.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.utils.DispatchQueue
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class LinkTumbnailLoader {


    interface LinkTumbnailLoaderDelegate {
        fun bitmapResult(bitmap: Bitmap?)
    }

    private var task: LinkWorkerTask? = null

    var delegate: WeakReference<LinkTumbnailLoaderDelegate>? = null


    private val bitmapCallback = object : BitmapCallBack{
        override fun onBitmapReady(bitmap: Bitmap?) {
            delegate?.get()?.bitmapResult(bitmap)
        }
    }


    companion object {

        private lateinit var executorService: ThreadPoolExecutor
        private lateinit var queue: DispatchQueue

        /**
         * Only one of the two lateinit executors is created, chosen by the same version check that
         * loadLinck and LinkWorkerTask use, so the other is never read.
         */
        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                queue = DispatchQueue("ContactImageView")
            } else {
                // The core size is 10, and because the queue is unbounded, tasks beyond the busy
                // core threads wait in it; on 8 cores the maximum works out to max(10, 15) = 15.
                executorService = ThreadPoolExecutor(10, maxOf(10, Runtime.getRuntime().availableProcessors() * 2 - 1), 500, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), MyThreadFactory())
            }
        }

        internal class MyThreadFactory: ThreadFactory {
            override fun newThread(r: Runnable): Thread {
                val taskThread = Thread(r)
                taskThread.priority = Thread.NORM_PRIORITY
                return taskThread
            }
        }


        internal class LinkWorkerTask(var context: Context, var path: String, val text: String, val bitmapCallBack: BitmapCallBack) : Runnable {


            private var runningThread: Thread? = null
            private var isCancelled = AtomicBoolean(false)


            fun cancel() {
                try {
                    isCancelled.set(true)
                    // Interrupting applies only to the DispatchQueue path, whose worker thread run
                    // stores in runningThread.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        runningThread?.interrupt()
                    }
                } catch (e: Exception) {
                }
            }

            override fun run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    runningThread = Thread.currentThread()
                    // Clears any interrupt status left on the shared queue thread by an earlier
                    // cancel, so it does not affect this run.
                    Thread.interrupted()
                }
                if (isCancelled.get()) {
                    return
                }
                val options = BitmapFactory.Options().apply {
                    inSampleSize = 1
                    inPreferredConfig = Bitmap.Config.RGB_565
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        inPurgeable = true
                        inInputShareable = true
                    }
                    inDither = false
                }
                var bitmap = BitmapFactory.decodeFile(path)
                if (bitmap != null){
                    val maxSize = maxOf(bitmap.width, bitmap.height)
                    // Only small images get rounded corners (radius 10): a 300x200 image has
                    // maxSize 300 and is rounded, while an 800x600 one is not.
                    if (maxSize <= 400) {
                        bitmap = ProjectUtils.getRoundedCornerBitmap(bitmap, 10)
                    }
                    // Same key format that loadLinck checks, so a later call with the same path
                    // and text hits the cache.
                    val cashkey = path + text
                    val calculatedWidth = bitmap.width
                    val calculatedHeight = bitmap.height
                    // Only the cache receives the thumbnail; the callback gets the bitmap itself
                    val thumbnail = ThumbnailUtils.extractThumbnail(bitmap, calculatedWidth, calculatedHeight)
                    CacheManager.addBitmapToMemoryCache(cashkey, thumbnail)
                }
                // A task cancelled during decoding still leaves its result in the cache, but
                // delivers nothing.
                if (isCancelled.get()) {
                    return
                }

                MainApplication.mainHandler.post {
                    if (isCancelled.get()) {
                        return@post
                    }
                    // bitmap is null when decoding failed, and the null is passed on.
                    bitmapCallBack.onBitmapReady(bitmap)
                }
            }
        }
    }


    fun loadLinck(path: String, text: String, context: Context) {
        val bitmap = CacheManager.getBitmapFromMemCache(path + text)

        // The previous task is cancelled even on a cache hit, so a late result from it cannot
        // replace this one.
        task?.cancel()

        if (bitmap != null) {
            delegate?.get()?.bitmapResult(bitmap)
            return
        }

        task = LinkWorkerTask(context, path, text, bitmapCallback)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            queue.postRunnable(task!!)
        } else {
            executorService.execute(task)
        }
    }


    interface BitmapCallBack {
        fun onBitmapReady(bitmap: Bitmap?)
    }
}
