/*
 * Wraps a Lottie animation view with frame, bounds, background color, alpha and hidden properties,
 * and with play helpers that take an optional completion callback. The frame, background color and
 * alpha setters take one of two paths. When ZView.animationMode is on, they queue an
 * AnimationValue onto ZView.animations, carrying the from and to values plus ZView's timing and
 * spring settings, and the getters return the pending animation's value. Otherwise they store the
 * value and apply it at once. onAnimationFinished commits a finished animation's value, and
 * onMeasure and onLayout size and place the view from _frame instead of from the parent's specs.
 */
package com.zalrebex.project.core.ZFramework

import android.animation.Animator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.zalrebex.project.core.gifs.CGRect

class ZAnimationView(context: Context) : LottieAnimationView(context) {

    /**
     * _frame is the committed frame. lastFrame becomes the fromValue of the next queued frame
     * animation. Both change together, in the non-animated setter and when a frame animation
     * finishes.
     */
    private var _frame: CGRect = CGRect.RectZero
    private var lastFrame: CGRect = CGRect.RectZero
    private var _backgroundColor: UIColor = UIColor()
    private var lastBackgroundColor: UIColor = UIColor()
    /**
     * Always has a zero origin and _frame's size. It is recalculated only by the non-animated
     * frame setter and by prepareForAnimation.
     */
    private var _bounds: CGRect = CGRect.RectZero

    /**
     * Pass the asset name without an extension, because setAnimation appends ".json". A null or
     * empty name leaves no animation loaded.
     */
    constructor(name: String, context: Context) : this(context) {
        setAnimation(name)
    }

    /**
     * Reads true only when repeatCount is INFINITE, so any finite count, such as 3, reads as
     * false. Setting it to false sets the count to 0, so playback runs a single pass.
     */
    var loopAnimation: Boolean
        get() {
            return repeatCount == LottieDrawable.INFINITE
        }
        set(v) {
            repeatCount = if (v) LottieDrawable.INFINITE else 0
        }

    val superview: View?
        get() {
            return parent as? View
        }

    val bounds: CGRect
        get() {
            return _bounds
        }

    fun stop() {
        cancelAnimation()
    }

    var animationProgress: Float
        get() = progress
        set(value) {
            progress = value
        }

    /**
     * The Int is a Lottie animation frame number, not a CGRect.
     */
    fun setProgressWithFrame(frame: Int) {
        setFrame(frame)
    }

    /**
     * fromProgress and toProgress are progress fractions. Progress is set to fromProgress before the
     * min/max clamp so playback starts at fromProgress, not at the old position.
     */
    fun play(fromProgress: Float, toProgress: Float, onFinish: ((Boolean) -> Unit)? = null) {
        animationProgress = fromProgress
        setMinProgress(fromProgress)
        // The min/max clamp stays set after this call, so a later play(onFinish) without a range
        // replays the same segment.
        setMaxProgress(toProgress)
        play(onFinish)
    }

    /**
     * This works like the progress overload but uses frame numbers. For example, play(0, 30) jumps
     * to frame 0 and stops at frame 30.
     */
    fun play(fromFrame: Int, toFrame: Int, onFinish: ((Boolean) -> Unit)? = null) {
        setProgressWithFrame(fromFrame)
        setMinFrame(fromFrame)
        setMaxFrame(toFrame)
        play(onFinish)
    }

    fun play(onFinish: ((Boolean) -> Unit)? = null) {
        // All listeners are cleared first, so only the most recent onFinish is ever called. Any
        // animator listener added elsewhere is removed as well.
        removeAllAnimatorListeners()
        if (onFinish != null) {
            addListener(onFinish)
        }
        playAnimation()
    }

