/*
 * Drives the closing animation of the group info screen one frame at a time. Each update maps the
 * animator's float progress to an app bar offset, a scroll view alpha and top margin, and a
 * horizontal shift.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.getDp
import com.google.android.material.appbar.AppBarLayout

class CloseFragmentAnimatorListener(
    private val startOffset: Int,
    private val bottomStart: Int,
    private val fragment: GroupInfoFragmentView
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val progress = animation.animatedValue as Float
        // The offset is -COLLAPSING_TOOLAR_OFFSET_START at progress 0 and startOffset at progress
        // 1. For example, with startOffset -50 and START 200, progress 0.5 gives -50 + (-150 *
        // 0.5) = -125.
        val collapsingOffset = startOffset + ((-fragment.COLLAPSING_TOOLAR_OFFSET_START - startOffset) * ((1 - progress))).toInt()
        (fragment.appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
            (it as AppBarLayout.Behavior).setTopAndBottomOffset(collapsingOffset)
        }
        fragment.appBarLayout.requestLayout()
        // Alpha trails progress by 0.6, so it reaches only 0.4 at progress 1.
        fragment.nestedScrollView.alpha = progress - 0.6f
        val nestedScrollViewParams = fragment.nestedScrollView.layoutParams as CoordinatorLayout.LayoutParams
        nestedScrollViewParams.topMargin = bottomStart - fragment.appBarLayout.bottom
        // Slides the scroll view from 100 dp at progress 0 back to x 0 at progress 1.
        fragment.nestedScrollView.x = getDp(100) * (1f - progress)
    }
}
