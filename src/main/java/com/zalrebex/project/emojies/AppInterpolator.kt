package com.zalrebex.project.emojies

import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/**
 * Interpolators shared by the panel animations.
 */
object AppInterpolator {
    @JvmField
    val EASE_OUT: Interpolator = DecelerateInterpolator(1.5f)
}
