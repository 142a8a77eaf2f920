/*
 * Builds another getting-started page as a FrameLayout with four centred, full-width text rows
 * stacked vertically: a page title, a subtitle, a body and a learn-more label. init creates and
 * adds the rows once. onMeasure wraps the page title into a StaticLayout at the current width, and
 * onLayout uses that layout's height for the title band and offsets the other rows by it. Only the
 * page title and the learn-more label get their text here, from string resources.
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

class GettingStartedSixthPageUI(context: Context) : FrameLayout(context) {

    /**
     * The same string feeds the title TextView and the StaticLayout, so the height measured in
     * createTitleTextLayout is the height of the text actually shown.
     */
    private val pageTitleText: String = context.resources.getString(R.string.getting_started_sixth_page_title)

    /**
     * Null until onMeasure first runs; onLayout then falls back to a getDp(50) title band.
     */
    private var pageTitleTextLayout: StaticLayout? = null
    private var pageTitleTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var infoTextView: TextView? = null
    private var learnMoreButton: TextView? = null

    /**
     * Recomputed on each onLayout, so the getDp(0) start value only holds before the first layout.
     */
    private var PARENT_TOP_MARGIN = getDp(0)

    /**
     * The order of the create calls sets the child order, and so the drawing order where bands
     * overlap.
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
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            // The body band is getDp(140) tall, and this caps the text inside it at four lines.
            maxLines = 4
            addView(this)
        }
    }

    private fun createLearnMoreBtn() {
        learnMoreButton = TextView(context).apply {
            id = R.id.learn_more_button
            gravity = Gravity.CENTER
            text = context.resources.getString(R.string.learn_more_button)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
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
     * Runs on each measure, so a width change after rotation rewraps the title and changes its
     * height.
     */
    private fun createTitleTextLayout(width: Int) {
        var layoutAlignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
        // Right-to-left titles are laid out against the opposite edge
        val bidi = Bidi(pageTitleText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        // A nonzero base level means the paragraph direction resolved to right-to-left from the
        // first strong character; with no strong character it stays left-to-right.
        val isRtl = bidi.baseLevel != 0
        if (isRtl) {
            layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE
        }
        // Borrows the title view's paint so the wrap uses the same size and typeface as the drawn
        // title. Spacing 1.0 and 0.0 with no extra padding keep the height to the lines alone.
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
            addView(this)
        }
    }

    /**
     * Every child spans the full width; only the vertical bands vary, and all of them hang off
     * PARENT_TOP_MARGIN.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        // A box 2000 wide and 1200 tall counts as landscape and starts at 1000 - getDp(160); a
        // 1200x2000 box starts at 600 + getDp(50).
        if (width > height) {
            PARENT_TOP_MARGIN = width / 2 - getDp(160)
        } else {
            PARENT_TOP_MARGIN = width / 2 + getDp(50)
        }
        var titleLayoutHeight = 0
        pageTitleTextLayout?.let {
            titleLayoutHeight = it.height
        }
        // A layout 60 px tall gives a title band of 60 + getDp(15); before any layout exists, the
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
        titleTextView?.layout(
            0,
            PARENT_TOP_MARGIN + titleLayoutHeight,
            width,
            PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50)
        )
        // The body starts where the getDp(50) subtitle band ends.
        infoTextView?.layout(
            0,
            PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50),
            width,
            PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50) + getDp(140)
        )
        // The button's band runs from getDp(100) to getDp(150) below the body's top, so it shares
        // the lower getDp(40) of the body band.
        learnMoreButton?.layout(
            0,  PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50) + getDp(100),
            width,
            PARENT_TOP_MARGIN + titleLayoutHeight + getDp(50) * 2 + getDp(100)
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Builds the title layout before the rows are measured, so both the measure call below and
        // the next onLayout see the current title height.
        createTitleTextLayout(width)
        // Each row is measured to the band that onLayout gives it.
        measureGettingStartedRows(width, gettingStartedTitleHeight(pageTitleTextLayout), pageTitleTextView, titleTextView, infoTextView, learnMoreButton)
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec))
    }
}
