/*
 * Shows a centered, single-line info pill for a conversation event, optionally with a date header
 * pill above it. Measurement and layout are done by hand. onMeasure measures the header only while
 * it is visible, then sizes the text against a StaticLayout built from the current text, with a
 * width limit taken from the screen's shorter side. onLayout then places the visible children from
 * top to bottom, centered on the view's width, using the same vertical gaps that onMeasure added.
 * updateItem only changes the text; the next measure pass picks it up.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SearchUtils

/**
 * messageText is always a child; the header becomes a second child only after sectionNameByDate is
 * first read.
 */
class EventItem(context: Context) : ViewGroup(context) {

    /**
     * textTopPadding and textBottomPadding only raise the height limit given to messageText in
     * onMeasure; they are not applied as view padding.
     */
    private var textTopPadding: Int = getDp(2)
    private var textBottomPadding: Int = getDp(2)
    /**
     * Subtracted twice from bubbleMaxWith to get the wrap width for the StaticLayout.
     */
    private var textLeftRightPadding: Int = getDp(12)
    private var topPadding: Int = getDp(4)
    private var bottomPadding: Int = getDp(4)
    /**
     * Null means no header exists; reading sectionNameByDate creates it.
     */
    var _sectionNameByDate: TextView? = null
    /**
     * Assigned only in createLayout during onMeasure, so reading it before the first measure pass
     * throws.
     */
    private lateinit var textLayout: StaticLayout
    private var messageText: TextView
    private val sizes = ProjectUtils.getRealSize(MainApplication.mainContext)
    /**
     * Integer math on the shorter screen side: a 1080 by 1920 screen gives 1080 * 72 / 100 = 777
     * px.
     */
    private val bubbleMaxWith = Math.min(sizes[0], sizes[1]) * 72/100

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        _sectionNameByDate?.let {
            if(it.visibility == View.VISIBLE) {
                // Centers the header horizontally: with a width of 1080 and a header 200 wide,
                // left is 440 and right is 640.
                val leftCard = (width - sectionNameByDate.measuredWidth) / 2
                val topCard = topPadding
                val rightCard = leftCard + sectionNameByDate.measuredWidth
                val bottomCard = topCard + sectionNameByDate.measuredHeight
                sectionNameByDate.layout(leftCard, topCard, rightCard, bottomCard)

                val leftTxt = (width - messageText.measuredWidth) / 2
                // The gap of two topPadding below the header matches the topPadding * 2 that
                // onMeasure adds after the header height.
                val topTxt = bottomCard + topPadding * 2
                val rightTxt = leftTxt + messageText.measuredWidth
                val bottomTxt = topTxt + messageText.measuredHeight
                messageText.layout(leftTxt, topTxt, rightTxt, bottomTxt)

                return
            }
        }

        // Reached when there is no header or it is not VISIBLE, so an INVISIBLE header takes no
        // space here either.
        val leftTxt = (width - messageText.measuredWidth) / 2
        val topTxt = topPadding
        val rightTxt = leftTxt + messageText.measuredWidth
        val bottomTxt = topTxt + messageText.measuredHeight
        messageText.layout(leftTxt, topTxt, rightTxt, bottomTxt)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height: Int = 0
        _sectionNameByDate?.let {
            if(it.visibility == View.VISIBLE) {
                // The header gets the parent's specs unchanged, with no width limit of its own.
                measureChild(sectionNameByDate, widthMeasureSpec, heightMeasureSpec)
                height += sectionNameByDate.measuredHeight + topPadding * 2
            }
        }

        // Rebuilt on every pass from the current text, so any text change is reflected in the next
        // measure.
        createLayout(bubbleMaxWith - (textLeftRightPadding * 2))
        // The StaticLayout may wrap to several lines, but its size is only an upper bound;
        // maxLines = 1 keeps the TextView to a single ellipsized line.
        messageText.measure(
            MeasureSpec.makeMeasureSpec(textLayout.width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(textLayout.height + textTopPadding + textBottomPadding, MeasureSpec.AT_MOST)
        )
        // Example with the header visible, header height 40, text height 30 and topPadding 10: 40
        // + 20 + 30 + 10 + bottomPadding.
        height += messageText.measuredHeight + topPadding + bottomPadding
        setMeasuredDimension(widthMeasureSpec, height)
    }

    fun updateItem(message: ZangiMessage) {
        SearchUtils.setInfoText(context, messageText, message)
    }

    /**
     * Returns true in every case. With includepad true, the layout height includes font padding.
     */
    private fun createLayout(textWidth: Int): Boolean {
        textLayout = StaticLayout(
            messageText.text, 0, messageText.text.length, messageText.paint,
                textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true
        )
        return true
    }

    fun getBubbleMaxWith() : Int {
        return bubbleMaxWith
    }

    // Lazily creates the date section header and adds it to this view
    val sectionNameByDate: TextView
        get() {
            // The null check means only one header is ever added, however often the getter is
            // read.
            if (_sectionNameByDate == null) {
                _sectionNameByDate = TextView(context)
                _sectionNameByDate?.id = R.id.messages_group_text
                _sectionNameByDate?.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
                _sectionNameByDate?.setSingleLine(true)
                _sectionNameByDate?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                _sectionNameByDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size)?.toFloat() ?: 0f)
                _sectionNameByDate?.setTypeface(null, Typeface.BOLD)
                _sectionNameByDate?.gravity = Gravity.CENTER
                addView(_sectionNameByDate)
            }
            return _sectionNameByDate!!
        }

    /**
     * Runs after the property initializers declared above it, so sizes and bubbleMaxWith are
     * already set here.
     */
    init {
        messageText = TextView(context)
        messageText.gravity = Gravity.CENTER
        messageText.setPadding(getDp(10), getDp(2), getDp(10), getDp(2))
        messageText.setTextColor(ContextCompat.getColor(context,R.color.color_white))
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.small_text_size).toFloat())
        messageText.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_group_info_background)
        messageText.maxLines = 1
        messageText.ellipsize = TextUtils.TruncateAt.END
        addView(messageText)
    }

}
