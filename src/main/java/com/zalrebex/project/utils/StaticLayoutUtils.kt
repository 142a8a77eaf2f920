/*
 * Builds StaticLayout objects for drawing text: plain layouts aligned by the text's paragraph
 * direction or centered, and line-limited layouts that end in an ellipsis. generateStaticLayout
 * measures the text once, writes the measured wraps into the text as explicit line breaks, and
 * hands the result to the private createStaticLayout, which clips it to a maximum line count. The
 * plain layouts use single spacing with no extra padding.
 */
package com.zalrebex.project.utils

import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import com.zalrebex.project.core.utils.Log

import java.text.Bidi

object StaticLayoutUtils {

    /**
     * Delegates to the longer overload with the whole text length.
     */
    private fun createStaticLayout(text: CharSequence, paint: TextPaint, width: Int, align: Layout.Alignment, spacingMult: Float, spacingAdd: Float, allIntPad: Boolean, ellipsize: TextUtils.TruncateAt, ellipsizedWidth: Int, maxLines: Int): StaticLayout? {
        return createStaticLayout(text, text.length, paint, width, align, spacingMult, spacingAdd, allIntPad, ellipsize, ellipsizedWidth, maxLines)
    }

    fun createLayout(width: Int, text: String, textPaint: TextPaint): StaticLayout {
        val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        val layout: StaticLayout
        // base level 0 means the text runs left to right
        if (bidi.baseLevel == 0) {
            layout = StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        } else {
            // Right-to-left text gets ALIGN_OPPOSITE, which places it against the right edge.
            layout = StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false)
        }
        return layout
    }

    fun createLayoutAlignCenter(width: Int, text: String, textPaint: TextPaint): StaticLayout {
        val layout: StaticLayout = StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
        return layout
    }


    /**
     * Measures at textWidth and, for at most textTop lines, turns each wrap point into a hard
     * break so the final layout keeps those breaks when built at allWidth. If any measured line
     * starts away from the left edge or starts or ends on a right-to-left character, the final
     * width falls back to textWidth.
     */
    fun generateStaticLayout(text: CharSequence, paint: TextPaint, allWidth: Int, textWidth: Int, textTop: Int, linesMaxValue: Int): StaticLayout {
        var tempWidth = allWidth
        val ss = SpannableStringBuilder(text)
        var layout: StaticLayout = StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        // Counts inserted newlines, since offsets from the measured layout refer to the unmodified
        // text.
        var addedCharsCount = 0
        var i = 0
        // put explicit line breaks where the measured layout wraps its lines
        while (i < textTop) {
            layout.getLineDirections(i)
            if (layout.getLineLeft(i) != 0f || layout.isRtlCharAt(layout.getLineStart(i)) || layout.isRtlCharAt(layout.getLineEnd(i))) {
                tempWidth = textWidth
            }
            val end = layout.getLineEnd(i)
            // The line that ends the text needs no break after it.
            if (end == text.length) {
                break
            }
            // Index of the line's last character in ss; for example a line ending at offset 10
            // after one earlier insertion gives 10 - 1 + 1 = 10.
            val pos = end - 1 + addedCharsCount
            // A trailing space is swapped for a newline, keeping the length; otherwise the newline
            // goes before the last character, which moves that character to the next line and
            // shifts later offsets by one.
            if (ss[pos] == ' ') {
                ss.replace(pos, pos + 1, "\n")
            } else if (ss[pos] != '\n') {
                ss.insert(pos, "\n")
                addedCharsCount++
            }
            // Stops after the last measured line or once linesMaxValue lines are handled.
            if (i == layout.lineCount - 1 || i == linesMaxValue - 1) {
                break
            }
            i++
        }
        // Unlike the plain layouts, this one adds 1.0 of extra line spacing and is limited to
        // linesMaxValue lines.
        layout = createStaticLayout(ss, paint, tempWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false, TextUtils.TruncateAt.END, tempWidth, linesMaxValue)!!

        return layout
    }


    /**
     * Returns null when building throws, after logging the error.
     */
    private fun createStaticLayout(text: CharSequence, length: Int, paint: TextPaint, width: Int, align: Layout.Alignment, spacingMult: Float, spacingAdd: Float, allIntPad: Boolean, ellipsize: TextUtils.TruncateAt, ellipsizedWidth: Int, maxLines: Int): StaticLayout? {
        try {
            // A single line is ellipsized to ellipsizedWidth by TextUtils before layout, so
            // too-wide text ends in an ellipsis.
            if (maxLines == 1) {

                val croppedText = TextUtils.ellipsize(text, paint, ellipsizedWidth.toFloat(), TextUtils.TruncateAt.END)
                return StaticLayout(croppedText, 0, croppedText.length, paint, width, align, spacingMult, spacingAdd, allIntPad)
            }

            val layout: StaticLayout
            // StaticLayout.Builder is used from API 23 on; older versions use the constructor,
            // which has no break strategy or hyphenation settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                        .setAlignment(align)
                        .setLineSpacing(spacingAdd, spacingMult)
                        .setIncludePad(allIntPad)
                        .setEllipsize(null)
                        .setEllipsizedWidth(ellipsizedWidth)
                        .setBreakStrategy(1)
                        .setHyphenationFrequency(1)
                layout = builder.build()

            } else {
                layout = StaticLayout(text, paint, width, align, spacingMult, spacingAdd, allIntPad)
            }

            if (layout.lineCount <= maxLines) {
                return layout
            }
            // cut the text at the end of the last allowed line and add an ellipsis
            val last = maxLines - 1
            val left = layout.getLineLeft(last)
            // For a line offset from the left edge, as with right-aligned text, the cut offset is
            // taken at its left edge; otherwise at its right end, given by the line width.
            val offset = if (left != 0f) {
                layout.getOffsetForHorizontal(last, left)
            } else {
                layout.getOffsetForHorizontal(last, layout.getLineWidth(last))
            }

            // The character before the offset is dropped to make room for the ellipsis; max keeps
            // the end at 0 when the offset is 0.
            val stringBuilder = SpannableStringBuilder(text.subSequence(0, Math.max(0, offset - 1)))
            stringBuilder.append("\u2026")
            return StaticLayout(stringBuilder, paint, width, align, spacingMult, spacingAdd, allIntPad)
        } catch (e: Exception) {
            Log.e("StaticLayoutUtils", "Failed to build layout", e)
            return null
        }
    }

    /**
     * Same as the String version, but keeps spans and clamps a negative width to 0.
     */
    fun createLayout(width: Int, text: Spannable, textPaint: TextPaint): StaticLayout {
        var width = width
        if (width < 0) {
            width = 0
        }
        val bidi = Bidi(text?.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        var length: Int = text!!.length
        if (length < 0) {
            length = 0
        }
        return if (bidi.baseLevel == 0) {
            StaticLayout(text, 0, length, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        } else {
            StaticLayout(text, 0, length, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false)
        }
    }


}
