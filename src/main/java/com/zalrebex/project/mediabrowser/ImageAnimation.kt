/*
 * Animates a RoundImageView between a thumbnail's on-screen position and a centred, aspect-fit
 * full-size position, in either direction. The constructor reads everything from the delegated
 * ViewAnimationCallback, picks one ActionType from the flags and the thumbnail's visibility, sets
 * the view's start size and translation, and configures an AdditiveAnimator with this object as
 * listener. start() must then be called to run it. The listener callbacks swap visibility between
 * thumbnail, animated image and pager, drive the backdrop alpha and status bar colour, and report
 * completion. Companion helpers add the browser fragment and build close or return animations.
 */
package com.zalrebex.project.mediabrowser

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import at.wirecube.additiveanimation.additive_animator.AdditiveAnimator

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.sIsAttachedToWindow

/**
 * Every ViewAnimationCallback member is delegated to viewAnimationCallback, so rootView,
 * currentBitmap and the other bare callback names below resolve to it; isReturn is only read in
 * init.
 */
class ImageAnimation(
    private val viewAnimationCallback: ViewAnimationCallback,
    private val isRevert: Boolean,
    private val isAfterMove: Boolean,
    isReturn: Boolean
) : Animator.AnimatorListener, ViewAnimationCallback by viewAnimationCallback {

    /**
     * Lazy, so currentThumbView is read once and the same thumbnail is used by init and by the
     * later start and end callbacks.
     */
    private val animatorView: AnimatorView? by lazy { currentThumbView }

    private val startBounds = Rect()
    private val rootBounds = Rect()

    /**
     * Stays 1 when there is no bitmap; otherwise it becomes the bitmap size fitted into rootView.
     */
    private var dstWidth = 1.0F
    private var dstHeight = 1.0F
    /**
     * True only when the thumbnail view is attached and has a non-empty visible rect; startBounds
     * is filled as a side effect.
     */
    private var isThumbVisibleInRootView = true
    private var startAlpha = 1.0F

    enum class ActionType {
        OPEN,
        CLOSE,
        CLOSE_DOWN,
        CLOSE_DOWN_AFTER_MOVE,
        RETURN
    }

    private var action = ActionType.OPEN

    private val animationDuration: Long = 200L
    private val radios: Float
    private val activity: Activity?
    private val screenWidth: Int
    private val screenHeight: Int
    private val fullView: RoundImageView
    private val animatorBitmapLeft: Int
    private val animatorBitmapTop: Int
    private val animatorBitmapRight: Int
    private val animatorBitmapBottom: Int
    private val startViewHeight: Int
    private val startViewWidth: Int
    private val dstViewHeight: Int
    private val dstViewWidth: Int
    private val clipTop: Float
    private val clipBottom: Float

    private val animator: AdditiveAnimator


    init {
        action = ActionType.OPEN
        radios = rootView.context.resources.getDimensionPixelOffset(R.dimen.video_photo_corner_radius).toFloat()
        activity = HomeActivity.getInstance()
        rootView.getGlobalVisibleRect(rootBounds)
        screenWidth = rootView.width
        screenHeight = rootView.height
        fullView = animateImage
        isThumbVisibleInRootView = animatorView?.view?.let { it.sIsAttachedToWindow && it.getGlobalVisibleRect(startBounds) } ?: false
        currentBitmap?.let {
            fullView.setImageBitmap(it)
            dstWidth = it.width.toFloat()
            dstHeight = it.height.toFloat()
            // Fit the bitmap into the root view keeping its aspect ratio
            val widthRatio = rootView.width / dstWidth
            val heightRatio = rootView.height / dstHeight
            // The smaller ratio wins. Example: with root 1080x1920 and bitmap 2000x1000,
            // widthRatio is 0.54 and heightRatio is 1.92, so both sides scale by 0.54 to give
            // 1080x540.
            if (widthRatio > heightRatio) {
                dstWidth *= heightRatio
                dstHeight *= heightRatio
            } else {
                dstWidth *= widthRatio
                dstHeight *= widthRatio
            }
        }
        animatorBitmapLeft = animatorView?.bounds?.left ?: 0
        animatorBitmapTop = animatorView?.bounds?.top ?: 0
        animatorBitmapRight = animatorView?.bounds?.right ?: 0
        animatorBitmapBottom = animatorView?.bounds?.bottom ?: 0
        // Only non-OPEN actions read startAlpha, and they only occur when isRevert or isReturn is
        // set, so in practice it is the callback's current viewAlpha.
        startAlpha = if (isRevert) viewAlpha else if (isReturn) viewAlpha else 1.0F
        // RETURN wins over revert. Otherwise a visible thumbnail gets CLOSE back into it, and an
        // invisible one slides down off screen, using the AFTER_MOVE variant when isAfterMove is
        // set.
        if (isRevert || isReturn) {
            action = if (isReturn) {
                ActionType.RETURN
            } else if (isAfterMove && !isThumbVisibleInRootView) {
                ActionType.CLOSE_DOWN_AFTER_MOVE
            } else if (isThumbVisibleInRootView) {
                ActionType.CLOSE
            } else {
                ActionType.CLOSE_DOWN
            }
        }
        // OPEN grows from the thumbnail bitmap size to the fitted size. Every other action runs
        // the reverse, with 0 used when the thumbnail has no bitmap.
        when (action) {
            ActionType.OPEN -> {
                startViewHeight = animatorView?.bitmap?.height ?: 0
                startViewWidth = animatorView?.bitmap?.width ?: 0
                dstViewHeight = dstHeight.toInt()
                dstViewWidth = dstWidth.toInt()
            }
            else -> {
                startViewHeight = dstHeight.toInt()
                startViewWidth = dstWidth.toInt()
                dstViewHeight = animatorView?.bitmap?.height ?: 0
                dstViewWidth = animatorView?.bitmap?.width ?: 0
            }
        }
        val clipTopArray: IntArray = intArrayOf(0, 0)
        animatorView?.view?.getLocationOnScreen(clipTopArray)
        // Part of the thumbnail cut off at the top or bottom of its visible bounds
        clipTop = (if (rootBounds.top + getDp(56) == startBounds.top && clipTopArray[1] < startBounds.top) (startBounds.top - clipTopArray[1]).toFloat() else 0.0F)
        // Only considered when there is no top clip: the bitmap height minus the visible height.
        // Example: 300 − 220 = 80.
        clipBottom = (if (clipTop == 0.0F && startBounds.height() < (animatorView?.bitmap?.height ?: 0)) ((animatorView?.bitmap?.height ?: 0) - startBounds.height()).toFloat() else 0.0F)
        val fullLayour = fullView.layoutParams
        // The start size is written into the layout params; the animator's width and height calls
        // then move it to dstViewWidth and dstViewHeight.
        fullLayour.width = startViewWidth
        fullLayour.height = startViewHeight
        // Nothing runs until start(); this object receives the start and end callbacks for every
        // action.
        animator = AdditiveAnimator.animate(fullView).setDuration(animationDuration).addListener(this)
        when (action)  {
            ActionType.OPEN -> {
                fullView.translationX = animatorBitmapLeft + clipTopArray[0].toFloat()
                // Subtracting rootBounds.top turns the thumbnail's screen Y into a value relative
                // to rootView's visible top.
                fullView.translationY = animatorBitmapTop + clipTopArray[1].toFloat() - rootBounds.top
                animator.translationX((screenWidth - dstWidth) / 2.0F).translationY((screenHeight - dstHeight) / 2.0F).width(dstViewWidth).height(dstViewHeight).addUpdateListener(object :
                    ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        with(fullView) {
                            // Clips and corner radius shrink to 0 as the image reaches full size.
                            // Example: at fraction 0.25, topClip is 75% of clipTop.
                            topClip = clipTop * (1.0F - animation.animatedFraction)
                            bottomClip = clipBottom * (1.0F - animation.animatedFraction)
                            cornerRadius = radios * (1.0F - animation.animatedFraction)
                        }
                    }
                })
            }
            ActionType.CLOSE -> {
                // After a move, translationY is left as it is, so the close starts from the
                // image's current position.
                if (!isAfterMove) fullView.translationY = (rootView.height - startViewHeight) / 2.0F
                fullView.translationX = (screenWidth - dstWidth) / 2.0F
                animator.translationX(animatorBitmapLeft + clipTopArray[0].toFloat())
                    .translationY(animatorBitmapTop + clipTopArray[1].toFloat() - rootBounds.top).width(dstViewWidth).height(dstViewHeight).addUpdateListener(
                    object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(animation: ValueAnimator) {
                            with(fullView) {
                                // Mirrors OPEN: the clips and corner radius grow back to the
                                // thumbnail's values as the image lands.
                                topClip = clipTop * animation.animatedFraction
                                bottomClip = clipBottom * animation.animatedFraction
                                cornerRadius = radios * animation.animatedFraction
                            }
                        }
                    })
            }
            ActionType.CLOSE_DOWN -> {
                fullView.scaleType = ImageView.ScaleType.FIT_CENTER
                // Starts vertically centred, then animates only Y down to rootView.bottom so the
                // image slides off the bottom edge; size is not animated.
                fullView.translationY = ((screenHeight - startViewHeight) / 2).toFloat()
                fullView.translationX = (screenWidth - dstWidth) / 2.0F
                animator.translationX((screenWidth - dstWidth) / 2.0F).translationY(rootView.bottom.toFloat())
            }
            ActionType.CLOSE_DOWN_AFTER_MOVE -> {
                fullView.scaleType = ImageView.ScaleType.FIT_CENTER
                fullView.translationX = (screenWidth - dstWidth) / 2.0F
                // Same slide-down as CLOSE_DOWN, but it starts from the current translationY.
                animator.translationX((screenWidth - dstWidth) / 2.0F).translationY(rootView.bottom.toFloat())
            }
            ActionType.RETURN -> {
                fullView.translationX = (screenWidth - dstWidth) / 2.0F
                // Recentres vertically from the current position; X and size do not change.
                animator.translationX((screenWidth - dstWidth) / 2.0F).translationY((screenHeight - startViewHeight) / 2.0F)
            }
        }
    }

    /**
     * Linear per-channel mix where 0 gives color1 and 1 gives color2. Example: black to white at
     * 0.5 gives grey 127 (255 × 0.5 truncated). Color.rgb makes the result opaque.
     */
    private fun blandColor(color1: Int, color2: Int, blendRatio: Float): Int {
        val ratio1 = 1.0F - blendRatio
        val red = (Color.red(color2) * blendRatio + Color.red(color1) * ratio1).toInt()
        val green = (Color.green(color2) * blendRatio + Color.green(color1) * ratio1).toInt()
        val blue = (Color.blue(color2) * blendRatio + Color.blue(color1) * ratio1).toInt()
        return Color.rgb(red, green, blue)
    }

    override fun onAnimationRepeat(animation: Animator) {    }

    /**
     * A revert ends at once through onBackPressed, hides the image and posts the close-end
     * notification. Open and RETURN show the pager instead and hide the overlay 600 ms later, so
     * isAnimationStarted stays true until then. The thumbnail is made visible again in both cases.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (isRevert) {
            onBackPressed()
            fullView.visibility = View.GONE
            isAnimationStarted = false
            NotificationCenter.postNotificationName(
                NotificationCenter.NotificationType.IMAGE_BROWSER_CLOSE_ANIMATION_END, null
            )
        } else {
            viewPagerVisibility = View.VISIBLE
            fullView.postDelayed({
                fullView.visibility = View.GONE
                isAnimationStarted = false
            }, 600)
        }
        animatorView?.view?.visibility = View.VISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {    }

    /**
     * The thumbnail is hidden while its copy animates. OPEN shows the bars, fades the backdrop in
     * from 0 and sets a black status bar on API 21+. The close actions fade to 0 and restore the
     * status bar colour.
     */
    override fun onAnimationStart(animation: Animator) {
        if (isRevert) {
            viewPagerVisibility = View.INVISIBLE
        }
        fullView.visibility = View.VISIBLE
        animatorView?.view?.visibility = View.INVISIBLE
        when (action) {
            ActionType.OPEN -> {
                setBottomAndAppBarVisibility(View.VISIBLE)
                startViewAlphaAnimator(0.0F, 1.0F, animationDuration)
                if (activity != null && Build.VERSION.SDK_INT >= 21) {
                    activity.window.statusBarColor = Color.BLACK
                }
            }
            ActionType.RETURN -> {
                startViewAlphaAnimator(startAlpha, 1.0F, animationDuration)
            }
            else -> {
                startViewAlphaAnimator(startAlpha, 0.0F, animationDuration)
                if (activity != null && Build.VERSION.SDK_INT >= 21) {
                    activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.status_bar_color)
                }
            }
        }
    }

    /**
     * Call once after construction; the constructor only configures the animator.
     */
    fun start() {
        animator.start()
    }

    companion object {
        /**
         * Adds the browser under ImageBrowser.TAG on the back stack. A null fragmentManager makes
         * this do nothing, and commitAllowingStateLoss lets the commit go through after state is
         * saved.
         */
        fun openImageBrowser(imageBrowser: ImageBrowser, fragmentManager: androidx.fragment.app.FragmentManager?, containerId: Int) {
            val trans: androidx.fragment.app.FragmentTransaction? = fragmentManager?.beginTransaction()
            trans?.addToBackStack(ImageBrowser.TAG)
            trans?.add(containerId, imageBrowser, ImageBrowser.TAG)
            trans?.commitAllowingStateLoss()
        }

        fun closeImageBrowser(viewAnimationCallback: ViewAnimationCallback, isAfterMove: Boolean) {
            // The revert flag makes the action one of the close types, chosen by isAfterMove and
            // thumbnail visibility.
            ImageAnimation(viewAnimationCallback, true, isAfterMove, false).start()
        }

        fun resetImageBrowser(viewAnimationCallback: ViewAnimationCallback) {
            // isReturn forces ActionType.RETURN, so the isAfterMove value has no effect here.
            ImageAnimation(viewAnimationCallback, false, true, true).start()
        }
    }
}
