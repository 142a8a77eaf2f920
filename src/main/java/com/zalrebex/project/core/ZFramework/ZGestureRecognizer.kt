/*
 * Turns MotionEvents passed in by a view into gesture states and callbacks. Each onTouchEvent
 * stores the view weakly and the touch point, sets state from the action, then calls the matching
 * open touches hook. By default every hook invokes the optional eventBlock with this recognizer,
 * so callers can either subclass or pass a lambda. location maps the last stored point using the
 * window positions of a given view and the recorded view.
 */
package com.zalrebex.project.core.ZFramework

import android.view.MotionEvent
import android.view.View

import com.zalrebex.project.core.gifs.CGPoint

import java.lang.ref.WeakReference

open class ZGestureRecognizer() {

    var gestureView: WeakReference<View>? = null
    var state: ZGestureRecognizerState = ZGestureRecognizerState.possible
    private var point: CGPoint = CGPoint(0f, 0f)

    var isEnabled: Boolean = true

    private fun getViewTouchPoint(parentView: View, point: CGPoint): CGPoint {
        val parent =
            parentView.parent as? View ?: return point
        val newPoint = CGPoint(point.x + parentView.left, point.y + parentView.top)
        return getViewTouchPoint(parent, newPoint)
    }

    /**
     * With no view, the raw point is returned. Otherwise the result is point plus the recorded
     * view's window origin minus this view's origin: recorded view at (100,200), view at (40,50)
     * and point (10,10) give (70,160). If the recorded view is gone, its origin stays (0,0).
     */
    fun location(view: View?): CGPoint {
        view ?: return point

        val location = IntArray(2)
        view.getLocationInWindow(location)
        val viewPoint = CGPoint(location[0].toFloat(), location[1].toFloat())

        val parentLocation = IntArray(2)
        gestureView?.get()?.getLocationInWindow(parentLocation)
        val parentPoint = CGPoint(parentLocation[0].toFloat(), parentLocation[1].toFloat())

        val newPoint = CGPoint(0f, 0f)
        newPoint.x = (parentPoint.x - viewPoint.x) + point.x
        newPoint.y = (parentPoint.y - viewPoint.y) + point.y
        return newPoint
    }

    fun onTouchEvent(event: MotionEvent?, view: View): Boolean {
        if (event == null || !isEnabled) return false

        // Replaced on every event, so location always uses the most recent view; the weak
        // reference does not keep the view alive.
        gestureView = WeakReference(view)
        point = CGPoint(event.x, event.y)

        // The whole action is compared rather than the masked action, so pointer down or up events
        // with index bits match no branch and return false.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                state = ZGestureRecognizerState.began
                touchesBegan(point)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                state = ZGestureRecognizerState.changed
                touchesMoved(point)
                return true
            }
            MotionEvent.ACTION_UP -> {
                state = ZGestureRecognizerState.ended
                touchesEnded()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                state = ZGestureRecognizerState.cancelled
                touchesCancel()
                return true
            }
            MotionEvent.ACTION_OUTSIDE -> {
                state = ZGestureRecognizerState.possible
                touchesOutSide()
                // Runs the hook but reports the event as not consumed.
                return false
            }
        }
        return false
    }


    /**
     * Set only by the secondary constructor. With the primary constructor the hooks do nothing
     * unless overridden.
     */
    private var eventBlock: ((ZGestureRecognizer) -> Unit)? = null

    constructor(eventBlock: (ZGestureRecognizer) -> Unit) : this() {
        this.eventBlock = eventBlock
    }

    open fun touchesCancel() {
        eventBlock?.invoke(this)
    }

    open fun touchesEnded() {
        eventBlock?.invoke(this)
    }

    open fun touchesMoved(point: CGPoint) {
        eventBlock?.invoke(this)
    }

    open fun touchesBegan(point: CGPoint) {
        eventBlock?.invoke(this)
    }

    open fun touchesOutSide() {
        eventBlock?.invoke(this)
    }
}
