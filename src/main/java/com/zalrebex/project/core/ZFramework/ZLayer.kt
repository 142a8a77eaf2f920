/*
 * Keeps a tree of drawable layers in which each layer holds its children in insertion order and a
 * weak link to its parent, and drawing walks that tree depth-first. Adding, removing and corner
 * changes ask the delegate view to redraw, while clipping is written straight onto that view's
 * clip flags.
 */
package com.zalrebex.project.core.ZFramework

import android.graphics.Canvas
import java.lang.ref.WeakReference

open class ZLayer() {
    var delegate: WeakReference<ZView>? = null
    var sublayers: ArrayList<ZLayer>? = null

    private var superLayer: WeakReference<ZLayer>? = null

    /**
     * This base version draws nothing itself. Each child is drawn after the ones added before it,
     * so later layers paint over earlier ones.
     */
    open fun onDraw(canvas: Canvas?) {
        sublayers?.forEach {
            it.onDraw(canvas)
        }
    }

    fun addSublayer(layer: ZLayer) {
        if (sublayers == null) {
            sublayers = ArrayList()
        }
        layer.superLayer = WeakReference(this)

        sublayers?.add(layer)

        delegate?.get()?.setNeedsDisplay()
    }

    private var _masksToBounds: Boolean? = null

    var masksToBounds: Boolean
        get() {
            // This reads the view's clipChildren rather than the cached value, so it reports false
            // whenever the delegate is missing or has been collected.
            return delegate?.get()?.clipChildren ?: false
        }
        set(masksToBounds) {
            if (_masksToBounds == null || _masksToBounds != masksToBounds) {
                delegate?.get()?.clipChildren = masksToBounds
                delegate?.get()?.clipToBounds = masksToBounds
                delegate?.get()?.clipToPadding = false
                _masksToBounds = masksToBounds
            }
        }

    var cornerRadius: Float = 0.0f
        set(value) {
            if (value == field) {
                return
            }
            field = value
            delegate?.get()?.setNeedsDisplay()
        }

    fun removeFromSuperlayer() {
        superLayer?.get()?.removeSublayer(this)
        superLayer = null
    }

    fun removeSublayer(layer: ZLayer) {
        if (sublayers == null) {
            return
        }
        sublayers?.remove(layer)
        delegate?.get()?.setNeedsDisplay()
    }
}
