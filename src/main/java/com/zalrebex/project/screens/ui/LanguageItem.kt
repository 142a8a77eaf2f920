/*
 * Holds one string with its own paint, colour, size and frame, so a custom view can measure, place
 * and draw it without child views. Callers set the text and style, then call measure to build a
 * StaticLayout that reports width and height, then layout to set the frame, then draw. Drawing
 * uses the paint directly, not the layout.
 */
package com.zalrebex.project.screens.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View

import java.text.Bidi

class LanguageItem {
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var text: String = ""
    var frame = Rect()
    /**
     * This is built during construction while staticLayout is still null, so getWidth yields 0 and
     * this first layout has zero width; measure replaces it.
     */
    private var staticLayout: StaticLayout? = StaticLayout(text, textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)

    /**
     * Draws a single line with frame.top as the text baseline, so the glyphs sit above that y; the
     * StaticLayout's line wrapping plays no part here.
     */
    fun draw(canvas: Canvas?) {
        canvas?.drawText(text, this.frame.left.toFloat(), this.frame.top.toFloat(), textPaint)
    }

    fun getBgColor() : Int{
        return textPaint.bgColor
    }

    fun setBgColor(value: Int) {
        textPaint.bgColor = value
    }

    fun getColor() : Int {
        return textPaint.color
    }

    fun setColor(value: Int) {
        textPaint.color = value
    }

    fun getHeight() : Int{
        return staticLayout?.height ?: 0
    }

    fun getWidth() : Int {
        return staticLayout?.width ?: 0
    }

    fun getTextSize() : Float{
        return textPaint.textSize
    }

    fun setTextSize(value : Float) {
        textPaint.textSize = value
    }

    fun layout(left: Int, top: Int, right: Int, bottom: Int) {
        this.frame.left = left
        this.frame.top = top
        this.frame.right = right
        this.frame.bottom = bottom
    }

    fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Right-to-left text is aligned to the opposite side
        staticLayout = if (Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0){
            // Text with no strong directional characters also gets base level 0 and takes this
            // branch; only the size of the width spec is used, never its mode.
            StaticLayout(text, textPaint, View.MeasureSpec.getSize(widthMeasureSpec), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        } else {
            StaticLayout(text, textPaint, View.MeasureSpec.getSize(widthMeasureSpec), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
        }
    }
}
