/*
 * Stores a downloaded GIF and its thumbnail as a Giphy record. Once the GIF file arrives, its
 * thumbnail is fetched. The record is then created, or its time is refreshed, and stored, and an
 * update notification is posted for the GIF bottom sheet. A failed GIF download is logged, while a
 * failed thumbnail download stores nothing.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.gifs.GiphyUtils
import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import java.io.File

class SaveGifListener(
    private val giphyResult: GiphyResult,
    private val time: Long
) : GiphyUtils.GifDownloadListener {

    override fun onResult(gif: File, width: Int, height: Int) {
        val gifPath = gif.absolutePath
        GiphyUtils.getGifThumb(giphyResult.id, giphyResult.urlThumb, object : GiphyUtils.GifDownloadListener {
            override fun onResult(event: File, thumbWidth: Int, thumbHeight: Int) {
                // A zero real size falls back to the thumbnail's size; for example, realWidth 0
                // with thumbWidth 200 gives 200.
                val imageWidth = giphyResult.realWidth.toInt().let { if (it == 0) thumbWidth else it }
                val imageHeight = giphyResult.realHeight.toInt().let { if (it == 0) thumbHeight else it }
                var giphy = MessagingService.getGiphyDao().getById(giphyResult.id)
                // An existing record keeps its paths and size; only its time is replaced.
                if (giphy == null) {
                    giphy = Giphy(giphyResult.id, time, imageWidth, imageHeight, gifPath, event.absolutePath)
                } else {
                    giphy.time = time
                }
                MessagingService.storageService?.insertGif(giphy)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
            }

            override fun onFail(message: String) {}
        })
    }

    override fun onFail(message: String) {
        Log.info("GIPHY ", "onFail, message: $message")
    }
}
