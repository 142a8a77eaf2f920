/*
 * Spaces thumbnails in a pattern that repeats every three positions. Top is always 0, and every
 * item gets bottom space.
 */
package com.zalrebex.project.screens.sms.gallery

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class VideoAndImageThumbnailSpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 gives 1, so positions 0, 3, 6 get space on both sides. Positions 1, 2, 4, 5
        // give 2 or 0 and get bottom space only, as does NO_POSITION (-1).
        when ((parent.getChildLayoutPosition(view) + 1) % 3) {
            0     -> {
                outRect.left   = 0
                outRect.top    = 0
                outRect.right  = 0
                outRect.bottom = space
            }
            1     -> {
                outRect.apply {
                    left   = space
                    top    = 0
                    right  = space
                    bottom = space
                }
            }
            2     -> {
                outRect.left   = 0
                outRect.top    = 0
                outRect.right  = 0
                outRect.bottom = space
            }
        }
    }
}
