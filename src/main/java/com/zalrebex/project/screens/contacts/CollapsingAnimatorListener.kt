/*
 * Drives the contact screen's collapsing header from an animator's fraction. While animating, each
 * update moves the app bar offset and slides, shifts and fades in the scroll view together. When
 * not animating, updates only reopen the coordinator layout for Zangi contacts.
 */
package com.zalrebex.project.screens.contacts

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.getDp
import com.google.android.material.appbar.AppBarLayout
import kotlin.reflect.KProperty

internal class CollapsingAnimatorListener(private val isMakeAnimation: Boolean, private val deltaCollapsingOffset: Lazy<Number>, private val deltaCollapsingOffsetMetadata: KProperty<*>, private val fragment : ContactInfoFragmentView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        if (isMakeAnimation) {
            // The animator must produce Float values, or this cast throws.
            val animatedFraction : Float = animation.animatedValue as Float
            // Offset moves from -START at fraction 0 to -END at fraction 1
            val currentOffset = (animatedFraction - 1f) * fragment.COLLAPSING_TOOLAR_OFFSET_START - fragment.COLLAPSING_TOOLAR_OFFSET_END * animatedFraction
            ((fragment.appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior?)?.setTopAndBottomOffset(currentOffset.toInt())
            // Without a new layout pass, the changed offset would not show.
            fragment.appBarLayout?.requestLayout()
            fragment.nestedScrollView?.let { scroll ->
                (scroll.layoutParams as CoordinatorLayout.LayoutParams).topMargin = (deltaCollapsingOffset.value.toFloat() * (1 - animatedFraction)).toInt()
                // Slides the scroll view in from 100dp to 0 as the fraction reaches 1.
                scroll.x = 100.getDp() * (1 - animatedFraction)
            }
            fragment.nestedScrollView?.alpha = animatedFraction
        } else {
            // This runs on every update frame.
            if (fragment.isZangiContact) fragment.openCordinatorLayout()
        }
    }
}
