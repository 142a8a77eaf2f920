/*
 * Shows a chat bubble that holds a group of media messages as a grid of GroupMessageItem tiles,
 * with an optional linkified caption and a time label. updateItem resets the bubble, works out the
 * orientation flags and the message count, then creates one tile per message and asks
 * GroupMessagesLoader to fill each tile; loaded results come back through bitmapResult, keyed by
 * tile index. onMeasure and onLayout branch the same way on messagesCount and the orientation
 * flags. Layout carries imageRect and previousImageLeft/Top from one tile to the next in the map's
 * insertion order. Transfer progress is registered with FileTransferProgress on attach and dropped
 * on detach, and each update is sent to the tile whose message msgId matches. Taps either follow
 * caption links, act as selection clicks or long presses, or hit a tile to retry, cancel or open
 * the media.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextUtils
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.project.core.FileWorker.FileTransferProgress
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncTransferThread
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.mediabrowser.AnimatorView
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.GroupMessagesLoader
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.StaticLayoutUtils
import com.zalrebex.project.voice.managers.VoiceManager

import java.lang.ref.WeakReference
import java.util.LinkedHashMap

/**
 * Serves as the loader's delegate, receiving loaded tiles in bitmapResult, and as a transfer
 * progress listener, receiving updates in onProgressChanged.
 */
class ImageVideoItem(context: Context, skipSetup: Boolean) : BaseItem(context), GroupMessagesLoader.GroupMessagesLoaderDelegate, FileTransferManagerProgressModel {

    /**
     * Holds the last tile handled by layoutViews, or whatever setItemView stored; getItemView
     * returns it.
     */
    private var itemView: GroupMessageItem? = null
    private var loader: GroupMessagesLoader? = null
    /**
     * Key 0 is the bubble's own message and key i + 1 is messagesIdsList[i]. Insertion order
     * matters because the layout helpers place each tile relative to the one placed before it.
     */
    private var itemsMap: LinkedHashMap<Int, GroupMessageItem> = LinkedHashMap()

