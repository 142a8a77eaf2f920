/*
 * Custom view that draws one call-control button: a 57dp square icon centred horizontally at the
 * top, with a caption below it. The icon rectangle is computed in onLayout from the current width
 * and applied in onDraw. Setting drawableId reloads the drawable and invalidates the view, so the
 * next draw shows the new icon.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

@SuppressLint("ViewConstructor")
class CallControllerTabItem(val mContext: Context, drawableId: Int, private val btnText: String) : View(mContext) {
    private var drawableSize = getDp(57)

    private var drawableRect: Rect? = null

    private var drawableIcon: Drawable? = null

    var p: Paint

    var drawableId: Int = 0
        get() {
            return field
        }
        set(value) {
            field = value
            drawableIcon = ContextCompat.getDrawable(mContext, value)
            this.invalidate()
        }

    /**
     * The paint is set up before drawableId is assigned, because that setter triggers a redraw.
     */
    init {
        p = Paint()
        p.color = ContextCompat.getColor(mContext, R.color.color_white)
        p.textSize = getDp(12).toFloat()
        this.drawableId = drawableId
    }

    private fun drawText(canvas: Canvas, text: String) {
        val textRect = Rect()
        p.getTextBounds(text, 0, text.length, textRect)

        val viewWidth = this.width
        // Text wider than the view starts at x 0 instead of a negative offset.
        val deltaX = if (textRect.width() < viewWidth) (viewWidth - textRect.width()) / 2 else 0
        // drawText takes a baseline; with a height of 76dp and text bounds 9dp tall, the baseline
        // sits at 76 - 9 + 7 = 74dp.
        val deltaY = (this.height - textRect.height() + getDp(7)).toFloat()
        canvas.drawText(text, deltaX.toFloat(), deltaY, p)
    }


    private fun getDrawableRect(): Rect {
        val rect = Rect()

        val viewWidth = this.width
        // With a 64dp-wide view the icon starts at (64 - 57) / 2 = 3.5dp, rounded down in pixels.
        val valLeft = (viewWidth - drawableSize) / 2

        rect.left = valLeft
        rect.top = 0
        rect.right = rect.left + drawableSize
        rect.bottom = rect.top + drawableSize
        return rect
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Before the first layout drawableRect is null, so the bounds fall back to an empty
        // 0,0,0,0 rectangle.
        drawableIcon?.setBounds(drawableRect?.left ?: 0, drawableRect?.top ?: 0, drawableRect?.right ?: 0, drawableRect?.bottom ?: 0)
        if (canvas == null || drawableIcon == null) {
            return
        }
        drawableIcon?.draw(canvas)
        drawText(canvas, btnText)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        this.drawableRect = getDrawableRect()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the size from each spec whatever its mode, so the parent's value is used as the
        // exact size.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        setMeasuredDimension(width, height)
    }
}
