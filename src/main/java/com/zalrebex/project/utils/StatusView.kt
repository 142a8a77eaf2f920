/*
 * Draws a message's time stamp with optional status icons and a looping loading animation, as a
 * ViewGroup that paints its own content. Setting message formats the time into text, registers
 * this view weakly on the calculation status and calls updateStatus. updateStatus picks the left
 * bitmap (edited mark), the right bitmap (sent, delivered, seen or empty mark), the text colour
 * and whether the Lottie child shows. A text change rebuilds the StaticLayout at once if the view
 * has been laid out; otherwise it requests a layout, and onMeasure builds the layout at the
 * measured width. dispatchDraw paints the background, bitmaps and text using paddings that depend
 * on canShowBackground, then lets the animation child draw on top.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.MessageStatusModel
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.utils.mainDelay
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager
import java.lang.ref.WeakReference
import java.text.Bidi
import kotlin.math.abs

/**
 * Implements MessageStatusModel so the status object can hold this view through a WeakReference
 * and reach it without keeping it alive.
 */
class StatusView(context: Context) : ViewGroup(context), Drawable.Callback, MessageStatusModel {

    /**
     * Read only by getDate when message is assigned, so changing it later does not reformat the
     * text already shown.
     */
    var isRTL: Boolean = false
    /**
     * The order matters here: text is set first, then the view registers itself, and then
     * updateStatus reads both message and calculationObj. If calculationObj is still null,
     * registration is skipped and updateStatus returns early, so calculationObj must be assigned
     * before message for the icons to appear.
     */
    var message: ZangiMessage? = null
        set(value) {
            field = value
            value?.let {
                text = getDate(it)
            } ?: run {
                text = ""
            }
            calculationObj?.status?.model = WeakReference(this)
            updateStatus()
        }

    /**
     * Supplies isPersonal, isIncoming, messageStatus and time. updateStatus does nothing while
     * this is null. Once it is set, status and its isPersonal and isIncoming must be non-null,
     * because they are read with !!.
     */
    var calculationObj: MessageCalculation? = null

    /**
     * onMeasure uses textHeight as the view height when the height spec is not EXACTLY.
     * createLayout only resets it to zero for null text, so callers must set it.
     */
    var textHeight: Int = 0
    var textWidth: Int = 0

    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null

    /**
     * Horizontal translation chosen on every draw from which bitmaps are present.
     */
    private var offsetX: Int = 0

    /**
     * When true, dispatchDraw paints statusViewBackground across the whole view and uses 6/4/2 dp
     * paddings. When false, all three paddings become zero.
     */
    var canShowBackground: Boolean = false

    /**
     * True from onLayout until detach. It decides whether a text change rebuilds the layout
     * immediately at measuredWidth or waits for requestLayout.
     */
    private var wasLayout: Boolean = false

    /**
     * Created lazily by the loadingView getter and added as the only child. hideLoadingView
     * removes it and nulls it, so each show after a hide creates a new view.
     */
    var mLoadingView: LottieAnimationView? = null

    /**
     * Side length in pixels of the square animation, used both to measure it and to centre it
     * vertically; it is 0 when resources are null.
     */
    val loadingViewSize = MainApplication.mainContext.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val dateWhiteColor = ContextCompat.getColor(MainApplication.mainContext, R.color.color_white)
    private val dateIncomingColor = ContextCompat.getColor(MainApplication.mainContext, R.color.conversation_messages_incoming_date_color)
    private val dateOutGoingColor = ContextCompat.getColor(MainApplication.mainContext, R.color.conversation_messages_incoming_date_color)

    /**
     * Equal values return early, so assigning the same date again causes no layout work.
     */
    var text: CharSequence? = null
        set(value) {
            if (field == value) {
                return
            }
            field = value
            recreateLayoutMaybe()
        }
    var gravity: Int = Gravity.TOP or Gravity.END
    /**
     * When true, createLayout cuts the text with a trailing ellipsis to the measured width before
     * building the layout.
     */
    var isElipSizeEnd = true

    /**
     * The StaticLayout drawn by dispatchDraw. While it is null, none of the view's own content is
     * painted, only the children.
     */
    private var layout: Layout? = null
    /**
     * onLayout and every dispatchDraw rewrite these three from canShowBackground, so the initial
     * values only matter before the first layout.
     */
    private var backgroundDrawableLeftPadding = getDp(6)
    private var backgroundDrawableRightPadding = getDp(4)
    private var backgroundDrawableTopBottomPadding = getDp(2)

