/*
 * Turns a single-finger vertical drag in the media browser into a drag-to-dismiss gesture. onTouch
 * records the start point on ACTION_DOWN, decides on ACTION_MOVE whether the drag is vertical,
 * then hides the pager and moves a fitted fullImagePreview with the finger while fading viewAlpha.
 * On ACTION_UP it calls ImageAnimation.closeImageBrowser or resetImageBrowser depending on drag
 * distance. Gesture state lives in fields across events, with -1f meaning "not recorded", and the
 * delegated isAnimationStarted flag blocks all handling while an animation runs.
 */
package com.zalrebex.project.mediabrowser

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.sms.TouchImageView
import kotlin.math.abs

class AnimationTouchListener(viewAnimationCallback: ViewAnimationCallback) : View.OnTouchListener,
    ViewAnimationCallback by viewAnimationCallback {
    /**
     * -1f marks an unset start; ACTION_MOVE fills in a missing start, so a move with no preceding
     * down still works.
     */
    private var startX = -1f
    private var startY = -1f
    /**
     * Y of the previous move event; each move shifts the preview by the difference from it.
     */
    private var moveLastY = -1f

    private var isMoveVertical = false
    /**
     * True when the preview is fitted to the parent width (x set to 0), false when fitted to the
     * parent height.
     */
    private var moveToZero = false
    private var animatorView: AnimatorView? = null

    /**
     * Fading is measured from the Y where the vertical drag was detected, not from the touch-down
     * point.
     */
    private var moveVerticalTransparentStart = 0f
    private val startMoveVerticalDelta = getDp(10)
    private val moveVerticalTransparentDelta = getDp(70)


    private var drawableHeight = 0f


    /**
     * Read once at construction from the delegated rootView.
     */
    private val parentView: View = rootView

    private val deltaYForClose = getDp(100)

    private var isGetThumbView: Boolean = true

    private val fullImagePreview: ImageView by lazy {
        animateImage
    }

    /**
     * Returns the delegated currentThumbView while isGetThumbView is true, otherwise the local
     * animatorView.
     */
    private fun getAnimatorView(): AnimatorView? {
        return if (isGetThumbView) {
            currentThumbView
        } else {
            animatorView
        }
    }

    /**
     * Returns true only to swallow events during an animation; otherwise false, so the touched
     * view still receives them.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        if (isAnimationStarted) {
            return true
        }
        if (motionEvent != null) {
            // For a multi-finger gesture or a zoomed image, any drag in progress is dropped (a
            // vertical drag animates back) and the event is passed on, so pinch and pan still work.
            if (motionEvent.pointerCount > 1) {
                if (isMoveVertical) {
                    isAnimationStarted = true
                    ImageAnimation.resetImageBrowser(this)
                }
                moveLastY = -1f
                isMoveVertical = false
                return false
            } else {
                if (view is TouchImageView && view.isImageZoomed()) {
                    moveLastY = -1f
                    isMoveVertical = false
                    return false
                }
            }
        }
        // A null event matches no branch and falls through to return false.
        when (motionEvent?.action) {
            MotionEvent.ACTION_DOWN -> {
                moveLastY = -1f
                startX = motionEvent.x
                startY = motionEvent.y
                isMoveVertical = false
            }
            MotionEvent.ACTION_UP -> {
                if (isMoveVertical && !isAnimationStarted) {
                    isAnimationStarted = true
                    // abs makes both directions count; if getDp(100) gave 100, releasing 150 from
                    // the start closes, while 80 resets.
                    if (abs(motionEvent.y - startY) > deltaYForClose) {
                        ImageAnimation.closeImageBrowser(this, true)
                        closeImageBrowserListener()
                    } else {
                        ImageAnimation.resetImageBrowser(this)
                    }
                }
                isGetThumbView = true
                isMoveVertical = false
                startX = -1f
                startY = -1f
            }

            MotionEvent.ACTION_MOVE -> {
                // Fills in a start point when the down event was not seen here.
                if (startX == -1f) {
                    startX = motionEvent.x
                }
                if (startY == -1f) {
                    startY = motionEvent.y
                }
                if (!isMoveVertical) {
                    val diffX = abs(startX - motionEvent.x)
                    val diffY = abs(startY - motionEvent.y)
                    // A drag becomes vertical only once it moves more vertically than horizontally
                    // and exceeds startMoveVerticalDelta; sideways swipes stay with the pager.
                    if (diffY > diffX && diffY > startMoveVerticalDelta) {
                        viewPagerVisibility = View.INVISIBLE
                        isMoveVertical = true
                        fullImagePreview.visibility = View.VISIBLE
                        fullImagePreview.scaleType = ImageView.ScaleType.CENTER_CROP
                        fullImagePreview.setImageBitmap(currentBitmap)
                        val drawableWidth = fullImagePreview.drawable?.intrinsicWidth?.toFloat() ?: 0f
                        drawableHeight = fullImagePreview.drawable?.intrinsicHeight?.toFloat() ?: 0f

                        val w: Float

                        // Fits the whole image inside the parent keeping its aspect ratio: for a
                        // 1080x1920 parent and a 1000x1000 image, 1.08 is not > 1.92, so w = 1080
                        // and height = 1080.
                        if (parentView.width / drawableWidth > parentView.height / drawableHeight) {
                            w = drawableWidth * (parentView.height / drawableHeight)
                            drawableHeight = parentView.height.toFloat()
                            moveToZero = false
                        } else {
                            w = parentView.width.toFloat()
                            drawableHeight *= parentView.width / drawableWidth
                            fullImagePreview.x = 0f
                            moveToZero = true
                        }
                        fullImagePreview.layoutParams?.width = w.toInt()
                        fullImagePreview.layoutParams?.height = drawableHeight.toInt()
                        // Centres the preview; in the example above translationY = (1920 - 1080) /
                        // 2 = 420 and translationX = 0.
                        fullImagePreview.translationY = (parentView.height - drawableHeight) / 2f
                        fullImagePreview.translationX = (parentView.width - w) / 2f
                        moveLastY = motionEvent.y
                        moveVerticalTransparentStart = motionEvent.y
                    }
                } else {
                    if (moveLastY == -1f) {
                        moveLastY = motionEvent.y
                    }
                    getAnimatorView()?.view?.let {
                        if (it.visibility == View.VISIBLE) {
                            it.visibility = View.INVISIBLE
                        }
                    }
                    if (fullImagePreview.visibility != View.VISIBLE) {
                        fullImagePreview.visibility = View.VISIBLE
                    }
                    if (viewPagerVisibility == View.VISIBLE) {
                        viewPagerVisibility = View.INVISIBLE
                    }
                    // If moveVerticalTransparentDelta were 70, a 35 drag gives alpha 0.5, and any
                    // longer drag stays clamped at 0.5.
                    val alpha =
                        1 - abs(moveVerticalTransparentStart - motionEvent.y) / moveVerticalTransparentDelta
                    viewAlpha = if (alpha > 0.5f) alpha else 0.5f
                    fullImagePreview.y = fullImagePreview.y + (motionEvent.y - moveLastY)
                    moveLastY = motionEvent.y
                    setBottomAndAppBarVisibility(View.GONE)
                }
            }
        }
        return false
    }
}
