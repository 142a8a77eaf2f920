/*
 * Implements a FrameLayout that keeps its own frame rectangle, background color and alpha, and
 * either applies changes at once or, while the shared companion flag animationMode is true,
 * records them as AnimationValue entries in the shared companion animations list. While
 * animationMode is true, reads of frame, alpha and background color return the value of the
 * animation that AnimationManager.getViewAnimation finds for this view, if there is one.
 * onAnimationFinished writes the final value back and removes the entry. Measurement and layout
 * follow the stored frame rather than measure specs. Color changes go to a ViewColorsConfigurator
 * created at construction, and touches go to gesture recognizers in the order they were added.
 */
package com.zalrebex.project.core.ZFramework

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.zalrebex.project.core.color.configurators.IViewColorsConfigurator
import com.zalrebex.project.core.color.configurators.ViewColorsConfigurator
import com.zalrebex.project.core.color.enums.ColorType
import com.zalrebex.project.core.color.managers.ColorsManger
import com.zalrebex.project.core.color.models.ColorModel
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect

import java.lang.ref.WeakReference

/**
 * Every constructor leads to the primary one, so the init block at the end runs for every
 * instance.
 */
open class ZView(context: Context, set: AttributeSet?) : FrameLayout(context, set), IViewColorsConfigurator {

    constructor(context: Context) : this(context, null)

    /**
     * The view has no parent yet, so outside animation mode setFrame only stores the frame and
     * bounds and does no measuring or layout; inside animation mode the frame is queued instead.
     */
    constructor(frame: CGRect, context: Context) : this(context) {
        setFrame(frame)
    }

    /**
     * Called from onAttachedToWindow after the superclass has handled the attach; subclasses
     * override it.
     */
    open fun didMoveToSuperview() {
        //do nothing
    }

    /**
     * Called by onLayout before each child that is a ZView or ZAnimationView is laid out from its
     * own frame.
     */
    open fun layoutSubviews() {
        //do nothing
    }

    open fun sizeToFit() {
    }

    private var clipToBoundsFlag: Boolean = false
    fun getAttributedTextWithState(state: UIControlState): ZAttributedString {
        return ZAttributedString()
    }

    fun setAttributedTextWithAttributedText(attributedText: ZAttributedString, state: UIControlState) {
    }

    /**
     * Created in init. The color setters notify it only while it is non-null, and
     * deleteViewColorsConfiguratorIfNedded unregisters it and sets it to null.
     */
    var viewColorsConfigurator: ViewColorsConfigurator? = null
    /**
     * Fills the rounded background in dispatchDraw. It starts clear from init and takes its color
     * from setBackgroundColor outside animation mode.
     */
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var tag: Int = 0

    /**
     * Forwards appearance-mode changes to onAppAppearanceModeChange, which subclasses override.
     */
    override fun appAppearanceModeDidChanged() {
        onAppAppearanceModeChange()
    }

    open fun onAppAppearanceModeChange() {
    }

    fun getString(resId: Int): String {
        return context.resources.getString(resId)
    }

    /**
     * Adding a view that is already a child of this view returns early, so its index is kept. A
     * view in another group is removed there first, because addView rejects a child that still has
     * a parent.
     */
    fun addSubview(view: View) {
        val parent = view.parent
        if (parent is ViewGroup && parent == this) {
            return
        }
        if (parent is ViewGroup) {
            (parent as ViewGroup).removeView(view)
        }
        addView(view)
    }

    /**
     * Removing the child and inserting it at index 0 moves it to the start of the child list, so
     * it is drawn first and beneath its siblings.
     */
    fun sendSubview(toBack: ZView) {
        removeView(toBack)
        addView(toBack, 0)
    }

    /**
     * bringChildToFront moves the child to the end of the child list, so it is drawn last.
     */
    fun bringSubview(toFront: ZView) {
        bringChildToFront(toFront)
    }

    fun setNeedsDisplay() {
        invalidate()
    }

    fun setNeedsLayout() {
        requestLayout()
    }

    /** -----------------------------------------------------------------------------
     *  # override and internal functions #
     *  -----------------------------------------------------------------------------
     */

