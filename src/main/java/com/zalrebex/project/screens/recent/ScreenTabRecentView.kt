/*
 * Builds the Recent tab screen entirely in code as a RelativeLayout that stacks a no-results
 * message, a divider, an empty-state block, a list and a loading overlay. The init block adds them
 * in that order, and a RelativeLayout draws later children on top, so the overlay covers
 * everything and the list sits above the empty-state block. None of the children get
 * RelativeLayout rules, so all of them start at the top-left corner and overlap. Outside code
 * reaches each view through its lateinit property to set an adapter or switch visibility.
 */
package com.zalrebex.project.screens.recent

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/**
 * The lateinit properties are all assigned while init runs, so they can be read as soon as the
 * constructor returns.
 */
class ScreenTabRecentView(context: Context): RelativeLayout(context) {

    lateinit var recyclerView: RecyclerView
    lateinit var divider: View
    lateinit var noRecentText: TextView
    lateinit var noRecentTitle: TextView
    lateinit var noRecentLayout: LinearLayout
    lateinit var progressLayout: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var noResultText: TextView

    /**
     * The call order sets the drawing order: children added later are drawn over earlier ones.
     */
    init {
        this.id = R.id.screenTabRecentRootLayout
        this.setBackgroundResource(R.color.background_color)
        // MATCH_PARENT on both axes makes the screen fill whatever container it is added to.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createNoResultText()
        createDividerView()
        createNoRecentLayout()
        createRecyclerViewRecent()
        createProgressLayout()
    }

    private fun createDividerView() {
        divider = View(context)
        divider.setBackgroundResource(R.color.tab_stroce_color)
        val dimensionPixelOffset = context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)
        val linearParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dimensionPixelOffset)
        divider.layoutParams = linearParams
        addView(divider)
    }

    private fun createNoRecentLayout() {
        noRecentLayout = LinearLayout(context)
        noRecentLayout.id = R.id.no_recent_layout
        noRecentLayout.orientation = LinearLayout.VERTICAL
        noRecentLayout.visibility = GONE

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        noRecentLayout.layoutParams = params
        // The title is added before the text, so the vertical layout shows it above the text.
        createRecentTitle()
        createNoRecentText()
        addView(noRecentLayout)
    }

    private fun createNoRecentText() {
        noRecentText = TextView(context)
        noRecentText.id = R.id.no_recent_text
        noRecentText.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER

        val default_text = context.getString(R.string.no_recent_text)
        noRecentText.text = default_text

        noRecentText.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // This float setter uses sp units.
        noRecentText.textSize = 14F

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Both side margins are equal, so the wrapped text stays centred within the full-width
        // row.
        params.leftMargin = (40).getDp()
        params.rightMargin = (40).getDp()
        params.topMargin = context.resources.getDimensionPixelOffset(R.dimen._38sdp)
        noRecentText.layoutParams = params
        noRecentLayout.addView(noRecentText)
    }

    private fun createNoResultText() {
        noResultText = TextView(context)
        noResultText.id = R.id.no_result_title
        // INVISIBLE hides the text at start but still measures it, unlike the GONE used for the
        // empty-state block and the overlay.
        noResultText.visibility = INVISIBLE
        noResultText.text = this.resources.getText(R.string.no_results)
        noResultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        noResultText.setTextColor(ContextCompat.getColor(context, R.color.bef_text_color_trans_6))
        noResultText.gravity = Gravity.CENTER
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = 48.getDp()
        noResultText.layoutParams = params
        addView(noResultText)
    }

    private fun createProgressBar(){
        progressBar = ProgressBar(context)
        val params = LinearLayout.LayoutParams(50.getDp(), 50.getDp())
        progressBar.layoutParams = params
        // This must run after progressLayout is assigned, which is why createProgressLayout calls
        // it only after creating that layout.
        progressLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        progressLayout = LinearLayout(context)
        progressLayout.id = R.id.progress_layout
        // A clickable view consumes touch events, so while the overlay is visible, taps do not
        // reach the list underneath.
        progressLayout.isClickable = true
        progressLayout.setBackgroundResource(R.color.recent_progress_layout_color)
        // Centre gravity places the single progress bar in the middle of the full-screen overlay.
        progressLayout.gravity = Gravity.CENTER

        progressLayout.visibility = GONE

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        progressLayout.layoutParams = params

        createProgressBar()
        addView(progressLayout)
    }

    private fun createRecentTitle() {
        noRecentTitle = TextView(context)
        noRecentTitle.id = R.id.no_recent_title
        noRecentTitle.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER

        // The text appearance is applied first, so the colour and size set below override whatever
        // the style sets.
        TextViewCompat.setTextAppearance(noRecentTitle, R.style.LightStyleWithoutParams)

        val default_text = context.getString(R.string.no_recent_title)
        noRecentTitle.text = default_text

        noRecentTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        noRecentTitle.textSize = 30F

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // This large top margin pushes the title down the screen, because the empty-state block
        // itself fills the parent from the top.
        params.topMargin = context.resources.getDimensionPixelOffset(R.dimen._145sdp)
        noRecentTitle.layoutParams = params
        noRecentLayout.addView(noRecentTitle)
    }

    /**
     * The list fills the parent and is added after the empty-state block, so it draws over that
     * block when both are visible.
     */
    private fun createRecyclerViewRecent() {
        recyclerView = RecyclerView(context)
        recyclerView.id = R.id.recycler_view_tab_recent
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        recyclerView.layoutParams = params
        addView(recyclerView)
    }
}
