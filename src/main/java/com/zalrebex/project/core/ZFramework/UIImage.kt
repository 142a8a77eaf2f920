/*
 * Wraps a drawable loaded from a resource id. It tries AppCompatResources first and falls back to
 * ContextCompat, and the drawable stays null if both throw. size reports the intrinsic dimensions,
 * or 0 when there is no drawable. Setting bounds pushes the rect onto the drawable, and so does
 * draw when it is given a point.
 */
package com.zalrebex.project.core.ZFramework

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.gifs.CGSize

class UIImage(drawableId: Int, context: Context? = null) {
    private var drawable: Drawable? = null
    var resourceId: Int = -1

    init {
        resourceId = drawableId
        drawable = getDrawable(drawableId, context)
    }

    private fun getDrawable(id: Int, ctx: Context?): Drawable? {
        val d = try {
            // A null context falls back to MainApplication.getMainContext().
            AppCompatResources.getDrawable(ctx ?: MainApplication.getMainContext(), id)
        } catch (e: Exception) {
            try {
                ContextCompat.getDrawable(ctx ?: MainApplication.getMainContext(), id)
            } catch (e1: Exception) {
                null
            }
        }

        return d
    }

    fun draw(canvas: Canvas?, point: CGPoint? = null) {
        if (canvas == null) return

        if (point != null) {
            // For example, point (10, 20) with a 24×24 intrinsic size gives the rect (10, 20, 24,
            // 24). The bounds property keeps its earlier value.
            val rect = CGRect(point.x, point.y, size.width, size.height)
                drawable?.bounds = rect.toRect()

        }

        drawable?.draw(canvas)
    }

    val size: CGSize
        get() {
            return CGSize(drawable?.intrinsicWidth?.toFloat() ?: 0f, drawable?.intrinsicHeight?.toFloat() ?: 0f)
        }

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        bounds = CGRect(x, y, width, height)
    }

     var bounds: CGRect = CGRect()
         set(value) {
             field = value
             drawable?.bounds = value.toRect()
         }
}
