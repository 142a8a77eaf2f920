/*
 * Builds a getting-started page as a FrameLayout with four full-width, centred text rows stacked
 * vertically: page title, subtitle, body text and a blue learn-more label, each filled from string
 * resources. The constructor creates and adds the rows once. onLayout places them in fixed bands
 * below a top offset that depends on the width and on whether the view is wider than tall. Unlike
 * pages that wrap their title into a StaticLayout, this page's title band is always getDp(50),
 * whatever the text. The fields and create methods are public, so callers can reach the rows
 * directly.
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

class GettingStartedThirdPageUI(context: Context) : FrameLayout(context) {

    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null

    /**
     * Top offset of the title band, recomputed on each onLayout.
     */
    var PARENT_TOP_MARGIN = getDp(0)

    /**
     * Rows are added in this order, so later rows draw over earlier ones where their bands
     * overlap.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    fun createInfoTextView() {
        infoTextView = TextView(context).apply {
            id = R.id.main_text
            gravity = Gravity.CENTER
            text = context.resources.getString(R.string.getting_started_third_text)
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            // Limits the body to four lines within its getDp(140) band.
            maxLines = 4
            addView(this)
        }
    }

    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context).apply {
            id = R.id.learn_more_button
            gravity = Gravity.CENTER
            text = context.resources.getString(R.string.learn_more_button)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
            addView(this)
        }
    }

    fun createPageTitleTextView() {
        pageTitleTextView = TextView(context).apply {
            id = R.id.page_title
            gravity = Gravity.CENTER
            setTypeface(Typeface.DEFAULT_BOLD)
            TextViewCompat.setTextAppearance(this, R.style.GettingStartedTitleSemiBold)
            text = context.resources.getString(R.string.getting_started_third_page_title)
            addView(this)
        }
    }

    fun createTitleTextView() {
        titleTextView = TextView(context).apply {
            id = R.id.title_text
            gravity = Gravity.CENTER
            setTypeface(Typeface.DEFAULT_BOLD)
            TextViewCompat.setTextAppearance(this, R.style.GettingStartedSubtitleSemiBold)
            text = context.resources.getString(R.string.getting_started_third_title)

            addView(this)
        }
    }

    /**
     * Each child gets a fixed band across the full width, whatever height the child measured.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val pageTitleTextViewSize = getDp(256)
        val pageTitleTextViewLeftMarginDiff = width - pageTitleTextViewSize
        val pageTitleTextViewLeftMargin = pageTitleTextViewLeftMarginDiff / 2
        // Uses the view's own height, which layout has already updated before calling onLayout. A
        // 1080x1920 portrait view gives 540 + getDp(50); a 1920x1080 landscape view gives 960 -
        // getDp(160).
        if (width > this.height) {
            PARENT_TOP_MARGIN = width / 2 - getDp(160)
        } else {
            PARENT_TOP_MARGIN = width / 2 + getDp(50)
        }
        // Title and subtitle each take a getDp(50) band, one after the other.
        pageTitleTextView?.layout(0, PARENT_TOP_MARGIN, width, PARENT_TOP_MARGIN + getDp(50))
        titleTextView?.layout(
            0,
            PARENT_TOP_MARGIN + getDp(50),
            width,
            PARENT_TOP_MARGIN + getDp(50) * 2
        )
        infoTextView?.layout(
            0,
            PARENT_TOP_MARGIN + getDp(50) * 2,
            width,
            PARENT_TOP_MARGIN + getDp(50) * 2 + getDp(140)
        )
        // Starts getDp(100) into the body band and ends getDp(10) below it, so it shares the
        // body's last getDp(40).
        learnMoreButton?.layout(
            0,
            PARENT_TOP_MARGIN + getDp(50) * 2 + getDp(100),
            width,
            PARENT_TOP_MARGIN + getDp(50) * 3 + getDp(100)
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Each row is measured to the band that onLayout gives it.
        measureGettingStartedRows(width, getDp(50), pageTitleTextView, titleTextView, infoTextView, learnMoreButton)
        setMeasuredDimension(width, height)
    }

}
