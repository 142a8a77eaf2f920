/*
 * Draws a single bitmap, decoded once when the view is built, centred in whatever bounds the view
 * is given. viewWidth and viewHeight report that bitmap's pixel size, or 0 when decoding returned
 * null.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R

class CheckIconView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()
    /**
     * The bitmap is decoded through MainApplication.mainContext's resources, not this view's
     * context, and is never reloaded afterwards.
     */
    private var bitmap: Bitmap? = BitmapFactory.decodeResource(
        MainApplication.mainContext.resources,
        R.drawable.roaming_set
    )
    val viewWidth: Int
        get() = if (null != bitmap) {
            bitmap!!.width
        } else {
            0
        }
    val viewHeight: Int
        get() = if (null != bitmap) {
            bitmap!!.height
        } else {
            0
        }

    override fun onDraw(canvas: Canvas?) {
        // Each offset is half the view size minus half the bitmap size. For example, a view 100
        // wide with a bitmap 40 wide draws from left = 50 - 20 = 30.
        canvas?.drawBitmap(
            (bitmap)!!,
            width / 2f - viewWidth / 2f,
            height / 2f - viewHeight / 2f,
            paint
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        rectF.left = left.toFloat()
        rectF.top = top.toFloat()
        rectF.right = right.toFloat()
        rectF.bottom = bottom.toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
