/*
 * Holds text with foreground color and font size spans and draws itself on a Canvas one run at a
 * time, using a private Paint that starts at 14 dp. addAttributes turns ZAttributedStringKey
 * entries into ForegroundColorSpan or RelativeSizeSpan. draw walks the span transitions, applies
 * the first color and size span of each run, and moves x on by the run's measured width. rectSize
 * and size() measure the plain string with the base paint, so spans play no part in them.
 */
package com.zalrebex.project.core.ZFramework

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import com.zalrebex.project.getDp
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGSize

class ZAttributedString : SpannableString {

    /**
     * The paint is shared by every draw call. draw changes its size and color only for one run at
     * a time and restores them afterwards.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val size: CGSize = CGSize.CGSizeZero

    constructor(
            string: String = "",
            attrs: Map<ZAttributedStringKey, Any?>? = null
            ) : super(string) {
        paint.textSize = getDp(14f)
        if (attrs != null) {
            // The attributes cover the whole string. With an empty string the range is 0..0.
            this.addAttributes(attrs, ZRange(0, string.length))
        }
    }

    // Keeps the spans of the given sequence
    constructor(sequence: CharSequence) : super(sequence) {
        paint.textSize = getDp(14f)
    }

    fun addAttributes(attributes: Map<ZAttributedStringKey, Any?>, range: ZRange) {
        attributes.forEach { (key, v) ->
            when (key) {
                ZAttributedStringKey.foregroundColor -> {
                    // The value must be a non-null Int, or the cast throws.
                    this.setSpan(ForegroundColorSpan(v as Int), range.startIndex, range.endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                ZAttributedStringKey.font -> {
                    // A null or non-Font value is skipped without error.
                    val font = (v as? Font)
                    if (font != null) {
                        // The span stores getDp(font.size) as its proportion. draw later uses that
                        // number as an absolute paint text size, not as a multiplier.
                        this.setSpan(RelativeSizeSpan(getDp(font.size)), range.startIndex, range.endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
    }

    val string: String
        get() {
            return toString()
        }

    fun attributedSubstring(range: ZRange): ZAttributedString {
        // subSequence keeps the spans inside the range, and the CharSequence constructor keeps
        // them as well.
        val sequence = this.subSequence(range.startIndex, range.endIndex)
        return ZAttributedString(sequence)
    }

    fun removeAttribute(key: ZAttributedStringKey, range: ZRange) {
        when (key) {
            ZAttributedStringKey.foregroundColor -> {
                removeForegroundColorAttribute(range)
            }
            else -> {}
        }
    }

    private fun removeForegroundColorAttribute(range: ZRange) {
        // Every color span that overlaps the range is removed whole. For example, removing over
        // 2..4 also drops a span covering 0..10.
        val foregroundColorSpans = this.getSpans(range.startIndex, range.endIndex, ForegroundColorSpan::class.java)
        for (span in foregroundColorSpans) {
            this.removeSpan(span)
        }
    }

    fun draw(canvas: Canvas?) {
        // The y coordinate is used as the text baseline, so drawing at the origin places most
        // glyphs above y 0.
        draw(CGPoint.CGPoinZero, canvas)
    }

    fun draw(point: CGPoint, canvas: Canvas?) {
        var currentX = point.x
        var index = 0
        while (index < length) {
            // CharacterStyle matches both span types, so the runs break at every color and size
            // boundary. For example, color on 0..5 and size on 3..8 give the runs 0..3, 3..5, 5..8
            // and then the rest.
            val spanEnd = nextSpanTransition(index, length, CharacterStyle::class.java)
            val foregroundColorSpan = getSpans(index, spanEnd, ForegroundColorSpan::class.java)
            val fontSize = getSpans(index, spanEnd, RelativeSizeSpan::class.java)
            val baseTextSize = paint.textSize
            if (fontSize.isNotEmpty()) {
                paint.textSize = fontSize[0].sizeChange
            }
            // Despite its name, nextIndex is the x position of the next run, measured at this
            // run's text size before the paint is restored.
            val nextIndex = currentX + paint.measureText(this, index, spanEnd)
            paint.textSize = baseTextSize
            if (foregroundColorSpan.isNotEmpty()) {
                val colorPaint = paint.color
                val textSize = paint.textSize
                if (fontSize.isNotEmpty()) {
                    paint.textSize = fontSize[0].sizeChange
                }
                // When several spans overlap, only the first color span and the first size span
                // are used.
                paint.color = foregroundColorSpan[0].foregroundColor
                canvas?.drawText(this, index, spanEnd, currentX, point.y, paint)
                paint.color = colorPaint
                paint.textSize = textSize
            } else if (fontSize.isNotEmpty()) {
                setNewSizeToPaintAndDraw(canvas, fontSize[0].sizeChange, index, spanEnd, point.y, currentX)
            } else {
                canvas?.drawText(this, index, spanEnd, currentX, point.y, paint)
            }
            index = spanEnd
            currentX = nextIndex
        }
    }

    private fun setNewSizeToPaintAndDraw(canvas: Canvas?, newTextSize: Float, start: Int, end: Int, y: Float, x: Float) {
        val textSize = paint.textSize
        paint.textSize = newTextSize
        canvas?.drawText(this, start, end, x, y, paint)
        paint.textSize = textSize
    }

    val rectSize: Rect
        get() {
            val rect = Rect()
            // These are the tight pixel bounds of the plain string at the base 14 dp size.
            paint.getTextBounds(this.string, 0, this.string.length, rect)
            return rect
        }

    fun size(): CGSize {
        if (size != CGSize.CGSizeZero) {
            return size
        }
        // A 10000 px layout width keeps most text on one line per paragraph. The line widths are
        // summed, so lines of 120 and 80 px give a width of 200.
        val staticLayout = StaticLayout(this.string, TextPaint(paint), 10000, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        var size = 0f
        for (i in 0 until staticLayout.lineCount) {
            size += staticLayout.getLineWidth(i)
        }
        return CGSize(size, staticLayout.height.toFloat())
    }
}
