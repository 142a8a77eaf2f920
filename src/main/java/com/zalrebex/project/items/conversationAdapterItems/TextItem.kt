/*
 * Renders one text message bubble in a conversation list, drawing the message text from a
 * StaticLayout and placing the date view in the bubble's bottom-right corner. updateItem must run
 * first: checkEmoji builds the Spannable, createLinkView highlights it and adds link spans, and
 * checkTags colours group-member tags, all on the shared text field. onMeasure then builds
 * textLayout and sizes the bubble around the text, date, contact name and reply view, onLayout
 * places the date, and drawText paints the layout. Touch handling splits short taps (link spans,
 * then bubble click) from long presses, and an EMOJI_LOADED observer forces a re-layout while the
 * view is attached.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.getDp
import com.zalrebex.project.getSp
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ReplyedView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.utils.ZangiLinkMovementMethod
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference
import java.text.Bidi
import java.util.regex.Pattern

class TextItem(context: Context, skipSetup: Boolean) : BaseItem(context) {
    private val leftPadding = getDp(8)
    private val topPadding = getDp(6)
    var contactNameWith = 0
    private var rightPadding = getDp(8)
    private var bottomPadding = getDp(6)
    private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    private var textLayout: StaticLayout? = null
    private var text: Spannable? = null

    /**
     * Captured once from bubbleMaxWith at construction; onMeasure uses it as the starting and
     * maximum bubble width.
     */
    private var maxBubbleWidth: Int = bubbleMaxWith


    var parentTop = 0
    var mTop = 0
    private var parentLeft = 0
    private var mLeft = 0
    private var position = 0

    private var dateWidth = 0
    private var dateHeight = 0
    private var textWidth = 0
    private var textHeight = 0
    private var currentItemWidth = 0

    /**
     * Shared paints from PaintManager; checkEmojiOnly picks one by emoji count and copies its font
     * metrics into the emoji spans.
     */
    private val paint1 = PaintManager.paint1InTextItem
    private val paint2 = PaintManager.paint2InTextItem
    private val paint3 = PaintManager.paint3InTextItem
    private val paint4 = PaintManager.paint4InTextItem

    private var emojiSize = 0

    private var mReplyView: ReplyedView? = null

    init {
        // Text is drawn at 16sp, and paint.linkColor colours the spans that Linkify adds.
        paint.textSize = getSp(16f)
        paint.linkColor = ContextCompat.getColor(context, R.color.link_color)
        paint.color = ContextCompat.getColor(context, R.color.conversation_messages_text_color)
        // Only items built without skipSetup get the shared view id.
        if (!skipSetup) {
            this.id = R.id.text_item_view_group
        }
    }

    /**
     * Registered in onAttachedToWindow and removed in onDetachedFromWindow, so late-loading emoji
     * images trigger a re-measure only while the view is on screen.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.EMOJI_LOADED) {
            requestLayout()
        }
    }

    private fun createLinkView(message: ZangiMessage, filterText: String?, position: Int, linkMovementMethodClickListener: LinkMovementMethodClickListener?, view: ConversationItemView) {
        val zangiMessageInfo = message.zangiMessageInfo
        // Both the helper and its smiley map must already be set (updateItem assigns the helper
        // first). Messages flagged with smileys but not cached are skipped here because
        // checkEmoji's parsed path already applied highlightText.
        if (!mConversationAdapterHelper!!.mSmileysMap!!.containsKey(message.msgId)) {
            if (zangiMessageInfo == null || zangiMessageInfo.hasSmile == 0) {
                val newText = ProjectUtils.highlightText(text, filterText)
                if (newText != null) {
                    text = newText
                }
            }
        } else {
            val newText = ProjectUtils.highlightText(mConversationAdapterHelper?.mSmileysMap?.get(message.msgId), filterText)
            if (newText != null) {
                text = newText
            }
        }

        // A missing info object is treated like one with links, so a link movement method is
        // installed and link info loaded in both cases.
        if (zangiMessageInfo == null || zangiMessageInfo.hasLink != 0) {
            val movementMethod = ZangiLinkMovementMethod.getNewInstance(view, position, linkMovementMethodClickListener) as ZangiLinkMovementMethod
            this.movementMethod = movementMethod
            view.loadLinkInfo(message, text!!, position)
        }
        // Linkify runs on every message, including ones whose hasLink flag is 0.
        addRegextoTextForWebUrlAndPhoneNumbers(text!!)
    }

    private fun createLayout(width: Int) {
        var align = Layout.Alignment.ALIGN_OPPOSITE
        // With DIRECTION_DEFAULT_LEFT_TO_RIGHT, text with no strong-direction characters counts as
        // left-to-right. Base level 0 means left-to-right and keeps ALIGN_NORMAL; text whose first
        // strong character is right-to-left gets level 1 and stays ALIGN_OPPOSITE.
        val bidi = Bidi(text!!.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        if (bidi.baseLevel == 0) {
            align = Layout.Alignment.ALIGN_NORMAL
        }
        textLayout = StaticLayout(text, 0, text!!.length, paint, width, align, 1.0f, 0.0f, false)
    }

    private fun addRegextoTextForWebUrlAndPhoneNumbers(spannable: Spannable) {
        Linkify.addLinks(spannable, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
        // Matches an optional plus and 5 to 13 digits, so "+374123456" (9 digits) becomes a tel:
        // link, while "1234" (4 digits) does not.
        Linkify.addLinks(spannable, Pattern.compile("[+]?[0-9]{5,13}"), "tel:")
        if (mConversationAdapterHelper?.emailPattern != null) {
            Linkify.addLinks(spannable, mConversationAdapterHelper!!.emailPattern!!, "mailto:")
        }

    }

    fun updateItem(
        message: ZangiMessage,
        position: Int,
        conversationAdapterHelper: ConversationAdapterHelper,
        isLastMessage: Boolean,
        baseView: ConversationItemView,
        filterText: String?,
        linkMovementMethodClickListener: LinkMovementMethodClickListener?,
        replyView: ReplyedView?
    ) {
        this.position = position
        this.baseView = WeakReference(baseView)
        mReplyView = replyView
        mConversationAdapterHelper = conversationAdapterHelper
        // Order matters: checkEmoji creates text, which createLinkView and checkTags then modify
        // in place with the text!! operator.
        checkEmoji(message, filterText)
        createLinkView(message, filterText, position, linkMovementMethodClickListener, baseView)
        checkTags(message)
        currentItemWidth = 0
        mConversationAdapterHelper?.setAlpha(message, baseView)
        this.message = message
        // Outgoing messages reserve extra space left of the date drawable; incoming ones set that
        // padding to 0 and use a different end padding.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimension(R.dimen.conversation_messages_date_right_drawable_left_padding)?.toInt() ?: 0
            timeRightPadding = context.resources?.getDimension(R.dimen.conversation_outgoing_messages_date_right_end_padding)?.toInt() ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimension(R.dimen.conversation_incoming_messages_date_right_end_padding)?.toInt() ?: 0
        }
    }

    private fun checkTags(message: ZangiMessage) {
        if (message.messageType == MessageType.text && message.msgInfo != null && message.msgInfo != "") {
            setupGroupMembersTagsArrayIfNedded(message, text!!)
        }
    }

    private fun setTagsAttributes(spannable: Spannable, tags: ArrayList<GroupMemberTagModel>) {
        if (spannable.isEmpty()) {
            return
        }
        for (tag in tags) {
            // Tags whose range ends past the current text are skipped, because setSpan throws when
            // the end index exceeds the length (for example, a tag ending at 12 on 10-character
            // text).
            if (tag.getRange().getUpperBound() <= spannable.length) {
                spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_main_blue_color)), tag.getRange().startIndex, tag.getRange().endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(textView: View) {
                        delegate?.onGroupTagMemberClick(tag)
                    }
                }, tag.getRange().startIndex, tag.getRange().endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    private fun setupGroupMembersTagsArrayIfNedded(message: ZangiMessage, spannable: Spannable) {
        // Tag models come from the chooser registered for the current conversation. Without one,
        // an empty list is passed and no tag spans are added.
        val groupTageChooser = ConversationManager.currentConversation?.let { GroupMemberTagChooseViewController.map[it] }
        val tags = groupTageChooser?.getGroupMembersTagModels(message.msgInfo!!)

        if (tags != null) {
            setTagsAttributes(spannable, tags)
        } else {
            setTagsAttributes(spannable, arrayListOf())
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (VoiceManager.isRecording()) return false
        val minDistance = 5
        // Only the end of a gesture is classified, by its duration since ACTION_DOWN and by
        // whether the touch point, shifted by 5dp, lies inside the bubble rectangle.
        if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
            val r = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + baseItemHeight)
            val elapsedTime = event.eventTime - event.downTime
            // If the timeout is 500 ms, for example, an UP at 200 ms counts as a tap and is
            // consumed here, while one at 600 ms falls to the long-press branch.
            if (elapsedTime > 0 && elapsedTime < ViewConfiguration.getLongPressTimeout() && r.contains((event.x.toInt() + getDp(minDistance)).toInt(), (event.y.toInt() + getDp(minDistance)).toInt())) {
                checkLinkPreviewMotionEvent(event)
                return true
            } else if (elapsedTime >= ViewConfiguration.getLongPressTimeout() && r.contains((event.x.toInt() + getDp(minDistance)).toInt(), (event.y.toInt() + getDp(minDistance).toInt()))) {
                if (baseView?.get() != null) {
                    delegate?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
                }
            }
        }
        // Returning true on ACTION_DOWN is what makes Android deliver the rest of the gesture,
        // including the UP that the checks above rely on.
        if (event.action == MotionEvent.ACTION_DOWN) {
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun checkLinkPreviewMotionEvent(event: MotionEvent): Boolean {
        // The hit rectangle spans the bubble's width but only the text layout's height, so taps on
        // the date row below the text fall outside it.
        var linkTextRect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + textLayout!!.height)

        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
            // Messages with hasLink exactly 1 hand the UP to the movement method and never reach
            // the bubble click.
            if (message?.zangiMessageInfo?.hasLink == 1) {
                movementMethod?.onTouchEvent(mLeft, mTop, textLayout!!, text!!, event, linkTextRect)
                return true
            }

        }
        // isEvent returns false when nothing was handled (a dialog is showing, the tap is outside
        // the text, or there is no span at that offset). In that case the movement method gets a
        // try, and bubbleClick fires unless it returns true.
        if (!isEvent(mLeft, mTop, textLayout!!, text!!, event, linkTextRect)) {
            val result = movementMethod?.onTouchEvent(mLeft, mTop, textLayout!!, text!!, event, linkTextRect)
            if (result != true) {
                delegate?.bubbleClick(position, baseView!!.get()!!, message!!)
            }
        }
        return true
    }

    private fun checkEmoji(message: ZangiMessage, filterText: String?) {
        val sb = StringBuilder()
        val count = intArrayOf(0)

        val zangiMessageInfo = message.zangiMessageInfo
        // A cached smiley string for this msgId wins over parsing and over replaceEmoji.
        val containsInCashMap = mConversationAdapterHelper?.mSmileysMap?.get(message.msgId)

        if (containsInCashMap != null) {
            text = SpannableString(containsInCashMap)
        } else if (zangiMessageInfo != null && zangiMessageInfo.hasSmile != 0) {
            // The emojiSize passed to replaceEmoji on these paths is whatever the previous call
            // left; checkEmojiOnly then resizes the spans to match the new count.
            if (SmileGetterItem.parseEmojisResult(message.msg, sb)) {
                val parsedText = Html.fromHtml(sb.toString(), SmileGetterItem(context.resources, false), null)
                UIUtils.setCentredSpan(sb.length, parsedText)
                val text = ProjectUtils.highlightText(parsedText, filterText)
                if (text != null) {
                    this.text = text
                } else {
                    this.text = SpannableString(Emoji.replaceEmoji(message.msg, paint.fontMetricsInt, false, emojiSize, count))
                }
            } else {
                text = SpannableString(Emoji.replaceEmoji(message.msg, paint.fontMetricsInt, false, emojiSize, count))
            }
        } else {
            text = SpannableString(Emoji.replaceEmoji(message.msg, paint.fontMetricsInt, false, emojiSize, count))
        }

        // Paths that skip replaceEmoji leave count[0] at 0, which selects the 20sp default.
        checkEmojiOnly(count)
    }

    private fun checkEmojiOnly(count: IntArray) {
        val paint: TextPaint

        // Fewer emoji give larger glyphs: a message counted as 2 gets 32sp and paint2, and 4 or
        // more fall back to 20sp and paint4.
        when (count[0]) {
            1 -> {
                emojiSize = getSp(38)
                paint = paint1
            }
            2 -> {
                emojiSize = getSp(32)
                paint = paint2
            }
            3 -> {
                emojiSize = getSp(26)
                paint = paint3
            }
            else -> {
                emojiSize = getSp(20)
                paint = paint4
            }
        }

        for (span in text!!.getSpans(0, text!!.length, Emoji.EmojiSpan::class.java)) {
            span.replaceFontMetrics(paint.fontMetricsInt, emojiSize)
        }
    }

    /**
     * Maps an UP at (x, y) to a character offset, line = getLineForVertical(y - top), then the
     * horizontal offset at x - left, and fires the first ClickableSpan there (tag spans and
     * Linkify URL spans both qualify). A null message or info makes hasLink compare as non-zero,
     * so offsets are only resolved when hasLink is exactly 0.
     */
    fun isEvent(left: Int, top: Int, layout: Layout, buffer: Spannable, event: MotionEvent, textFrame: Rect): Boolean {
        val action = event.action

        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
            return true
        }
        if (message?.zangiMessageInfo?.hasLink != 0) {
            return true
        }

        // A true result here makes checkLinkPreviewMotionEvent skip both the movement method and
        // bubbleClick.
        if (baseView?.get() == null) return true

        // While a dialog is showing, spans are not fired; the false result lets the caller try the
        // movement method or a bubble click instead.
        if (AlertDialogUtils.getCurrentDialog() != null && AlertDialogUtils.getCurrentDialog()!!.isShowing) {
            return false
        }

        val x = event.x.toInt()
        val y = event.y.toInt()

        val off: Int
        if (textFrame.contains(x, y)) {
            if (y < top || x < left)
                return false
            val line = layout.getLineForVertical(y - top)
            off = layout.getOffsetForHorizontal(line, (x - left).toFloat())
        } else {
            return false
        }

        val links = buffer.getSpans(off, off, ClickableSpan::class.java)

        if (links.isNotEmpty()) {
            links[0].onClick(this)
            return true
        }
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    /**
     * parentLeft and parentTop store this view's position in its parent, and drawText adds them to
     * the padding offsets.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        parentTop = t
        parentLeft = l
        val top1 = measuredHeight - messageDate.measuredHeight - timeBottomPadding
        // The date sits bottom-right: with a width of 300, a date 80 wide and timeRightPadding 10,
        // its left edge is 210.
        val left1 = measuredWidth - messageDate.measuredWidth - timeRightPadding
        messageDate.layout(left1, top1, left1 + messageDate.measuredWidth, top1 + messageDate.measuredHeight)
        mLeft = leftPadding
        mTop = topPadding
    }

    /**
     * The incoming measure specs are ignored. The width starts at maxBubbleWidth, and textLayout
     * is rebuilt here on every pass, so drawText must not run before the first measure.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        baseItemHeight = 0
        currentItemWidth = maxBubbleWidth
        createLayout(currentItemWidth - rightPadding - leftPadding)

        // The date may shrink below its text width plus drawable padding (AT_MOST) but keeps
        // exactly its paint text height.
        messageDate.measure(
            View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY)
        )

        dateWidth = messageDate.measuredWidth
        dateHeight = messageDate.measuredHeight
        textHeight = textLayout!!.height

        val lastLineWidth = textLayout!!.getLineWidth(textLayout!!.lineCount - 1)
        textWidth = 0
        // Takes the widest line of all lines (walked last to first), capped below at the layout's
        // available width.
        for (index in 1..textLayout!!.lineCount) {
            textWidth = Math.max(textWidth, textLayout!!.getLineWidth(textLayout!!.lineCount - index).toInt())
        }

        if (textWidth > currentItemWidth - rightPadding - leftPadding) {
            textWidth = currentItemWidth - rightPadding - leftPadding
        }

        // Multi-line text shrinks the bubble to its widest line plus one left and one time
        // padding.
        if (textLayout!!.lineCount > 1) {
            // Special case for long width
            currentItemWidth = textWidth + timeRightPadding + leftPadding
        }

        // The branch applies when the date does not fit beside the last line. With max 600,
        // paddings 16, timeRightPadding 10, date 100, and two lines of widths 500 and 480, the
        // width becomes 526 and 632 > 526, so the date gets its own row. It would move back beside
        // the text only if 500 + 152 <= 600.
        if (lastLineWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2 > currentItemWidth &&
            currentItemWidth > dateWidth + timeRightPadding * 2 + leftPadding * 2) {
            baseItemHeight = textHeight + dateHeight + topPadding + bottomPadding
            if (textWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2 <= maxBubbleWidth) {
                currentItemWidth = textWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2
                baseItemHeight = textHeight + topPadding + bottomPadding
            }
            baseItemWidth = currentItemWidth
        } else {
            // When the date fits after the last line, a single line sits with the date on the same
            // row and no extra height.
            if (textLayout!!.lineCount == 1) {
                baseItemWidth = textWidth + dateWidth + timeRightPadding + timeLeftPadding + leftPadding
                baseItemHeight = textHeight + topPadding + bottomPadding
            } else {
                baseItemWidth = if (textWidth < dateWidth + timeRightPadding + timeLeftPadding) { textWidth + dateWidth + timeRightPadding + timeLeftPadding + rightPadding } else { textWidth + leftPadding * 2 }
                baseItemHeight = textHeight + topPadding + bottomPadding
            }
        }

        // The bubble is widened to fit the contact name and any visible reply preview, each capped
        // at maxBubbleWidth.
        if (baseItemWidth < contactNameWith) {
            if (contactNameWith > maxBubbleWidth) {
                contactNameWith = maxBubbleWidth
            }
            baseItemWidth = contactNameWith
        }
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            val replyWidth = mReplyView!!.getReplyWidth()
            if (baseItemWidth < replyWidth) {
                baseItemWidth = if (replyWidth > maxBubbleWidth) {
                    maxBubbleWidth
                } else {
                    replyWidth
                }
            }
        }
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * The text is drawn at the parent offset plus paddings. save and restore undo the translate so
     * later drawing on the shared canvas is not shifted.
     */
    override fun drawText(canvas: Canvas?) {
        val top = parentTop + mTop
        val left = mLeft + parentLeft
        canvas?.save()
        canvas?.translate(left.toFloat(), top.toFloat())
        textLayout!!.draw(canvas)
        canvas?.restore()
    }
}