    // Clips the canvas to the rounded bounds of the view
    private fun clipChildren(canvas: Canvas?) {
        // Resetting first clears the previous rounded rectangle, so repeated calls do not stack
        // shapes in the shared path.
        clipPath.reset()
        clipPath.addRoundRect(
            getBounds().toRectF(),
            layer.cornerRadius,
            layer.cornerRadius,
            Path.Direction.CW
        )
        clipPath.close()
        canvas?.clipPath(clipPath)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // The rounded background is painted before the children so they draw over it. layer.onDraw
        // runs after them, so the layer paints on top. Children are drawn only while isHidden is
        // false.
        canvas?.drawRoundRect(getBounds().toRectF(), layer.cornerRadius, layer.cornerRadius, bgPaint)
        if (!isHidden) {
            super.dispatchDraw(canvas)
        }
        layer.onDraw(canvas)
    }

    /**
     * In animation mode, if getViewAnimation returns an alpha animation for this view, its target
     * value is reported as the alpha. Otherwise the View alpha is returned.
     */
    override fun getAlpha(): Float {
        return if (animationMode) {
            val animation = AnimationManager.getViewAnimation(this@ZView, AnimationTarget.alpha)
            if (animation != null) {
                animation.value as Float
            } else {
                super.getAlpha()
            }
        } else {
            super.getAlpha()
        }
    }

    /**
     * In animation mode nothing changes on screen here. Each call appends a new AnimationValue
     * with the current companion timing settings to the shared list under
     * AnimationManager.syncObj. Unlike frameSet, it never reuses an entry that is already queued.
     */
    override fun setAlpha(alpha: Float) {
        if (animationMode) {
            val animation = AnimationValue()
            animation.value = alpha
            // Reads through getAlpha, so if an alpha animation is already queued, the new
            // animation starts from that animation's target, not from the drawn alpha.
            animation.fromValue = this@ZView.alpha
            animation.viewForAnimation = this
            animation.animationTarget = AnimationTarget.alpha
            animation.duration = ZView.duration
            animation.delay = ZView.delay
            animation.springWithDamping = ZView.springWithDamping
            animation.initialSpringVelocity = ZView.initialSpringVelocity
            synchronized(AnimationManager.syncObj) {
                animations.add(animation)
            }
        } else {
            super.setAlpha(alpha)
        }
    }

    /**
     * Returns the stored color outside animation mode, or when no background animation is queued
     * for this view.
     */
    fun getBackgroundColor(): UIColor {
        if (animationMode) {
            val animation = AnimationManager.getViewAnimation(this@ZView, AnimationTarget.backgroundColor)
            if (animation != null) {
                return animation.value as UIColor
            }
        } else {
            return _backgroundColor
        }
        return _backgroundColor
    }


    /**
     * Outside animation mode the color is stored as both the current and the last value, reported
     * to the configurator and copied into bgPaint. A redraw is requested only while the view has a
     * parent.
     */
    fun setBackgroundColor(backgroundColor: UIColor) {
        if (animationMode) {
            val animation = AnimationValue()
            animation.value = backgroundColor
            // The start value comes from getBackgroundColor, so a queued background target becomes
            // the start of the next background animation.
            animation.fromValue = getBackgroundColor()
            animation.viewForAnimation = this
            animation.animationTarget = AnimationTarget.backgroundColor
            animation.duration = ZView.duration
            animation.delay = ZView.delay
            animation.springWithDamping = ZView.springWithDamping
            animation.initialSpringVelocity = ZView.initialSpringVelocity
            synchronized(AnimationManager.syncObj) {
                animations.add(animation)
            }
        } else {
            _backgroundColor = backgroundColor
            lastBackgroundColor = backgroundColor
            if (viewColorsConfigurator != null) {
                viewColorsConfigurator!!.colorDidChanged(ColorType.backgroundColor, backgroundColor)
            }
            bgPaint.color = backgroundColor.toInt()
            if (parent != null) {
                invalidate()
            }
        }
    }

    /**
     * The frame, readable both as a property (which subclasses override) and through
     * getFrame/setFrame.
     */
    open var frame: CGRect
        get() = frameGet()
        set(value) = frameSet(value)

    /**
     * The JvmName annotations keep these two functions from clashing on the JVM with the accessors
     * generated for the frame property. Because they route through the overridable property, a
     * subclass override also applies to callers that use getFrame or setFrame.
     */
    @JvmName("frameValue")
    fun getFrame(): CGRect = frame

    @JvmName("frameChange")
    fun setFrame(frame: CGRect) {
        this.frame = frame
    }

