/*
 * ViewPager transformer for a depth effect: a page at positions -1 to 0 is drawn unchanged, while
 * a page at 0 to 1 is held in place by a counter-translation as it fades and shrinks toward
 * MIN_SCALE; pages beyond ±1 are hidden.
 */
package com.zalrebex.project.mediabrowser

import android.view.View
import androidx.viewpager.widget.ViewPager

class DepthPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width

        when {
            position < -1 -> view.alpha = 0f
            position <= 0 -> {
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            position <= 1 -> {
                view.alpha = 1 - position
                view.translationX = pageWidth * -position
                // At position 0.5 the scale is 0.75 + 0.25 × 0.5 = 0.875 and alpha is 0.5.
                val scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position))
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
            }
            else -> view.alpha = 0f
        }
    }

    companion object {
        private val MIN_SCALE = 0.75f
    }
}