    /**
     * The callback gets true when the animation ends and false when it is cancelled, for example
     * through stop().
     */
    private fun addListener(onFinish: (Boolean) -> Unit) {
        addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                onFinish(true)
            }

            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
                onFinish(false)
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }
        })
    }

    /**
     * Only GONE reads as hidden, so an INVISIBLE view reports false. Setting false always makes
     * the view VISIBLE.
     */
    var isHidden: Boolean
        get() {
            return visibility == GONE
        }
        set(v) {
            if (v) {
                visibility = GONE
            } else {
                visibility = VISIBLE
            }
        }

    open var frame: CGRect
        get() {
            // In animation mode, a frame that is queued but not yet finished is reported in place
            // of _frame.
            if (ZView.animationMode) {
                val result = AnimationManager.getViewAnimation(this, AnimationTarget.frame)
                if (result != null) {
                    return result.value as CGRect
                }
            }
            return _frame
        }
        set(newValue) {
            // The queued animation leaves _frame untouched until onAnimationFinished runs. The
            // start point is lastFrame, not the getter's pending value.
            if (ZView.animationMode) {
                val animationValue = AnimationValue()
                animationValue.value = newValue
                animationValue.fromValue = lastFrame
                animationValue.viewForAnimation = this
                animationValue.animationTarget = AnimationTarget.frame
                animationValue.duration = ZView.duration
                animationValue.delay = ZView.delay
                animationValue.springWithDamping = ZView.springWithDamping
                animationValue.initialSpringVelocity = ZView.initialSpringVelocity
                synchronized(AnimationManager.syncObj) {
                    ZView.animations.add(animationValue)
                }
            } else {
                _frame = newValue
                lastFrame = newValue
                _bounds = CGRect(0f, 0f, _frame.width, _frame.height)
                // Measuring and laying out happen only while the view is attached. The raw sizes
                // passed to measure are not real specs, but onMeasure rebuilds EXACTLY specs from
                // _frame anyway.
                if (superview != null) {
                    measure(frame.width.toInt(), frame.height.toInt())
                    layout(frame.minX.toInt(), frame.minY.toInt(), frame.maxX.toInt(), frame.maxY.toInt())
                }
            }
        }

    fun removeFromSuperview() {
        (parent as? ViewGroup)?.removeView(this)
    }

    var backgroundColor: UIColor
        get() {
            if (ZView.animationMode) {
                val result = AnimationManager.getViewAnimation(this, AnimationTarget.backgroundColor)
                if (result != null) {
                    return result.value as UIColor
                }
            }
            return _backgroundColor
        }
        set(newValue) {
            if (ZView.animationMode) {
                val animationValue = AnimationValue()
                animationValue.value = newValue
                // The getter is used here, so in animation mode a second color change starts from
                // the first queued target instead of from _backgroundColor.
                animationValue.fromValue = backgroundColor
                animationValue.viewForAnimation = this
                animationValue.animationTarget = AnimationTarget.backgroundColor
                animationValue.duration = ZView.duration
                animationValue.delay = ZView.delay
                animationValue.springWithDamping = ZView.springWithDamping
                animationValue.initialSpringVelocity = ZView.initialSpringVelocity
                synchronized(AnimationManager.syncObj) {
                    ZView.animations.add(animationValue)
                }
            } else {
                _backgroundColor = newValue
                lastBackgroundColor = newValue
                setBackgroundColor(_backgroundColor.toInt())
            }
        }

    /**
     * While animation mode is on, a pending alpha animation's target is returned. setAlpha uses
     * this value as the next fromValue.
     */
    override fun getAlpha(): Float {
        if (ZView.animationMode) {
            val result = AnimationManager.getViewAnimation(this, AnimationTarget.alpha)
            if (result != null) {
                return result.value as Float
            }
        }
        return super.getAlpha()
    }

    override fun setAlpha(alpha: Float) {
        if (ZView.animationMode) {
            val animationValue = AnimationValue()
            animationValue.value = alpha
            animationValue.fromValue = getAlpha()
            animationValue.viewForAnimation = this
            animationValue.animationTarget = AnimationTarget.alpha
            animationValue.duration = ZView.duration
            animationValue.delay = ZView.delay
            animationValue.springWithDamping = ZView.springWithDamping
            animationValue.initialSpringVelocity = ZView.initialSpringVelocity
            synchronized(AnimationManager.syncObj) {
                ZView.animations.add(animationValue)
            }
        } else {
            // Outside animation mode, the value goes straight to the View's alpha.
            super.setAlpha(alpha)
        }
    }

    /**
     * These no-argument forms read _frame directly, so any pending animated frame is ignored.
     */
    fun measure() {
        measure(_frame.width.toInt(), _frame.height.toInt())
    }

    fun layout() {
        layout(_frame.left.toInt(), _frame.top.toInt(), _frame.right.toInt(), _frame.bottom.toInt())
    }

    /**
     * The parent's coordinates are discarded and _frame is used instead. For example, a frame at
     * (10, 20) of size 100x50 lays out as left 10, top 20, right 110, bottom 70.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, _frame.minX.toInt(), _frame.minY.toInt(), _frame.minX.toInt() + _frame.width.toInt(), _frame.minY.toInt() + _frame.height.toInt())
    }

    /**
     * The size is always exactly _frame's size, whatever the parent offers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(_frame.width.toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(_frame.height.toInt(), View.MeasureSpec.EXACTLY)
        )
    }

    /**
     * A zero width or height is raised to 1, so a 0x40 frame becomes 1x40 and the view gets a
     * non-empty measure before animating. The size is changed in place on _frame's own size
     * object.
     */
    fun prepareForAnimation() {
        var width = _frame.width
        var height = _frame.height
        if (width == 0f) {
            width = 1f
        }
        if (height == 0f) {
            height = 1f
        }
        _frame.size.width = width
        _frame.size.height = height
        _bounds = CGRect(0f, 0f, _frame.width, _frame.height)
        if (superview != null) {
            measure(_frame.width.toInt(), _frame.height.toInt())
            layout(_frame.minX.toInt(), _frame.minY.toInt(), _frame.maxX.toInt(), _frame.maxY.toInt())
        }
    }

    /**
     * This receives a finished AnimationValue and commits its target value to this view's state.
     */
    fun onAnimationFinished(animation: AnimationValue) {
        when (animation.animationTarget) {
            AnimationTarget.frame -> {
                // _frame and lastFrame are updated. Bounds and layout stay as they were.
                _frame = (animation.value) as CGRect
                lastFrame = _frame
            }
            AnimationTarget.alpha -> {
                // super.setAlpha skips the override, so the value is applied even while animation
                // mode is on instead of being queued again.
                super.setAlpha(animation.value as Float)
            }
            AnimationTarget.backgroundColor -> {
                // Only the backing field changes here. setBackgroundColor is not called on this
                // path.
                _backgroundColor = animation.value as UIColor
            }
            else -> {
            }
        }
        if (parent != null) {
            invalidate()
        }
    }

    /**
     * A null or empty name is ignored. Otherwise ".json" is appended, so "intro" loads
     * "intro.json".
     */
    override fun setAnimation(assetName: String?) {
        if(assetName.isNullOrEmpty()) {
            return
        }
        super.setAnimation("$assetName.json")
    }
}
