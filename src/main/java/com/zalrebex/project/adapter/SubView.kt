/*
 * Draws a single bold, blue, non-ellipsized caption row whose text size is 14 scaled by the
 * FONT_SCALE_SIZE configuration value, which defaults to 1.0. The text view is built once in init
 * and measured to its own paint size in onMeasure, while the row takes the full offered width and
 * a fixed VIEW_HEIGHT. onLayout then places the text against the start or end edge depending on
 * isRTL.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.graphics.Typeface
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.SimpleTextView

class SubView(var _context: Context, isRTL: Boolean?) : FrameLayout(_context) {
    var subText : SimpleTextView? = null

    val MARGIN = 16.getDp()
    val VIEW_HEIGHT = 50.getDp()
    /**
     * Must be non-null by layout time, since onLayout unwraps it with !!.
     */
    var isRTL: Boolean? = false

    init {
        this.isRTL = isRTL
        createSubText()
    }

    private fun createSubText() {
        subText = SimpleTextView(_context)
        subText?.id = R.id.cache_sub_text
        subText?.text = _context.resources.getString(R.string.indicator_messages)
        subText?.isElipSizeEnd = false
        subText?.typeface = Typeface.DEFAULT_BOLD
        subText?.textColor = ContextCompat.getColor(_context, R.color.app_main_blue_color)
        subText?.textSize = (14 * Engine.getInstance().configurationService.getFloat(
            "FONT_SCALE_SIZE",
            1.0f
        )).toInt()
        addView(subText)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var xStart = 0
        var xEnd = 0
        // Centres the text vertically; for example, a 50dp row with 20dp text gives y = 15dp.
        var y = (VIEW_HEIGHT - subText!!.textHeightPaint) / 2
        val useRtl = isRTL!!
        // In RTL the text sits against the right edge, MARGIN in from it; otherwise it starts
        // MARGIN from the left.
        if (useRtl) {
            xEnd = width - MARGIN
            xStart = xEnd - subText!!.textWidthPaint
        } else {
            xStart = MARGIN
            xEnd = xStart + subText!!.textWidthPaint
        }
        subText!!.layout(
            xStart,
            y,
            xEnd,
            y + subText!!.textHeightPaint + 2.getDp()
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        subText?.apply {
            val widthSpec = MeasureSpec.makeMeasureSpec(textWidthPaint, MeasureSpec.EXACTLY)
            val heightSpec = MeasureSpec.makeMeasureSpec(textHeightPaint, MeasureSpec.EXACTLY)
            measure(widthSpec, heightSpec)
        }
        setMeasuredDimension(width, VIEW_HEIGHT)
    }
}
