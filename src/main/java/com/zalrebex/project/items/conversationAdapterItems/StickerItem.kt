/*
 * Shows a sticker message as a row in a conversation list. loadSticker parses the sticker's bucket
 * number from the message info and uses it to pick a loader. That loader sets stickerWidth and
 * stickerHeight, which onMeasure and onLayout then use to size and place the image, an optional
 * centered progress bar and the message date. updateItem must run before the first measure or
 * layout, because both of those read message with !!. onTouchEvent turns each finished touch into
 * a click or a long click. It sends these to the delegate, or opens the sticker market when an
 * incoming market sticker's bucket has not been downloaded.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.StickerMarketActivity
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

/**
 * The lint check is silenced because the only constructor takes the extra withoutImage flag, so
 * the view cannot be inflated from XML with the standard constructor signature.
 */
@SuppressLint("ViewConstructor")
class StickerItem(context: Context, withoutImage: Boolean) : BaseItem(context) {

    /**
     * Stays null until the progressBar getter is first read. onMeasure and onLayout check this
     * field directly, so they never create the bar themselves.
     */
    private var mProgressBar: ProgressBar? = null
    private val progressBarSize = getDp(32)
    /**
     * Stays null when the item is built with withoutImage. Every use goes through a safe call or
     * is handed to a loader as is.
     */
    private var stickerImage: ImageView? = null
    /**
     * Bitmap bounds in pixels, written only by loadSticker and read by onMeasure for the width and
     * by onLayout for the image's bottom edge.
     */
    private var stickerWidth: Int = 0
    private var stickerHeight: Int = 0
    /**
     * The side paddings frame the image horizontally. The top and bottom paddings are both added
     * to the measured height.
     */
    private var stickerLeftPadding = getDp(3)
    private var stickerRightPadding = getDp(3)
    private var stickerTopPadding = getDp(5)
    private var stickerBottomPadding = getDp(5)
    /**
     * Hit area for itemClick. It is rebuilt on every onLayout, so it always matches the image
     * frame last laid out.
     */
    private val stickerImageRect = Rect()
    /**
     * Held weakly, so itemClick has to handle the helper being gone. In that case, the sticker
     * service lookups yield null.
     */
    private var conversationAdapterHelper: WeakReference<ConversationAdapterHelper>? = null
    /**
     * Adapter position from the last updateItem, passed back in every delegate callback.
     */
    private var position: Int = 0
    /**
     * Minimum width the bubble widens to. onMeasure caps it at bubbleMaxWith and writes the capped
     * value back to this field.
     */
    var contactNameWith: Int = 0

    /**
     * Without the image, loadSticker still runs but the loaders receive a null ImageView, and
     * onLayout has nothing to place.
     */
    init {
        if (!withoutImage) {
            createStickerImage()
        }
    }

    /**
     * The bar starts GONE, so measure and layout skip it until it becomes VISIBLE. addView reads
     * the getter, which returns the field just assigned instead of recursing.
     */
    private fun createProgressBar() {
        mProgressBar = ProgressBar(context)
        mProgressBar!!.id = R.id.incoming_sticker_progress_bar
        mProgressBar!!.visibility = View.GONE
        this.addView(progressBar)
    }

    /**
     * The wrap-content params are nominal here, since onLayout sets the image bounds directly from
     * the padding and the stored sticker height.
     */
    private fun createStickerImage() {
        stickerImage = ImageView(context)
        stickerImage!!.id = R.id.sticker_image_view
        val imageLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        stickerImage!!.layoutParams = imageLayoutParams
        stickerImage!!.scaleType = ImageView.ScaleType.FIT_CENTER
        this.addView(stickerImage)
    }

    /**
     * Lazily creates and attaches the bar on first access. Only the incoming market and default
     * loader paths read it.
     */
    private val progressBar: ProgressBar
        get() {
            if (mProgressBar == null) {
                createProgressBar()
            }
            return mProgressBar!!
        }


