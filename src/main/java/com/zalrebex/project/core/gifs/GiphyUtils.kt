/*
 * Downloads a GIF or its still thumbnail through Glide, saves it as a local file and reports that
 * file to a GifDownloadListener. Each entry point builds a one-off Glide Target that only reacts
 * to onLoadFailed and onResourceReady, then posts the load to the main handler, so results arrive
 * asynchronously. getGifFile writes the raw GIF bytes and reports 0x0 sizes. getGifThumb writes a
 * PNG or JPEG bitmap and decodes the saved file to report its size. A null id fails at once,
 * without any load.
 */
package com.zalrebex.project.core.gifs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class GiphyUtils {

    /**
     * Gets onResult with the stored file, or onFail with the fixed text "Can not copy file". Width
     * and height are 0 when no size was read.
     */
    interface GifDownloadListener {
        fun onResult(file: File, width: Int, height: Int)
        fun onFail(message: String)
    }

    companion object {
        /**
         * Loads gifUrl as a GIF capped at 300x300 and copies its source bytes to
         * Giphy.gifPath(gifId). The download runs even when that file already exists; only the
         * write is skipped then. A null gifId reaches the elvis branch and calls onFail
         * synchronously.
         */
        fun getGifFile(gifId: String?, gifUrl: String?, listener: GifDownloadListener) {
           gifId?.let {
               val glideUrlCallback = object : Target<GifDrawable> {
                   override fun getRequest(): Request? {
                       return null
                   }

                   override fun setRequest(request: Request?) {
                   }

                   override fun onLoadCleared(placeholder: Drawable?) {

                   }

                   // getSize never calls cb, so Glide takes the size from the 300x300 override in
                   // the load call. Without that override the request would wait for a size that
                   // never comes.
                   override fun getSize(cb: SizeReadyCallback) {

                   }

                   override fun onStart() {

                   }

                   override fun onStop() {

                   }

                   override fun removeCallback(cb: SizeReadyCallback) {

                   }

                   override fun onDestroy() {

                   }

                   override fun onLoadStarted(placeholder: Drawable?) {

                   }

                   override fun onLoadFailed(errorDrawable: Drawable?) {
                       listener.onFail("Can not copy file")
                   }

                   override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
                       val file = File(Giphy.gifPath(it))
                       // An existing file is reported as it is and is not overwritten.
                       if (file.exists()) {
                           listener.onResult(file, 0, 0)
                       } else {
                           var fileOuputStream: FileOutputStream? = null
                           try {
                               val buffer = resource.buffer
                               // A drawable without a backing buffer cannot be copied, so the call
                               // fails before any file is opened.
                               if (buffer == null) {
                                   listener.onFail("Can not copy file")
                                   return
                               }
                               fileOuputStream = FileOutputStream(Giphy.gifPath(it))
                               // duplicate() shares the bytes but has its own position and limit,
                               // and clear() resets them to 0 and capacity. The whole buffer is
                               // therefore read without moving the drawable's own buffer. The cast
                               // is needed because clear() is declared to return Buffer.
                               val bytes = ByteArray(buffer.capacity())
                               (buffer.duplicate().clear() as ByteBuffer).get(bytes)
                               fileOuputStream.write(bytes, 0, bytes.size)
                           } catch (e: Exception) {
                               listener.onFail("Can not copy file")
                               return
                           } finally {
                               // Close errors are swallowed. A finished write still reaches
                               // onResult, and a failed write reports only onFail.
                               try {
                                   fileOuputStream?.close()
                               } catch (e: IOException) {
                               }
                           }
                           listener.onResult(File(Giphy.gifPath(it)), 0, 0)
                       }
                   }
               }
               // Glide's into() must run on the main thread, so the load is posted there. Glide
               // also delivers the target callbacks, including this file write, on the main
               // thread.
               MainApplication.mainHandler.post {
                   Glide.with(MainApplication.mainContext).asGif().apply(RequestOptions().override(300, 300)).load(gifUrl).into(glideUrlCallback)
               }
           } ?: listener.onFail("Can not copy file")
        }

        /**
         * When Giphy reports an existing thumb, it returns that file synchronously and decodes it
         * only to read its size (0x0 if decoding fails). Otherwise it loads thumbUrl as a bitmap
         * capped at 300x300 and saves it under PathManager.TEMP_DIR.
         */
        fun getGifThumb(gifId: String?, thumbUrl: String?, listener: GifDownloadListener) {
            gifId?.let {
                if (Giphy.isGifThumbExist(it)) {
                    val f = File(Giphy.gifThumbPath(it))
                    val bitmap = BitmapFactory.decodeFile(f.absolutePath)
                    listener.onResult(f, bitmap?.width ?: 0, bitmap?.height ?: 0)
                } else {
                    val glideUrlCallback = object : Target<Bitmap> {
                        override fun getRequest(): Request? {
                            return null
                        }

                        override fun setRequest(request: Request?) {
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {

                        }

                        override fun getSize(cb: SizeReadyCallback) {

                        }

                        override fun onStart() {

                        }

                        override fun onStop() {

                        }

                        override fun removeCallback(cb: SizeReadyCallback) {

                        }

                        override fun onDestroy() {

                        }

                        override fun onLoadStarted(placeholder: Drawable?) {

                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            listener.onFail("Can not copy file")
                        }

                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            var fileOuputStream: FileOutputStream? = null
                            // For gifId "abc" the path is TEMP_DIR followed by "abc.jpg".
                            val path = "${PathManager.TEMP_DIR}$gifId.jpg"

                            // Decodes the saved file to report its real width and height, or 0x0
                            // when it cannot be decoded.
                            fun getSuccessResult() {
                                val bitmap = BitmapFactory.decodeFile(path)
                                listener.onResult(File(path), bitmap?.width ?: 0, bitmap?.height ?: 0)
                            }
                            try {
                                val f = File(path)
                                // A file left by an earlier load is reported without being
                                // rewritten.
                                if (f.exists()) {
                                    getSuccessResult()
                                    return
                                }
                                fileOuputStream = FileOutputStream(path)
                                // The format follows the URL suffix, ignoring case. "thumb.PNG"
                                // becomes a PNG at quality 100, and any other suffix becomes a
                                // JPEG at ZangiFileUtils.JPEG_QUAL. A null thumbUrl throws here,
                                // and the catch turns that into onFail.
                                if (thumbUrl!!.lowercase().endsWith(".png")) {
                                    // Compressing a recycled bitmap throws, so that state is
                                    // checked first.
                                    if (!resource.isRecycled) {
                                        resource.compress(Bitmap.CompressFormat.PNG, 100, fileOuputStream)
                                    }
                                } else {
                                    if (!resource.isRecycled) {
                                        resource.compress(Bitmap.CompressFormat.JPEG, ZangiFileUtils.JPEG_QUAL, fileOuputStream)
                                    }
                                }
                                fileOuputStream.flush()
                                fileOuputStream.close()
                            } catch (e: Exception) {
                                listener.onFail("Can not copy file")
                                return
                            } finally {
                                try {
                                    fileOuputStream?.close()
                                } catch (e: IOException) {
                                }
                            }
                            getSuccessResult()
                        }
                    }
                    // Posted to the main handler for the same main-thread rule as getGifFile.
                    MainApplication.mainHandler.post {
                        Glide.with(MainApplication.mainContext).asBitmap().apply(RequestOptions().override(300, 300)).load(thumbUrl).into(glideUrlCallback)
                    }
                }
            } ?: listener.onFail("Can not copy file")

        }
    }
}
