/*
 * Draws a label either from attributedString or from a plain string with its own TextPaint, which
 * both constructors build before use. The textColor and font setters push their values into the
 * paint, and they and text request a redraw only once a superview exists. sizeToFit measures the
 * text into textRect, and xyPositions uses that rect to place the string. Until sizeToFit runs,
 * textRect is empty, so placement ignores the text's size.
 */
package com.zalrebex.project.core.ZFramework

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.zalrebex.project.getDp
import com.zalrebex.project.core.gifs.CGRect

import java.text.Bidi

class ZLabel : ZView {

    var attributedString: ZAttributedString? = null
    /**
     * Assigned in createPaint, which each constructor calls; the textColor and font setters read
     * it, so they need a built instance.
     */
    private lateinit var textPaint: TextPaint

    /**
     * Filled only by sizeToFit and all zeros before that.
     */
    private val textRect: Rect = Rect()
    var textAlignment: com.zalrebex.project.core.ZFramework.TextAlignment = com.zalrebex.project.core.ZFramework.TextAlignment.left

    var textColor: UIColor = UIColor.black
        set(value) {
            field = value
            textPaint.color = value.value
            if (superview != null) setNeedsDisplay()
        }

    var text: String = ""
        set(value) {
            field = value
            if (superview != null) setNeedsDisplay()
        }

    var font: Font = Font(FontManager.fontDisplayRegular(), 17f)
        set(value) {
            field = value
            // font.size goes through getDp before it becomes the paint's text size.
            textPaint.textSize = getDp(field.size)
            if (superview != null) setNeedsDisplay()
        }

    constructor(context: Context) : super(context) {
        createPaint()
    }

    private fun createLayout(maxWidth: Float): StaticLayout {
        val layout: StaticLayout
        // Bidi with a default of left-to-right finds the base direction. Text with a right-to-left
        // base uses ALIGN_OPPOSITE; otherwise ALIGN_NORMAL is used, wrapped to maxWidth.
        val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)

        layout = if (bidi.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) {
            StaticLayout(
                text,
                0,
                text.length,
                textPaint,
                maxWidth.toInt(),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,  //multiplies the height of the line by 1.0
                0.0f,  //space between lines, in pixels
                false
            )
        } else {
            StaticLayout(
                text,
                0,
                text.length,
                textPaint,
                maxWidth.toInt(),
                Layout.Alignment.ALIGN_OPPOSITE,
                1.0f,  //multiplies the height of the line by 1.0
                0.0f,  //space between lines, in pixels
                false
            )
        }
        return layout
    }

    private fun createPaint() {
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.textSize = getDp(font.size)
        textPaint.density = resources.displayMetrics.density
        textPaint.color = textColor.value
        textPaint.drawableState = drawableState
        textPaint.isFakeBoldText = false
        textPaint.textSkewX = 0.0f
    }

    private fun drawOnCanvas(canvas: Canvas?) {
        // attributedString takes priority over text. Empty plain text draws nothing.
        if (attributedString != null) {
            attributedString?.draw(canvas)
        } else {
            if (text == "") {
                return
            }
            val pos = this.xyPositions
            canvas?.drawText(text, pos[0], pos[1], textPaint)
        }
    }

    private val xyPositions: Array<Float>
        get() {
            //Y
            val y = measuredHeight / 2f - textRect.height() / 2 + textRect.height()


            //X
            var x = 0f

            // For a width of 200 and a text width of 50, x is 0 for left, 100 - 25 = 75 for
            // center, and 150 for right.
            when (textAlignment) {
                com.zalrebex.project.core.ZFramework.TextAlignment.left -> {}
                com.zalrebex.project.core.ZFramework.TextAlignment.center -> x =
                    measuredWidth / 2f - textRect.width() / 2

                com.zalrebex.project.core.ZFramework.TextAlignment.right -> x =
                    (measuredWidth.toFloat() - textRect.width())
            }

            return arrayOf(x, y)
        }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        drawOnCanvas(canvas)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawOnCanvas(canvas)
    }

    /**
     * Empty text leaves textRect and the frame unchanged.
     */
    override fun sizeToFit() {
        if (text == "") {
            return
        }

        textPaint.getTextBounds(text, 0, text.length, textRect)
        // Changes frame.size in place instead of assigning a new frame.
        frame.size.width = textRect.width().toFloat()
        frame.size.height = textRect.height().toFloat()
    }

    constructor(frame: CGRect, context: Context) : super(frame, context) {
        createPaint()
    }
}
