/*
 * Text goes through replaceEmoji, which finds each emoji with one regular expression and wraps it
 * in an EmojiSpan that sizes and draws it, while the keyboard draws single emoji with
 * getEmojiBigDrawable. The recent list is kept in two parts that move together: recentEmoji holds
 * the order and emojiUseHistory the use counts. addRecentEmoji updates both and sortEmoji reorders
 * by count. saveRecentEmoji and loadRecentEmoji move both parts, plus the tone map, to and from
 * the app's shared preferences under the keys "recents" and "colors".
 */
package com.zalrebex.project.emojies

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ReplacementSpan
import com.zalrebex.project.MainApplication

/**
 * Emoji in text: finds them, marks each with an EmojiSpan drawn at a chosen size, and keeps the
 * recently used emoji (most used first) and the skin tone picked for each emoji.
 */
object Emoji {
    /**
     * Name of the shared preferences file that holds the recent list and the tones.
     */
    private const val PREFS = "emoji"
    /**
     * Cap on recentEmoji; once it is full, each new code pushes out the last entry.
     */
    private const val MAX_RECENT = 48

    /**
     * Maps an emoji code to the tone text chosen for it; saved by saveEmojiColors and refilled by
     * loadRecentEmoji.
     */
    @JvmField
    val emojiColor = HashMap<String, String>()

    /**
     * Codes in the order shown on the recent page; addRecentEmoji appends and sortEmoji reorders.
     */
    @JvmField
    val recentEmoji = ArrayList<String>()

    /**
     * Use count for each code in recentEmoji; an entry goes when its code is evicted or the list
     * is cleared.
     */
    private val emojiUseHistory = HashMap<String, Int>()

    /** One emoji: a pictograph, with any variation selector, skin tone, keycap and joined parts. */
    private val EMOJI = Regex(
        "[#*0-9]\\uFE0F?\\u20E3|[\\x{1F1E6}-\\x{1F1FF}]{2}|" +
            "(?:[\\u2300-\\u23FF\\u2600-\\u27BF\\u2B00-\\u2BFF]|[\\x{1F000}-\\x{1FAFF}])\\uFE0F?[\\x{1F3FB}-\\x{1F3FF}]?" +
            "(?:\\u200D(?:[\\u2600-\\u27BF]|[\\x{1F000}-\\x{1FAFF}])\\uFE0F?[\\x{1F3FB}-\\x{1F3FF}]?)*"
    )

    /** Draws its emoji as text of the given size, centred on the line. */
    class EmojiSpan(private var fontMetrics: Paint.FontMetricsInt?, private var size: Int) : ReplacementSpan() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Lets a span be reused at another size; the new values apply from the next time the text
        // is measured and drawn.
        fun replaceFontMetrics(newMetrics: Paint.FontMetricsInt?, newSize: Int) {
            fontMetrics = newMetrics
            size = newSize
        }

