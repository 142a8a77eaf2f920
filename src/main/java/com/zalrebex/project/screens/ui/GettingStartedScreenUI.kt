package com.zalrebex.project.screens.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.rd.PageIndicatorView
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/**
 * The getting-started pages: the pager over the whole screen and, at the bottom, the previous
 * button, the page dots and the next button (larger on tablets).
 */
class GettingStartedScreenUI(context: Context, tablet: Boolean) : RelativeLayout(context) {
    var viewPager: ViewPager? = null
    var pageIndicator: PageIndicatorView? = null
    var previewBtn: TextView? = null
    var nextBtn: TextView? = null

    init {
        val barHeight = getDp(if (tablet) 72 else 56)
        val bar = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        previewBtn = button(R.id.preview_button_id, R.string.preview, tablet)
        nextBtn = button(R.id.next_button_id, R.string.next_btn, tablet)
        pageIndicator = PageIndicatorView(context)
        bar.addView(previewBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        bar.addView(pageIndicator, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        bar.addView(nextBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, barHeight).apply { addRule(ALIGN_PARENT_BOTTOM) })

        viewPager = ViewPager(context).apply { id = R.id.view_pager }
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { addRule(ABOVE, bar.id) })
    }

    private fun button(viewId: Int, textRes: Int, tablet: Boolean) = TextView(context).apply {
        id = viewId
        gravity = Gravity.CENTER
        textSize = if (tablet) 20f else 16f
        setText(textRes)
        setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
    }
}
