/*
 * Builds the first getting-started page as a FrameLayout of four centred text rows: page title,
 * subtitle, body text and a learn-more link, created and added in that order. onMeasure measures
 * each row at the full width. onLayout places the rows itself, one under another, from a top
 * offset picked by comparing width with height. The FrameLayout's own child placement is not used.
 */
package com.zalrebex.project.utils.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/**
 * Each of the four rows is placed by hand in onLayout. Every row spans the full width and is
 * centred by gravity in its band, so onMeasure measures each row to that band.
 */
class GettingStartedFirstPageUI(context: Context): FrameLayout(context) {
    /**
     * Pixel top of the first row. It is recomputed from the view size in every onLayout, so
     * outside assignments do not survive a layout pass.
     */
    var PARENT_TOP_MARGIN = getDp(0)

    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(R.string.getting_started_first_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // At most four lines of body text are shown inside its band.
        infoTextView?.maxLines = 4
        addView(infoTextView)
    }

    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.id = R.id.learn_more_button
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(R.string.learn_more_button)
        learnMoreButton?.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        addView(learnMoreButton)
    }

    fun createPageTitleTextView() {
        pageTitleTextView = TextView(context)
        pageTitleTextView?.id = R.id.page_title
        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        // Because the appearance is applied after the bold typeface, a typeface or text style
        // defined by that style wins. The !! cannot fail, since the view was assigned just above.
        TextViewCompat.setTextAppearance(pageTitleTextView!!, R.style.GettingStartedTitleSemiBold)
        pageTitleTextView?.text = context.resources.getString(R.string.getting_started_first_page_title)
        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_first_title)
        addView(titleTextView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val PADING = getDp(256)
        val XPadding = (width-PADING)/2
        // A square view uses the portrait formula. Example: 1920 x 1080 px gives 960 - getDp(160),
        // while 1080 x 1920 px gives 540 + getDp(50).
        if (width > height) {
            PARENT_TOP_MARGIN = width /2 - getDp(160)
        } else {
            PARENT_TOP_MARGIN = width / 2 + getDp(50)
        }
        // Offsets from PARENT_TOP_MARGIN: title 0 to 50dp, subtitle 50 to 100dp, body 100 to
        // 240dp, link 240 to 290dp.
        pageTitleTextView?.layout(0, PARENT_TOP_MARGIN, width, PARENT_TOP_MARGIN + getDp(50))
        titleTextView?.layout(0, PARENT_TOP_MARGIN + getDp(50), width, PARENT_TOP_MARGIN + getDp(50) * 2)
        infoTextView?.layout(0, PARENT_TOP_MARGIN + getDp(50) * 2, width, PARENT_TOP_MARGIN + getDp(50) * 2 + getDp(140))
        learnMoreButton?.layout(0, PARENT_TOP_MARGIN + getDp(50) * 2 + getDp(140), width, getDp(50) * 3 + PARENT_TOP_MARGIN + getDp(140))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each row is measured to the band that onLayout gives it.
        measureGettingStartedRows(MeasureSpec.getSize(widthMeasureSpec), getDp(50), pageTitleTextView, titleTextView, infoTextView, learnMoreButton)
        // The measured size is the size part of each spec, taken whatever the mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }
}
