/*
 * Draws a chat status strip by hand on a FrameLayout. GROUP status shows a group-call-in-progress
 * label on the left and a join label on the right. SINGLE status centers phoneOrEmailText. Each
 * property setter calls invalidate, so onDraw repaints with the new value. The two text paints are
 * shared objects from PaintManager, and init recolors one of them.
 */
package com.zalrebex.project.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.PaintManager

@SuppressLint("ViewConstructor")
class InChatContactAndGroupStatusView(context: Context, chatStatus: ChatStatus) : FrameLayout(context) {

    private val paintJoin = PaintManager.painJoinInChat
    private val paintGroupProgress = PaintManager.painGroupProgressInChat
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * When null, onDraw draws no text but can still draw the top line.
     */
    var status: ChatStatus? = null
        set(value) {
            field = value
            this.invalidate()
        }

    var hasTopLine = false
        set(value) {
            field = value
            this.invalidate()
        }

    var phoneOrEmailText = ""
        set(value) {
            field = value
            this.invalidate()
        }

    init {
        this.status = chatStatus
        setBackgroundResource(R.color.background_color)
        // This sets the color on the shared PaintManager object, not on a copy owned by this view.
        paintGroupProgress!!.color = ContextCompat.getColor(context, R.color.color_black)
        linePaint.color = ContextCompat.getColor(context, R.color.color_light_gray1)
        linePaint.strokeWidth = getDp(0.7f).toFloat()
    }

    private fun drawGroupView(canvas: Canvas) {
        val width = width
        val height = height

        val boundsGroupProgress = Rect()
        val boundsJoin = Rect()
        val text = MainApplication.mainContext.getString(R.string.group_call_in_progress)
        val joinText = MainApplication.mainContext.getString(R.string.join)

        paintGroupProgress!!.getTextBounds(text, 0, text.length, boundsGroupProgress)
        paintJoin!!.getTextBounds(joinText, 0, joinText.length, boundsJoin)

        // The baseline is placed where the text's bottom would sit if its bounds were centered
        // vertically. For example, with height 48 and text height 20, y = 48 - 14 = 34. The join
        // text's height sets the baseline for both labels.
        val y = height - (height - boundsJoin.height()) / 2
        // Right-aligns the join label with a 12dp margin, matching the left label's 12dp inset.
        val x = width - boundsJoin.width() - getDp(12)
        canvas.drawText(text, getDp(12).toFloat(), y.toFloat(), paintGroupProgress!!)
        canvas.drawText(joinText, x.toFloat(), y.toFloat(), paintJoin!!)
    }

    private fun drawSingleView(canvas: Canvas) {
        val width = width
        val height = height

        val bounds = Rect()

        paintJoin!!.getTextBounds(phoneOrEmailText, 0, phoneOrEmailText.length, bounds)

        val y = height - (height - bounds.height()) / 2
        // Centers the text horizontally using its measured bounds width.
        val x = (width - bounds.width()) / 2
        canvas.drawText(phoneOrEmailText, x.toFloat(), y.toFloat(), paintJoin!!)
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas != null) {

            status?.let {
                when (it) {
                    ChatStatus.GROUP -> {
                        drawGroupView(canvas)
                    }
                    ChatStatus.SINGLE -> {
                        drawSingleView(canvas)
                    }
                }
            }
        }
        if (!hasTopLine) {
            return
        }
        // The line's centre is offset by half the stroke width so the whole stroke stays inside
        // the view. A 0.7dp stroke is centred at 0.35dp.
        canvas?.drawLine(0f, linePaint.strokeWidth * 0.5f, width.toFloat(), linePaint.strokeWidth * 0.5f, linePaint)
    }

    enum class ChatStatus {
        SINGLE,
        GROUP
    }
}