    /**
     * Its bounds are set in onMeasure and again before each draw.
     */
    private var statusViewBackground = DrawableManager.statusViewBackground
    private val rightBitmapPadding = getDp(2)
    private val leftBitmapPadding = getDp(4)
    /**
     * Together with leftBitmapPadding this shifts the text right when there is a left bitmap. The
     * bitmap is then drawn at the negated sum, so it lands at the view's left edge: a translation
     * of 10 dp + 4 dp is cancelled by drawing at -14 dp.
     */
    private val padding = getDp(10)
    private val onePadding = getDp(1)
    var isBold: Boolean
        get() = textPaint.isFakeBoldText
        set(value) {
            textPaint.isFakeBoldText = value
        }

    var textColor: Int
        get() = textPaint.color
        set(value) {
            textPaint.color = value
        }

    /**
     * The setter treats the value as dp, so 12 becomes getDp(12) pixels. The getter returns the
     * pixel size truncated to Int.
     */
    var textSize: Int
        get() {
            return textPaint.textSize.toInt()
        }
        set(value) {
            val newSize = getDp(value).toFloat()
            if (newSize == textPaint.textSize) {
                return
            }
            textPaint.textSize = newSize
        }

    var typeface: Typeface
        get() = textPaint.typeface
        set(value) {
            textPaint.typeface = value
        }

    /**
     * Returns 0 for null or empty text. Otherwise it returns measureText of the sample "Aa", plus
     * the top and bottom padding of the View background when one is set.
     */
    val textHeightPaint: Int
        get() {
            var height = 0
            text?.let {
                if (it != "") {
                    val bounds = Rect()
                    textPaint.getTextBounds(it.toString(), 0, it.length, bounds)

                    background?.let { drawable ->
                        val padding = Rect()
                        drawable.getPadding(padding)

                        height = padding.top + padding.bottom + textPaint.measureText("Aa").toInt()
                    } ?: run {
                        height += textPaint.measureText("Aa").toInt()
                    }

                }
            }
            return height
        }

    /**
     * Adds up each present bitmap with its padding, the measured text width, and the horizontal
     * padding of the View background. With a 20 px left bitmap, no right bitmap, no background and
     * text measuring 60 px, the result is 20 + leftBitmapPadding + 60.
     */
    val textWidthPaint: Int
        get() {
            var textW = 0
            text?.let {
                if (it != "") {
                    leftBitmap?.let { bit ->
                        textW += bit.width + leftBitmapPadding
                    }

                    rightBitmap?.let { bit ->
                        textW += bit.width + rightBitmapPadding
                    }

                    background?.let { drawable ->
                        val padding = Rect()
                        drawable.getPadding(padding)

                        textW += padding.left + padding.right + textPaint.measureText(it.toString()).toInt()
                    } ?: run {
                        textW += textPaint.measureText(it.toString()).toInt()
                    }

                }
            }
            return textW
        }

