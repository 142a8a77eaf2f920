package com.zalrebex.project.core.model.sms

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Spannable
import android.text.Editable
import android.text.TextUtils
import android.util.TypedValue
import com.zalrebex.project.emojies.Emoji

/**
 * Emojis in message text. parseEmojisResult turns a text into HTML in which every emoji is an
 * <img> whose source is the emoji itself; this ImageGetter draws those images (20dp, or 32dp when
 * big). The spannable form puts the text into an editable with an image span on each emoji.
 */
class SmileGetterItem(private val resources: Resources, private val isBig: Boolean) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable = emojiDrawable(source, resources, isBig)

    companion object {
        private val EMOJI = Regex(
            "[#*0-9]\\uFE0F?\\u20E3|[\\x{1F1E6}-\\x{1F1FF}]{2}|" +
                "(?:[\\u2300-\\u23FF\\u2600-\\u27BF\\u2B00-\\u2BFF]|[\\x{1F000}-\\x{1FAFF}])\\uFE0F?[\\x{1F3FB}-\\x{1F3FF}]?" +
                "(?:\\u200D(?:[\\u2600-\\u27BF]|[\\x{1F000}-\\x{1FAFF}])\\uFE0F?[\\x{1F3FB}-\\x{1F3FF}]?)*"
        )

        private fun emojiDrawable(code: String, resources: Resources, isBig: Boolean): Drawable {
            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, if (isBig) 32f else 20f, resources.displayMetrics).toInt()
            val drawable = Emoji.getEmojiBigDrawable(code)
            drawable.setBounds(0, 0, size, size)
            return drawable
        }

        /** Writes the text as HTML into out; true when it holds an emoji. */
        fun parseEmojisResult(text: String?, out: StringBuilder): Boolean {
            if (text == null) return false
            var found = false
            var last = 0
            for (match in EMOJI.findAll(text)) {
                out.append(TextUtils.htmlEncode(text.substring(last, match.range.first)).replace("\n", "<br>"))
                out.append("<img src=\"").append(match.value).append("\">")
                last = match.range.last + 1
                found = true
            }
            out.append(TextUtils.htmlEncode(text.substring(last)).replace("\n", "<br>"))
            return found
        }

        /** Appends the text to out with an image span on each emoji; true when it holds one. */
        fun parseEmojisResult(text: String?, out: Editable, resources: Resources): Boolean {
            if (text == null) return false
            val start = out.length
            out.append(text)
            var found = false
            for (match in EMOJI.findAll(text)) {
                out.setSpan(CenteredImageSpan(emojiDrawable(match.value, resources, false), match.value),
                    start + match.range.first, start + match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                found = true
            }
            return found
        }

        /** The text as HTML with its emojis as images, or null for no text. */
        fun parseEmojis(text: String?): String? {
            if (text == null) return null
            val out = StringBuilder()
            parseEmojisResult(text, out)
            return out.toString()
        }

        /** The length of the emoji at the end of the text, 0 when it does not end in one. */
        fun getLastSmileLength(text: String): Int {
            val match = EMOJI.findAll(text).lastOrNull() ?: return 0
            return if (match.range.last == text.length - 1) match.value.length else 0
        }
    }
}
