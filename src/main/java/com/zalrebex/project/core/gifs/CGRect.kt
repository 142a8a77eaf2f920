/*
 * A mutable float rectangle made of an origin point and a size, convertible to and from the
 * Android Rect and RectF. The left, top, right and bottom properties expose integer edges
 * truncated from the floats; their setters change either the origin or the size. Equality compares
 * the four float values.
 */
package com.zalrebex.project.core.gifs

import android.graphics.Rect
import android.graphics.RectF

import java.io.Serializable

class CGRect : Serializable {
    /**
     * Each read of CGSizeZero and CGPoinZero gives a new instance, so the setters below never
     * change a shared zero.
     */
    var size = CGSize.CGSizeZero
    var origin = CGPoint.CGPoinZero

    val width: Float
        get() = size.width

    val height: Float
        get() = size.height

    // Setting left or top moves the origin and keeps the size
    var left: Int
        get() = minX.toInt()
        set(value) {
            origin.x = value.toFloat()
        }

    var top: Int
        get() = minY.toInt()
        set(value) {
            origin.y = value.toFloat()
        }

    // Setting right or bottom resizes the rect and keeps the origin
    var right: Int
        get() = (minX + width).toInt()
        set(value) {
            // Example: with origin x 10, setting right to 50 gives width 40; a value left of the
            // origin gives a negative width.
            size.width = value - minX
        }

    var bottom: Int
        get() = (minY + height).toInt()
        set(value) {
            size.height = value - minY
        }

    val minX: Float
        get() = origin.x

    val minY: Float
        get() = origin.y

    val maxX: Float
        get() = origin.x + size.width

    val maxY: Float
        get() = origin.y + size.height

    constructor()

    constructor(cx: Float, cy: Float, cWidth: Float, cHeight: Float) {
        size = CGSize(cWidth, cHeight)
        origin = CGPoint(cx, cy)
    }

    constructor(r: Rect) {
        // The size comes from the Rect's edges: Rect(2, 3, 10, 8) gives origin (2, 3) and size 8
        // by 5.
        val w = r.right - r.left
        val h = r.bottom - r.top

        size = CGSize(w.toFloat(), h.toFloat())
        origin = CGPoint(r.left.toFloat(), r.top.toFloat())
    }

    fun contains(point: CGPoint): Boolean {
        // Edges count as inside, so a point on maxX or maxY is contained.
        return point.x >= origin.x && point.x <= origin.x + size.width &&
                point.y >= origin.y && point.y <= origin.y + size.height
    }

    fun copy(): CGRect {
        // Builds a new size and origin, so the copy shares no mutable parts with this rect.
        return CGRect(minX, minY, width, height)
    }

    fun toRect(): Rect {
        // Each edge is truncated toward zero, so 1.9 becomes 1 and the Rect can differ from the
        // float rect by under one unit per edge.
        return Rect(left, top, right, bottom)
    }

    fun toRectF(): RectF {
        return RectF(minX, minY, minX + width, minY + height)
    }

    override fun equals(other: Any?): Boolean {
        if (other is CGRect) {
            val cgRect = other as CGRect?
            if (minX != cgRect!!.minX)
                return false
            if (minY != cgRect.minY)
                return false
            if (width != cgRect.width)
                return false
            return if (height != cgRect.height) false else true
        }
        return false
    }

    override fun toString(): String {
        return "x = $minX, y = $minY, width = $width, height = $height"
    }

    companion object {
        val RectZero: CGRect
            get() = CGRect(0f, 0f, 0f, 0f)
    }

}
