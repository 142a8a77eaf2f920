/*
 * Measures the box a piece of text needs when wrapped to maxWidth at a font's size. Set text, font
 * and maxWidth, then call calculateSize. size changes only through that call.
 */
package com.zalrebex.project.core.utils

import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.zalrebex.project.core.ZFramework.Font
import com.zalrebex.project.core.gifs.CGSize

import java.text.Bidi
import kotlin.math.max

class SizeTo(maxWidth: Float, text: String, font: Font? = null) {
    var text = ""
        set(value) {
            field = value
        }
    /**
     * Only this setter rebuilds paint, and property initializers skip setters. So without a font
     * argument, paint keeps TextPaint's default text size.
     */
    var font = Font(0, 12F) ; set(value) {
        field = value
        createPaint()
    }

    var size = CGSize()
    var paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var maxWidth = maxWidth
        set(value) {
            field = value
        }

    init {
        this.text = text
        if (font != null) this.font = font
    }

    // right-to-left text is aligned to the opposite side
    private fun createLayout(maxWidth: Float): StaticLayout {
        // With the default-LTR flag, text with no strong directional characters, such as digits
        // only, counts as left-to-right.
        if (Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) {
            return StaticLayout(text, 0, text.length, paint, maxWidth.toInt(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
        return StaticLayout(text, 0, text.length, paint, maxWidth.toInt(), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
    }

    private fun createPaint() {
        paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = font.size
    }

    fun calculateSize() {
        size = CGSize()
        if (text == "") return
        val staticLayout = createLayout(maxWidth = maxWidth)
        // Width is the widest line, with each line truncated to whole pixels: lines of 120.7 and
        // 80.2 give 120. Height covers the whole layout.
        for (i in 1..staticLayout.lineCount) {
            size.width = max(size.width.toInt(), staticLayout.getLineWidth(staticLayout.lineCount - i).toInt()).toFloat()
        }
        size.height = staticLayout.height.toFloat()
    }

}