    /**
     * Worked example for a 1080x1920 screen: horizontal width = 1080 * 75 / 100 = 810, and
     * horizontal height = 810 / 16 * 11 = 50 * 11 = 550 with integer division.
     */
    private val intActivitySizes = ProjectUtils.getScreenWithAndHeigth()
    private var horizontalImageWidth = Math.min(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
    private var horizontalImageHeight = horizontalImageWidth / 16 * 11
    /**
     * The vertical slot swaps the horizontal one (550 wide, 810 tall in the example above). These
     * are vals fixed at construction, so later changes to the horizontal sizes do not reach them.
     */
    private val verticalImageWidth = horizontalImageHeight
    private val verticalImageHeight = horizontalImageWidth

    /**
     * Set in updateItem from the aspect ratios of the primary message and of the first grouped
     * message; every measure and layout branch reads them.
     */
    private var firstIsHorizontal = false
    private var secondIsHorizontal = false
    /**
     * Number of messages in the bubble: the group count plus one for the primary message.
     * bitmapResult lowers it when it drops a tile.
     */
    private var messagesCount = 1

    private var currentAnimatorView: AnimatorView? = null
    /**
     * Position of the tile placed last; layoutSecondMessageItem and layoutRemainedMessageItem use
     * it to choose the next cell.
     */
    private var previousImageLeft: Int = 0
    private var previousImageTop: Int = 0
    /**
     * Offsets recorded in onLayout and added to the caption position in drawText.
     */
    private var parentLeft: Int = 0
    private var parentTop: Int = 0

    private var descriptionLayout: StaticLayout? = null
    private var linkDescriptionText: Spannable? = null
    private var clickedBitmap: Bitmap? = null
    private var descriptionLeft = 0f
    private var descriptionTop = 0f

    private var descriptionPaint = PaintManager.descriptionPaintInVideoItem
    /**
     * Side of a square half-width tile; in the 810-pixel example it is 405 minus one dp. It is
     * fixed at construction like the vertical sizes.
     */
    private var bitmapMinWidthHeight = horizontalImageWidth / 2 - getDp(1)

    private var imageRect = Rect()
    private var descRect = Rect()
    /**
     * Adapter position handed to delegate callbacks; it stays -1 until updateItem runs.
     */
    private var position: Int = -1

    companion object {
        private val descriptionLeftPadding = getDp(11)
        private val descriptionTopPadding = getDp(6)
        private val descriptionRightPadding = getDp(11)
        private var descriptionBottomPadding = getDp(4)
        private val imagesPadding = getDp(2)
    }

    /**
     * Updates the tile whose index is the result key when the result's message belongs to this
     * bubble. Any other result removes that tile, lowers messagesCount and asks for a new layout
     * so the grid shrinks.
     */
    override fun bitmapResult(result: MessageResult) {
        if (checkMsgId(result?.message)) {
            val item = itemsMap[result?.key]
            item?.updateGroupMessage(result)
            return
        }
        itemsMap.remove(result?.key)?.let { removeView(it) }
        messagesCount--
        requestLayout()
    }

    /**
     * Grouped messages point at the primary message through parentId; a message with parentId
     * below 1 is the primary one and matches on its own id. Example: a child with parentId 42
     * matches a bubble whose message id is 42. A null message never matches.
     */
    private fun checkMsgId(message: ZangiMessage?): Boolean {
        if (message == null) {
            return false
        }
        val messageParentId = message.parentId
        val cMessageId = if (messageParentId < 1) message.id else messageParentId
        if (this.message != null && this.message!!.id == cMessageId) {
            return true
        }
        return false
    }

    /**
     * Builds the caption text. An empty or null msg leaves linkDescriptionText null, and then
     * measuring, drawing and touch all skip the caption. Otherwise the helper's smiley-aware text
     * is trimmed, or an empty string is used when the helper returns null. Search key s is
     * highlighted, and web URLs, phone numbers (tel:) and emails (mailto:) are linkified.
     */
    private fun configureLinkInfo(message: ZangiMessage, helper: ConversationAdapterHelper, s: String?) {
        if (message.msg == null || message.msg!!.length <= 0) {
            linkDescriptionText = null
            return
        }
        val charSequence = if (helper.getTextIfThereSmile(message.msgId!!, message.msg!!) != null) {
            helper.getTextIfThereSmile(message.msgId!!, message.msg!!)?.trim()
        } else {
            ""
        }
        val spannable = ProjectUtils.highlightText(charSequence, s)

        Linkify.addLinks(spannable, Linkify.WEB_URLS)

        if (helper.pattern != null) {
            Linkify.addLinks(spannable, helper.pattern!!, "tel:")
        }
        if (helper.emailPattern != null) {
            Linkify.addLinks(spannable, helper.emailPattern!!, "mailto:")
        }
        linkDescriptionText = spannable
    }

    /**
     * Creates the loader once and gives it only a weak reference to this view. Each tile is added
     * to the map before its load starts, so bitmapResult can find it by key. updateItem must set
     * the orientation flags and messagesCount first, because they are passed to every load.
     */
    private fun createViews(helper: ConversationAdapterHelper, message: ZangiMessage, view: ConversationItemView) {
        if (loader == null) {
            loader = GroupMessagesLoader()
            loader!!.delegate = WeakReference(this)
        }

        helper.setAlpha(message, view)

        itemsMap[0] = GroupMessageItem(context, 0)
        addView(itemsMap[0])

        loader!!.loadGalleryImage(message.id, firstIsHorizontal, 0, messagesCount, message, secondIsHorizontal)

        val list = message.messagesIdsList
        if (list != null && list.isNotEmpty()) {
            for (i in 0 until list.size) {
                itemsMap[i + 1] = GroupMessageItem(context, i + 1)
                addView(itemsMap[i + 1])
                loader!!.loadGalleryImage(list[i], firstIsHorizontal, i + 1, messagesCount, message, secondIsHorizontal)
            }
        }
    }

    /**
     * Draws only the caption, moved to the position that onLayout computed plus the parent
     * offsets.
     */
    override fun drawText(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        val top = descriptionTop + parentTop
        val left = descriptionLeft + parentLeft
        if (!android.text.TextUtils.isEmpty(linkDescriptionText)) {
            canvas.save()
            canvas.translate(left, top)
            descriptionLayout?.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Asks for confirmation before a large download. The listener passed here starts the download,
     * marks the message as downloading and registers progress, matching the direct path in
     * downloadMessage.
     */
    private fun downloadLargeFile(msg: Int, title: Int, message: ZangiMessage) {
        AlertDialogUtils.showAlertWithMessage(context, title, msg, R.string.later_txt, R.string.download_button_txt, null, DialogInterface.OnClickListener { dialog, which ->
            Engine.getInstance().messagingService.downloadFile(message)
            message.changeTransferStatus(MessageTransferStatus.transferDownloading)
            addProgressModelIfNeeded()
        }, true)
    }

    /**
     * Retries only transfers that are in a failed state, and only while signalling is registered;
     * otherwise it shows a toast. For a video on network type 0 that is larger than 20 * 1024 *
     * 1024 = 20,971,520 bytes, the user is asked first.
     */
    private fun downloadMessage(message: ZangiMessage) {
        if (!message.isMessageTransferStatusFaild()) {
            return
        }
        if (Engine.getInstance().signallingService.isRegistered) {
            var downloadBigFile = false
            if (message.messageType == MessageType.video) {
                if (Engine.getInstance().networkService.activeNetworkType == 0 && message.fileSize > 1024 * 1024 * 20) {
                    downloadBigFile = true
                    downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, message)
                }
            }
            if (!downloadBigFile) {
                Engine.getInstance().messagingService.downloadFile(message)
                message.changeTransferStatus(MessageTransferStatus.transferDownloading)
                addProgressModelIfNeeded()
            }
        } else {
            BaseScreen.showCustomToast(MainApplication.mainContext, R.string.not_connected_system_error)
        }
    }

    /**
     * Square images count as horizontal, so they get the wide first-tile slot.
     */
    private fun isHorizontal(aspectRatio: Int): Boolean {
        // -1 means the ratio is unknown and is treated as 0
        val ratio = if (aspectRatio == -1) 0 else aspectRatio
        return ratio != ZangiMessage.VERTICAL && (ratio == ZangiMessage.HORIZONTAL || ratio == ZangiMessage.SQUARE)
    }

    /**
     * Marks the message as sending and registers progress before the upload starts, so the tile
     * shows progress at once. The upload itself runs through asyncTransferThread.
     */
    private fun uploadMessage(message: ZangiMessage, chat: String) {
        if (!message.isMessageTransferStatusFaild()) {
            return
        }
        if (Engine.getInstance().signallingService.isRegistered) {
            message.changeTransferStatus(MessageTransferStatus.transferSending)
            addProgressModelIfNeeded()

            asyncTransferThread({
                Engine.getInstance().messagingService.uploadFile(message, chat, message.to)
            })
        } else {
            BaseScreen.showCustomToast(MainApplication.mainContext, R.string.not_connected_system_error)
        }
    }

    /**
     * Works from the bubble's primary message. When that message is actively transferring, it
     * registers this view as the progress listener under its msgId and shows the current value,
     * but only if a screen service exists. A failed status shows the failed state, and any other
     * status hides progress.
     */
    fun addProgressModelIfNeeded() {
        if (message == null) {
            return
        }

        if (message!!.transferStatus == MessageTransferStatus.transferCompress
                || message!!.transferStatus == MessageTransferStatus.transferSending
                || message!!.transferStatus == MessageTransferStatus.transferCloud
                || message!!.transferStatus == MessageTransferStatus.transferDownloading) {
            if (BaseScreen.getScreenService() == null) {
                return
            }
            FileTransferProgress.addProgressModel(message!!.msgId, this)

            val prog = FileTransferProgress.getProgress(message!!.msgId)
            setMediaProgress(prog, message!!.msgId!!)
        } else if (message!!.isMessageTransferStatusFaild()) {
            failedMediaOnlyView(message!!.msgId)
        } else {
            hideMediaProgress(message!!.msgId!!)
        }
    }

    /**
     * Sends progress to the first tile whose message msgId matches and stops there. If no tile has
     * its message loaded yet, nothing happens. A compressing tile also gets the compression label.
     */
    fun setMediaProgress(progress: Double, msgId: String) {
        for (i in itemsMap.keys) {
            if (itemsMap[i]?.message != null) {
                if (itemsMap[i]?.message?.msgId == msgId) {
                    val status = itemsMap[i]?.message?.transferStatus
                    if (status == MessageTransferStatus.transferCompress) {
                        itemsMap[i]!!.infoMediaText = resources.getString(R.string.video_message_compression_status)
                    }
                    itemsMap[i]!!.setMediaProgress(itemsMap[i]!!.message!!, progress)
                    return
                }
            }
        }
    }

    /**
     * For the matching tile, shows the compression label and hides the date, but the date is
     * hidden only when msgId is the bubble's own. Any other status clears the label and shows the
     * date.
     */
    fun setCompressingState(msgId: String) {
        for (i in itemsMap.keys) {
            if (itemsMap[i]?.message != null) {
                if (itemsMap[i]?.message?.msgId == msgId) {
                    val status = itemsMap[i]?.message?.transferStatus
                    if (status == MessageTransferStatus.transferCompress) {
                        if (message?.msgId == msgId) {
                            messageDate.visibility = GONE
                        }
                        itemsMap[i]!!.infoMediaText = resources.getString(R.string.video_message_compression_status)
                    } else {
                        itemsMap[i]!!.infoMediaText = ""
                        messageDate.visibility = VISIBLE
                    }
                    return
                }
            }
        }
    }

    /**
     * Can be called off the main thread, so the view update is posted to the main handler. A
     * progress of 1 or more marks the primary message done and hides its progress; smaller values,
     * such as 0.4, are passed to the tile.
     */
    override fun onProgressChanged(progress: Double) {
        if (BaseScreen.getScreenService() != null) {
            if (message != null && !message!!.isMessageTransferStatusFaild()) {
                Log.i("BaseMediaView", "MEDIA_PROGRESS = $id, progress = $progress")
                MainApplication.mainHandler.post {
                    if (progress >= 1) {
                        message!!.transferStatus = MessageTransferStatus.transferDone
                        hideMediaProgress(message!!.msgId!!)
                    } else {
                        setMediaProgress(progress, message!!.msgId!!)
                    }
                }
            }
        }
    }

    /**
     * Hides progress on the first tile whose message msgId matches.
     */
    fun hideMediaProgress(msgId: String) {
        for (i in itemsMap.keys) {
            if (itemsMap[i]?.message != null) {
                if (itemsMap[i]?.message?.msgId == msgId) {
                    itemsMap[i]!!.hideMediaProgress(itemsMap[i]!!.message!!, false)
                    return
                }
            }
        }
    }

    /**
     * A null or empty msgId is ignored; otherwise the first matching tile shows the failed state.
     */
    fun failedMediaOnlyView(msgId: String?) {
        if (android.text.TextUtils.isEmpty(msgId)) {
            return
        }

        for (i in itemsMap.keys) {
            if (itemsMap[i]?.message != null) {
                if (itemsMap[i]?.message?.msgId == msgId) {
                    itemsMap[i]!!.failedMedia(itemsMap[i]!!.message!!)
                    return
                }
            }
        }
    }

    /**
     * Unregisters under the primary message's msgId, so a detached view stops receiving updates.
     */
    fun removeProgressModel() {
        if (message == null) {
            return
        }
        FileTransferProgress.removeProgressModel(message!!.msgId)
    }

    /**
     * Works on the bubble's primary message: cancels its transfer, stores its transfer status
     * through storageService, then runs addProgressModelIfNeeded so the tiles show the resulting
     * state.
     */
    fun faildMediaWithDb(message: ZangiMessage?) {
        if (this.message == null) {
            return
        }
        cancelTransfer(this.message)
        Engine.getInstance().storageService.updateMessageTransferStatus(this.message)
        addProgressModelIfNeeded()
    }

    /**
     * Paired with onAttachedToWindow, so progress listening follows the window attachment.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeProgressModel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addProgressModelIfNeeded()
    }

    /**
     * Outgoing messages leave room for a drawable beside the time, so they use different time
     * paddings than incoming ones.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (message != null) {
            if (!message!!.isIncoming) {
                timeRightDrawableLeftPadding = getDp(3)
                timeRightPadding = getDp(7)
            } else {
                timeRightDrawableLeftPadding = 0
                timeRightPadding = getDp(9)

            }
        }

        // Height starts with top and bottom padding, and the measure helpers add row heights to
        // it.
        var totalWidth = 0
        baseItemHeight = 2 * imagesPadding
        // Fallback for when the screen size read at construction was 0. The vertical sizes and
        // bitmapMinWidthHeight are not recomputed here.
        if (horizontalImageWidth == 0) {
            horizontalImageWidth = (Math.min(ZangiEngine.getInstance().configurationService.screenWidth, ZangiEngine.getInstance().configurationService.screenHeight) * 75) / 100
        }

        if (itemsMap.size > 0) {
            // A single tile fills the horizontal or vertical slot. In the example it is 810x550
            // when horizontal, giving a bubble of 810 + 2 * imagesPadding by 550 + 2 *
            // imagesPadding.
            if (itemsMap.size == 1) {
                if (firstIsHorizontal) {
                    baseItemWidth = horizontalImageWidth
                    baseItemHeight = horizontalImageHeight
                } else {
                    baseItemWidth = verticalImageWidth
                    baseItemHeight = verticalImageHeight
                }
                totalWidth = baseItemWidth
                itemsMap[0]!!.measure(View.MeasureSpec.makeMeasureSpec(baseItemWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(baseItemHeight, View.MeasureSpec.EXACTLY))
                baseItemWidth = totalWidth + imagesPadding * 2
                baseItemHeight += imagesPadding * 2
            } else {
                // Several tiles keep the full horizontal width, and measureViews adds to the
                // height row by row.
                measureViews()
                totalWidth = horizontalImageWidth
                baseItemWidth = totalWidth + imagesPadding * 2
            }
        }

        // This first measure supplies the measuredWidth used in the caption fit test below.
        messageDate.measure(
                View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))

        if (!TextUtils.isEmpty(linkDescriptionText)) {
            baseItemHeight += getDp(10)
            // The caption wraps to the bubble width minus its left and right paddings. Either
            // outcome of the fit test adds the caption height plus its top and bottom padding to
            // the 10 dp added above.
            descriptionLayout = StaticLayoutUtils.createLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding, linkDescriptionText!!, descriptionPaint)
            baseItemHeight += if ((descriptionLayout?.width ?: 0) + messageDate.measuredWidth + descriptionLeftPadding + timeLeftPadding + timeRightPadding < baseItemWidth) {
                (descriptionLayout?.height ?: 0) + descriptionTopPadding + descriptionBottomPadding
            } else {
                (descriptionLayout?.height ?: 0) + descriptionTopPadding + descriptionBottomPadding
            }
            // With a caption, the time sits under the text without a background. Without one, it
            // is drawn over the image with a background, so its box gets the extra background
            // padding.
            messageDate.canShowBackground = false
            messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        } else {
            messageDate.canShowBackground = true
            messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + dateBackgroundLeftRightPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint + 2 * dateBackgroundTopBottomPadding, View.MeasureSpec.EXACTLY))
        }
        itemView?.measure(baseItemWidth, baseItemHeight)
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Tiles with key 9 or above are neither measured nor counted in the height.
     */
    private fun measureViews() {
        val keys = itemsMap.keys
        for (i in keys) {
            if (i >= 9) {
                continue
            }
            val item = itemsMap[i]
            when (i) {
                0 -> measureFirstMessageItem(item)
                1 -> measureSecondMessageItem(item)
                else -> measureRemainedMessageItem(item, i)
            }
        }
    }

    /**
     * Sets the height of the first row. Two horizontal images are stacked as full-width strips,
     * two vertical ones sit side by side at full height, and a mixed pair becomes two squares.
     * With more images, an odd count gives the first image a full horizontal slot or a tall
     * vertical slot, and an even count makes it a square in the first pair.
     */
    private fun measureFirstMessageItem(item: GroupMessageItem?) {
        when {
            messagesCount == 2 -> when {
                firstIsHorizontal && secondIsHorizontal -> {
                    baseItemHeight += verticalImageHeight
                    item?.measure(horizontalImageWidth, bitmapMinWidthHeight)
                }
                !firstIsHorizontal && !secondIsHorizontal -> {
                    baseItemHeight += verticalImageHeight
                    item?.measure(bitmapMinWidthHeight, verticalImageHeight)
                }
                else -> {
                    baseItemHeight += if (firstIsHorizontal) bitmapMinWidthHeight else bitmapMinWidthHeight
                    item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
                }
            }
            firstIsHorizontal -> when {
                messagesCount % 2 == 0 -> {
                    baseItemHeight += bitmapMinWidthHeight
                    item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
                }
                else -> {
                    baseItemHeight += horizontalImageHeight
                    item?.measure(horizontalImageWidth, horizontalImageHeight)
                }
            }
            else -> when {
                messagesCount % 2 == 0 -> {
                    baseItemHeight += bitmapMinWidthHeight
                    item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
                }
                else -> {
                    baseItemHeight += verticalImageHeight
                    item?.measure(bitmapMinWidthHeight, verticalImageHeight)
                }
            }
        }
    }

    /**
     * Only a pair of two gets special shapes; with any other count the second tile is a square.
     */
    private fun measureSecondMessageItem(item: GroupMessageItem?) {
        if (messagesCount == 2) {
            if (firstIsHorizontal && secondIsHorizontal) {
                item?.measure(horizontalImageWidth, verticalImageHeight / 2 - imagesPadding)
            } else if (!firstIsHorizontal && !secondIsHorizontal) {
                item?.measure(bitmapMinWidthHeight, verticalImageHeight)
            } else {
                item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
            }
        } else {
            item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
        }
    }

    private fun measureRemainedMessageItem(item: GroupMessageItem?, i: Int) {
        // One index per row of two adds that row's height: even indices when the first image is
        // horizontal, odd ones otherwise. The step of bitmapMinWidthHeight + imagesPadding - 1
        // matches the row step used in layout.
        if (firstIsHorizontal && i % 2 == 0 || !firstIsHorizontal && i % 2 != 0) {
            baseItemHeight += bitmapMinWidthHeight + imagesPadding - 1
        }
        item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
    }

    /**
     * Places the caption just above the time: its top is the bubble height minus the bottom
     * padding, the caption height and the date height.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = l
        parentTop = t
        parentLeft = left
        layoutViews()

        if (!android.text.TextUtils.isEmpty(linkDescriptionText) && descriptionLayout != null) {
            descriptionLeft = descriptionLeftPadding.toFloat()
            descriptionTop = (baseItemHeight - descriptionBottomPadding - descriptionLayout!!.height - messageDate.measuredHeight).toFloat()
        }

        // A time label with a background sits 5 dp in from the bottom-right corner over the image.
        // bringToFront keeps it above the tiles that were added after it.
        if (messageDate.canShowBackground) {
            val top = measuredHeight - messageDate.measuredHeight - getDp(5)
            val tempRight = measuredWidth - messageDate.measuredWidth - getDp(5)
            messageDate.layout(tempRight, top, tempRight + messageDate.measuredWidth, top + messageDate.measuredHeight)
        } else {
            val top = measuredHeight - messageDate.measuredHeight - timeBottomPadding
            val tempRight = measuredWidth - messageDate.measuredWidth - timeRightPadding
            messageDate.layout(tempRight, top, tempRight + messageDate.measuredWidth, top + messageDate.measuredHeight)
        }
        messageDate.bringToFront()
    }

    /**
     * Each tile gets its frame from imageRect, which the helpers change in place, so the result
     * depends on the tiles being visited in key order.
     */
    private fun layoutViews() {
        for (i in itemsMap.keys) {
            itemView = itemsMap[i]!!
            if (itemsMap.size == 1) {
                imageRect.left = imagesPadding
                imageRect.top = imagesPadding
                if (firstIsHorizontal) {
                    imageRect.right = horizontalImageWidth + imagesPadding
                    imageRect.bottom = horizontalImageHeight + imagesPadding
                } else {
                    imageRect.right = verticalImageWidth + imagesPadding
                    imageRect.bottom = verticalImageHeight + imagesPadding
                }
            } else {
                when (i) {
                    0 -> layoutFirstMessageItem()
                    1 -> layoutSecondMessageItem()
                    else -> layoutRemainedMessageItem(i)
                }
            }
            itemView!!.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom)
        }

    }

    /**
     * The first tile always starts at the top-left padding corner; only its right and bottom edges
     * depend on the case.
     */
    private fun layoutFirstMessageItem() {
        imageRect.left = imagesPadding
        imageRect.top = imagesPadding

        when {
            messagesCount == 2 -> when {
                firstIsHorizontal && secondIsHorizontal -> {
                    imageRect.right = horizontalImageWidth + imagesPadding
                    imageRect.bottom = bitmapMinWidthHeight + imagesPadding
                }
                !firstIsHorizontal && !secondIsHorizontal -> {
                    imageRect.right = bitmapMinWidthHeight + imagesPadding
                    imageRect.bottom = verticalImageHeight + imagesPadding
                }
                else -> {
                    imageRect.right = bitmapMinWidthHeight + imagesPadding
                    imageRect.bottom = bitmapMinWidthHeight + imagesPadding
                }
            }
            firstIsHorizontal -> when {
                messagesCount % 2 != 0 -> {
                    imageRect.right = horizontalImageWidth + imagesPadding
                    imageRect.bottom = horizontalImageHeight + imagesPadding
                }
                else -> {
                    imageRect.right = bitmapMinWidthHeight + imagesPadding
                    imageRect.bottom = bitmapMinWidthHeight + imagesPadding
                }
            }
            else -> when {
                messagesCount % 2 != 0 -> {
                    imageRect.right = bitmapMinWidthHeight + imagesPadding
                    imageRect.bottom = verticalImageHeight + imagesPadding
                }
                else -> {
                    imageRect.right = bitmapMinWidthHeight + imagesPadding
                    imageRect.bottom = bitmapMinWidthHeight + imagesPadding
                }
            }
        }
    }

    /**
     * Worked example for three images, first horizontal (m is bitmapMinWidthHeight, p is
     * imagesPadding): tile 1 goes under the 550-pixel first tile at top 2p + 550 - 1, at the left
     * edge. The -1 leaves a gap of p - 1 pixels between cells, while the mixed pair of two keeps a
     * full p gap.
     */
    private fun layoutSecondMessageItem() {
        if (messagesCount == 2) {
            when {
                firstIsHorizontal && secondIsHorizontal -> {
                    imageRect.left = imagesPadding
                    imageRect.top = imagesPadding * 2 + bitmapMinWidthHeight - 1
                    imageRect.right = horizontalImageWidth + imagesPadding
                    imageRect.bottom = imagesPadding * 2 + bitmapMinWidthHeight + bitmapMinWidthHeight - 1
                }
                !firstIsHorizontal && !secondIsHorizontal -> {
                    imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
                    imageRect.top = imagesPadding
                    imageRect.right = imagesPadding * 2 + bitmapMinWidthHeight + bitmapMinWidthHeight - 1
                    imageRect.bottom = verticalImageHeight + imagesPadding
                }
                else -> {
                    imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight
                    imageRect.top = imagesPadding
                    imageRect.right = imagesPadding * 2 + bitmapMinWidthHeight + bitmapMinWidthHeight
                    imageRect.bottom = imagesPadding + bitmapMinWidthHeight
                }
            }
        } else {
            when {
                firstIsHorizontal -> when {
                    messagesCount % 2 != 0 -> {
                        imageRect.left = imagesPadding
                        imageRect.top = imagesPadding * 2 + horizontalImageHeight - 1
                        imageRect.right = imagesPadding + bitmapMinWidthHeight
                        imageRect.bottom = imagesPadding * 2 + horizontalImageHeight + bitmapMinWidthHeight - 1
                    }
                    else -> {
                        imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
                        imageRect.top = imagesPadding
                        imageRect.right = imagesPadding * 2 + bitmapMinWidthHeight + bitmapMinWidthHeight - 1
                        imageRect.bottom = imagesPadding + bitmapMinWidthHeight
                    }
                }
                else -> {
                    imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
                    imageRect.top = imagesPadding
                    imageRect.right = imagesPadding * 2 + bitmapMinWidthHeight + bitmapMinWidthHeight - 1
                    imageRect.bottom = imagesPadding + bitmapMinWidthHeight
                }
            }
        }
        previousImageLeft = imageRect.left
        previousImageTop = imageRect.top
    }

    /**
     * Alternates columns. If the previous tile was in the left column, this one goes to the right
     * at the same top; otherwise it wraps to the left column one row step lower. The wrap adds to
     * the top that imageRect still holds from the previous tile.
     */
    private fun layoutRemainedMessageItem(index: Int) {
        if (firstIsHorizontal) {
            when {
                previousImageLeft == imagesPadding -> {
                    imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
                    imageRect.top = previousImageTop
                }
                else -> {
                    imageRect.left = imagesPadding
                    imageRect.top += imagesPadding + bitmapMinWidthHeight - 1
                }
            }
            imageRect.right = imageRect.left + bitmapMinWidthHeight
            imageRect.bottom = imageRect.top + bitmapMinWidthHeight
            previousImageLeft = imageRect.left
            previousImageTop = imageRect.top
        } else {
            when {
                // With the first image vertical, tile 2 goes under tile 1. For an odd count it
                // stays in the right column next to the tall first tile; for an even count it
                // starts a new row on the left.
                index == 2 -> when {
                    messagesCount % 2 != 0 -> {
                        imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
                        imageRect.top = previousImageTop + imagesPadding + bitmapMinWidthHeight - 1
                    }
                    else -> {
                        imageRect.left = imagesPadding
                        imageRect.top = previousImageTop + imagesPadding + bitmapMinWidthHeight - 1
                    }
                }
                else -> when {
                    previousImageLeft == imagesPadding -> {
                        imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
                        imageRect.top = previousImageTop
                    }
                    else -> {
                        imageRect.left = imagesPadding
                        imageRect.top += imagesPadding + bitmapMinWidthHeight - 1
                    }
                }
            }
            imageRect.right = imageRect.left + bitmapMinWidthHeight
            imageRect.bottom = imageRect.top + bitmapMinWidthHeight
            previousImageLeft = imageRect.left
            previousImageTop = imageRect.top
        }
    }

    /**
     * Duration is measured from down time to this event. In selection mode, a release held longer
     * than 50 ms, or a cancel held longer than 100 ms, counts as a selection click.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (VoiceManager.isRecording()) {
            return false
        }
        if (event == null) {
            return true
        }
        if (event.action == MotionEvent.ACTION_CANCEL || (event.action == MotionEvent.ACTION_UP && baseView!!.get()!!.isInSelectedMode)) {
            if (event.eventTime - event.downTime > if (event.action == MotionEvent.ACTION_CANCEL) 100 else 50) {
                delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                return true
            }
            return false
        }
        // Touches on the caption go to the base class link handling, together with the caption
        // layout and its rectangle.
        if (!android.text.TextUtils.isEmpty(linkDescriptionText) && descriptionLayout != null) {
            val boundsLeft = descriptionLeft.toInt()
            val boundsTop = descriptionTop.toInt()
            // The description hit area spans the full bubble width from its left offset and the
            // layout's height, in this view's own coordinates like the touch point.
            bounds.set(boundsLeft, boundsTop, boundsLeft + baseItemWidth, boundsTop + descriptionLayout!!.height)
            if (bounds.contains(event.x.toInt(), event.y.toInt())) {
                descRect = Rect(descriptionLeft.toInt(), descriptionTop.toInt(), (descriptionLeft + baseItemWidth).toInt(), (descriptionTop + (descriptionLayout?.height ?: 0)).toInt())
                return super.onTouchEvent(event, position, descRect, descriptionLayout, linkDescriptionText)
            }
        }

        // Intermediate events are consumed, so that decisions are made only on release or cancel.
        if (event.action != MotionEvent.ACTION_CANCEL && event.action != MotionEvent.ACTION_UP) {
            return true
        }
        // A long press is recognized at release, by how long the finger was held compared with the
        // system long-press timeout.
        if (event.eventTime - event.downTime > ViewConfiguration.getLongPressTimeout()) {
            delegate?.itemsOnLongClickFunctionality(position, baseView?.get()!!)
            return true
        }
        if (itemsMap.size > 0) {
            val keys = itemsMap.keys
            for (i in keys) {
                // Hit-tests tiles by their frames, looking them up by their keys.
                if (itemsMap[i]?.frame != null && itemsMap[i]?.frame!!.contains(event.x.toInt(), event.y.toInt())) {
                    itemClick(event, itemsMap[i]!!)
                    return true
                }
            }
            return false
        }
        return super.onTouchEvent(event)
    }

    /**
     * Does nothing while the failed icon is shown or before the tile has a bitmap. A hit on the
     * tile's inner position area acts on its status: CANCEL cancels the transfer, UPDOWN retries a
     * download for incoming messages or an upload for outgoing ones, GIF does nothing, and
     * anything else opens the media. A hit elsewhere on the frame opens the media keyed by the
     * bubble's primary message id.
     */
    private fun itemClick(event: MotionEvent, item: GroupMessageItem): Boolean {
        if (isShowFaildIcon()) {
            return false
        }

        clickedBitmap = item.bitmap
        if (clickedBitmap != null) {
            if (item.framePositionInParent.contains(event.x.toInt(), event.y.toInt())) {
                when (item.status) {
                    GroupMessageItemStatus.CANCEL -> faildMediaWithDb(item.message)
                    GroupMessageItemStatus.UPDOWN -> {
                        if (item.message!!.isIncoming) {
                            downloadMessage(item.message!!)
                        } else {
                            uploadMessage(item.message!!, message!!.chat!!)
                        }
                    }
                    GroupMessageItemStatus.GIF -> {
                    }
                    else -> {
                        currentAnimatorView = AnimatorView(clickedBitmap, this, item.frame, item.message!!.id)
                        delegate?.mediaImageClick(position, baseView!!.get()!!, message!!, this, item.message!!.msgId!!)
                    }
                }
                return true
            }

            if (item.frame.contains(event.x.toInt(), event.y.toInt())) {
                currentAnimatorView = AnimatorView(clickedBitmap, this, item.frame, message!!.id)
                delegate?.mediaImageClick(position, baseView!!.get()!!, message!!, this, item.message!!.msgId!!)
                return true
            }
        }
        return false
    }

    /**
     * Rebinds a recycled view. Old tiles are removed and pending loads are cancelled before new
     * ones start. The orientation flags and messagesCount are set before createViews because the
     * loads take them. secondIsHorizontal changes only when the aspect ratio list has an entry.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLastMessage: Boolean, baseView: ConversationItemView, searchKey: String?) {
        this.message = message
        this.baseView = WeakReference(baseView)
        this.isLastMessage = isLastMessage
        this.position = position
        for (view in itemsMap) {
            removeView(view.value)
        }
        itemsMap.clear()
        loader?.cancel()

        val aspectRatioList = message.aspectRatioList
        if (aspectRatioList != null && aspectRatioList.isNotEmpty()) {
            secondIsHorizontal = isHorizontal(aspectRatioList[0])
        }

        firstIsHorizontal = isHorizontal(message.aspectRatio)
        setCompressingState(message.msgId!!)
        // Sets the date visibility directly, since the map was cleared above and
        // setCompressingState finds no tile at this point.
        messageDate.visibility = if (message.transferStatus == MessageTransferStatus.transferCompress) GONE else VISIBLE
        messagesCount = message.getGroupMessagesCount() + 1
        createViews(conversationAdapterHelper, message, baseView)

        configureLinkInfo(message, conversationAdapterHelper, searchKey)

        addProgressModelIfNeeded()
    }

    fun getItemView(): GroupMessageItem? {
        return itemView
    }

    /**
     * Reuses the held animator view when its id matches. Otherwise it builds one from the first
     * tile whose dbId matches; if none matches, the previously held view, possibly null, is
     * returned unchanged.
     */
    fun getCurrentAnimationView(dpId: Long): AnimatorView? {
        if (currentAnimatorView != null && currentAnimatorView?.dpId == dpId) {
            return currentAnimatorView
        }
        for (i in itemsMap.keys) {
            if (itemsMap[i]?.dbId == dpId) {
                currentAnimatorView = AnimatorView(itemsMap[i]?.bitmap, this, itemsMap[i]?.frame, dpId)
                break
            }
        }
        return currentAnimatorView
    }

    fun setItemView(itemView: GroupMessageItem?) {
        this.itemView = itemView
    }

    fun getHorizontalImageHeight(): Int {
        return horizontalImageHeight
    }

    /**
     * Changes the horizontal slot that measure and layout read; the vertical sizes and
     * bitmapMinWidthHeight stay as they were computed.
     */
    fun setHorizontalImageHeight(horizontalImageHeight: Int) {
        this.horizontalImageHeight = horizontalImageHeight
    }

    fun getHorizontalImageWidth(): Int {
        return horizontalImageWidth
    }

    fun setHorizontalImageWidth(horizontalImageWidth: Int) {
        this.horizontalImageWidth = horizontalImageWidth
    }

    fun getVerticalImageHeight(): Int {
        return verticalImageHeight
    }

    fun getVerticalImageWidth(): Int {
        return verticalImageWidth
    }

    /**
     * True for an incoming message whose status counts as failed but is neither transferFailed nor
     * transferFaildByLowDataUsage; itemClick ignores taps in that state.
     */
    fun isShowFaildIcon(): Boolean {
        return message != null && message!!.isMessageTransferStatusFaild() && message!!.isIncoming && message!!.transferStatus != MessageTransferStatus.transferFailed
                && message!!.transferStatus != MessageTransferStatus.transferFaildByLowDataUsage
    }
}
