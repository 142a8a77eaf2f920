package com.zalrebex.project.items.conversationAdapterItems

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.zalrebex.project.MainApplication

/**
 * The small text on a media bubble (file size, "canceled", "download failed"); the bubble lays it
 * out and draws it itself.
 */
class MediaSizeView : AppCompatTextView(MainApplication.mainContext) {
    init {
        // TextView.setText reads the width it was laid out with; the bubble adds it to no parent
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    var textColor: Int = currentTextColor
        @JvmName("setTextColorValue")
        set(value) {
            field = value
            setTextColor(value)
        }

    var ems: Int = 0
        @JvmName("setEmsValue")
        set(value) {
            field = value
            setEms(value)
        }

    var isHidden: Boolean
        get() = visibility != View.VISIBLE
        set(value) {
            visibility = if (value) View.GONE else View.VISIBLE
        }
}
