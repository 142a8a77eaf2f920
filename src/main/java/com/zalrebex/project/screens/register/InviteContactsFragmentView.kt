/*
 * Builds a full-screen frame in code that stacks a vertical list, a horizontal strip along the
 * bottom, a centered progress spinner, a bottom-right confirm button and a centered no-results
 * message. The children are public lateinit fields, so a host can attach adapters and switch
 * visibility; every child except the vertical list starts as GONE. The init order matters:
 * toolBarHeight is resolved first because the vertical list margins and the button's bottom margin
 * are computed from it. The order of addView calls sets drawing order, so views added later draw
 * above the vertical list.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.UIUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton

class InviteContactsFragmentView(context: Context) : FrameLayout(context) {

    lateinit var verticalRecyclerView: RecyclerView
    lateinit var horizontalRecyclerView: RecyclerView
    lateinit var progress: ProgressBar
    lateinit var floatingActionButton: FloatingActionButton
    lateinit var notFoundedText: TextView
    private var toolBarHeight: Int = 0
    init {
        val height = UIUtils.getToolbarHeight(context)
        // A zero height from UIUtils is replaced by 56dp, so the margins computed below never
        // shrink to only their small dp offsets.
        toolBarHeight = if (height == 0) getDp(56) else height
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createVerticalRecyclerView()
        createHorizontalRecyclerView()
        createProgressBar()
        createFloatingButton()
        createNotFondedText()
    }

    @SuppressLint("RestrictedApi")
    private fun createFloatingButton() {
        floatingActionButton = FloatingActionButton(context)
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
        layoutParams.rightMargin = getDp(36)
        // This lifts the button one toolbar height plus 16dp above the bottom edge; with the 56dp
        // fallback that is 72dp.
        layoutParams.bottomMargin = toolBarHeight + getDp(16)
        floatingActionButton.layoutParams = layoutParams
        floatingActionButton.setImageResource(R.drawable.ic_confirm)
        floatingActionButton.size = FloatingActionButton.SIZE_NORMAL
        floatingActionButton.visibility = View.GONE
        addView(floatingActionButton)
    }

    private fun createHorizontalRecyclerView() {
        horizontalRecyclerView = RecyclerView(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The strip hugs the bottom edge with wrap-content height, so it overlaps the band the
        // vertical list leaves free by its bottom margin.
        layoutParams.gravity = Gravity.BOTTOM
        horizontalRecyclerView.layoutParams = layoutParams
        // Declares that adapter content changes do not change this view's own size, which lets
        // RecyclerView skip a full relayout on item updates.
        horizontalRecyclerView.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        horizontalRecyclerView.layoutManager = linearLayoutManager
        horizontalRecyclerView.visibility = View.GONE
        addView(horizontalRecyclerView)
    }

    private fun createNotFondedText() {
        notFoundedText = TextView(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        notFoundedText.layoutParams = layoutParams
        notFoundedText.textSize = 24f
        notFoundedText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        notFoundedText.text = context?.getString(R.string.no_found_results)
        notFoundedText.visibility = View.GONE
        addView(notFoundedText)
    }

    private fun createProgressBar() {
        progress = ProgressBar(context)
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        progress.layoutParams = layoutParams
        progress.visibility = View.GONE
        addView(progress)
    }

    private fun createVerticalRecyclerView() {
        verticalRecyclerView = RecyclerView(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Top and bottom margins are equal, reserving a band of one toolbar height plus 2dp at
        // each end; with the fallback each band is 58dp.
        layoutParams.topMargin = toolBarHeight + getDp(2)
        layoutParams.bottomMargin = toolBarHeight + getDp(2)
        verticalRecyclerView.layoutParams = layoutParams
        verticalRecyclerView.setHasFixedSize(true)
        // The single-argument constructor gives a vertical, non-reversed layout.
        val linearLayoutManager = LinearLayoutManager(context)
        verticalRecyclerView.layoutManager = linearLayoutManager
        addView(verticalRecyclerView)
    }
}
