/*
 * Declares what ImageAnimation needs from the hosting browser: the views it moves, the bitmap, and
 * mutable alpha, pager visibility and started state that it writes back.
 */
package com.zalrebex.project.mediabrowser

import android.graphics.Bitmap
import android.view.View

interface ViewAnimationCallback {
    val animateImage: RoundImageView
    val currentThumbView: AnimatorView?
    val rootView: View
    var viewAlpha: Float
    fun setBottomAndAppBarVisibility(visibility: Int)
    var viewPagerVisibility: Int
    var isAnimationStarted: Boolean
    val currentBitmap: Bitmap?
    fun startViewAlphaAnimator(fromAlpha: Float, toAlpha: Float, duration: Long)
    fun onBackPressed()
    fun closeImageBrowserListener()
}