    /**
     * Routes a release inside the image rect by direction. An outgoing message always gives a
     * bubble click. For incoming ones, selection mode wins, then a market sticker with an
     * undownloaded bucket opens the market, and anything else gives a bubble click. Always
     * consumes the event.
     */
    private fun itemClick(event: MotionEvent): Boolean {
        val rect = stickerImageRect
        if (rect.contains(event.x.toInt(), event.y.toInt())) {
            val message = message
            if (message != null && !message.isIncoming) {
                baseView?.get()?.let {
                    delegate?.bubbleClick(position, it, message)
                }
            } else {
                val selectedView = baseView?.get()
                if (selectedView != null && selectedView.isInSelectedMode) {
                    delegate?.itemsOnClickFunctionality(position, selectedView)
                    return true
                }

                val stickerData = conversationAdapterHelper?.get()?.zangiStickerService?.getStickerDataFromInfo(message?.msgInfo)
                // A bucket name that is not a number counts as 0, so it goes straight to the
                // bubble click. For example, "2005" reaches the download check, while "abc" does
                // not.
                if (stickerData != null && (stickerData.buckName.toIntOrNull() ?: 0) >= 2000) {
                    val zangiStickerService = conversationAdapterHelper?.get()?.zangiStickerService
                    // A missing sticker service is treated the same as a bucket that is not
                    // downloaded.
                    if (zangiStickerService == null || !zangiStickerService.isBucketDownloaded(stickerData.getStickName(true))) {
                        if (message != null) {
                            showDownloadStickerScreen(message)
                        }

                        // Returns true even when message is null and no screen was opened.
                        return true
                    }
                }

                baseView?.get()?.let { base ->
                    message?.let { mess ->
                        delegate?.bubbleClick(position, base, mess)
                    }
                }
            }
        } else {
            // A release outside the sticker rect, such as on the date area, still counts as a
            // bubble click, whatever the direction.
            baseView?.get()?.let { base ->
                message?.let { mess ->
                    delegate?.bubbleClick(position, base, mess)
                }
            }
        }
        return true
    }

    /**
     * The event is not read; the long press is only forwarded with the stored position and view.
     */
    private fun itemLongClick(event: MotionEvent) {
        baseView?.get()?.let { base ->
            delegate?.itemsOnLongClickFunctionality(position, base)
        }
    }