    /**
     * Uses the same rule as getAlpha: in animation mode a queued frame animation's target takes
     * precedence over _frame.
     */
    private fun frameGet(): CGRect {
        if (animationMode) {
            val animation = AnimationManager.getViewAnimation(this@ZView, AnimationTarget.frame)
            if (animation != null) {
                return animation.value as CGRect
            }
        } else {
            return _frame
        }
        return _frame
    }

    /**
     * Outside animation mode it stores the frame, lastFrame and zero-origin bounds. Only when the
     * view has a parent does it measure and lay out at the frame's edges, as read back through
     * getFrame.
     */
    private fun frameSet(frame: CGRect) {
        if (animationMode) {
            // When a frame animation for this view is already queued, that same object is updated
            // rather than a new one created or queued again. Its start point is lastFrame, which a
            // non-animated setFrame or onAnimationFinished changes.
            var animation = AnimationManager.getViewAnimation(this@ZView, AnimationTarget.frame)
            if (animation == null) {
                animation = AnimationValue()
            }
            animation.value = frame
            animation.fromValue = lastFrame
            animation.viewForAnimation = this
            animation.animationTarget = AnimationTarget.frame
            animation.duration = ZView.duration
            animation.delay = ZView.delay
            animation.springWithDamping = ZView.springWithDamping
            animation.initialSpringVelocity = ZView.initialSpringVelocity
            synchronized(AnimationManager.syncObj) {
                // The contains check keeps a reused entry from being added to the shared list
                // twice.
                if (!animations.contains(animation)) animations.add(animation)
            }
        } else {
            _frame = frame
            lastFrame = frame
            _bounds = CGRect(0f, 0f, frame.width, frame.height)
            if (getSuperview() != null) {
                val measuredWidth = getFrame().width.toInt()
                val measuredHeight = getFrame().height.toInt()
                measure(measuredWidth, measuredHeight)
                layout(getFrame().minX.toInt(), getFrame().minY.toInt(), getFrame().maxX.toInt(), getFrame().maxY.toInt())
            }
        }
    }

    /**
     * The applied frame. While animation mode is on it changes only through onAnimationFinished or
     * prepareForAnimation.
     */
    private var _frame: CGRect = CGRect.RectZero
    /**
     * Start point for the next frame animation. It is set by a non-animated frame assignment and
     * by onAnimationFinished.
     */
    private var lastFrame: CGRect = CGRect.RectZero
    private var _backgroundColor: UIColor = UIColor()
    private var lastBackgroundColor: UIColor = UIColor()
    /**
     * Written by frameSet and prepareForAnimation. getBounds ignores it and recomputes from the
     * frame.
     */
    private var _bounds: CGRect = CGRect.RectZero
    /**
     * Built from getFrame, so in animation mode the bounds already have the size of a queued frame
     * target.
     */
    fun getBounds(): CGRect {
        return CGRect(0f, 0f, getFrame().width, getFrame().height)
    }

    var contentMode: UIViewContentMode = UIViewContentMode.center

    /**
     * A single shared Path is reused by clipChildren instead of a new one being allocated on every
     * call.
     */
    val clipPath: Path = Path()

    /**
     * This pair uses ViewGroup's clipChildren flag, which is separate from layer.masksToBounds
     * used by the clipsToBounds pair below.
     */
    fun getClipToBounds(): Boolean {
        return clipChildren
    }

    fun setClipToBounds(clipToBounds: Boolean) {
        this.clipChildren = clipToBounds
        // Every change of this flag also turns off clipToPadding.
        clipToPadding = false
        this.clipToBoundsFlag = clipToBounds
    }

    fun getClipsToBounds(): Boolean {
        return layer.masksToBounds
    }

    fun setClipsToBounds(clipsToBounds: Boolean) {
        layer.masksToBounds = clipsToBounds
    }

    /**
     * Asked in the order they were added, by onTouchEvent.
     */
    private var gestureRecognizers = ArrayList<ZGestureRecognizer>()

    fun addGestureRecognizer(g: ZGestureRecognizer) {
        gestureRecognizers.add(g)
    }

    fun removeGestureRecognizer(g: ZGestureRecognizer) {
        gestureRecognizers.remove(g)
    }

    /**
     * Does nothing when the parent is not a ViewGroup, including when there is no parent.
     */
    fun removeFromSuperview() {
        val parent = parent
        if (parent is ViewGroup) {
            (parent as ViewGroup).removeView(this)
        }
    }

