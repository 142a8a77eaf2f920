/*
 * Base ViewGroup for conversation message items. It builds the StatusView that shows the message
 * time and shares bubble sizing values through its companion object. While attached, it refreshes
 * that time whenever a time-update notification arrives. Its touch helper turns finished gestures
 * on a text frame into link handling, bubble clicks or long clicks through the delegate.
 * cancelTransfer stores a final transfer status before cancelling the file transfer.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.FileTransferManager
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.MessageCalculationStatus
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.DateTimeUtils
import com.zalrebex.project.utils.FastDataTimeUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.StatusView
import com.zalrebex.project.utils.ZangiLinkMovementMethod
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

open class BaseItem : ViewGroup {

    companion object {
        /**
         * Computed once, when the class is first used, from the application context rather than
         * from any item's context.
         */
        private val sizes = ProjectUtils.getRealSize(MainApplication.mainContext)
        /**
         * Bubbles may be up to 72% of the shorter screen side; for 1080x1920 this is 1080 * 72 /
         * 100 = 777 with integer division.
         */
        val bubbleMaxWith = Math.min(sizes[0], sizes[1]) * 72 / 100
        var cornerRadius = 0

        init {
            // If resources is null the radius starts at 0, so after the next line it is minus one
            // dp.
            cornerRadius = MainApplication.mainContext.resources?.getDimensionPixelOffset(R.dimen.corner_radius) ?: 0
            cornerRadius -= getDp(1)
        }
    }

    /**
     * The body runs after the field initializers below, so these paddings are not reset to their
     * zero defaults; messageDate is created here, so the lateinit field is set before any other
     * method can read it.
     */
    constructor(context: Context) : super(context) {
        timeBottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_link_messages_date_bottom_padding) ?: 0
        timeLeftPadding = getDp(12)
        isRTL = OrientationManager.isRtl()
        createMessageDate()
    }

    var message : ZangiMessage? = null
    var isLastMessage: Boolean = false
    lateinit var messageDate: StatusView
    var mActivity: Activity? = null
    var movementMethod: ZangiLinkMovementMethod? = null
    var delegate: ConversationItemViewDelegate? = null
    var baseView: WeakReference<ConversationItemView>? = null
    var baseItemWidth = 0
    var baseItemHeight = 0
    var timeRightPadding = 0
    var timeRightDrawableLeftPadding = 0
    var dateBackgroundTopBottomPadding = getDp(2)
    var dateBackgroundLeftRightPadding = getDp(10)
    var timeBottomPadding = 0
    var timeLeftPadding = 0
    var trashDrawable: Drawable? = null
    var mConversationAdapterHelper: ConversationAdapterHelper? = null

    /**
     * Shared scratch rect that getTextHeight and getTextWidth overwrite; after either call it
     * holds the bounds of the last measured text.
     */
    val bounds = Rect()
    var isRTL = false

    private fun createMessageDate() {
        messageDate = StatusView(context)
        messageDate.id = R.id.message_date
        messageDate.gravity = Gravity.TOP
        messageDate.textSize = MessageCalculationStatus.textSize
        messageDate.isElipSizeEnd = false
        val typeface = MessageCalculationStatus.typeface
        messageDate.typeface = typeface
        addView(messageDate)
    }

    /**
     * In RTL the conversation formatter from DateTimeUtils is used; otherwise the pattern follows
     * the device clock setting, so 14:05 gives "2:05 PM" in 12-hour mode and "14:05" in 24-hour
     * mode.
     */
    fun getDate(message: ZangiMessage) : String {
        var dateString = ""
        if (isRTL) {
            dateString = DateTimeUtils.getTimeForConversation(message.time, context)
        } else {
            dateString = if (DateTimeUtils.is12hoursFormat()) {
                FastDataTimeUtils.getFastDate(message.time, "h:mm a")
            } else {
                FastDataTimeUtils.getFastDate(message.time, "HH:mm")
            }
        }
        return dateString
    }

    /**
     * The height of the painted glyphs plus 4 dp of padding.
     */
    fun getTextHeight(text: String, textPaint: TextPaint): Int {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds.height() + getDp(4)
    }

    /**
     * The width of the painted glyphs plus 2 dp of padding.
     */
    fun getTextWidth(text: String, textPaint: TextPaint): Int {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds.width() + getDp(2)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer is keyed by this item; it does nothing while message is null and otherwise
        // reformats the time and asks for a new layout.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_TIME_IN_CONVERSATION) {
            message?.let {
                messageDate.text = getDate(it)
                messageDate.requestLayout()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pairs with the registration in onAttachedToWindow, so detached or recycled items stop
        // getting time updates.
        NotificationCenter.removeObserver(this)
    }

    open fun drawText(canvas: Canvas?) {

    }

    /**
     * Left empty, so this class never positions messageDate or any other child itself.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    }

    /**
     * Not an override: callers pass the item position, the text frame and its layout; returns
     * false during voice recording and true when layout or spannable is missing.
     */
    fun onTouchEvent(event: MotionEvent?, pos: Int, descFrame: Rect, layout: StaticLayout?, spannable: Spannable?): Boolean {
        if (VoiceManager.isRecording()) {
            return false
        }
        if (layout != null && spannable != null) {
            if (event != null && (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP)) {
                // Gesture length in ms. A tap must last more than 100 ms if cancelled or 50 ms if
                // released, and less than the long-press timeout; an UP after 30 ms matches
                // neither branch and falls through to super.onTouchEvent.
                val time = event.eventTime - event.downTime
                // The touch point is shifted 5 dp right and down before the frame test.
                if (time > (if (event.action == MotionEvent.ACTION_CANCEL) 100 else 50) && time < ViewConfiguration.getLongPressTimeout() &&
                    descFrame.contains(event.x.toInt() + getDp(5), event.y.toInt() + getDp(5))
                ) {
                    checkLinkPreviewMotionEvent(event, descFrame, layout, spannable, pos)
                    return true
                } else if (time >= ViewConfiguration.getLongPressTimeout() && descFrame.contains(event.x.toInt() + getDp(5), event.y.toInt() + getDp(5))) {
                    if (baseView != null && delegate != null) {
                        delegate!!.itemsOnLongClickFunctionality(pos, baseView!!.get()!!)
                    }
                }
            }
            // Consuming ACTION_DOWN keeps the rest of the gesture coming to this item.
            return if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                true
            } else super.onTouchEvent(event)
        }
        return true
    }

    /**
     * The caller ignores the result and always returns true after calling this.
     */
    private fun checkLinkPreviewMotionEvent(event: MotionEvent?, rect: Rect, layout: StaticLayout, spannable: Spannable, position: Int): Boolean {
        if (event == null) {
            return false
        }
        val message = message
        var query = false
        val zangiMessageInfo = message?.zangiMessageInfo
        // Messages already marked with a link (hasLink 1) send the touch to the movement method,
        // using the frame's top-left as the text origin; the result is false if no movement method
        // is set.
        if (message != null && zangiMessageInfo != null && zangiMessageInfo.hasLink == 1) {
            query = movementMethod?.onTouchEvent(rect.left, rect.top, layout, spannable, event, rect) ?: false
        } else if (baseView != null) {
            delegate?.bubbleClick(position, baseView!!.get()!!, this.message!!)
            return true
        } else {
            query = movementMethod?.onTouchEvent(rect.left, rect.top, layout, spannable, event, rect) ?: false
        }
        return query
    }

    /**
     * A null message does nothing.
     */
    fun cancelTransfer(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        // Incoming transfers end as failed, outgoing ones as cancelled.
        val defaultStatus: MessageTransferStatus = if (message.isIncoming) {
            MessageTransferStatus.transferFailed
        } else {
            MessageTransferStatus.transferCancel
        }
        message.transferStatus = defaultStatus
        // The status is stored before the transfer manager is asked to cancel with that same
        // status.
        ZangiEngine.getInstance().storageService.updateMessage(message)
        FileTransferManager.cancelTransfer(message.msgId!!, defaultStatus)
    }
}