        override fun getSize(p: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            // Layout passes fm only when it wants the line height; with no metrics given, the span
            // makes its own, so size 40 gives ascent -40 and descent 10.
            if (fm != null) {
                val source = fontMetrics
                if (source != null) {
                    fm.ascent = source.ascent; fm.descent = source.descent
                    fm.top = source.top; fm.bottom = source.bottom
                } else {
                    fm.ascent = -size; fm.descent = size / 4; fm.top = fm.ascent; fm.bottom = fm.descent
                }
            }
            // The width equals size, so each emoji takes a square cell.
            return size
        }

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, p: Paint) {
            if (text == null) return
            // The glyph is 85% of the cell, so it stays inside the line height set in getSize.
            paint.textSize = size * 0.85f
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
        }
    }

    /** A picture of one emoji for the emoji keyboard. */
    private class EmojiDrawable(private val code: String) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

        override fun draw(canvas: Canvas) {
            val b: Rect = bounds
            // Text size is 80% of the bounds height, for example 80 for a 100 px cell.
            paint.textSize = b.height() * 0.8f
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyph's middle sits at the centre of the bounds.
            canvas.drawText(code, b.exactCenterX(), b.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint)
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    @JvmStatic
    fun getEmojiBigDrawable(code: String): Drawable = EmojiDrawable(code)

    /** Adds the emoji presentation selector to a lone symbol that needs it. */
    @JvmStatic
    fun fixEmoji(code: String): String {
        // Only one-char codes in this symbol block get the selector; longer codes and other
        // symbols come back as given.
        if (code.length == 1 && code[0].code in 0x2600..0x27BF) return code + "\uFE0F"
        return code
    }

    @JvmStatic
    fun replaceEmoji(cs: CharSequence?, fontMetrics: Paint.FontMetricsInt?, size: Int, createNew: Boolean): CharSequence? {
        return replaceEmoji(cs, fontMetrics, createNew, size, null)
    }

    /**
     * Marks every emoji of the text with an EmojiSpan. When emojiOnly is given, its first element
     * becomes the number of emoji if the text holds nothing else but spaces, else 0.
     */
    @JvmStatic
    fun replaceEmoji(cs: CharSequence?, fontMetrics: Paint.FontMetricsInt?, createNew: Boolean, size: Int, emojiOnly: IntArray?): CharSequence? {
        // Empty or null text holds no emoji, so the count is 0 and the input comes back as is.
        if (cs == null || cs.isEmpty()) {
            emojiOnly?.set(0, 0)
            return cs
        }
        // With createNew false, a Spannable is marked in place; otherwise a copy is made so the
        // caller's text stays unchanged.
        val s: Spannable = if (!createNew && cs is Spannable) cs else SpannableStringBuilder(cs)
        var count = 0
        var lastEnd = 0
        var onlyEmoji = true
        for (m in EMOJI.findAll(cs)) {
            // Any non-space text before a match rules out emoji-only; for example " 😀 😀" gives 2
            // but "hi 😀" gives 0.
            if (cs.subSequence(lastEnd, m.range.first).isNotBlank()) onlyEmoji = false
            // range.last is inclusive, so the span end is one past it.
            lastEnd = m.range.last + 1
            // Skips a range that already has an EmojiSpan, so marking the same text twice does not
            // stack spans.
            if (s.getSpans(m.range.first, lastEnd, EmojiSpan::class.java).isEmpty()) {
                s.setSpan(EmojiSpan(fontMetrics, size), m.range.first, lastEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            count++
        }
        // Text after the last match counts too; with no match at all, this checks the whole text.
        if (cs.subSequence(lastEnd, cs.length).isNotBlank()) onlyEmoji = false
        emojiOnly?.set(0, if (onlyEmoji) count else 0)
        return s
    }

    @JvmStatic
    fun addRecentEmoji(code: String) {
        // Every use raises the count, even for a code already in the list.
        emojiUseHistory[code] = (emojiUseHistory[code] ?: 0) + 1
        if (!recentEmoji.contains(code)) {
            // The last entry goes, together with its count; after sortEmoji that is the least used
            // one.
            if (recentEmoji.size >= MAX_RECENT) {
                emojiUseHistory.remove(recentEmoji.removeAt(recentEmoji.size - 1))
            }
            recentEmoji.add(code)
        }
    }

    /** Most used first. */
    @JvmStatic
    fun sortEmoji() {
        // Codes without a count sort as 0; the sort is stable, so ties keep their order.
        recentEmoji.sortByDescending { emojiUseHistory[it] ?: 0 }
    }

    private fun prefs() = MainApplication.mainContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Writes "key=value" pairs joined by commas, in the map's iteration order.
     */
    private fun encode(map: Map<String, Any>) = map.entries.joinToString(",") { it.key + "=" + it.value }

    private fun decode(value: String?): List<Pair<String, String>> =
        value?.split(",")?.mapNotNull { entry -> entry.split("=").takeIf { it.size == 2 }?.let { Pair(it[0], it[1]) } } ?: emptyList()

    @JvmStatic
    fun saveRecentEmoji() {
        val ordered = LinkedHashMap<String, Any>()
        // LinkedHashMap keeps the list order, so loading restores it; a code with no count is
        // saved as 1.
        for (code in recentEmoji) ordered[code] = emojiUseHistory[code] ?: 1
        // apply writes in the background and reports no failure.
        prefs().edit().putString("recents", encode(ordered)).apply()
    }

    @JvmStatic
    fun saveEmojiColors() {
        prefs().edit().putString("colors", encode(emojiColor)).apply()
    }

    @JvmStatic
    fun loadRecentEmoji() {
        // Both parts are emptied first, so loading replaces rather than merges.
        recentEmoji.clear()
        emojiUseHistory.clear()
        for ((code, uses) in decode(prefs().getString("recents", null))) {
            recentEmoji.add(code)
            // A count that is not a number loads as 1.
            emojiUseHistory[code] = uses.toIntOrNull() ?: 1
        }
        // Tone choices are loaded here as well, from the key that saveEmojiColors writes.
        emojiColor.clear()
        for ((code, color) in decode(prefs().getString("colors", null))) emojiColor[code] = color
    }

    @JvmStatic
    fun clearRecentEmoji() {
        recentEmoji.clear()
        emojiUseHistory.clear()
        // Saves the empty list so it stays empty after a reload; tones in emojiColor are kept.
        saveRecentEmoji()
    }
}