    /**
     * Picks a loader by bucket number: 2000 and up is market, 1000 to 1999 is the regular loader,
     * and 0 is a remapped or default sticker. Any other number matches no branch, so stickerWidth
     * and stickerHeight keep the values from the previous bind.
     */
    private fun loadSticker(message: ZangiMessage, conversationAdapterHelper: ConversationAdapterHelper) {
        var stickerBucketId = 0
        try {
            // Any failure here, such as a null service or data (the !! throws), or a non-numeric
            // name like "x12", is caught and becomes 0. A name like "1003" gives 1003.
            stickerBucketId = conversationAdapterHelper.zangiStickerService?.getStickerDataFromInfo(message.msgInfo)?.buckName?.toInt()!!
        } catch (e: Exception) {
            stickerBucketId = 0
        }
        val isIncoming = message.isIncoming
        if (isIncoming) {
            // A pending download is checked before the bucket number. This branch sets no size, so
            // the item measures with the previous sizes until it is bound again.
            if (message.isNeedToDownload()) {
                val data = conversationAdapterHelper.zangiStickerService.getStickerDataFromInfo(message.msgInfo)
                conversationAdapterHelper.zangiStickerService.downloadSingleSticker(data?.buckName + ZangiFileUtils.getDensityName(MainApplication.mainContext), data?.getStickName(true), message.msgId)
            } else if (stickerBucketId >= 2000) {
                // The placeholder drawable's size is used first, so the item has non-zero bounds
                // while the real bitmap loads. The loader's result replaces it only when both
                // dimensions are positive.
                val resourceSize = conversationAdapterHelper.stickerMarketLoader?.getResourceSize(R.drawable.sticker_loading)
                stickerHeight = resourceSize?.outHeight ?: 0
                stickerWidth = resourceSize?.outWidth ?: 0
                // The incoming path passes the progress bar, which creates it on first use. The
                // outgoing call further down does not.
                val bitmapFactoryOptions = conversationAdapterHelper.stickerMarketLoader?.loadSticker(progressBar, message, stickerImage, R.drawable.sticker_loading)
                if (bitmapFactoryOptions != null) {
                    val imageHeight = bitmapFactoryOptions.outHeight
                    val imageWidth = bitmapFactoryOptions.outWidth
                    if (imageHeight > 0 && imageWidth > 0) {
                        stickerHeight = imageHeight
                        stickerWidth = imageWidth
                    }
                }
            } else if (stickerBucketId >= 1000) {
                // Regular stickers get their size from the info string before loading, so the
                // first measure already has the final size.
                val bitmapFactoryOptions = conversationAdapterHelper.stickerLoader?.getStickerSize(message.msgInfo)
                stickerHeight = bitmapFactoryOptions?.outHeight ?: 0
                stickerWidth = bitmapFactoryOptions?.outWidth ?: 0
                conversationAdapterHelper.stickerLoader?.loadImage(message.msgInfo, stickerImage, 0)
            } else if (stickerBucketId == 0) {
                val info = message.msgInfo
                // stickerChanges maps this message's info to a replacement key. Both the size and
                // the image are then taken from that key.
                if (conversationAdapterHelper.stickerLoader!!.stickerChanges!!.containsKey(info)) {
                    val size = conversationAdapterHelper.stickerLoader!!.stickerChanges!![info]
                    val bitmapFactoryOptions = conversationAdapterHelper.stickerLoader?.getStickerSize(size)
                    stickerHeight = bitmapFactoryOptions?.outHeight ?: 0
                    stickerWidth = bitmapFactoryOptions?.outWidth ?: 0
                    conversationAdapterHelper.stickerLoader!!.loadImage(size, stickerImage, 0)
                } else {
                    // When there is no remapping, the default loader draws the placeholder first
                    // and reports real bounds when it can, the same as the market branch.
                    val resourceSize = conversationAdapterHelper.stickerDefaultAmazonLoader?.getResourceSize(R.drawable.sticker_loading)
                    stickerHeight = resourceSize?.outHeight ?: 0
                    stickerWidth = resourceSize?.outWidth ?: 0
                    val bitmapFactoryOptions = conversationAdapterHelper.stickerDefaultAmazonLoader?.loadSticker(progressBar, message, stickerImage, R.drawable.sticker_loading)
                    if (bitmapFactoryOptions != null) {
                        val imageHeight = bitmapFactoryOptions.outHeight
                        val imageWidth = bitmapFactoryOptions.outWidth
                        if (imageHeight > 0 && imageWidth > 0) {
                            stickerHeight = imageHeight
                            stickerWidth = imageWidth
                        }
                    }
                }
            }
        } else {
            // Outgoing messages never go through the download check. They go straight to the
            // bucket ranges.
            if (stickerBucketId >= 2000) {
                val resourceSize = conversationAdapterHelper.stickerMarketLoader?.getResourceSize(R.drawable.sticker_loading)
                stickerHeight = resourceSize?.outHeight ?: 0
                stickerWidth = resourceSize?.outWidth ?: 0
                val bitmapFactoryOptions = conversationAdapterHelper.stickerMarketLoader?.loadSticker(message, stickerImage, R.drawable.sticker_loading)
                if (bitmapFactoryOptions != null) {
                    val imageHeight = bitmapFactoryOptions.outHeight
                    val imageWidth = bitmapFactoryOptions.outWidth
                    if (imageHeight > 0 && imageWidth > 0) {
                        stickerHeight = imageHeight
                        stickerWidth = imageWidth
                    }
                }
            } else if (stickerBucketId >= 1000) {
                // The size lookup runs twice, and the !! throws if the loader is missing.
                stickerHeight = conversationAdapterHelper.stickerLoader?.getStickerSize(message.msgInfo)!!.outHeight
                stickerWidth = conversationAdapterHelper.stickerLoader?.getStickerSize(message.msgInfo)!!.outWidth
                conversationAdapterHelper.stickerLoader?.loadImage(message.msgInfo, stickerImage, 0)
            } else if (stickerBucketId == 0) {
                val info = message.msgInfo
                // Unlike the incoming path, this side skips the map lookup for a null or empty
                // info string and falls through to the default loader.
                if (!info.isNullOrEmpty() && conversationAdapterHelper.stickerLoader!!.stickerChanges!!.containsKey(info)) {
                    val size = conversationAdapterHelper.stickerLoader!!.stickerChanges!![info]
                    stickerHeight = conversationAdapterHelper.stickerLoader?.getStickerSize(size)!!.outHeight
                    stickerWidth = conversationAdapterHelper.stickerLoader?.getStickerSize(size)!!.outWidth
                    conversationAdapterHelper.stickerLoader!!.loadImage(size, stickerImage, 0)
                    return
                } else {
                    val resourceSize = conversationAdapterHelper.stickerDefaultAmazonLoader?.getResourceSize(R.drawable.sticker_loading)
                    stickerHeight = resourceSize?.outHeight ?: 0
                    stickerWidth = resourceSize?.outWidth ?: 0
                    val bitmapFactoryOptions = conversationAdapterHelper.stickerDefaultAmazonLoader?.loadSticker(message, stickerImage, R.drawable.sticker_loading)
                    if (bitmapFactoryOptions != null) {
                        val imageHeight = bitmapFactoryOptions.outHeight
                        val imageWidth = bitmapFactoryOptions.outWidth
                        if (imageHeight > 0 && imageWidth > 0) {
                            stickerHeight = imageHeight
                            stickerWidth = imageWidth
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the binding state that onMeasure, onLayout and touch handling read later, then loads
     * the sticker. Must be called before the view is measured, since the message is dereferenced
     * with !! there.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, lastMessage: Boolean, baseView: ConversationItemView) {
        this.position = position
        this.baseView = WeakReference(baseView)
        this.conversationAdapterHelper = WeakReference(conversationAdapterHelper)
        this.message = message
        this.isLastMessage = lastMessage
        loadSticker(message, conversationAdapterHelper)
        conversationAdapterHelper.setAlpha(message, baseView)
        // Replies pin the date to the top of its box and take a dimension-based bottom padding.
        // Other messages use 1dp.
        if (message.replyMessage != null) {
            messageDate.gravity = Gravity.TOP
            timeBottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        } else {
            timeBottomPadding = getDp(1)
        }
        // Outgoing messages keep room for a drawable beside the time. Incoming ones set that gap
        // to 0, which also narrows the date's measure width.
        if (!message.isIncoming) {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
        } else {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            timeRightDrawableLeftPadding = 0
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The image spans from the left padding to baseItemWidth minus the right padding. For
        // example, with stickerHeight 300 and 5dp equal to 10px, it runs from 10 to 310
        // vertically.
        stickerImage?.layout(stickerLeftPadding, stickerTopPadding, baseItemWidth - stickerRightPadding, stickerHeight + stickerBottomPadding)
        stickerImageRect.set(stickerLeftPadding, stickerTopPadding, baseItemWidth - stickerRightPadding, stickerHeight + stickerBottomPadding)

        if (mProgressBar?.visibility == View.VISIBLE) {
            // Centers the bar. With baseItemWidth 240 and 32dp equal to 64px, the left edge is
            // (240-64)/2 = 88.
            val progressBarLeftRight = (baseItemWidth - progressBarSize) / 2
            val progressBarTopBottom = (baseItemHeight - progressBarSize) / 2
            progressBar.layout(progressBarLeftRight, progressBarTopBottom, progressBarLeftRight + progressBarSize, progressBarTopBottom + progressBarSize)
        }

        val messageDateLeft: Int
        val messageDateTop: Int
        val messageDateRight: Int
        val messageDateBottom: Int
        // Without a reply, the date's side depends on direction and text direction. Replies always
        // put it at the right edge.
        if (message?.replyMessage == null) {
            if (message!!.isIncoming) {
                if (isRTL) {
                    // Incoming in RTL mirrors the outgoing LTR placement, right-aligned with
                    // timeRightPadding.
                    messageDateLeft = width - messageDate.measuredWidth - timeRightPadding
                    messageDateTop = height - messageDate.measuredHeight - timeBottomPadding
                    messageDateRight = messageDateLeft + messageDate.measuredWidth
                    messageDateBottom = height - timeBottomPadding
                } else {
                    // Incoming in LTR puts the date 7dp in from the left edge.
                    messageDateLeft = getDp(7)
                    messageDateTop = height - messageDate.measuredHeight - timeBottomPadding
                    messageDateRight = messageDate.measuredWidth + getDp(7)
                    messageDateBottom = height - timeBottomPadding
                }
            } else {
                if (isRTL) {
                    messageDateLeft = getDp(3)
                    messageDateTop = height - messageDate.measuredHeight - timeBottomPadding
                    // Outgoing in RTL adds another 3dp on the right, so the date box is wider than
                    // its measured text.
                    messageDateRight = messageDateLeft + messageDate.measuredWidth + getDp(3)
                    messageDateBottom = height - timeBottomPadding
                } else {
                    messageDateLeft = width - messageDate.measuredWidth - timeRightPadding
                    messageDateTop = height - messageDate.measuredHeight - timeBottomPadding
                    messageDateRight = messageDateLeft + messageDate.measuredWidth
                    messageDateBottom = height - timeBottomPadding
                }
            }
        } else {
            messageDateLeft = width - messageDate.measuredWidth - timeRightPadding
            messageDateTop = height - messageDate.measuredHeight - timeBottomPadding
            messageDateRight = width - timeRightPadding
            messageDateBottom = height - timeBottomPadding
        }

        messageDate.layout(messageDateLeft, messageDateTop, messageDateRight, messageDateBottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is the two paddings plus stickerHeight plus the date text height plus
        // timeBottomPadding. For example, 10+10+300+30+2 gives 352.
        var maxHeight = stickerTopPadding + stickerBottomPadding

        stickerImage?.measure(stickerWidth, stickerHeight)
        maxHeight += stickerHeight

        if (mProgressBar?.visibility == View.VISIBLE) {
            progressBar.measure(progressBarSize, progressBarSize)
        }

        // Width is capped at the text width plus the gap before the time drawable. Height is
        // exactly the text height.
        val mesDateWidth = MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST)
        val mesDateHeight = MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY)
        messageDate.measure(mesDateWidth, mesDateHeight)
        maxHeight += messageDate.textHeightPaint + timeBottomPadding

        // The widened width is kept in a local, so repeated measure passes give the same width.
        // Note that 220 is raw pixels while the step is 20dp.
        var itemWidth = stickerWidth
        // For example, stickerWidth 200 at a density of 2 becomes 240, while 220 stays 220.
        if (itemWidth < 220) {
            itemWidth += getDp(20)
        }

        // A reply bubble is at least half of bubbleMaxWith wide, to leave room for the quoted
        // message.
        if (message!!.replyMessage != null) {
            if (itemWidth < bubbleMaxWith / 2) {
                itemWidth = bubbleMaxWith / 2
            }
        }

        baseItemWidth = itemWidth
        // A wider contact name widens the bubble. For example, a name of 400 with bubbleMaxWith
        // 300 is capped to 300, stored back, and used as the width.
        if (baseItemWidth < contactNameWith) {
            if (contactNameWith > bubbleMaxWith) contactNameWith = bubbleMaxWith
            baseItemWidth = contactNameWith
        }
        baseItemHeight = maxHeight


        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event is consumed and ignored.
        if (event == null) return true
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Returning false while a voice recording runs means this view gets none of the
            // gesture's later events, so no click fires.
            return (!VoiceManager.isRecording())
        } else if (event.action == MotionEvent.ACTION_UP) {
            // Hold time is the UP event's timestamp minus the DOWN time. For example, with a 500
            // ms timeout, a 600 ms hold becomes a long click.
            val touchTime = event.eventTime - event.downTime
            // A touch held longer than the long-press timeout is handled as a long click
            if (touchTime > ViewConfiguration.getLongPressTimeout()) {
                itemLongClick(event)
                return true
            }

            return itemClick(event)
        }
        // Moves, cancels and other actions fall through to the base class.
        return super.onTouchEvent(event)
    }

    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage, conversationAdapterHelper: ConversationAdapterHelper) {
        setOnClickListener {
            delegate?.bubbleClick(position, baseView, message)
        }

        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }

        if (!message.isIncoming) {
            stickerImage?.setOnClickListener {
                delegate?.bubbleClick(position, baseView, message)
            }
        } else {
            stickerImage?.setOnClickListener {
                if (baseView.isInSelectedMode) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                } else {

                    val stickerData = conversationAdapterHelper.zangiStickerService.getStickerDataFromInfo(message.msgInfo)
                    if ((stickerData != null && stickerData.buckName.toInt() >= 2000) && !conversationAdapterHelper.zangiStickerService.isBucketDownloaded(stickerData.getStickName(true))) {
                        showDownloadStickerScreen(message)

                    } else {
                        delegate?.bubbleClick(position, baseView, message)
                    }
                }
            }
        }

        stickerImage?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
    }

    /**
     * When online, the group id from the message info is saved in configuration, and then the
     * market screen is opened. When offline, only a toast is shown.
     */
    private fun showDownloadStickerScreen(message: ZangiMessage) {
        val engine = Engine.getInstance()
        val networkService = engine.networkService
        if (networkService.isOnline) {
            val context = MainApplication.mainContext
            val info = message.msgInfo
            // The first underscore-separated piece must be an integer. For example, "2005_12"
            // gives 2005. A null info fails at the !!, and a non-numeric piece throws from toInt.
            val infoSplit = info!!.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val stickerGroupId = infoSplit[0].toInt()
            val en = Engine.getInstance()
            en.configurationService.putInt(Constants.STICKERS_GROUP_ID, stickerGroupId)
            val intent = Intent(context, StickerMarketActivity::class.java)
            // The new-task flag is needed because the start comes from a context that is not
            // necessarily an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } else {
            BaseScreen.showCustomToast(MainApplication.mainContext, R.string.not_connected_system_error)
        }
    }

}
