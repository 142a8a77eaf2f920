/*
 * Drives the opening animation of the group info screen one frame at a time. Each update maps
 * progress to an app bar offset, a scroll view alpha and top margin, and a horizontal slide, the
 * same properties the closing listener sets.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.getDp
import com.google.android.material.appbar.AppBarLayout
import kotlin.reflect.KProperty

class OnCreateAnimatorListener(
    private val deltaCollapsingOffset: Lazy<Float>,
    private val deltaCollapsingOffsetMetadata: KProperty<*>,
    private val fragment: GroupInfoFragmentView
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val progress = animation.animatedValue as Float
        // The offset runs from -COLLAPSING_TOOLAR_OFFSET_START at progress 0 to
        // -COLLAPSING_TOOLAR_OFFSET_END at progress 1. For example, with START 200 and END 50,
        // progress 0.5 gives -100 - 25 = -125.
        val collapsingOffset = ((progress - 1) * fragment.COLLAPSING_TOOLAR_OFFSET_START - (fragment.COLLAPSING_TOOLAR_OFFSET_END * progress)).toInt()
        (fragment.appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
            (it as AppBarLayout.Behavior).setTopAndBottomOffset(collapsingOffset)
        }
        fragment.appBarLayout.requestLayout()
        fragment.nestedScrollView.alpha = progress
        val nestedScrollViewParams = fragment.nestedScrollView.layoutParams as CoordinatorLayout.LayoutParams
        // The lazy delta is read on the first frame, and the margin shrinks from that delta at
        // progress 0 to 0 at progress 1.
        nestedScrollViewParams.topMargin = (deltaCollapsingOffset.value * (1f - progress)).toInt()
        fragment.nestedScrollView.x = getDp(100) * (1f - progress)
    }
}