    /**
     * init gives the layer a weak reference back to this view as its delegate, so the layer does
     * not keep the view from being collected.
     */
    var layer: ZLayer = ZLayer()

    val superview: View?
        @JvmName("superviewValue") get() = getSuperview()

    val bounds: CGRect
        @JvmName("boundsValue") get() = getBounds()

    var clipToBounds: Boolean
        @JvmName("clipToBoundsValue") get() = getClipToBounds()
        @JvmName("clipToBoundsChange") set(value) = setClipToBounds(value)

    var backgroundColor: UIColor
        @JvmName("backgroundColorValue") get() = getBackgroundColor()
        @JvmName("backgroundColorChange") set(value) = setBackgroundColor(value)

    /**
     * Returns null when the parent is only a ViewParent and not a View.
     */
    fun getSuperview(): View? {
        val parent = parent
        if (parent is View) {
            return parent
        }
        return null
    }

    var isUserInteractionEnabled: Boolean = true

    /**
     * Hiding uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space; an
     * INVISIBLE view reads as not hidden.
     */
    var isHidden: Boolean
        get() {
            return visibility == View.GONE
        }
        set(isHidden) {
            if (isHidden) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }
        }

    /**
     * Copies the event and moves its location into the rect's coordinates. For example, a touch at
     * (50, 40) with a rect origin of (10, 20) becomes (40, 20).
     */
    private fun createNewMotionEvent(rect: CGRect, event: MotionEvent): MotionEvent {
        val newEvent = MotionEvent.obtain(event)
        newEvent.setAction(event.getAction())
        newEvent.setLocation(event.getX() - rect.minX, event.getY() - rect.minY)
        return newEvent
    }

    /**
     * The frame's edges replace l, t, r and b for the superclass call. After layoutSubviews, each
     * ZView or ZAnimationView child is laid out again from its own frame, which replaces the
     * position FrameLayout just gave it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, _frame.minX.toInt(), _frame.minY.toInt(), _frame.minX.toInt() + _frame.width.toInt(), getFrame().minY.toInt() + getFrame().height.toInt())
        layoutSubviews()
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            (view as? ZView)?.layout()
            (view as? ZAnimationView)?.layout()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        didMoveToSuperview()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure specs are ignored. The measured size is always the frame size truncated to Int,
        // so a width of 99.7 gives 99. Children are measured against that size.
        val width = _frame.width.toInt()
        val height = _frame.height.toInt()
        setMeasuredDimension(width, height)
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }


    /**
     * Lays the view out at its frame edges, as read through getFrame.
     */
    fun layout() {
        layout(getFrame().left, getFrame().top, getFrame().right, getFrame().bottom)
    }

    /**
     * Passes the frame width and height as the two measure arguments; onMeasure ignores them and
     * sizes the view from _frame.
     */
    fun measure() {
        val measuredWidth = getFrame().width.toInt()
        val measuredHeight = getFrame().height.toInt()
        measure(measuredWidth, measuredHeight)
    }

    /**
     * The getter gives the frame's midpoint. For example, minX 10 and width 100 give x 60. The
     * setter keeps the size and moves the origin, so a center x of 60 with width 100 gives origin
     * x 10. The new frame then goes through setFrame.
     */
    var center: CGPoint
        get() = CGPoint((getFrame().width / 2 + getFrame().minX), (getFrame().height / 2 + getFrame().minY))
        set(center) {
            val newFrame = getFrame()
            newFrame.origin.x = center.x - getFrame().width / 2f
            newFrame.origin.y = center.y - getFrame().height / 2f
            setFrame(newFrame)
        }

    /**
     * The tint, border and shadow colors are stored and reported to the configurator, if there is
     * one, but no redraw is requested.
     */
    var tintColor: UIColor = UIColor()
        set(value) {
            field = value
            if (viewColorsConfigurator != null) {
                viewColorsConfigurator!!.colorDidChanged(ColorType.tintColor, value)
            }
        }

    var borderColor: UIColor = UIColor()
        set(value) {
            field = value
            if (viewColorsConfigurator != null) {
                viewColorsConfigurator!!.colorDidChanged(ColorType.borderColor, value)
            }
        }

    var shadowColor: UIColor = UIColor()
        set(value) {
            field = value
            if (viewColorsConfigurator != null) {
                viewColorsConfigurator!!.colorDidChanged(ColorType.shadowColor, value)
            }
        }

    /**
     * Unregisters the configurator from ColorsManger before clearing it, so a later create call
     * builds a new one.
     */
    fun deleteViewColorsConfiguratorIfNedded() {
        if (viewColorsConfigurator != null) {
            ColorsManger.removeViewColorConfigurator(viewColorsConfigurator!!)
            viewColorsConfigurator = null
        }
    }

    /**
     * Creates a configurator only when there is none, so repeated calls keep the same instance.
     */
    fun createViewColorsConfiguratorIfNedded() {
        if (viewColorsConfigurator == null) {
            viewColorsConfigurator = ViewColorsConfigurator(this)
        }
    }

    /**
     * setColorsWithColorModel does nothing here and runs first. The model's colorCompetition is
     * then invoked for the matching color type; other types are ignored.
     */
    fun setColorWithColorModel(colorModel: ColorModel) {
        setColorsWithColorModel(colorModel)
        when (colorModel.colorType) {
            ColorType.backgroundColor -> setBackgroundColor(colorModel.colorCompetition.invoke())
            ColorType.tintColor -> tintColor = colorModel.colorCompetition.invoke()
            ColorType.borderColor -> borderColor = colorModel.colorCompetition.invoke()
            ColorType.shadowColor -> shadowColor = colorModel.colorCompetition.invoke() as UIColor
            else -> {
            }
        }
    }

    fun setColorsWithColorModel(colorModel: ColorModel) {}

    /**
     * Recognizers are asked in order, and the first one that returns true ends the search with
     * true. If recognizers exist but none of them handles the event, the result is false with no
     * fallback. With no recognizers, FrameLayout's handling is used.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        if (gestureRecognizers.isNotEmpty()) {
            for (gestureRecognizer in gestureRecognizers) {
                val res = gestureRecognizer.onTouchEvent(event, this@ZView)
                if (res) {
                    return true
                }
            }
            return false
        } else {
            return super.onTouchEvent(event)
        }
    }

    /**
     * Changes a zero width or height to 1 in place, so 0 by 50 becomes 1 by 50. It then updates
     * the bounds and, when the view has a parent, measures and lays out at the changed frame.
     */
    fun prepareForAnimation() {
        val width = _frame.width
        val height = _frame.height
        _frame.size.width = if (width == 0f) 1f else width
        _frame.size.height = if (height == 0f) 1f else height
        _bounds = CGRect(0f, 0f, _frame.width, _frame.height)
        if (getSuperview() != null) {
            val measuredWidth = _frame.width.toInt()
            val measuredHeight = _frame.height.toInt()
            measure(measuredWidth, measuredHeight)
            layout(_frame.minX.toInt(), _frame.minY.toInt(), _frame.maxX.toInt(), _frame.maxY.toInt())
        }
    }

    /**
     * Writes the final value straight to the backing state rather than through the setters, so the
     * color configurator is not notified. It then removes the entry from the shared list.
     */
    fun onAnimationFinished(animation: AnimationValue) {
        when (animation.animationTarget) {
            AnimationTarget.frame -> { _frame = animation.value as CGRect; lastFrame = _frame }
            AnimationTarget.alpha -> super.setAlpha(animation.value as Float)
            AnimationTarget.backgroundColor -> _backgroundColor = animation.value as UIColor
            else -> {
            }
        }
        animations.remove(animation)
    }

    init {
        layer.delegate = WeakReference(this)
        createViewColorsConfiguratorIfNedded()
        // Every constructor clears the background paint and turns off layer masking.
        bgPaint.color = UIColor.clear.toInt()
        layer.masksToBounds = false
    }

    companion object {

        /**
         * Shared by every ZView. The setters append to it under AnimationManager.syncObj.
         */
        var animations: ArrayList<AnimationValue> = ArrayList()

        /**
         * A single global switch: while it is true, the frame, alpha and background setters on
         * every ZView queue animations instead of applying values.
         */
        var animationMode: Boolean = false

        /**
         * The timing values are copied into each AnimationValue when a setter runs, so later
         * changes do not affect new alpha or background entries already queued.
         */
        var delay: Long = 0

        var duration: Long = 0

        var springWithDamping: Float = 1f

        var initialSpringVelocity: Float = 1f

    }
}
