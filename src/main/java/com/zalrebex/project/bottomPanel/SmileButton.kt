/*
 * A button that is not a View: a host that owns the canvas and the touch stream drives it. The
 * host sets frame through layout or onLayout, calls onDraw to paint the current drawable inside
 * frame, and forwards touches to onTouchEvent. A DOWN inside frame reports the current tag to the
 * delegate. Assigning tag swaps the drawable and its horizontal shift.
 */
package com.zalrebex.project.bottomPanel

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager
import java.lang.ref.WeakReference

class SmileButton {
    var tag : SmileTag = SmileTag.SMILE
    set(value) {
        field = value
        var drawable : Drawable? = null
        when(value) {
            SmileTag.KEYBOARD -> {
                drawableRightLeftPadding = getDp(5)
                drawable = DrawableManager.openKeyBoardDrawable
            }
            SmileTag.SMILE -> {
                drawableRightLeftPadding = 0
                drawable = DrawableManager.emotionsButtonDrawable
            }
            SmileTag.NONE -> {
                drawableRightLeftPadding = 0
            }
            SmileTag.CLEAR -> {
                drawableRightLeftPadding = 0
                drawable = DrawableManager.clearGifButton
            }
        }
        this@SmileButton.drawable = drawable
    }

    /**
     * A weak reference, so once the delegate is collected, touches are still consumed but no one
     * is notified.
     */
    var delegate: WeakReference<SmileButtonDelegate>? = null
    private var drawableRightLeftPadding = 0
    var frame = Rect()
    var drawable: Drawable? = DrawableManager.emotionsButtonDrawable

    fun layout(rect: Rect) {
        onLayout(rect.left, rect.top, rect.right, rect.bottom)
    }

    fun onDraw(canvas: Canvas) {
        // Both edges are reduced by the same padding, so the drawable moves left and keeps its
        // width.
        drawable?.setBounds(frame.left - drawableRightLeftPadding, frame.top, frame.right - drawableRightLeftPadding, frame.bottom)
        drawable?.draw(canvas)
    }

    fun onLayout(left: Int, top: Int, right: Int, bottom: Int) {
        this.frame.left = left
        this.frame.right = right
        this.frame.top = top
        this.frame.bottom = bottom
    }

    fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            // Edges are inclusive, so a touch exactly on the border counts as a hit.
            if (frame.left <= event.x && frame.right >= event.x && frame.top <= event.y && frame.bottom >= event.y) {
                delegate?.get()?.onSmileButtonClick(tag)
                return true
            }
        }
        // MOVE, UP and any DOWN outside frame return false, leaving the event to the host.
        return false
    }

}
