/*
 * Loads an image for a SimpleImageView on a worker thread and hands it back on the main thread. A
 * BitmapWorkerTaskItem carries the request. BitmapWorkerTask.run picks the first source that is
 * set: file path, then sticker name, then file type. It may center-crop the result, may cache it
 * under the key it was loaded by, and posts it to the view through the main handler. The view and
 * context are held weakly, so a pending task does not keep them alive. One atomic cancel flag is
 * checked before decoding, before posting and again on the main thread.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.utils.ExtensionBitmap
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

open class SimpleImageView(context: Context?) : AvatarImageView(context) {

    companion object {

        enum class ScaleType {
            NONE, CENTER_CROP, SCALE_TO_FIT
        }

        /**
         * Request for one load. Width and height default to 40 dp and set the target size for
         * scaling and cropping.
         */
        class BitmapWorkerTaskItem {

            var context: WeakReference<Context>? = null
            var path: String? = null
            var imageView: WeakReference<SimpleImageView>? = null
            var type: String? = null
            var stickerInfo: String? = null
            var width:Int = getDp(40)
            var height:Int = getDp(40)
            var isForReply:Boolean = false
            var isCache:Boolean = false
            var scaleType: ScaleType = ScaleType.NONE
        }

        /**
         * Runnable for a worker thread. cancel may be called from any thread because the flag is
         * atomic.
         */
        class BitmapWorkerTask(private var workerItem: BitmapWorkerTaskItem): Runnable {
            private var isCancelled: AtomicBoolean = AtomicBoolean(false)
            private var runningThread: Thread? = null

            /**
             * The flag is set first, so checks in run and in the posted main-thread block see it
             * even if the interrupt has no effect. The thread is known only once run has started.
             */
            fun cancel() {
                try {
                    isCancelled.set(true)
                    runningThread?.interrupt()
                } catch (ex: Exception) {
                }
            }

            /**
             * Scales so the shorter side matches the requested size, then cuts out the middle
             * square. Example: a 200x400 bitmap with width 40 gives scale 0.2 and a 40x80 bitmap,
             * and the crop is 40x40 starting at y = 20.
             */
            fun centerCrop(bitmap: Bitmap?): Bitmap? {
                bitmap ?: return null
                val scale: Float = if (bitmap.width < bitmap.height) workerItem.width / bitmap.width.toFloat() else  workerItem.height / bitmap.height.toFloat()
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), false)

                return if (scaledBitmap.width >= scaledBitmap.height) {
                    Bitmap.createBitmap(scaledBitmap, scaledBitmap.width/2 - scaledBitmap.height/2, 0, scaledBitmap.height, scaledBitmap.height )
                } else {
                    Bitmap.createBitmap(scaledBitmap, 0, scaledBitmap.height/2 - scaledBitmap.width/2, scaledBitmap.width, scaledBitmap.width)
                }
            }

            /**
             * Draws an opaque disk, then SRC_IN keeps source pixels only inside it. The radius is
             * half the width, so on a wider-than-tall bitmap the disk is clipped at top and
             * bottom.
             */
            fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
                val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)

                val color = 0xff424242.toInt()
                val paint = Paint()
                val rect = Rect(0, 0, bitmap.width, bitmap.height)
                paint.isAntiAlias = true
                canvas.drawARGB(0, 0, 0, 0)
                paint.color = color

                canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(), (bitmap.width / 2).toFloat(), paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

                canvas.drawBitmap(bitmap, rect, rect, paint)
                return output
            }

            override fun run() {
                // Records the worker thread so cancel can interrupt it. It also clears any
                // interrupt status this thread already had.
                runningThread = Thread.currentThread()
                Thread.interrupted()
                if (isCancelled.get()) return
                var bitmap: Bitmap? = null
                var keyStr: String? = null
                if (isCancelled.get()) return
                val options = BitmapFactory.Options()
                options.outWidth = workerItem.width
                options.outHeight = workerItem.height
                options.inSampleSize = 1
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    options.inPurgeable = true
                    options.inInputShareable = true
                }
                if (workerItem.path != null) {
                    bitmap = BitmapFactory.decodeFile(workerItem.path, null)
                    // Reply previews get rounded corners. The path also becomes the cache key.
                    if (workerItem.isForReply) bitmap = bitmap?.let { ZangiFileUtils.getRoundedCornerBitmap(it) }
                    keyStr = workerItem.path
                } else if (workerItem.stickerInfo != null) {
                    keyStr = workerItem.stickerInfo
                    // The asset path joins a density folder name, the sticker name and .png.
                    val path = ZangiFileUtils.getAssetsDensityName(workerItem.context?.get()) + "/" + workerItem.stickerInfo + ".png"
                    val bitmapStream = try {
                        MainApplication.getMainContext().assets.open(path)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }
                    // A failed asset open leaves the stream null. The bitmap then stays null and
                    // falls through to the sticker service.
                    bitmap = bitmapStream?.use { BitmapFactory.decodeStream(it, Rect(0, 0, workerItem.width, workerItem.height), options) }

                    if (bitmap == null) {
                        // Not among the bundled assets; look it up through the sticker service
                        val file = ZangiEngine.getInstance().zangiStickerService.searchSingleSticker(workerItem.stickerInfo, workerItem.context?.get())
                        if (file != null) {
                            bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        }
                    }
                    // Fits the longer side to the requested size and keeps the aspect ratio.
                    // Example: 300x150 with width 40 gives scale about 0.133, so the result is
                    // 40x20.
                    bitmap?.let {
                        val scale: Float = if (it.width >= it.height) workerItem.width / it.width.toFloat() else  workerItem.height / it.height.toFloat()
                        bitmap = Bitmap.createScaledBitmap(it, (it.width * scale).toInt(), (it.height * scale).toInt(), false)
                    }
                } else if (workerItem.type != null) {
                    keyStr = workerItem.type
                    // The type maps to an extension category whose tile is scaled by the same
                    // longer-side rule and then masked to a circle. The tile!! throws if no tile
                    // is returned.
                    val tile = ExtensionBitmap(workerItem.context?.get()).getTile(ZangiFileUtils.getFileExtensionType(workerItem.type), workerItem.context?.get())
                    val scale: Float = if (tile!!.width >= tile.height) workerItem.width / tile.width.toFloat() else  workerItem.height / tile.height.toFloat()
                    val scaledBitmap = Bitmap.createScaledBitmap(tile, (tile.width * scale).toInt(), (tile.height * scale).toInt(), false)

                    bitmap = getCroppedBitmap(scaledBitmap)
                }

                // Only CENTER_CROP changes the bitmap here. NONE and SCALE_TO_FIT keep it as it
                // was scaled above.
                when (workerItem.scaleType) {
                    ScaleType.CENTER_CROP -> {
                        bitmap?.let { bitmap = centerCrop(it) }
                    }

                    else -> {}
                }

                // Caching happens before the cancel check, so a cancelled task can still leave its
                // bitmap in the memory cache.
                if (workerItem.isCache && keyStr != null) {
                    bitmap?.let {
                        CacheManager.addBitmapToMemoryCache(keyStr, it)
                    }
                }
                if (isCancelled.get()) return

                // The view is touched only on the main thread. The check inside covers a cancel
                // that comes after posting but before the runnable runs. A view that has been
                // collected is skipped through the weak reference.
                MainApplication.getMainHandler().post(object : Runnable {
                    override fun run() {
                        if (isCancelled.get()) return

                        if (bitmap != null) {
                            workerItem.imageView?.get()?.setBitmapToView(bitmap)
                        }
                    }
                })
            }
        }
    }

    /**
     * Task slot on the view, null until set.
     */
    var simpleTask: BitmapWorkerTask? = null

}
