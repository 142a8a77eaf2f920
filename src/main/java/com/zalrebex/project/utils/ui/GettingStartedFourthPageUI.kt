/*
 * Builds the fourth getting-started page: a FrameLayout whose four centred text rows are stacked
 * by hand, with the first band sized to the title's wrapped height. onMeasure line-breaks the
 * title with a StaticLayout at the full measured width using the title view's paint, stores it in
 * pageTitleTextLayout, then measures the rows. onLayout reads that layout's height to size the
 * title band and pushes every later row down by it. A measure pass must come before layout for the
 * title band to follow the text.
 */
package com.zalrebex.project.utils.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import java.text.Bidi

/**
 * The top offset, the title layout and the four row views are private, so the page is driven only
 * by the framework's measure and layout calls.
 */
class GettingStartedFourthPageUI(context: Context): FrameLayout(context) {

    private var topMargin = getDp(0)
    /**
     * Read once at construction. It serves as both the title view's text and the source of
     * pageTitleTextLayout, so both wrap the same characters.
     */
    private var pageTitleText = context.resources.getString(R.string.getting_started_fourth_page_title)


    private var pageTitleTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var infoTextView: TextView? = null
    private var learnMoreButton: TextView? = null

    /**
     * Stays null until the first measure pass. onLayout uses only its height.
     */
    private var pageTitleTextLayout: StaticLayout? = null

    init {
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    private fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(R.string.getting_started_fourth_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextView?.maxLines = 4
        addView(infoTextView)
    }

    private fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.id = R.id.learn_more_button
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(R.string.learn_more_button)
        learnMoreButton?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(learnMoreButton)
    }

    private fun createPageTitleTextView() {
        pageTitleTextView = TextView(context)
        pageTitleTextView?.id = R.id.page_title
        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(pageTitleTextView!!, R.style.GettingStartedTitleSemiBold)
        pageTitleTextView?.text = pageTitleText
        addView(pageTitleTextView)
    }

    /**
     * Rebuilt on each measure so the wrap width follows the current width. The alignment picked
     * below moves lines horizontally only, so it leaves the line count and height unchanged.
     */
    private fun createTitleTextLayout(width: Int) {
        val dir: Int = Bidi(pageTitleText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel
        // base level 0 means left-to-right text; otherwise align to the opposite side
        if (dir == 0) {
            pageTitleTextLayout = StaticLayout(pageTitleText, 0, pageTitleText.length, pageTitleTextView?.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        } else {
            pageTitleTextLayout = StaticLayout(pageTitleText, 0, pageTitleText.length, pageTitleTextView?.paint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
        }
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_fourth_title)
        addView(titleTextView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        // A square view takes the else branch. Example: 1080 x 1920 px gives 540 + getDp(50), and
        // 1920 x 1080 px gives 960 - getDp(160).
        if (width > height) {
            topMargin = width / 2 - getDp(160)
        } else {
            topMargin = width / 2 + getDp(50)
        }
        // Example: a title laid out 120 px tall gets a band of 120 + getDp(15). With no layout
        // yet, or a zero height, the band falls back to getDp(50).
        val titleHeight = if ((pageTitleTextLayout?.height ?: 0) >= 1) {
            (pageTitleTextLayout?.height ?: 0) + getDp(15)
        } else {
            getDp(50)
        }

        pageTitleTextView?.layout(0, topMargin, width, topMargin + titleHeight)
        // After the title band, the subtitle takes 50dp and the body starts below it and runs
        // 140dp. The link spans 100dp to 150dp past the body's start.
        titleTextView?.layout(0, topMargin + titleHeight, width, topMargin + (getDp(50) + titleHeight))
        infoTextView?.layout(0, topMargin + (getDp(50) + titleHeight), width, topMargin + (getDp(50) + titleHeight) + getDp(140))
        learnMoreButton?.layout(0, topMargin + (getDp(50) + titleHeight) + getDp(100), width, topMargin + ((titleHeight + getDp(50)*2)) + getDp(100))
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // This must run before the rows are measured, because the title band size comes from this
        // fresh layout.
        createTitleTextLayout(width)
        // Each row is measured to the band that onLayout gives it.
        measureGettingStartedRows(width, gettingStartedTitleHeight(pageTitleTextLayout), pageTitleTextView, titleTextView, infoTextView, learnMoreButton)
        // The page takes exactly the spec sizes, whatever their mode.
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec))
    }
}
