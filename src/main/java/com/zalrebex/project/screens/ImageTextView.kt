/*
 * Draws a tappable icon button with a label onto a host view's canvas. It is not a View, so the
 * host must forward onMeasure, onLayout, onDraw and onTouchEvent to it. onMeasure builds the
 * label's StaticLayout and its widest line width. onLayout stores the frame and uses that width to
 * centre the label under the icon square. onDraw paints the background, the icon and, only in
 * switch mode, the label. While animating, onDraw shifts alpha by 15 per call. A press inside the
 * frame reports tag to a weakly held delegate.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import java.lang.ref.WeakReference
import java.text.Bidi

class ImageTextView(context: Context, text: CharSequence, drawable: Drawable?, backgroundDrawable: Drawable?, tag: ButtonsType, delegate: ImageTextViewDelegate) {
    var text: CharSequence = ""
    private var textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var layout: Layout? = null

    var textWidth: Int = 0
    private var textLeftMargin: Int = 0
    private var drawableLeftMargin: Int = 0
    var textTop: Int = 10.getDp()

    /**
     * Width of the background square, read from a dimension resource in init; both text centring
     * and drawable bounds use it.
     */
    private var drawablesSize: Int = 0
    var drawablePadding: Int = 0

    var width = 0
    var height = 0
    var isAnimation = false
    /**
     * Starts at 0, and onDraw applies alpha on every path, so both drawables draw fully
     * transparent unless a caller raises it.
     */
    var alpha = 0
    var isSwitchSelectedOrUnselectedMode = false
    var isCancelButton = false
    private var isRTL: Boolean = OrientationManager.isRtl()

    /**
     * Limits how far the label may extend to the left of the icon square when the text is wider
     * than the square.
     */
    private var textMaxPadding = 0
    var isBold: Boolean
        get() = this.textPaint.isFakeBoldText
        set(value) {
            this.textPaint.isFakeBoldText = value
        }

    var tag: ButtonsType = ButtonsType.CAMERA

    var textColor: Int
        get() = this.textPaint.color
        set(value) {
            this.textPaint.color = value
        }

    var textSize: Int
        get() = this.textPaint.textSize.toInt()
        set(value) {
            // The setter passes its value through getDp, while the getter returns the paint's size
            // unchanged, so reading textSize does not give back the number that was set.
            val size = value.getDp().toFloat()
            if (size == this.textPaint.textSize) {
                return
            }
            this.textPaint.textSize = size
        }

    var typeface: Typeface
        get() = this.textPaint.typeface
        set(value) {
            this.textPaint.typeface = value
        }

    var frame: Rect = Rect()

    var drawable: Drawable? = null
    var backgroundDrawable: Drawable? = null
    var delegate: WeakReference<ImageTextViewDelegate>? = null

    init {
        val resource = context.resources
        this.drawablesSize = resource.getDimensionPixelOffset(R.dimen.bottom_sheet_icons_background_size)
        // If resources are null the cap falls back to 0, which stops the label from starting left
        // of the square.
        this.textMaxPadding = context.resources?.getDimension(R.dimen.bottom_sheet_gallery_view_margin)?.toInt() ?: 0

        this.drawable = drawable
        this.backgroundDrawable = backgroundDrawable
        this.text = text
        this.textSize = 11
        this.textColor = ContextCompat.getColor(context, R.color.color_black)
        // Only a weak reference is kept, so the button does not keep its delegate alive.
        this.delegate = WeakReference(delegate)
        this.tag = tag
    }

    private fun createLayout(width: Int, alignment: Layout.Alignment) {
        try {
            // The paragraph direction comes from the first strong character. Text with a
            // right-to-left base always uses ALIGN_OPPOSITE, even when onMeasure asks for
            // ALIGN_CENTER.
            val bidi = Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
            if (bidi.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) {
                layout = StaticLayout(text, 0, text.length, textPaint, width, alignment, 1.0f, 0.0f, false)
            } else {
                layout = StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
            }
        } catch (e: Exception) {
            // After a failure no label is drawn, and onLayout centres as if the text had zero
            // width.
            layout = null
            textWidth = 0
        }
    }

    fun onDraw(canvas: Canvas) {
        var startLeft = frame.left + drawableLeftMargin

        // Each draw call changes alpha by one step of 15, so the host must keep invalidating to
        // animate. A fade from 255 takes 17 calls to reach 0, and a fade-in from 0 takes 17 calls
        // to reach 255.
        if (isAnimation) {
            if (!isSwitchSelectedOrUnselectedMode) {

                this.backgroundDrawable?.alpha = this.alpha

                this.drawable?.alpha = this.alpha

                if (this.alpha > 0) {
                    this.alpha -= 15
                }
            } else {

                this.backgroundDrawable?.alpha = this.alpha
                this.drawable?.alpha = this.alpha

                if (this.alpha < 255) {
                    this.alpha += 15
                }
            }
        } else {
            this.backgroundDrawable?.alpha = this.alpha
            this.drawable?.alpha = this.alpha
        }

        // The background fills drawablesSize horizontally and the whole frame height.
        this.backgroundDrawable?.setBounds(
            startLeft,
            frame.top!!,
            startLeft + drawablesSize,
            frame.bottom!!
        )
        this.backgroundDrawable?.draw(canvas)

        if (this.drawable != null) {
            // The icon is inset by drawablePadding on every side of the background square.
            this.drawable?.setBounds(
                startLeft + drawablePadding,
                frame.top!! + drawablePadding,
                (startLeft + drawablesSize - drawablePadding),
                frame.bottom!! - drawablePadding
            )
        }
        this.drawable?.draw(canvas)

        // save and restore keep the translation below from affecting the host's later drawing.
        canvas.save()

        if (this.isSwitchSelectedOrUnselectedMode) {

            if (this.isRTL && !isCancelButton) {
                // The label origin is textLeftMargin from the frame's left and textTop below the
                // icon's bottom. With no drawable, the vertical offset is measured from the canvas
                // top instead.
                canvas.translate(
                    frame.left!! + textLeftMargin + 0f,
                    (this.drawable?.bounds?.bottom?.toFloat() ?: 0f) + textTop
                )
            } else {
                canvas.translate(
                    frame.left!! + textLeftMargin + 0f,
                    (this.drawable?.bounds?.bottom?.toFloat() ?: 0f) + textTop
                )
            }
            layout?.draw(canvas)
        }

        canvas.restore()

    }

    fun onLayout(left: Int, top: Int, right: Int, bottom: Int) {
        frame.left = left
        frame.right = right
        frame.top = top
        frame.bottom = bottom

        // For example, with drawablesSize 48 and textWidth 30 the margin is 9. With textWidth 80
        // it is -16, which a textMaxPadding of 10 clamps to -10.
        textLeftMargin = ((drawablesSize - textWidth) / 2)
        if (textLeftMargin < -this.textMaxPadding) {
            textLeftMargin = -this.textMaxPadding
        }

    }

    fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the sizes are used; the measure modes are ignored.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        createLayout(width, Layout.Alignment.ALIGN_NORMAL)

        // textWidth becomes the widest line's width. The loop walks lines from last to first,
        // which does not change the maximum.
        textWidth = 0
        (layout?.lineCount ?: 0).let { linesCount ->

            for (a in 1..linesCount) {
                textWidth = Math.max(
                    textWidth,
                    layout!!.getLineWidth(layout!!.lineCount - a).toInt()
                )
            }

        }

        (layout?.lineCount?:0).let { linesCount ->
            if (linesCount > 1) {
                // With more than one line, the layout is rebuilt exactly as wide as the widest
                // line, so that lines are centred against each other.
                createLayout(this.textWidth, Layout.Alignment.ALIGN_CENTER)
            }
        }
        this.width = width
        this.height = height
    }

    fun onTouchEvent(motionEvent: MotionEvent?): Boolean {
        // Only ACTION_DOWN counts, and frame must be in the same coordinates as the event. The
        // strict comparisons leave the frame's edges untouched.
        when (motionEvent?.action) {
            MotionEvent.ACTION_DOWN -> {
                val x: Float = motionEvent!!.x
                val y: Float = motionEvent.y
                frame.run {
                    if (y > top!! && y < bottom!! && x > left!! && x < right!!) {

                        // True is returned even when the delegate has already been collected, so
                        // the press is consumed silently.
                        this@ImageTextView.delegate?.get()?.onImageTextViewTap(this@ImageTextView.tag)

                        return true
                    }
                }
            }
        }
        return false
    }

    enum class ButtonsType {
        CAMERA,
        GALLERY,
        LOCATION,
        FILE,
        CONTACT,
        CANCEL,
        PREVIEW,
        ORIGINAL_FILE,
        SEND
    }

}
