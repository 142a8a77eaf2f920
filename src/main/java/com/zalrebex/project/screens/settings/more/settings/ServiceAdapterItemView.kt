/*
 * Draws one row of a service list: a single line of text and a thin divider along the bottom, over
 * a clickable ripple background. onMeasure sizes the text to its painted width and height. It
 * sizes the row to the full offered width and a fixed PARENT_VIEW_HEIGHT. onLayout then uses
 * OrientationManager.isRtl() to choose isLeft or isRight, which puts the text against the right or
 * left edge, centred vertically, and stretches the divider across the bottom.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import com.zalrebex.project.getPx
import com.zalrebex.project.utils.SimpleTextView

class ServiceAdapterItemView(context: Context) : FrameLayout(context) {

    /**
     * Row height that onMeasure always sets, whatever height the parent offers.
     */
    var PARENT_VIEW_HEIGHT = 50.getDp()
    val LINE_HEIGHT = 1.getPx()
    var serviceName: SimpleTextView? = null
    var divider: View? = null

    init {
        background = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover);
        createServiceName(context)
        createDivider(context)
    }

    private fun createDivider(context: Context){
        divider = View(context)
        if (divider != null) {
            divider?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        }
        addView(divider)
    }

    private fun createServiceName(context: Context) {
        serviceName = SimpleTextView(context);
        // The base size 16 is scaled by the FONT_SCALE_SIZE setting (default 1) and truncated, so
        // a scale of 1.3 gives 20.8, which is set as 20.
        serviceName?.let { it.textSize = (16 * Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        }
        addView(serviceName)
    }

    /**
     * Used in right-to-left mode: the text ends flush with the right edge, so a width of 1080 and
     * a text width of 300 give l = 780.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var l: Int
        var t: Int
        var r: Int
        var b: Int
        val height = bottom - top
        val width = right - left
        l = width - (serviceName?.textWidthPaint ?: 1)
        // Centres the text vertically: a height of 150 and a text height of 40 give t = 55 and b =
        // 95. If the text view is null, its size falls back to 1.
        t = (height / 2) - ((serviceName?.textHeightPaint ?: 1) / 2)

        b = (serviceName?.textHeightPaint ?: 1) + t
        r = width
        serviceName?.layout(l, t, r, b)

        l = 0
        r = width
        b = LINE_HEIGHT + height
        // The divider band starts 2.getPx() above the row's bottom edge and spans the full width.
        t = height - 2.getPx()
       divider?.layout(l, t, r, b)
    }

    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var l: Int
        var t: Int
        var r: Int
        var b: Int
        val height = bottom - top
        val width = right - left
        t = (height / 2) - ((serviceName?.textHeightPaint ?: 1) / 2)
        // Used in left-to-right mode: the text starts at x = 0 and is exactly as wide as its
        // painted text.
        l = 0
        r = (serviceName?.textWidthPaint ?: 1)

        b = (serviceName?.textHeightPaint ?: 1) + t
        serviceName?.layout(l, t, r, b)

        l = 0
        r = width
        b = LINE_HEIGHT + height
        t = height - 2.getPx()
        divider?.layout(l, t, r, b)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (OrientationManager.isRtl()) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidthSize = MeasureSpec.getSize(widthMeasureSpec)
        serviceName?.let {
            it.measure(MeasureSpec.makeMeasureSpec(it.textWidthPaint, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(it.textHeightPaint, MeasureSpec.AT_MOST))
        }
        divider?.measure(MeasureSpec.makeMeasureSpec(specWidthSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))
        this.setMeasuredDimension(specWidthSize, PARENT_VIEW_HEIGHT)
    }

}
