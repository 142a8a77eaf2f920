/*
 * Draws a horizontal seek bar with one text label per step. The track and thumb sit a quarter of
 * the view's height above its bottom edge, and the labels sit in the top quarter. Only the
 * constructor that takes a values array sets the thumb, the track tint, the marker drawable and
 * both paints. With the other constructors the values list stays null, so onDraw skips the label
 * loop and never reads the uninitialised paints.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

class CustomSeekBar : AppCompatSeekBar {
    constructor (context: Context) : super(context)
    constructor (context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor (context: Context, valuesList: Array<String>) : super(context) {
        // Zero is the left-to-right layout direction.
        this.layoutDirection = 0
        val drawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.premium_text_icon)
        setThumb(ContextCompat.getDrawable(context, R.drawable.seek_bar_thmb_white))
        // The thumb and track intrinsic sizes are stored here so that onDraw can place them
        // vertically.
        thumbWith = getThumb().intrinsicWidth
        thumbHeight = getThumb().intrinsicHeight
        progressDrawableHeight = getProgressDrawable().intrinsicHeight
        progressDrawableWith = getProgressDrawable().intrinsicWidth
        DrawableCompat.setTint(DrawableCompat.wrap(getProgressDrawable()), ContextCompat.getColor(context, R.color.app_main_blue_color))
        this.listValues = valuesList
        this.drawable = drawable
        paintBlack = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = getDp(12.0f)
            this.color = ContextCompat.getColor(context, R.color.color_black_text_color)
        }
        paintAppMain = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = getDp(12.0f)
            this.color = ContextCompat.getColor(context, R.color.file_size_text_color)
        }
    }
    private val DRAWABLE_SIZE = getDp(6)
    private var drawable: Drawable? = null
    private var thumbWith = 0
    private var thumbHeight = 0
    private var progressDrawableHeight = 0
    private var progressDrawableWith = 0
    private var listValues: Array<String>? = null
    private lateinit var paintBlack: Paint
    private lateinit var paintAppMain: Paint

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val pL = paddingLeft
        val pR = paddingRight
        val right = width.minus(pL).minus(pR).toDouble()
        // For a view 100 high, the centre line is at 100 - 25 = 75, so a thumb 20 high gets a top
        // edge of 65.
        val topThmb = height - (height / 2 / 2) - thumbHeight / 2
        val topTrack = height - (height / 2 / 2) - progressDrawableHeight / 2
        val topCyrcle = height - (height / 2 / 2) - (DRAWABLE_SIZE) / 2
        val dr = getProgressDrawable()
        val rightTrack = width - pR - pL
        dr.setBounds(
            0, topTrack, rightTrack,
            topTrack + progressDrawableHeight
        )
        val thumb = getThumb()
        // The thumb's x is the progress fraction of the padded width. A width of 220 with 10
        // padding on each side and progress 2 of max 4 gives an x of 100.
        val left = (progress.toDouble() / max * right).toInt()
        thumb.setBounds(
            left, topThmb, left + thumb.intrinsicWidth, topThmb + thumbHeight
        )
        if (canvas == null) return
        // Draw a label for every step; unselected steps also get a marker drawable
        listValues?.let { valuesList ->
            var cLeft: Int
            var left = 0
            var i = 0
            val currentProgress = getProgress()
            while (i < valuesList.size) {
                val text = valuesList[i]
                val bounds = Rect()
                paintBlack.getTextBounds(text, 0, text.length, bounds)
                // The first label is left-aligned at the left padding and the last is
                // right-aligned at the right padding. Labels in between are centred on the x
                // position of their step.
                when (i) {
                    0 -> {
                        cLeft = pL
                        left = pL

                    }
                    valuesList.size - 1 -> {
                        cLeft = width.minus(DRAWABLE_SIZE / 2).minus(pR)
                        left = width - bounds.width() - pR
                    }
                    else -> {
                        // The step x uses integer division. A padded width of 200 with max 4 gives
                        // 50 per step, so step 1 is at 60, and its marker starts half a marker
                        // width to the left of that.
                        cLeft = (width - pL - pR) / max * i + pL - (DRAWABLE_SIZE / 2)
                        left = (width - pL - pR) / max * i + pL - bounds.width() / 2
                    }
                }
                // This is the text baseline: a quarter of the view's height plus half the label's
                // height.
                val topMiddle = (height / 2 / 2 + bounds.height() / 2).toFloat()
                // The step that matches the current progress draws its label with the other paint
                // colour, and no marker drawable is drawn there.
                if (currentProgress != i) {
                    canvas.drawText("" + valuesList[i], left.toFloat(), topMiddle, paintBlack)
                    drawable?.setBounds(
                        cLeft, topCyrcle, cLeft + DRAWABLE_SIZE,
                        topCyrcle + DRAWABLE_SIZE
                    )
                    drawable?.draw(canvas)
                } else {
                    canvas.drawText("" + valuesList[i], left.toFloat(), topMiddle, paintAppMain)
                }
                i++
            }
        }
    }
}
