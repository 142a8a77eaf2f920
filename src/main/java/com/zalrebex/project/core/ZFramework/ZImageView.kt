/*
 * Draws an optional UIImage centred in its frame, on top of ZView's own drawing. Assigning image
 * triggers invalidate. Setting frame or calling setImage recomputes the centred bounds, but
 * assigning image directly does not.
 */
package com.zalrebex.project.core.ZFramework

import android.content.Context
import android.graphics.Canvas

import com.zalrebex.project.core.gifs.CGRect

open class ZImageView : ZView {

    var image: UIImage? = null
        set(value) {
            field = value
            invalidate()
        }

    constructor(context: Context) : super(context)

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)

        // canvas!! throws if the framework passes a null canvas while an image is set.
        image?.draw(canvas!!)
    }

    override var frame: CGRect
        get() = super.frame
        set(value) {
            super.frame = value
            setImageBounds()
        }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        image?.draw(canvas!!)
    }

    fun setImageBounds() {
        val imageWidth = image?.size?.width ?: 0f
        val imageHeight = image?.size?.height ?: 0f
        // For a 100x60 frame and a 40x20 image, drawing starts at (30,20). With no image, the
        // offsets are half the frame.
        val startX = (frame.width - imageWidth) / 2
        val startY = (frame.height - imageHeight) / 2

        image?.setBounds(startX, startY, imageWidth, imageHeight)
    }

    constructor(frame: CGRect, context: Context) : super(frame, context)

    open fun setImage(resource: Int) {

        image = UIImage(resource, context)
        setImageBounds()

        setNeedsDisplay()
    }
}