    /**
     * Returning false lets the framework apply view alpha directly instead of rendering through an
     * offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cleared so that text changes while detached go through requestLayout instead of building
        // at a stale measuredWidth.
        wasLayout = false
    }

    /**
     * The paddings are recomputed here because dispatchDraw may not have run yet when the child is
     * placed.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        wasLayout = true
        if (canShowBackground) {
            backgroundDrawableLeftPadding = getDp(6)
            backgroundDrawableRightPadding = getDp(4)
            backgroundDrawableTopBottomPadding = getDp(2)
        } else {
            backgroundDrawableLeftPadding = 0
            backgroundDrawableRightPadding = 0
            backgroundDrawableTopBottomPadding = 0
        }
        // Places the animation at the right edge, centred vertically. With width 200, height 40,
        // size 30 and paddings of 12 and 8 px, the rectangle is 150,5 to 192,35.
        mLoadingView?.layout(
            measuredWidth - loadingViewSize - backgroundDrawableLeftPadding - backgroundDrawableRightPadding,
            measuredHeight / 2 - (loadingViewSize / 2),
            measuredWidth - backgroundDrawableRightPadding,
            measuredHeight / 2 + (loadingViewSize / 2),
        )
    }

    /**
     * Own content is drawn before super, so the loading animation child appears above the icons
     * and text.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        if (canvas == null) {
            super.dispatchDraw(canvas)
            return
        }
        layout?.let {

            if (canShowBackground) {
                statusViewBackground?.setBounds(0, 0, width, height)
                statusViewBackground?.draw(canvas)
                backgroundDrawableLeftPadding = getDp(6)
                backgroundDrawableRightPadding = getDp(4)
                backgroundDrawableTopBottomPadding = getDp(2)
            } else {
                backgroundDrawableLeftPadding = 0
                backgroundDrawableRightPadding = 0
                backgroundDrawableTopBottomPadding = 0
            }

            // With only a right bitmap, the text starts at the left padding and the icon sits at
            // the far right, inset by both paddings. When a left bitmap exists, the text is
            // shifted by padding plus leftBitmapPadding. With no bitmaps, a shown background uses
            // a 5 dp left inset.
            var rightOffset = 0f
            if (rightBitmap != null && leftBitmap == null) {
                offsetX = backgroundDrawableLeftPadding
                rightOffset =
                    (measuredWidth - rightBitmap!!.width - backgroundDrawableLeftPadding - backgroundDrawableRightPadding).toFloat()
            } else if (rightBitmap != null && leftBitmap != null) {
                offsetX = padding + leftBitmapPadding
                rightOffset =
                    (measuredWidth - rightBitmap!!.width).toFloat() - leftBitmap!!.width - leftBitmapPadding
            } else if (rightBitmap == null && leftBitmap != null) {
                offsetX = padding + leftBitmapPadding
                rightOffset = (measuredWidth - leftBitmap!!.width).toFloat() - leftBitmapPadding
            } else {
                if (canShowBackground) {
                    backgroundDrawableLeftPadding = getDp(5)
                }
                offsetX = backgroundDrawableLeftPadding

            }
            // offsetX is zero when canShowBackground is false and there is no left bitmap. The
            // vertical padding is zero then as well, so skipping the translate changes nothing.
            if (offsetX != 0) {
                canvas.save()
                canvas.translate(offsetX.toFloat(), backgroundDrawableTopBottomPadding.toFloat())
            }

            leftBitmap?.let {
                canvas.drawBitmap(it, (-padding - leftBitmapPadding).toFloat(), onePadding.toFloat(), paint)
            }
            // Reading loadingView creates and adds a hidden animation view if none exists. While
            // the animation is visible, the empty status bitmap fills the icon slot underneath it.
            if (rightBitmap != null) {
                if (loadingView.visibility == View.VISIBLE) {
                    val bitmap = DrawableManager.statusEmptyBitmap!!
                    canvas.drawBitmap(bitmap, rightOffset, rightBitmapPadding.toFloat(), paint)
                } else {
                    canvas.drawBitmap(rightBitmap!!, rightOffset, rightBitmapPadding.toFloat(), paint)
                }
            }

            it.draw(canvas)

            if (offsetX != 0) {
                canvas.restore()
            }

        }
        super.dispatchDraw(canvas)
    }

    /**
     * The layout is rebuilt on every measure at the spec size, whatever the width mode. The height
     * is the spec height only for EXACTLY and textHeight otherwise.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        createLayout(width)

        var textHeight = height
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            textHeight = this.textHeight
        }
        statusViewBackground?.setBounds(0, 0, width, textHeight)
        mLoadingView?.measure(loadingViewSize, loadingViewSize)
        setMeasuredDimension(width, textHeight)
    }

    /**
     * If an exception is thrown, the previous layout is kept. The function always invalidates and
     * returns true.
     */
    private fun createLayout(widthP: Int): Boolean {
        text?.let {
            try {
                var _text: CharSequence = it
                if (isElipSizeEnd) {
                    _text = TextUtils.ellipsize(it, textPaint, widthP.toFloat(), TextUtils.TruncateAt.END)
                }
                // Alignment follows the Bidi base level of the untruncated text. Text whose first
                // strong character is right-to-left gets ALIGN_OPPOSITE; text with no strong
                // characters, such as digits only, defaults to left-to-right and gets
                // ALIGN_NORMAL.
                val layoutAlignment =
                    if (Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_OPPOSITE
                // The layout is 8 dp wider than the ellipsize width, so the truncated line stays
                // on one line.
                layout = StaticLayout(
                    _text,
                    0,
                    _text.length,
                    textPaint,
                    widthP + getDp(8),
                    layoutAlignment,
                    1f,
                    0f,
                    false
                )
            } catch (e: Exception) {
                // ignore
            }
        } ?: run {
            layout = null
            textWidth = 0
            textHeight = 0
        }
        invalidate()
        return true
    }

    /**
     * Before the first layout measuredWidth is not meaningful, so the rebuild is deferred to
     * onMeasure.
     */
    private fun recreateLayoutMaybe(): Boolean {
        if (wasLayout) {
            return createLayout(measuredWidth)
        } else {
            requestLayout()
            return true
        }
    }

    /**
     * Everything is recomputed from message and calculationObj. The final call invalidates, so the
     * new colour and icons appear on the next draw.
     */
    override fun updateStatus() {
        if (calculationObj == null) {
            return
        }
        showOrHideLoadingView()
        val leftBitmap = getStatusLeftBitmap()
        val rightBitmap = getStatusRightBitmap()
        updateTextColor()
        setCompoundDrawablesWithIntrinsicBounds(leftBitmap, rightBitmap)
    }

    fun getDate(message: ZangiMessage): String {
        if (isRTL) {
            return DateTimeUtils.getTimeForConversation(message.time, context)
        } else {
            return FastDataTimeUtils.getFastDate(message.time, "h:mm a")
        }
    }

    /**
     * This only stores the bitmaps and invalidates. It does not request a layout, so the size
     * reflects the icons only on the next measure pass.
     */
    fun setCompoundDrawablesWithIntrinsicBounds(leftBitmap: Bitmap?, rightBitmap: Bitmap?) {
        this.leftBitmap = leftBitmap
        this.rightBitmap = rightBitmap
        invalidate()
    }

    /**
     * Captionless image or video gets white. Otherwise incoming messages get the incoming colour,
     * and outgoing messages or a null message get the outgoing colour.
     */
    fun updateTextColor() {
        if (isWhiteColor()) {
            textColor = dateWhiteColor
        } else {
            message?.let {
                if (it.isIncoming) {
                    textColor = dateIncomingColor
                } else {
                    textColor = dateOutGoingColor
                }
            } ?: run {
                textColor = dateOutGoingColor
            }
        }
    }

    /**
     * The checks run in a fixed order. Personal or incoming messages never animate. A file still
     * transferring, or a message that is seen, server-received, pre-acked or delivered, hides the
     * animation. A status younger than 500 ms with no message, no conversation, or a group-created
     * conversation defers the decision. Anything else shows the animation.
     */
    private fun showOrHideLoadingView() {
        if (calculationObj?.status?.isPersonal!! || calculationObj?.status?.isIncoming!!) {
            hideLoadingView()
        } else {
            message?.let {
                if (it.isFileMessage()) {
                    if ((it.transferStatus != MessageTransferStatus.transferDone)) {
                        hideLoadingView()
                        return
                    }
                }
            }
            var isSeenMessage = false
            calculationObj?.status?.let {
                val status = it.messageStatus
                if (status == MessageStatus.seen) {
                    hideLoadingView()
                    isSeenMessage = true
                }
            }
            if (isSeenMessage) {
                return
            }

            calculationObj?.status?.let {
                val status = it.messageStatus
                if (status == MessageStatus.serverRecived || status == MessageStatus.preAckServer) {
                    hideLoadingView()
                    return
                }
            }

            calculationObj?.status?.let {
                val status = it.messageStatus
                if (status == MessageStatus.delivery) {
                    hideLoadingView()
                    return
                }
            }

            calculationObj?.status?.let {
                // For example, if the status time is 200 ms old in a created group, a re-check
                // runs after 500 ms. If the message is still pending, the age then exceeds 500 ms
                // and the flow reaches showLoadingView.
                if (abs(System.currentTimeMillis() - it.time) < 500) {
                    val conversation = message?.conversation
                    if (message == null || conversation == null || conversation.isGroupCreated) {
                        // re-check shortly so a still pending message gets its loading view then
                        mainDelay({
                            if (context != null) {
                                if (this.calculationObj!!.status?.messageStatus == MessageStatus.pending) {
                                    updateStatus()
                                }
                            }
                        }, 500)
                        return
                    }
                }
            }

            showLoadingView()
        }
    }

    /**
     * True only for an image or video whose msg text is null or empty, that is, media without a
     * caption.
     */
    fun isWhiteColor(): Boolean {
        message?.let {
            if (it.messageType == MessageType.image || it.messageType == MessageType.video) {
                val mMessage = message?.msg
                if (mMessage == null || mMessage == "") {
                    return true
                } else {
                    return false
                }
            }
        }
        return false
    }

    /**
     * Returns the edited mark for edited messages and null otherwise, which also removes the left
     * text shift in dispatchDraw.
     */
    private fun getStatusLeftBitmap(): Bitmap? {
        message?.let {
            if (message?.isEdited!!) {
                return DrawableManager.editedMessageBitmap
            }
        }
        return null
    }

    /**
     * The checks run in the same order as showOrHideLoadingView. Each cached DrawableManager
     * bitmap falls back to rendering the vector drawable. When there is no connection, the empty
     * mark is used.
     */
    private fun getStatusRightBitmap(): Bitmap? {
        if (calculationObj?.status?.isPersonal!! || calculationObj?.status?.isIncoming!!) {
            return null
        } else {
            message?.let {
                if (message?.isFileMessage()!!) {
                    if ((message?.transferStatus != MessageTransferStatus.transferDone)) {
                        return DrawableManager.statusEmptyBitmap ?: DrawableManager.getBitmapFromVectorDrawable(
                            MainApplication.mainContext,
                            R.drawable.status_empty
                        )
                    }
                }
            }

            calculationObj?.status?.let {
                val status = it.messageStatus
                if (status == MessageStatus.seen) {
                    return DrawableManager.seenBitmap
                        ?: DrawableManager.getBitmapFromVectorDrawable(MainApplication.mainContext, R.drawable.status_seen)
                }
            }

            calculationObj?.status?.let {
                val status = it.messageStatus
                if (status == MessageStatus.serverRecived || status == MessageStatus.preAckServer) {
                    if (isWhiteColor()) {
                        return DrawableManager.serverDeliveredWhiteBitmap ?: DrawableManager.getBitmapFromVectorDrawable(
                            MainApplication.mainContext, R.drawable.white_status_sent
                        )
                    } else {

                        return DrawableManager.serverDeliveredBitmap
                            ?: DrawableManager.getBitmapFromVectorDrawable(MainApplication.mainContext, R.drawable.status_sent)
                    }
                }
            }

            calculationObj?.status?.let {
                val status = it.messageStatus
                if (status == MessageStatus.delivery) {
                    return DrawableManager.userDeliveredBitmap
                        ?: DrawableManager.getBitmapFromVectorDrawable(MainApplication.mainContext, R.drawable.status_delivered)
                }
            }

            if (!RegistrationService.isConnected()) {
                return DrawableManager.statusEmptyBitmap
                    ?: DrawableManager.getBitmapFromVectorDrawable(MainApplication.mainContext, R.drawable.status_empty)
            }

            // A status older than 500 ms gets the empty mark. A younger one gets the empty mark
            // only when its conversation exists and is not group-created. A null message or a
            // group-created conversation falls through to the sent mark.
            calculationObj?.status?.let {
                if (abs(System.currentTimeMillis() - it.time) < 500) {
                    if (message == null) {
                        return@let
                    }
                    val conversation = message?.conversation
                    if (conversation != null) {
                        if (!conversation.isGroupCreated) {
                            return DrawableManager.statusEmptyBitmap
                                ?: DrawableManager.getBitmapFromVectorDrawable(MainApplication.mainContext, R.drawable.status_empty)
                        }
                    }
                } else {
                    return DrawableManager.statusEmptyBitmap
                        ?: DrawableManager.getBitmapFromVectorDrawable(MainApplication.mainContext, R.drawable.status_empty)
                }
            }

            return DrawableManager.serverDeliveredBitmap
                ?: DrawableManager.getBitmapFromVectorDrawable(MainApplication.mainContext, R.drawable.status_sent)

        }
    }

    /**
     * The view starts GONE with the white asset; showLoadingView replaces the asset according to
     * the bubble colour.
     */
    private fun createLottie() {
        mLoadingView = LottieAnimationView(context)
        mLoadingView?.id = R.id.lottie_animation
        mLoadingView?.setAnimation("data_white.json")
        mLoadingView?.speed = 0.5f
        mLoadingView?.visibility = View.GONE
        addView(mLoadingView)
    }

    /**
     * Runs only when the view is not already visible, so repeated updateStatus calls do not
     * restart the animation. The clock asset suits normal bubbles and the white asset suits
     * captionless media.
     */
    private fun showLoadingView() {
        if (loadingView.visibility != View.VISIBLE) {
            loadingView.visibility = View.VISIBLE
            if (!isWhiteColor()) {
                loadingView.setAnimation("clock_animation.json")
            } else {
                loadingView.setAnimation("data_white.json")
            }
            loadingView.playAnimation()
            loadingView.loop(true)
        }
    }

    /**
     * Removes and discards the child so the next show builds a fresh one. A view that is already
     * GONE, for example one just created by the getter during draw, stays attached.
     */
    fun hideLoadingView() {
        mLoadingView?.let {
            if (it.visibility != View.GONE) {
                it.visibility = View.GONE
                it.cancelAnimation()
                it.loop(false)

                removeView(mLoadingView)
                mLoadingView = null
            }
        } ?: run {
            mLoadingView = null
        }
    }

    /**
     * Accessing this creates and attaches the animation view on demand, so it never returns null.
     */
    val loadingView: LottieAnimationView
        get() {
            if (mLoadingView == null) {
                createLottie()
            }
            return mLoadingView!!
        }

}
