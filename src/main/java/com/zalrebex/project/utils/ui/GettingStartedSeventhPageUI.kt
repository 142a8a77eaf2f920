/*
 * Builds one page of a getting-started sequence as a FrameLayout with four full-width, centred
 * text rows stacked top to bottom: a page title, a subtitle, a body text and a blue learn-more
 * label. The constructor creates and adds the rows once. Each onMeasure wraps the page title into
 * a StaticLayout at the offered width, and onLayout reads that layout's height to size the first
 * band, which pushes every later band down. Until a measure pass has run, the title band falls
 * back to a fixed height.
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

class GettingStartedSeventhPageUI(context: Context): FrameLayout(context) {

    /**
     * Held as a field because both the title TextView and the StaticLayout built in
     * createTitleTextLayout use this string, so the measured height matches the text shown.
     */
    private val pageTitleText: String = context.resources.getString(R.string.getting_started_seventh_page_title)
    /**
     * Built only in onMeasure and used only for its height in onLayout, since the TextView draws
     * the title itself; it stays null until the first measure.
     */
    private var pageTitleTextLayout: StaticLayout? = null

    private var pageTitleTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var infoTextView: TextView? = null
    private var learnMoreButton: TextView? = null

    /**
     * Top offset of the first band, recomputed on every onLayout from the current width and
     * orientation.
     */
    private var PARENT_TOP_MARGIN = getDp(0)

    /**
     * Children are added in this order, so where bands overlap, a later row is drawn over an
     * earlier one.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    private fun createInfoTextView() {
        infoTextView = TextView(context).apply {
            id = R.id.main_text
            gravity = Gravity.CENTER
            text = context.resources.getString(R.string.getting_started_seventh_text)
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            // Caps the body at four lines inside its fixed getDp(140) band.
            maxLines = 4
            addView(this)
        }
    }

    private fun createLearnMoreBtn() {
        learnMoreButton = TextView(context).apply {
            id = R.id.learn_more_button
            gravity = Gravity.CENTER
            text = context.resources.getString(R.string.learn_more_button)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
            addView(this)
        }
    }

    private fun createPageTitleTextView() {
        pageTitleTextView = TextView(context).apply {
            id = R.id.page_title
            gravity = Gravity.CENTER
            setTypeface(Typeface.DEFAULT_BOLD)
            TextViewCompat.setTextAppearance(this, R.style.GettingStartedTitleSemiBold)
            text = pageTitleText
            addView(this)
        }
    }

    /**
     * Rebuilds the title layout at the given width so its height reflects how many lines the title
     * wraps to; runs on every measure pass.
     */
    private fun createTitleTextLayout(width: Int) {
        var layoutAlignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
        // Right-to-left titles are laid out against the opposite edge
        val bidi = Bidi(pageTitleText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        // With DIRECTION_DEFAULT_LEFT_TO_RIGHT the base level is 0 unless the first strong
        // character is right-to-left; a title that starts with Hebrew gives 1.
        val isRtl = bidi.baseLevel != 0
        if (isRtl) {
            layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE
        }
        // Uses the title TextView's paint, so text size and typeface come from the
        // GettingStartedTitleSemiBold appearance; init creates that view before any measure can
        // run. Spacing multiplier 1.0, extra spacing 0 and no font padding make the height the
        // plain sum of the line heights.
        pageTitleTextLayout = StaticLayout(
            pageTitleText,
            0, pageTitleText.length,
            pageTitleTextView?.paint,
            width,
            layoutAlignment,
            1.0f, 0.0f, false
        )
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context).apply {
            id = R.id.title_text
            gravity = Gravity.CENTER
            setTypeface(Typeface.DEFAULT_BOLD)
            TextViewCompat.setTextAppearance(this, R.style.GettingStartedSubtitleSemiBold)
            text = context.resources.getString(R.string.getting_started_seventh_title)
            addView(this)
        }
    }

    /**
     * Ignores the children's measured heights and gives each child a fixed vertical band across
     * the full width.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        // Landscape starts higher: a 1920x1080 box gives 960 - getDp(160), while a portrait
        // 1080x1920 box gives 540 + getDp(50).
        if (width > height) {
            PARENT_TOP_MARGIN = width / 2 - getDp(160)
        } else {
            PARENT_TOP_MARGIN = width / 2 + getDp(50)
        }
        var titleLayoutHeight = 0
        pageTitleTextLayout?.let {
            titleLayoutHeight = it.height
        }
        // A measured title gets getDp(15) of room below it, so a two-line layout 120 px tall gives
        // a band of 120 + getDp(15). With no layout yet (before onMeasure) or a zero height, the
        // band is getDp(50).
        if (titleLayoutHeight >= 1) {
            titleLayoutHeight += getDp(15)
        } else {
            titleLayoutHeight = getDp(50)
        }
        pageTitleTextView?.layout(
            0,
            PARENT_TOP_MARGIN,
            width,
            PARENT_TOP_MARGIN + titleLayoutHeight
        )
        // The subtitle band is a fixed getDp(50) directly under the title band.
        titleTextView?.layout(
            0,
            PARENT_TOP_MARGIN + titleLayoutHeight,
            width,
            PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50)
        )
        infoTextView?.layout(
            0,
            PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50),
            width,
            PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50) + getDp(140)
        )
        // Starts getDp(100) below the body's top, so its getDp(50) band covers the body band's
        // last getDp(40) and ends getDp(10) past it; because this view is added last, it draws
        // over the body there.
        learnMoreButton?.layout(
            0,  PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50) + getDp(100),
            width,
            PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50) * 2 + getDp(100)
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Must come before onLayout in the same pass, because onLayout sizes the title band from
        // the layout built here.
        createTitleTextLayout(width)
        // Each row is measured to the band that onLayout gives it.
        measureGettingStartedRows(width, gettingStartedTitleHeight(pageTitleTextLayout), pageTitleTextView, titleTextView, infoTextView, learnMoreButton)
        // Takes both spec sizes as they are, so the page fills whatever box its parent offers.
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec))
    }
}
