/*
 * Moves the app bar and scroll content on each frame of a closing ValueAnimator whose animated
 * value is a Float; startOffset and bottomStart are captured before it runs.
 */
package com.zalrebex.project.screens.contacts

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.getDp
import com.google.android.material.appbar.AppBarLayout

class CloseAnimatorUpdateListener constructor (private val startOffset: Int, private val bottomStart: Int, private val view: ContactInfoFragmentView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val valueFactor = animation.animatedValue as Float
        // At factor 1 the offset is startOffset, and at 0 it is -COLLAPSING_TOOLAR_OFFSET_START;
        // for example, start -50, constant 200 and factor 0.5 give -50 + (-150 × 0.5) = -125.
        val offset = startOffset + ((-view.COLLAPSING_TOOLAR_OFFSET_START - startOffset) * (1f - valueFactor)).toInt()
        val behaviour: AppBarLayout.Behavior? = (view.appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior?
        behaviour?.setTopAndBottomOffset(offset)
        view.appBarLayout?.requestLayout()
        // Alpha is 0.5 at factor 1 and reaches 0 at factor 0.5.
        view.nestedScrollView?.setAlpha(valueFactor - 0.5f)
        // Ties the top margin to the app bar's current bottom and slides the content right by up
        // to getDp(100) as the factor falls to 0.
        view.nestedScrollView?.let {
            (view.nestedScrollView!!.layoutParams as CoordinatorLayout.LayoutParams).topMargin = bottomStart - (view.appBarLayout?.bottom ?: 0)
            it.x = getDp(100) * (1f - valueFactor)
        }
    }
}
