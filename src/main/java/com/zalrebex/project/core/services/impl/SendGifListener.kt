/*
 * Handles a finished GIF download by fetching its thumbnail, then building, storing and sending an
 * outgoing gif message and recording the GIF in local storage. The outer callback only keeps the
 * downloaded file's path. All message work happens in the nested thumbnail listener, so nothing is
 * sent if the thumbnail fetch fails. The constructor fields carry the chat target, message id,
 * timestamp, optional reply and the update flag that controls whether a known GIF is refreshed.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.gifs.GiphyUtils
import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiFileUtils
import java.io.File

private val TAG = "SendGifListener"

internal class SendGifListener(
        private val giphyResult: GiphyResult,
        private val jid: String,
        private val isGroup: Boolean,
        private val messageId: String,
        private val time: Long,
        private val replyMessage: ZangiMessage?,
        private val isUpdate: Boolean) : GiphyUtils.GifDownloadListener {



    /**
     * A failed download is only logged, and no message is created.
     */
    override fun onFail(message: String) {
        Log.info("GIPHY ", "onFail, message: $message")
    }

    override fun onResult(file: File, width: Int, height: Int) {
        val gifPath = file.absolutePath

        GiphyUtils.getGifThumb(giphyResult.id, giphyResult.urlThumb, object : GiphyUtils.GifDownloadListener {
            override fun onFail(message: String) {
                Log.e(TAG, "Gif -> $message")
            }

            override fun onResult(thumbFile: File, thumbWidth: Int, thumbHeight: Int) {
                // A nonzero size from the GIF result wins, and a zero falls back to the
                // thumbnail's size. For example, a realWidth of 0 with a 200-pixel-wide thumbnail
                // gives 200. Each axis falls back on its own.
                var realWidth = if (giphyResult.realWidth.toInt() != 0) giphyResult.realWidth.toInt() else thumbWidth
                var realHeight = if (giphyResult.realHeight.toInt() != 0) giphyResult.realHeight.toInt() else thumbHeight

                // The same path is passed as source and target, so the thumbnail file is rescaled
                // in place.
                ZangiFileUtils.scaleImageForSendingFile(MessagingService.context?.get(), thumbFile.path, thumbFile.path)
                val aspectRatio = ZangiFileUtils.getAspectRatio(realWidth, realHeight)

                // The third argument is true when the chat target is the current user's own name.
                // The GIF id is passed in two positions.
                val message = MessagingService.createFastMessage(jid, isGroup, jid == MessagingService.getUserName(), messageId, time, giphyResult.id, aspectRatio, giphyResult.id, "gif")
                message.transferStatus = MessageTransferStatus.transferDone
                if (replyMessage != null) {
                    // The reply is stored and attached as a clone, while repId keeps the original
                    // message's id.
                    val clone = MessagingService.cloneMessage(replyMessage)
                    MessagingService.storageService?.addReplyMessage(clone)
                    message.repId = replyMessage.msgId
                    message.replyMessage = clone
                }
                // The message is stored before any sending. Personal messages are stored and added
                // to the chat but never sent as a packet.
                MessagingService.storeOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT)
                if (!message.isPersonal) {
                    MessagingService.messagingService?.sendMessagePacket(message, message.to)
                }
                MessagingService.messagingService?.addToChat(message)
                // Locking on the class makes the lookup and the insert one step across all these
                // listeners, so two concurrent sends of the same GIF cannot both insert it.
                synchronized(SendGifListener::class.java){
                    val initGif = MessagingService.getGiphyDao().getById(giphyResult.id)
                    if (initGif == null)  {
                        // The raw realWidth and realHeight are stored here, even when zero, not
                        // the fallback sizes used for the aspect ratio.
                        val gif = Giphy(giphyResult.id, time, giphyResult.realWidth.toInt(), giphyResult.realHeight.toInt(), gifPath, thumbFile.absolutePath)
                        MessagingService.storageService?.insertGif(gif)
                    } else if (isUpdate) {
                        initGif.time = time
                        MessagingService.storageService?.updateGif(initGif)
                    }
                }
                if (isUpdate) {
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
                }
            }

        })

    }
}
