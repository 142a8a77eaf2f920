/*
 * Draws a round progress arc and acts as a progress model that is found by viewId. In determinate
 * mode, onDraw draws actualProgress, which progressAnimator moves toward each new target while
 * startAngleRotate spins the arc's start angle without end. In indeterminate mode, a chain of
 * animSteps animator sets grows and shrinks the arc and rotates it, then restarts when it
 * finishes. init reads the attributes once and creates only the animators for that mode, and
 * isIndeterminate is never changed afterward. Attaching, visibility changes and the progress
 * setter start or pause those animators.
 */
package com.zalrebex.project.ui.custom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.hidden

class RoundProgressView(context: Context) : View(context), IConversationCellProgressModel {
    /**
     * Shortest arc, in degrees, that the indeterminate animation draws; each step grows the sweep
     * from this value and shrinks it back.
     */
    private val INDETERMINANT_MIN_SWEEP = 15f
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bounds = RectF()
    /**
     * updateBounds insets the arc by thickness, so a new width needs fresh paint, fresh bounds and
     * a redraw together.
     */
    var thickness = getDp(2)
        set(newThickness) {
            field = newThickness
            updatePaint()
            updateBounds()
            invalidate()
        }
    private var color = ContextCompat.getColor(context, R.color.color_white)
    private var startAngle = 0f
    private var indeterminateSweep = 0f
    private var indeterminateRotateOffset = 0f
    /**
     * actualProgress is the animated value that onDraw draws; currentProgress is the last
     * requested target that the progress animator moves toward.
     */
    private var actualProgress = 0f
    private var currentProgress = 0f
    private var maxProgress = 0f
    private var isIndeterminate = false
    private var autostartAnimation = false
    private var progressAnimator: ValueAnimator? = null
    private var indeterminateAnimator: AnimatorSet? = null
    private var startAngleRotate: ValueAnimator? = null
    /**
     * Side of the square drawing area in pixels, taken from the smaller padded dimension.
     */
    private var size = 0
    private var initialStartAngle = 0f
    private var animDuration = 0
    private var animSwoopDuration = 0
    private var animSyncDuration = 0
    private var animSteps = 0
    /**
     * Returned as progressViewId, so ConversationCellProgressManager stores and finds this view
     * under this key.
     */
    var viewId: String = ""

