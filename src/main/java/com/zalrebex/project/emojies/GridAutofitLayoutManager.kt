package com.zalrebex.project.emojies

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid that fits as many columns of columnWidth pixels as the list is wide (at least one),
 * recounted when the width changes.
 */
class GridAutofitLayoutManager(context: Context, private val columnWidth: Int, orientation: Int, reverseLayout: Boolean) :
    GridLayoutManager(context, 1, orientation, reverseLayout) {

    private var lastWidth = -1

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val space = if (orientation == VERTICAL) width - paddingRight - paddingLeft else height - paddingTop - paddingBottom
        if (columnWidth > 0 && space > 0 && space != lastWidth) {
            lastWidth = space
            spanCount = Math.max(1, space / columnWidth)
        }
        super.onLayoutChildren(recycler, state)
    }
}
