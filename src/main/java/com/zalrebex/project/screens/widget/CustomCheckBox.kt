/*
 * Draws one of the DrawableManager check-box bitmaps at the top-left corner of a fixed square
 * view. Assigning isCheked picks the bitmap and requests a redraw.
 */
package com.zalrebex.project.screens.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager

open class CustomCheckBox(context: Context?) : View(context) {
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var checkBoxDrawable: Bitmap? = null
    var hasBackGround:Boolean = false
    var isCheked = false
        set(value) {
            if(hasBackGround) {
                checkBoxDrawable = DrawableManager.checkBoxEnabled
            } else {
                checkBoxDrawable = if (value) DrawableManager.checkBoxChecked else DrawableManager.checkBoxUnChecked
            }
            field = value
            invalidate()
        }
    var widthHeight = getDp(25)

    override fun onDraw(canvas: Canvas?) {
        if(checkBoxDrawable != null && canvas != null) {
            canvas.drawBitmap(checkBoxDrawable!!, 0f, 0f, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure specs are ignored; the view is always widthHeight by widthHeight.
        setMeasuredDimension(widthHeight, widthHeight)
    }
}
