/*
 * Builds a fixed-height list footer row from four children made once in init: a label, a size text
 * that starts hidden, a progress spinner and a divider line. onMeasure sizes each child from its
 * painted text size or from fixed constants. onLayout then picks a mirrored placement: isLeft when
 * isRTL is true, isRight otherwise. FooterViewHolder reads the public child fields to switch
 * between size text and spinner.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.getPx
import com.zalrebex.project.utils.SimpleTextView

/**
 * isRTL must be non-null by the first layout pass, because onLayout unwraps it with !!.
 */
class FooterView(
    var _context: Context,
    var isRTL: Boolean?
    ) : FrameLayout(_context) {
    val MARGIN = getDp(16)
    /**
     * Height of the whole row, and also the side of the square progress bar.
     */
    val VIEW_HEIGHT = getDp(50)
    val LINE_HEIGHT = getPx(1)

    var footerText: SimpleTextView? = null
    var footerSizeText: SimpleTextView? = null
    var progressBar: ProgressBar? = null
    var line: View? = null

    /**
     * Children are added in this order, so FrameLayout draws the divider last, on top of the
     * spinner it overlaps.
     */
    init {
        this.setBackground(ContextCompat.getDrawable(_context,R.drawable.list_item_or_button_click_riple_hover))
        createFooterText()
        createSizeText()
        createProgressBar()
        createLine()
    }

    fun createFooterText() {
        footerText = SimpleTextView(_context)
        footerText?.setId(R.id.cache_footer_text)
        footerText?.text = _context.resources.getString(R.string.clear_cache)
        footerText?.isElipSizeEnd = false
        footerText?.textColor = ContextCompat.getColor(_context,R.color.primary_text_color_in_settings_page)
        // The size is 16 times the stored FONT_SCALE_SIZE, truncated to an Int. A scale of 1.3
        // gives 20.8, then 20. With no stored value the scale is 1.0 and the size is 16.
        footerText?.textSize = ((16.0f * Engine.getInstance().configurationService.getFloat(
            "FONT_SCALE_SIZE",1.0f
        )).toInt())
        footerText?.typeface = Typeface.SANS_SERIF
        addView(footerText)
    }

    fun createLine() {
        line = View(_context)
        line?.setBackgroundColor(ContextCompat.getColor(_context,R.color.divider_color))
        addView(line)
    }

    fun createProgressBar() {
        progressBar = ProgressBar(_context)
        progressBar?.setId(R.id.cache_footer_progress)
        addView(progressBar)
    }

    fun createSizeText() {
        footerSizeText = SimpleTextView(_context)
        footerSizeText?.setId(R.id.cache_footer_size)
        footerSizeText?.textColor = ContextCompat.getColor(_context,R.color.app_main_blue_color)
        footerSizeText?.textSize = ((16.0f * Engine.getInstance().configurationService.getFloat(
            "FONT_SCALE_SIZE",1.0f
        )).toInt())
        footerSizeText?.typeface = Typeface.SANS_SERIF
        // Stays hidden until FooterViewHolder.bind receives a non-empty value; until then the
        // spinner shows.
        footerSizeText?.setVisibility(GONE)
        footerSizeText?.isElipSizeEnd = false
        addView(footerSizeText)
    }

    /**
     * Each text child gets its painted width as an upper bound and its painted height exactly. The
     * progress bar is a VIEW_HEIGHT square, and the divider spans the full width. The row ignores
     * heightMeasureSpec and always takes VIEW_HEIGHT.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        footerText?.measure(
            MeasureSpec.makeMeasureSpec(footerText?.textWidthPaint!!, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(footerText?.textHeightPaint!!, MeasureSpec.EXACTLY)
        )
        footerSizeText?.measure(
            MeasureSpec.makeMeasureSpec(footerSizeText?.textWidthPaint!!, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(footerSizeText?.textHeightPaint!!, MeasureSpec.EXACTLY)
        )
        progressBar?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY)
        )
        line?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(width, VIEW_HEIGHT)
    }


    /**
     * Runs when isRTL is true: the label sits against the right edge, while the size text and
     * spinner start at the left margin.
     */
    fun isLeft(changed: Boolean, left: Int, top :Int, right: Int, bottom :Int) {
        val width = right - left
        // Centres text vertically: with VIEW_HEIGHT 100 px and a text height of 40, the top is 30.
        // Each text box is then made getDp(2) taller than its painted height.
        val textTop =  ((VIEW_HEIGHT - footerText!!.textHeightPaint) / 2)

        if (footerText != null) {
            footerText?.layout(width - MARGIN - footerText?.textWidthPaint!!, textTop, width - MARGIN, textTop + footerText!!.textHeightPaint + getDp(2))
        }
        if (footerSizeText != null) {
            footerSizeText?.layout(MARGIN, textTop, MARGIN + footerSizeText?.textWidthPaint!!, textTop + footerSizeText!!.textHeightPaint + getDp(2))
        }
        if (progressBar != null) {
            progressBar?.layout(MARGIN, 0, MARGIN + VIEW_HEIGHT, VIEW_HEIGHT)
        }
        if (line != null) {
            // The divider starts getPx(2) above the bottom edge and runs LINE_HEIGHT past it.
            line?.layout(0, VIEW_HEIGHT - getPx(2), width, VIEW_HEIGHT + LINE_HEIGHT)
        }
    }

    /**
     * Mirror of isLeft, used when isRTL is false: the label is at the left margin, and the size
     * text and spinner end MARGIN from the right edge.
     */
    fun isRight(changed: Boolean, left: Int, top :Int, right: Int, bottom :Int) {
        val width = right - left
        val textTop =  ((VIEW_HEIGHT - footerText!!.textHeightPaint) / 2)

        if (footerText != null) {
            footerText?.layout(MARGIN, textTop, MARGIN + footerText?.textWidthPaint!!, textTop + footerText!!.textHeightPaint + getDp(2))

        }
        if (footerSizeText != null) {
            footerSizeText?.layout(width - getDp(16) - footerSizeText?.textWidthPaint!!, textTop, width - MARGIN, textTop + footerSizeText!!.textHeightPaint + getDp(2))
        }
        if (progressBar != null) {
            progressBar?.layout(width - MARGIN - VIEW_HEIGHT, 0, width - MARGIN, VIEW_HEIGHT)
        }
        if (line != null) {
            line?.layout(0, VIEW_HEIGHT - getPx(2), width, VIEW_HEIGHT + LINE_HEIGHT)
        }
    }

    /**
     * Only the width (right - left) is used; children are placed relative to this view's own
     * origin.
     */
    override fun onLayout(changed: Boolean, left: Int, top :Int, right: Int, bottom: Int) {
        if (isRTL!!) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }

    }
}
