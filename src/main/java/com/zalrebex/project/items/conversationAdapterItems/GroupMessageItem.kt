/*
 * Displays one media message as a thumbnail cell inside a group of messages. It paints the bitmap,
 * a status icon, a size label, a download-failed label and, for videos, an info caption.
 * updateGroupMessage binds a MessageResult and chooses the state from the transfer status. The
 * transfer then moves the cell through setMediaProgress, finishMediaProgress, hideMediaProgress or
 * failedMedia. While the cell is attached, it listens for UPDATE_GROUP_MESSAGE_ITEM and rebinds
 * when the payload's msgId matches. The round progress view is shared through
 * ConversationCellProgressManager under the msgId, so a transfer's progress view can move between
 * cells.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.StaticLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.FileWorker.FileTransferManager
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.services.IMediaRecordAndPlayService
import com.zalrebex.project.ui.custom.ConversationCellProgressManager
import com.zalrebex.project.ui.custom.RoundProgressView
import com.zalrebex.project.utils.StaticLayoutUtils

class GroupMessageItem(context: Context, position: Int) : FrameLayout(context) {
    /**
     * Set only by updateGroupMessage. The notification observer rebinds only once this holds a
     * value.
     */
    private var messageResult: MessageResult? = null
    var bitmap: Bitmap? = null
    var message: ZangiMessage? = null
    var mediaProgressBar: RoundProgressView? = null
    private var _canceledTextView: MediaSizeView? = null
    private var _sizeTextView: MediaSizeView? = null
    private var _downloadFailedTextView: MediaSizeView? = null
    private var textPaint = PaintManager.paintGroupMessageItem

    var position = 0
    /**
     * Read once in init from shared preferences, with a default of true. hideMediaProgress gives a
     * GIF the GIF status only when this is false.
     */
    private var isAutoPlayTurnedOn: Boolean? = false

    var isDownloadFailed = false

    /**
     * Created lazily on first access. The nested reads of sizeTextView inside the block are safe
     * because the backing field is assigned first, so they return the new instance instead of
     * recursing.
     */
    private val sizeTextView: MediaSizeView
        get() {
            if (_sizeTextView == null) {
                _sizeTextView = MediaSizeView()
                sizeTextView.gravity = Gravity.CENTER_HORIZONTAL
                sizeTextView.ems = 24
            }
            return _sizeTextView!!
        }

    /**
     * Created only when failedMedia reads this property. Until then every
     * _downloadFailedTextView?. call in layout, measure, draw and the progress methods does
     * nothing.
     */
    private val downloadFailedTextView: MediaSizeView
        get() {
            if (_downloadFailedTextView == null) {
                _downloadFailedTextView = MediaSizeView()
                _downloadFailedTextView?.text = context.resources.getString(R.string.download_failed)
                _downloadFailedTextView?.textColor = ContextCompat.getColor(context, R.color.app_red_1)
            }
            return _downloadFailedTextView!!
        }

    init {
        this.position = position
        this.setWillNotDraw(false)
        val sharedPref = MainApplication.mainContext.getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
        this.isAutoPlayTurnedOn = sharedPref.getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)
    }

    var dbId: Long = -1

    /**
     * Called from onAttachedToWindow and undone in onDetachedFromWindow, so a detached cell
     * ignores updates. Null payloads are skipped, and any other payload is cast to ZangiMessage.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_GROUP_MESSAGE_ITEM) {
            if (it != null) {
                val updatedMessage = it as ZangiMessage
                val msgId = updatedMessage.msgId
                if (msgId == message?.msgId && messageResult != null) {
                    messageResult?.message = updatedMessage
                    updateGroupMessage(messageResult)
                }
            }
        }
    }

    /**
     * Builds the interrupted-transfer text from the transferred byte count held by
     * FileTransferManager. It requires message and its msgId to be non-null. For incoming
     * messages, or my messages from another device, a cancel or encryption failure picks one
     * string and any other failure picks the download retry string. Outgoing messages use the
     * upload retry string. Every string gets the current size, the percent with "%", and the full
     * size.
     */
    fun getFaildText(): String {
        val currentSize = FileTransferManager.getCompletedTransferSize(message!!.msgId!!)
        val percentSize = getPercentOfCompletedSize(message!!.fileSize, currentSize)
        val fullSize = getFullSize(message!!)
        val curentSizeStr = ZangiEngineUtils.fileSizeToReadableStrRound(currentSize.toDouble())
        if (message!!.isIncoming || message != null && message!!.isMyMessageFromOtherDevice) {
            if (message!!.transferStatus == MessageTransferStatus.transferCancel || message!!.transferStatus == MessageTransferStatus.transferFaildByEncryption) {
                return context.getString(R.string.download_was_interrupted_upload_text, curentSizeStr, percentSize.toString() + "%", fullSize)
            }
            return context.getString(R.string.download_was_interrupted_retry_text, curentSizeStr, percentSize.toString() + "%", fullSize)
        } else {
            return context.getString(R.string.upload_was_interrupted_retry_text, curentSizeStr, percentSize.toString() + "%", fullSize)
        }
    }

    /**
     * Integer percent, truncated, with the multiplication done in Long. For example, 500 of 2000
     * bytes gives 500*100/2000 = 25. A zero full size returns 0 instead of dividing by zero.
     */
    fun getPercentOfCompletedSize(fullSize: Long, completedSize: Int): Long {
        if (fullSize == 0L) return 0
        return completedSize * 100L / fullSize
    }

    /**
     * The viewId is the message's msgId, so ConversationCellProgressManager can find the view
     * again later.
     */
    private fun createRoundView(): RoundProgressView {
        val roundProgressView = RoundProgressView(context)
        roundProgressView.viewId = message?.msgId ?: ""
        return roundProgressView
    }

    /**
     * Centred square for the icons and the progress bar, in this view's own coordinates, 60dp on
     * each side.
     */
    private var iconFrame = Rect()
    private var iconsWidthHeight = getDp(60)
    /**
     * The same square as iconFrame, offset by frame's left and top into the parent's coordinates.
     */
    var framePositionInParent = Rect()
    var frame = Rect()
    /**
     * True only for incoming messages whose transfer failed with a status other than
     * transferFailed or transferFaildByLowDataUsage. It is always false for outgoing messages and
     * when message is null.
     */
    val isShowFaildIcon: Boolean
        get() {
            if (message == null) return false
            val res = message!!.isMessageTransferStatusFaild() && (message!!.isIncoming && message!!.transferStatus != MessageTransferStatus.transferFailed && message!!.transferStatus != MessageTransferStatus.transferFaildByLowDataUsage)
            return res
        }

    private fun getItemHeight(): Int {
        return frame.bottom - frame.top
    }

    private fun getItemWidth(): Int {
        return frame.right - frame.left
    }

    var status: GroupMessageItemStatus = GroupMessageItemStatus.NONE

    var infoMediaText: String = ""

    private var infoTextLayout: StaticLayout? = null

    /**
     * Records the bounds given by the parent. It then places each child: the progress bar in the
     * centred square, the size label below it, the failure label at the bottom-left, and the
     * canceled label centred when the failed icon applies. Layout must run before the size frame
     * is measured correctly, because that frame reads iconFrame.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        frame.left = left
        frame.top = top
        frame.right = right
        frame.bottom = bottom
        initFramePositionInParent(framePositionInParent)
        initIconFrame(iconFrame)
        mediaProgressBar?.layout(iconFrame.left, iconFrame.top, iconFrame.right, iconFrame.bottom)
        val sizeTextViewFrame = getSizeTextViewFrame()
        sizeTextView.layout(sizeTextViewFrame.left, sizeTextViewFrame.top, sizeTextViewFrame.right, sizeTextViewFrame.bottom)
        val downloadFailTextViewFrame = getDownloadFailedTextViewFrame()
        _downloadFailedTextView?.layout(downloadFailTextViewFrame.left, downloadFailTextViewFrame.top, downloadFailTextViewFrame.right, downloadFailTextViewFrame.bottom)
        if (isShowFaildIcon) {
            val x = (width - canceledTextView.width) / 2.0f
            val y = (height - canceledTextView.height) / 2.0f
            canceledTextView.layout(x.toInt(), y.toInt(), (x + canceledTextView.width).toInt(), (y + canceledTextView.height).toInt())
        }
    }

    /**
     * The label starts 2dp from the left and sits 2dp above the bottom. It is 16dp tall and is as
     * wide as the label's measured width plus 1dp.
     */
    private fun getDownloadFailedTextViewFrame(): Rect {
        val frame = Rect()
        frame.left = getDp(2)
        frame.right = frame.left + (_downloadFailedTextView?.width ?: 0) + getDp(1)
        frame.bottom = height - getDp(2)
        frame.top = frame.bottom - getDp(16)
        return frame
    }

    private fun initFramePositionInParent(rect: Rect) {
        rect.left = frame.left + (getItemWidth() - iconsWidthHeight) / 2
        rect.top = frame.top + (getItemHeight() - iconsWidthHeight) / 2
        rect.right = rect.left + iconsWidthHeight
        rect.bottom = rect.top + iconsWidthHeight
    }

    private fun initIconFrame(rect: Rect) {
        rect.left = (getItemWidth() - iconsWidthHeight) / 2
        rect.top = (getItemHeight() - iconsWidthHeight) / 2
        rect.right = rect.left + iconsWidthHeight
        rect.bottom = rect.top + iconsWidthHeight
    }

    private val textSizeTopMargin = getDp(8)

    /**
     * Places the label 8dp below the icon square and centres it. The width is capped at the item's
     * width, and both edges are kept at least 10dp from the sides. For example, with a 300-px
     * item, a 320-px label and a 10-px gap: the width becomes 300, left is 0 and is raised to 10,
     * and right is 310 and is cut to 290.
     */
    private fun getSizeTextViewFrame(): Rect {
        val gap = getDp(10)
        val width = if (sizeTextView.width > getWidth()) {
            getWidth()
        } else {
            sizeTextView.width
        }
        val rect = Rect()
        rect.top = iconFrame.bottom + textSizeTopMargin
        rect.bottom = rect.top + sizeTextView.height
        rect.left = (getWidth() - width) / 2
        if (rect.left < gap) {
            rect.left = gap
        }
        rect.right = rect.left + width
        if (rect.right > getWidth() - gap) {
            rect.right = getWidth() - gap
        }

        return rect
    }

    /**
     * Progress is a fraction of the file size. For example, a 4,000,000-byte file at 0.25 gives
     * 1,000,000 bytes before formatting.
     */
    private fun getCurrentSize(message: ZangiMessage, progress: Double): String {
        val currentBytes = (message.fileSize * progress).toDouble()
        val currentProgressSize = ZangiEngineUtils.fileSizeToReadableStrRound(currentBytes)
        return currentProgressSize
    }

    private fun getFullSize(message: ZangiMessage): String {
        val fullSize = ZangiEngineUtils.fileSizeToReadableStrRound(message.fileSize.toDouble())
        return fullSize
    }

    //updage progress
    private fun setSizeText(message: ZangiMessage, progress: Double) {
        // Produces text such as "1 MB / 4 MB". requestLayout is called so the changed label is
        // measured and placed again.
        val currentProgressSize = getCurrentSize(message, progress)
        val fullSize = getFullSize(message)
        val sizeText = "$currentProgressSize" + " / " + fullSize
        sizeTextView.text = sizeText
        sizeTextView.isHidden = false
        requestLayout()
    }

    /**
     * Reuses the view already registered for this msgId, so a running transfer keeps its progress.
     * If that view still belongs to another cell, it is detached first. Otherwise a new view is
     * created and registered. A registered model that is not a RoundProgressView ends in a
     * null-assertion exception.
     */
    private fun getUploadDownloadView(): RoundProgressView {
        val model = ConversationCellProgressManager.getModel(message?.msgId ?: "")
        if (model == null) {
            val roundProgressView = createRoundView()
            ConversationCellProgressManager.addModel(roundProgressView)
            return roundProgressView
        } else {
            val roundProgressView = model as? RoundProgressView
            if (roundProgressView?.superview != this && roundProgressView != null) {
                roundProgressView.removeFromSuperview()
            }
            return roundProgressView!!
        }
    }

    private val canceledTextView: MediaSizeView
        get() {
            if (_canceledTextView == null) {
                _canceledTextView = MediaSizeView()
            }
            return _canceledTextView!!
        }

    /**
     * Hiding unregisters the msgId's model and detaches mediaProgressBar from this cell. The field
     * itself keeps the reference.
     */
    fun showUpDownProgress(show: Boolean) {
        if (show) {
            mediaProgressBar = getUploadDownloadView()
        } else {
            ConversationCellProgressManager.removeModel(message?.msgId ?: "")
        }
        showView(show, mediaProgressBar)
    }

    /**
     * The size frame depends on the iconFrame from the previous layout. The info caption layout is
     * rebuilt only when infoMediaText is non-empty. The canceled label gets its text and is
     * measured only while isShowFaildIcon is true.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val sizeTextViewFrame = getSizeTextViewFrame()
        sizeTextView.measure(sizeTextViewFrame.width(), sizeTextViewFrame.height())
        if (!TextUtils.isEmpty(infoMediaText)) {
            infoTextLayout = StaticLayoutUtils.createLayout(widthMeasureSpec, infoMediaText, textPaint)
        }
        mediaProgressBar?.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        if (isShowFaildIcon) {
            canceledTextView.text = context.resources?.getString(R.string.chat_media_cell_canceled) ?: ""
            canceledTextView.measure(widthMeasureSpec, heightMeasureSpec)
        }
        _downloadFailedTextView?.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * A view held by another parent is moved here. One already in this cell is brought to the
     * front so it stays above the other children.
     */
    private fun showView(show: Boolean, view: RoundProgressView?) {
        if (show) {
            view?.let {
                if (it.superview != this) {
                    it.removeFromSuperview()
                    addView(it)
                } else {
                    view.bringToFront()
                }
            }
        } else {
            view?.removeFromSuperview()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    /**
     * Nothing is drawn until a bitmap is bound. The bitmap is drawn unscaled at the origin, then
     * the status overlay, then the labels. The video caption sits on a background that covers its
     * layout plus 4dp from the bottom-left corner. The text is inset by 2dp. The caption needs
     * message to be non-null whenever infoMediaText is not empty.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return
        if (bitmap != null) {
            canvas.drawBitmap(bitmap!!, 0.0f, 0.0f, null)
            when (status) {
                GroupMessageItemStatus.CANCEL -> {
                    groupMessageItemInCancelStatusDraw(canvas)
                }
                GroupMessageItemStatus.UPDOWN -> {
                    groupMessageItemInUpdownStatusDraw(canvas)
                }
                GroupMessageItemStatus.PLAY -> {
                    groupMessageItemInPlaylStatusDraw(canvas)
                }
                GroupMessageItemStatus.GIF -> {
                    groupMessageItemInGifStatusDraw(canvas)
                }
                else -> {
                }
            }
            sizeTextView.draw(canvas)
            _downloadFailedTextView?.draw(canvas)
            if (!TextUtils.isEmpty(infoMediaText) && (message!!.messageType == MessageType.video || message!!.messageType == MessageType.thumb_video)) {
                DrawableManager.uploadDownloadBackgroundDrawableDrawable?.setBounds(0, (getItemHeight() - (infoTextLayout?.height ?: 0) - getDp(4)), (infoTextLayout?.width ?: 0) + getDp(4), getItemHeight())
                DrawableManager.uploadDownloadBackgroundDrawableDrawable?.draw(canvas)
                canvas.save()
                canvas.translate(getDp(2).toFloat(), (getItemHeight() - (infoTextLayout?.height ?: 0) - getDp(2)).toFloat())
                infoTextLayout?.draw(canvas)
                canvas.restore()
            }
        }
    }

    /**
     * CANCEL is the status used while a transfer runs, so this icon sits in the same square as the
     * progress ring.
     */
    private fun groupMessageItemInCancelStatusDraw(canvas: Canvas?) {
        if (canvas == null) return
        DrawableManager.cancelMediaDrawable?.bounds = iconFrame
        DrawableManager.cancelMediaDrawable?.draw(canvas)
    }


    /**
     * A GIF only hides its size label and keeps its current status. Any other media switches to
     * CANCEL.
     */
    public fun prepareMediaAnimation(zm: ZangiMessage) {
        if (zm.isGif()) {
            sizeTextView.isHidden = true
        } else {
            status = GroupMessageItemStatus.CANCEL
        }
    }

    /**
     * Progress is a fraction, so 0.42 shows as 42 on the ring. Only a value strictly above 1,
     * outside compression, finishes the transfer; exactly 1.0 does not. GIFs get the CANCEL status
     * but no ring or size text. Any earlier failure flag is cleared.
     */
    public fun setMediaProgress(zm: ZangiMessage, progress: Double) {
        status = GroupMessageItemStatus.CANCEL
        if (!zm.isGif()) {
            showUpDownProgress(true)
            mediaProgressBar?.progress = (100 * progress).toFloat()
            setSizeText(zm, progress)
            if (progress > 1 && message?.transferStatus != MessageTransferStatus.transferCompress) {
                finishMediaProgress(zm)
            }
        }
        _downloadFailedTextView?.isHidden = true
        isDownloadFailed = false
    }

    /**
     * Videos end with the play icon and everything else with no overlay. The shared progress view
     * is released, while the size label stays visible.
     */
    public fun finishMediaProgress(zm: ZangiMessage) {
        if (zm.isVideoMessage()) {
            status = GroupMessageItemStatus.PLAY
        } else {
            status = GroupMessageItemStatus.NONE
        }
        showUpDownProgress(false)
        sizeTextView.isHidden = false
        _downloadFailedTextView?.isHidden = true
        isDownloadFailed = false
    }

    public fun hideMediaProgress(message: ZangiMessage, incost: Boolean) {
        // A message still compressing, with incost set, is handled like a transfer in progress,
        // and its final status is not changed.
        if (message.transferStatus == MessageTransferStatus.transferCompress && incost) {
            prepareMediaAnimation(message)
            return
        }
        if (message.isGif()) {
            if (!isAutoPlayTurnedOn!!) {
                status = GroupMessageItemStatus.GIF
            }
        }
        // The final status is PLAY only for a video whose transfer is done, and GIF for a GIF
        // with autoplay off. Everything else gets NONE.
        status = if (message.isVideoMessage()) {
            if (message.transferStatus == MessageTransferStatus.transferDone) {
                GroupMessageItemStatus.PLAY
            } else {
                GroupMessageItemStatus.NONE
            }
        } else if (message.isGif() && !isAutoPlayTurnedOn!!) {
            GroupMessageItemStatus.GIF
        } else {
            GroupMessageItemStatus.NONE
        }
        sizeTextView.isHidden = true
        _downloadFailedTextView?.isHidden = true
        isDownloadFailed = false
    }

    /**
     * The background and the GIF glyph share the icon square, with the glyph drawn on top.
     */
    private fun groupMessageItemInGifStatusDraw(canvas: Canvas?) {
        if (canvas == null) return
        DrawableManager.gifBackgroundDrawable?.bounds = iconFrame
        DrawableManager.gifBackgroundDrawable?.draw(canvas)
        DrawableManager.gifMediaDrawable?.bounds = iconFrame
        DrawableManager.gifMediaDrawable?.draw(canvas)
    }

    /**
     * This needs message to be non-null. The failed-icon case wins over the others. Messages sent
     * from this device get the upload arrow, and incoming messages or messages from my other
     * devices get the download arrow.
     */
    private fun groupMessageItemInUpdownStatusDraw(canvas: Canvas?) {
        if (canvas == null) return
        if (isShowFaildIcon) {
            DrawableManager.cancelIconDrawable?.bounds = iconFrame
            DrawableManager.cancelIconDrawable?.draw(canvas)
            return
        } else if (!message!!.isIncoming && !message!!.isMyMessageFromOtherDevice) {
            DrawableManager.uploadMediaDrawable?.bounds = iconFrame
            DrawableManager.uploadMediaDrawable?.draw(canvas)
            return
        } else {
            DrawableManager.downloadMediaDrawable?.bounds = iconFrame
            DrawableManager.downloadMediaDrawable?.draw(canvas)
            return
        }

    }

    /**
     * Draws the play icon only for video or thumb_video messages, even when the status is PLAY.
     */
    private fun groupMessageItemInPlaylStatusDraw(canvas: Canvas?) {
        if (canvas == null) return
        if (message!!.messageType == MessageType.video || message!!.messageType == MessageType.thumb_video) {
            DrawableManager.playMediaDrawable?.bounds = iconFrame
            DrawableManager.playMediaDrawable?.draw(canvas)
        }
    }

    /**
     * The binding entry point, also used by the notification observer. It requires
     * messageResult.message to be non-null. Status is reset to NONE and then chosen from the
     * transfer status. Sending or downloading shows the ring with "0 / full". Compressing shows
     * the ring without the size text. Any other status clears the caption and goes to failedMedia
     * or hideMediaProgress. The compress branch in hideMediaProgress cannot fire from here because
     * compression is handled above.
     */
    public fun updateGroupMessage(messageResult: MessageResult?) {
        if (messageResult == null) return
        sizeTextView.isHidden = true
        this.messageResult = messageResult
        bitmap = messageResult.bitmap
        message = messageResult.message
        dbId = message!!.id
        status = GroupMessageItemStatus.NONE
        if (message?.transferStatus == MessageTransferStatus.transferSending || message?.transferStatus == MessageTransferStatus.transferDownloading) {
            prepareMediaAnimation(message!!)
            setSizeText(message!!, 0.0)
            sizeTextView.isHidden = false
            this.showUpDownProgress(true)
        } else if (message?.transferStatus == MessageTransferStatus.transferCompress) {
            prepareMediaAnimation(message!!)
            this.showUpDownProgress(true)
        } else {
            infoMediaText = ""
            if (message!!.isMessageTransferStatusFaild()) {
                failedMedia(message!!)
            } else {
                hideMediaProgress(message!!, true)
            }
        }
        requestLayout()
    }

    /**
     * For a failed transfer the status becomes GIF for GIFs and UPDOWN otherwise; any other
     * transfer keeps its status. Only a non-GIF UPDOWN cell shows the interrupted-transfer text
     * and creates the download-failed label. It also sets isDownloadFailed.
     */
    fun failedMedia(message: ZangiMessage) {
        if (message.isMessageTransferStatusFaild()) {
            status = if (message.isGif()) {
                GroupMessageItemStatus.GIF
            } else {
                GroupMessageItemStatus.UPDOWN
            }
        }
        showUpDownProgress(false)
        sizeTextView.isHidden = true
        if (status == GroupMessageItemStatus.UPDOWN && !message.isGif()) {
            sizeTextView.isHidden = false
            sizeTextView.text = getFaildText()
            downloadFailedTextView.isHidden = false
            isDownloadFailed = true
        }
        requestLayout()
    }

    /**
     * Returns the recordService held by the Engine singleton.
     */
    fun getRecordService(): IMediaRecordAndPlayService {
        return Engine.getInstance().recordService
    }
}
