/*
 * Builds the group-members screen in code as a full-size FrameLayout with three children stacked
 * in the order they are added. The list comes first, then a hidden translucent overlay with a
 * centered spinner, then a hidden centered "no results" label. Later children draw on top, so the
 * label sits above the overlay. The list's top margin reserves room for the toolbar and, unless
 * statusBarBottom is set, for the status bar as well. The recycler, overlay and label are public
 * so that other code can fill the list and switch the overlay and label on or off.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.getDp

/**
 * The only constructor takes an extra statusBarBottom argument, so the standard view constructors
 * are not there.
 */
@SuppressLint("ViewConstructor")
class GroupMembersFragmentView : FrameLayout {
    val mContext: Context
    private lateinit var progressBar: ProgressBar
    /**
     * When true, the status bar height is left out of the list's top margin.
     */
    val statusBarBottom: Boolean

    /**
     * Looks up the platform dimension named status_bar_height on first use. It yields 0 if no such
     * resource is found.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy {
        val result = 0
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            resources.getDimensionPixelSize(resId)
        } else {
            return@lazy result
        }
    }

    lateinit var groupMembersRecyclerView: RecyclerView
    /**
     * The calls run in this order so the children stack as list, then overlay, then label.
     */
    constructor(mContext: Context, statusBarBottom: Boolean): super(mContext) {
        this.mContext = mContext
        this.statusBarBottom = statusBarBottom
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        createGroupMembersRecycler()
        createProgressLayout()
        createNoResult()
    }

    private fun createGroupMembersRecycler() {
        // Stays 0 when the theme does not resolve actionBarSize. Otherwise the value is converted
        // to pixels for the current display.
        var actionBarHeight: Int = 0
        val tv = TypedValue()
        if (mContext.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }
        groupMembersRecyclerView = RecyclerView(context)
        var layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // For example, with an action bar of 168 px and a status bar of 72 px, the margin is 240
        // px when statusBarBottom is false and 168 px when it is true. With no action bar size,
        // 56.getDp() takes the place of actionBarHeight.
        if (actionBarHeight == 0) {
            if (statusBarBottom) {
                layoutParams.topMargin = 56.getDp()
            } else {
                layoutParams.topMargin = 56.getDp() + STATUS_BAR_HEIGHT
            }
        } else {
            if (statusBarBottom) {
                layoutParams.topMargin = actionBarHeight
            } else {
                layoutParams.topMargin = actionBarHeight + STATUS_BAR_HEIGHT
            }
        }
        groupMembersRecyclerView.layoutParams = layoutParams
        val layoutManager: LinearLayoutManager = LinearLayoutManager(mContext)
        groupMembersRecyclerView.layoutManager = layoutManager
        addView(groupMembersRecyclerView)
    }

    lateinit var noResultTextView: TextView

    private fun createNoResult() {
        noResultTextView = TextView(context)
        noResultTextView.text = context.getString(R.string.no_results)
        noResultTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        noResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f)
        // Starts hidden at 28 dip and is centered in the frame.
        noResultTextView.visibility = View.GONE
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        noResultTextView.layoutParams = layoutParams
        addView(noResultTextView)
    }

    private fun createProgress() {
        progressBar = ProgressBar(context)
        var layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        progressBar.layoutParams = layoutParams
        // Needs progressBarLayout already assigned; createProgressLayout calls this only after
        // creating it.
        progressBarLayout.addView(progressBar)
    }

    lateinit var progressBarLayout: FrameLayout
    private fun createProgressLayout() {
        progressBarLayout = FrameLayout(context)
        var layoutParams: LayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        progressBarLayout.layoutParams = layoutParams
        // The overlay fills the whole frame with a translucent gray, so it covers the list while
        // it is shown.
        progressBarLayout.setBackgroundResource(R.color.color_gray_trans)
        // Starts hidden; the fragment toggles its visibility.
        progressBarLayout.visibility = View.GONE
        createProgress()
        addView(progressBarLayout)
    }

}
