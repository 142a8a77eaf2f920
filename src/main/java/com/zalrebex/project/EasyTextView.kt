/*
 * A minimal view that draws one line of text at a fixed baseline and sizes itself to the text's
 * bounds. The paint is built lazily on first use, so textSize and textColorRes must be set before
 * the first measure or draw to have any effect.
 */
package com.zalrebex.project

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

class EasyTextView constructor(context: Context) : View(context) {
    var text: String? = null
        set(value) {
            // Redraws only when the text really changes, so setting the same string twice costs
            // nothing.
            if (field != value) {
                field = value
                invalidate()
            }

        }

    var textSize: Int = 17
        set(value) {
            // The setter passes the value through getDp. The initial 17 skips the setter and
            // reaches the paint unconverted.
            field = getDp(value)
        }

    @ColorRes
    var textColorRes: Int = R.color.color_black


    val paint: TextPaint by lazy {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            density = resources.displayMetrics.density
            color = ContextCompat.getColor(context, textColorRes)
            textSize = this@EasyTextView.textSize.toFloat()
            drawableState = this@EasyTextView.drawableState
            isFakeBoldText = false
            textSkewX = 0.0f
        }
        paint
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The baseline sits at getDp(15f) from the top. A null text returns early and draws
        // nothing.
        canvas?.drawText(text ?: return, 0f, getDp(15f), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textBounts = Rect()
        paint.getTextBounds(text ?: "", 0, text?.length ?: 0, textBounts)
        // The size is the text bounds plus 25 px of height and 10 px of width; the parent's
        // measure specs are not consulted. Empty text gives 10 × 25.
        val desiredHeight = textBounts.height() + 25
        val desiredWidth = textBounts.width() + 10
        super.onMeasure(desiredWidth, desiredHeight)
        setMeasuredDimension(desiredWidth, desiredHeight)
    }
}
