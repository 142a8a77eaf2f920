/*
 * Draws an ImageView through a rounded-rectangle clip whose radius and top/bottom shift are set
 * from outside, such as by ImageAnimation's update listeners. onSizeChanged keeps the clip rect
 * matched to the view size.
 */
package com.zalrebex.project.mediabrowser

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

@SuppressLint("AppCompatCustomView")
open class RoundImageView : ImageView {

    constructor(context:Context): super(context)
    constructor(context:Context, set: AttributeSet): super(context, set)
    constructor(context: Context, set: AttributeSet, def:Int): super(context, set, def)

    /**
     * width and height are still 0 during construction, so this rect is empty until onSizeChanged
     * replaces it.
     */
    private var bitmapRect = RectF(0F, 0F, width.toFloat(), height.toFloat())
    var cornerRadius: Float = 0F
    var topClip:Float = 0F
    var bottomClip:Float = 0F
    private val clipPath = Path()
    /**
     * The shift last added to translationY; it is subtracted on the next draw so only the
     * difference is applied.
     */
    private var appliedClipShift = 0F


    override fun onDraw(canvas: Canvas?) {
        clipPath.reset()
        clipPath.addRoundRect(bitmapRect, cornerRadius, cornerRadius, Path.Direction.CW)
        // The canvas moves by −(topClip − bottomClip) while translationY moves by the same amount
        // the other way.
        canvas?.translate(0F, -topClip + bottomClip)
        translationY = translationY + (topClip - bottomClip) - appliedClipShift
        appliedClipShift = topClip - bottomClip
        canvas?.clipPath(clipPath)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw:Int, oldh:Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bitmapRect = RectF(0F, 0F, w.toFloat(), h.toFloat())
    }
}