    private fun createIndeterminateAnimator() {
        if (indeterminateAnimator != null) return

        indeterminateAnimator = AnimatorSet()
        var previousAnimatorSet: AnimatorSet? = null
        // Each step's set plays after the previous one, so the steps run in sequence; with the
        // default 3 steps and 4000 ms, each step lasts 2 × 666 ms.
        for (k in 0 until animSteps) {
            val currentAnimatorSet = createIndeterminateAnimator(k.toFloat())
            val builder = indeterminateAnimator?.play(currentAnimatorSet)
            if(previousAnimatorSet != null) {
                builder?.after(previousAnimatorSet)
            }
            previousAnimatorSet = currentAnimatorSet
        }
        // When the chain finishes on its own, startRotateAnimation starts it again, which loops
        // the animation; once a cancel is seen the flag stays set, so later ends do not restart
        // it.
        indeterminateAnimator?.addListener(object : AnimatorListenerAdapter() {
            var wasCancelled = false
            override fun onAnimationCancel(animation: Animator) {
                wasCancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!wasCancelled) {
                    startRotateAnimation()
                }
            }
        })
    }

    private fun createProgressAnimator() {
        if (progressAnimator != null) return

        // Created with only the current value; setCurrentProgress supplies the from and to values
        // with setFloatValues.
        progressAnimator = ValueAnimator.ofFloat(currentProgress)
        progressAnimator?.setDuration(animSyncDuration.toLong())
        progressAnimator?.setInterpolator(LinearInterpolator())
        progressAnimator?.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            actualProgress = animation.animatedValue as Float
            invalidate()
        })
    }

    private fun createStartAngleRotate() {
        if (startAngleRotate != null) return
        // startAngle still equals initialStartAngle here, so with the -90 default the start spins
        // from -90 to 270 degrees every animSwoopDuration milliseconds, forever.
        startAngleRotate = ValueAnimator.ofFloat(startAngle, startAngle + 360)
        startAngleRotate?.setDuration(animSwoopDuration.toLong())
        startAngleRotate?.setRepeatCount(ValueAnimator.INFINITE)
        startAngleRotate?.setInterpolator(LinearInterpolator())
        startAngleRotate?.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            startAngle = animation.animatedValue as Float
            invalidate()
        })
    }

    private fun initAttributes() {
        val a = context.obtainStyledAttributes(null, R.styleable.CircularProgressBar, 0, 0)
        // Runs before isIndeterminate and the animators are set, so it only stores
        // currentProgress: startRotateAnimation and setFloatValues find no animators yet.
        setCurrentProgress(a.getFloat(8, 0f))
        maxProgress = a.getFloat(7, 100f)
        isIndeterminate = a.getBoolean(6, false)
        autostartAnimation = a.getBoolean(0, true)
        initialStartAngle = a.getFloat(9, -90f)
        startAngle = initialStartAngle
        animDuration = a.getInteger(1, 4000)
        animSwoopDuration = a.getInteger(3, 2000)
        animSyncDuration = a.getInteger(4, 500)
        animSteps = a.getInteger(2, 3)
        a.recycle()
    }

    private fun setCurrentProgress(newProgress: Float) {
        if (!isIndeterminate) {
            startRotateAnimation()
            // currentProgress still holds the previous target at this point, so the animation runs
            // from the last requested value to the new one; in indeterminate mode only the stored
            // value changes.
            progressAnimator?.setFloatValues(currentProgress, newProgress)
        }
        currentProgress = newProgress
        invalidate()
    }

    private fun updateBounds() {
        val paddingL = paddingLeft
        val paddingT = paddingTop
        // The indexed assignment calls RectF.set(left, top, right, bottom) on the padded square
        // inset by thickness, e.g. no padding, size 48 and thickness 2 give (2, 2, 46, 46).
        bounds[paddingL + thickness.toFloat(), paddingT + thickness.toFloat(), paddingL + size - thickness.toFloat()] = paddingT + size - thickness.toFloat()
    }

    private fun updatePaint() {
        paint.setColor(color)
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(thickness.toFloat())
        paint.setStrokeCap(Paint.Cap.ROUND)
    }

    override val progressViewId: String
        get() {
            return viewId
        }

    val superview: ViewGroup?
        get() {
            return parent as? ViewGroup
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startRotateAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopRotateAnimation()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Animators do not run in the layout editor, so the target value is drawn there.
        val drawnProgress = if (isInEditMode) currentProgress else actualProgress
        // The sweep is the fraction of maxProgress times 360, e.g. 25 of 100 draws a 90-degree
        // arc.
        val swoopProgress = drawnProgress / maxProgress
        val sweep = swoopProgress * 360
        if (!isIndeterminate) {
            canvas!!.drawArc(bounds, startAngle, sweep, false, paint)
        } else {
            canvas!!.drawArc(bounds, startAngle + indeterminateRotateOffset, indeterminateSweep, false, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom
        val width = measuredWidth - horizontalPadding
        val height = measuredHeight - verticalPadding
        // Keeps the view square by using the smaller padded side, e.g. 100 × 60 with no padding
        // measures as 60 × 60.
        size = if (width >= height) height else width
        setMeasuredDimension(horizontalPadding + size, size + verticalPadding)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Like onMeasure, this takes size from the padded view size.
        val paddedW = w - paddingLeft - paddingRight
        val paddedH = h - paddingTop - paddingBottom
        size = if (paddedW >= paddedH) paddedH else paddedW
        // bounds depend on size, so they are rebuilt on every size change before the next draw.
        updateBounds()
    }

    fun removeFromSuperview() {
        (parent as? ViewGroup)?.removeView(this)
    }

    override var progress: Float
        get() {
            return currentProgress
        }
        set(progress) {
            // Progress is a percentage (the cells pass a fraction times 100): exactly 0 or 100 hides
            // the view and resets it; any other value shows it and keeps animating.
            if (progress == 0.0f || progress == 100.0f) {
                hidden(true)
                setCurrentProgress(0.0f)
                stopRotateAnimation()
            } else {
                hidden(false)
                setCurrentProgress(progress)
                startRotateAnimation()
            }
        }

    override fun setVisibility(visibility: Int) {
        val oldVisibility = getVisibility()
        super.setVisibility(visibility)
        if (visibility != oldVisibility) {
            if (visibility == VISIBLE) {
                startRotateAnimation()
            } else if (visibility == GONE || visibility == INVISIBLE) {
                stopRotateAnimation()
            }
        }
    }

    fun startRotateAnimation() {
        // Animators do not run while the view is hidden; setVisibility calls this again once the
        // view becomes VISIBLE.
        if (visibility != VISIBLE) {
            return
        }

        if (!isIndeterminate) {
            // Pause and resume exist from KitKat on: a paused animator continues where it stopped,
            // an idle one starts, and a running one is left alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (startAngleRotate != null && startAngleRotate!!.isPaused()) {
                    startAngleRotate!!.resume()
                } else if (startAngleRotate != null && !startAngleRotate!!.isStarted()) {
                    startAngleRotate?.start()
                }
                if (progressAnimator != null && progressAnimator!!.isPaused()) {
                    progressAnimator!!.resume()
                } else if (progressAnimator != null && !progressAnimator!!.isStarted()) {
                    progressAnimator?.start()
                }
            } else {
                // Older versions are stopped with cancel, so these restart from their first value.
                if (startAngleRotate != null && !startAngleRotate!!.isStarted()) startAngleRotate?.start()
                if (progressAnimator != null && !progressAnimator!!.isStarted()) progressAnimator?.start()
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (indeterminateAnimator?.isPaused() == true) {
                    indeterminateAnimator?.resume()
                } else if (indeterminateAnimator?.isStarted() == false) {
                    indeterminateAnimator?.start()
                }
            } else {
                if (indeterminateAnimator?.isStarted() == false) indeterminateAnimator?.start()
            }
        }
    }

    fun stopRotateAnimation() {
        // Pausing keeps each animator's position for startRotateAnimation to resume; cancel, the
        // only option before KitKat, also marks the indeterminate chain as cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startAngleRotate?.pause()
            progressAnimator?.pause()
            indeterminateAnimator?.pause()
        } else {
            startAngleRotate?.cancel()
            progressAnimator?.cancel()
            indeterminateAnimator?.cancel()
        }
    }

    /**
     * Builds indeterminate animator set with given offset.
     * This animator set animates arc by scaling it and changing start angle.
     *
     * @param offset integer value from zero to number of steps
     * @return AnimatorSet
     */
    private fun createIndeterminateAnimator(offset: Float): AnimatorSet {
        // With 3 steps, maxSweep is 360 × 2 / 3 + 15 = 255 degrees, and each step starts at -90 +
        // 240 × offset, so the steps begin 240 degrees apart.
        val maxSweep = 360f * (animSteps - 1) / animSteps + INDETERMINANT_MIN_SWEEP
        val start = -90 + (maxSweep - INDETERMINANT_MIN_SWEEP) * offset
        val frontEndExtend = ValueAnimator.ofFloat(INDETERMINANT_MIN_SWEEP, maxSweep)
        // Each phase lasts half a step: the Int division 4000 / 3 gives 1333, and halving that
        // gives 666 ms.
        frontEndExtend.setDuration(animDuration / animSteps / 2.toLong())
        frontEndExtend.setInterpolator(DecelerateInterpolator(1f))
        frontEndExtend.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            indeterminateSweep = animation.getAnimatedValue() as Float
            invalidate()
        })
        // With 3 steps, the two rotators move the offset from 240k to 240k + 120 and then to 240(k
        // + 1), so the whole chain rotates the arc by 720 degrees.
        val rotate = ValueAnimator.ofFloat(720f * offset / animSteps, 720f * (offset + .5f) / animSteps)
        rotate.setDuration((animDuration / animSteps / 2.toLong()))
        rotate.setInterpolator(LinearInterpolator())
        rotate.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            indeterminateRotateOffset = animation.getAnimatedValue() as Float
        })
        // The start moves by maxSweep - 15 (240 degrees with 3 steps) while the sweep shrinks from
        // 255 to 15, so the next step begins where this one leaves startAngle.
        val frontEndClose = ValueAnimator.ofFloat(start, start + maxSweep - INDETERMINANT_MIN_SWEEP)
        frontEndClose.setDuration((animDuration / animSteps / 2.toLong()))
        frontEndClose.setInterpolator(DecelerateInterpolator(1f))
        frontEndClose.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            // Moves the back end forward while the front end stays in place
            startAngle = animation.getAnimatedValue() as Float
            indeterminateSweep = maxSweep - startAngle + start
            invalidate()
        })
        val rotate2 = ValueAnimator.ofFloat(720f * (offset + .5f) / animSteps, 720f * (offset + 1) / animSteps)
        rotate2.setDuration((animDuration / animSteps / 2.toLong()))
        rotate2.setInterpolator(LinearInterpolator())
        rotate2.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation -> indeterminateRotateOffset = animation.getAnimatedValue() as Float })
        val set = AnimatorSet()
        // Extend runs with the first rotator, then close runs with the second rotator after the
        // first finishes.
        set.play(frontEndExtend).with(rotate)
        set.play(frontEndClose).with(rotate2).after(rotate)
        return set
    }

    init {
        // Attributes must be read first because the paint and all animator builders use their
        // values; animators for the other mode stay null, and the null-safe calls elsewhere skip
        // them.
        initAttributes()
        updatePaint()
        startAngle = initialStartAngle
        indeterminateSweep = INDETERMINANT_MIN_SWEEP
        if (!isIndeterminate) {
            createStartAngleRotate()
            createProgressAnimator()
        } else {
            createIndeterminateAnimator()
        }
    }
}
