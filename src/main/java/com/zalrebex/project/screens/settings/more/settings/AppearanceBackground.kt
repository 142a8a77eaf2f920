/*
 * A FrameLayout that previews the conversation look: a background image child with one outgoing
 * and one incoming sample bubble drawn over it. onMeasure measures the text bounds of both sample
 * messages and their time labels into Rects. dispatchDraw then reads those Rects to size the
 * bubble drawables and place the text. The outgoing bubble sits at the right, ending just above
 * the vertical center, and the incoming bubble sits at the left, starting just below it. Drawing
 * therefore depends on a measure pass having filled the Rects first.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.core.model.MessageCalculationStatus
import com.zalrebex.project.getDp
import com.zalrebex.project.getSp
import com.zalrebex.project.utils.ConversationBackgroundImageView

class AppearanceBackground(context: Context) : FrameLayout(context) {

    /**
     * The side of the square tail drawable at each bubble's lower corner.
     */
    private val smallBubbleWidthHeight = getDp(7)
    private val leftPadding = getDp(8)
    private val topPadding = getDp(6)
    private val rightPadding = getDp(8)
    private val bottomPadding = getDp(6)

    /**
     * Both message texts are drawn with textPaint. incomingTextPaint has the same settings and is
     * only used to measure the incoming text.
     */
    private var textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var incomingTextPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var textDayPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The bounds of the outgoing text and its time label. onMeasure fills them and
     * drawOutGoingMessage reads them.
     */
    private var textRect = Rect()
    private var textRectDay = Rect()

    /**
     * The incoming counterparts, read by drawIncomingMessage.
     */
    private var textRectIncoming = Rect()
    private var textRectDayInc = Rect()

    private var outGoingMessageText: String
    private var incomingMessageText: String

    /**
     * Fixed sample time labels that are shown beside each preview message.
     */
    private var outGoingMessageDayText: String = "5:58PM"
    private var incomingMessageDayText: String = "5:59PM"

    private var smallBubble: Drawable? = null
    private var containerBubble: Drawable? = null
    private var smallBubbleIncoming: Drawable? = null
    private var containerBubbleIncoming: Drawable? = null

    /**
     * Assigned in init through createConversationBackgroundImageView, so it already exists when
     * onMeasure and dispatchDraw first run.
     */
    private lateinit var conversationBackgroundImageView: ConversationBackgroundImageView
    private var staticLayout: StaticLayout? = null


    init {
        smallBubble = ContextCompat.getDrawable(context, R.drawable.conversation_small_bubble_outgoing)
        containerBubble = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_outgoing_shape)
        smallBubbleIncoming = ContextCompat.getDrawable(context, R.drawable.conversation_small_bubble_incoming)
        containerBubbleIncoming = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape)


        textPaint.apply {
            textSize = getSp(16f)
            linkColor = ContextCompat.getColor(context, R.color.link_color)
            color = ContextCompat.getColor(context, R.color.conversation_messages_text_color)
        }

        incomingTextPaint.apply {
            textSize = getSp(16f)
            linkColor = ContextCompat.getColor(context, R.color.link_color)
            color = ContextCompat.getColor(context, R.color.conversation_messages_text_color)
        }


        textDayPaint.apply {
            textSize = getSp(10f)
            typeface = MessageCalculationStatus.typeface
            color = ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color)
        }

        outGoingMessageText = context.getString(R.string.where_are_we)
        incomingMessageText = context.getString(R.string.this_is_messenger)

        createConversationBackgroundImageView()
    }


    private fun createConversationBackgroundImageView() {
        conversationBackgroundImageView = ConversationBackgroundImageView(context)
        addView(conversationBackgroundImageView)
    }

    private fun createStaticLayout(paint: TextPaint, drawnString: String, width: Int) {
        staticLayout = StaticLayout(
            drawnString,
            0,
            drawnString.length,
            paint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
    }


    private fun drawIncomingMessage(canvas: Canvas) {

        // The bubble starts 2dp inside the tail, which sits at leftPadding, so the two overlap (8
        // + 7 - 2 = 13dp). The width is padding, text, padding, time label and right padding. The
        // height stacks the text height on top of the time height between the vertical paddings.
        val left = leftPadding + smallBubbleWidthHeight - getDp(2)
        val right = left + leftPadding + textRectIncoming.width() + leftPadding + textRectDayInc.width() + rightPadding
        val bottom = topPadding + textRectIncoming.height() + textRectDayInc.height() + bottomPadding
        // The incoming bubble's top edge, 12dp (twice bottomPadding) below the vertical center.
        val distanceToCenter = (height / 2 + bottomPadding * 2)


        containerBubbleIncoming?.apply {
            setBounds(left, distanceToCenter, right, bottom + distanceToCenter)
            draw(canvas)
        }

        smallBubbleIncoming?.apply {
            // The tail sits at the bubble's lower left. It begins 2dp above the bubble's bottom
            // edge, so it overlaps the bubble, and hangs 5dp below it.
            setBounds(
                leftPadding,
                bottom - getDp(2) + distanceToCenter,
                leftPadding + smallBubbleWidthHeight,
                bottom + smallBubbleWidthHeight - getDp(2) + distanceToCenter
            )
            draw(canvas)
        }

        // The text baseline is the bubble top plus half the bubble height plus half the text
        // height, raised by 1dp. Treating 1dp as 1px, with text 16 high and time 10 high: bottom =
        // 6 + 16 + 10 + 6 = 38 and cY = top + 19 + 8 - 1 = top + 26. The time baseline is at top +
        // 32.
        val cY = distanceToCenter + bottom / 2 + textRectIncoming.height() / 2F - getDp(1)
        val dayYBottom = distanceToCenter + bottom - bottomPadding

        val cX = left + leftPadding
        canvas.drawText(incomingMessageText, cX.toFloat(), cY, textPaint)
        // The time label starts leftPadding after the end of the message text.
        canvas.drawText(
            incomingMessageDayText,
            leftPadding + cX + textRectIncoming.width() + 0F,
            dayYBottom.toFloat(),
            textDayPaint
        )

    }

    private fun drawOutGoingMessage(canvas: Canvas) {
        // The mirror of the incoming case. The right edge leaves room for the tail and right
        // padding, and the left edge subtracts both text widths and the paddings.
        val right = width - smallBubbleWidthHeight - rightPadding
        val left = right - textRect.width() - textRectDay.width() - leftPadding * 2 - rightPadding
        val bottom = topPadding + textRect.height() + textRectDay.height() + bottomPadding
        // Chosen so the bubble's bottom edge lands 12dp above the vertical center: top = height/2
        // - bubbleHeight - 12dp.
        val distanceToCenter = (- bottom - bottomPadding * 2) + height / 2

        containerBubble?.apply {
            // The extra 2dp on the right pushes the bubble under the tail so there is no gap.
            setBounds(left, distanceToCenter, right + getDp(2), bottom + distanceToCenter)
            draw(canvas)
        }

        smallBubble?.apply {
            setBounds(
                width - smallBubbleWidthHeight - rightPadding,
                distanceToCenter + bottom - getDp(2),
                width - rightPadding,
                bottom + distanceToCenter - getDp(2) + smallBubbleWidthHeight
            )
            draw(canvas)
        }

        val cY = distanceToCenter + bottom / 2 + textRect.height() / 2
        // The time baseline sits bottomPadding above the bubble's bottom edge, the same as for the
        // incoming bubble.
        val dayYBottom = distanceToCenter + bottom - bottomPadding

        val cX = left + leftPadding
        canvas.drawText(outGoingMessageText, cX.toFloat(), cY.toFloat(), textPaint)
        canvas.drawText(
            outGoingMessageDayText,
            leftPadding + cX + textRect.width() + 0F,
            dayYBottom.toFloat(),
            textDayPaint
        )

    }

    /**
     * After the children are drawn, the background view's bitmap is reset and drawn again, then
     * both bubbles are painted. This order keeps the bubbles on top of the background.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if (canvas != null) {
            conversationBackgroundImageView.setBitmapByConversation(null, true)
            conversationBackgroundImageView.draw(canvas)
            drawOutGoingMessage(canvas)
            drawIncomingMessage(canvas)
        }
    }

    /**
     * The background child gets the same measure specs as this view. getTextBounds does not depend
     * on the width, so the Rects come out the same at any size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        conversationBackgroundImageView.measure(widthMeasureSpec, heightMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)

        createStaticLayout(textPaint, outGoingMessageText, (widthSize - getDp(50)).coerceAtLeast(0))
        textPaint.getTextBounds(outGoingMessageText, 0, outGoingMessageText.length, textRect)

        createStaticLayout(textDayPaint, outGoingMessageDayText, widthSize)
        textDayPaint.getTextBounds(outGoingMessageDayText, 0, outGoingMessageDayText.length, textRectDay)

        createStaticLayout(incomingTextPaint, incomingMessageText, (widthSize - getDp(50)).coerceAtLeast(0))
        incomingTextPaint.getTextBounds(incomingMessageText, 0, incomingMessageText.length, textRectIncoming)

        createStaticLayout(textDayPaint, incomingMessageDayText, widthSize)
        textDayPaint.getTextBounds(incomingMessageDayText, 0, incomingMessageDayText.length, textRectDayInc)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
