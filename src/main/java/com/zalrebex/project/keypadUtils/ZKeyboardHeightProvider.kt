/*
 * Finds the soft keyboard's height with a zero-width, full-height popup that resizes with the
 * keyboard. Each global layout of the popup's view runs handleLayout. handleLayout takes the
 * screen height minus the bottom of the visible frame and passes the result to the observer only
 * when it has changed. start must be called after the parent view is attached. close stops the
 * reports and dismisses the popup.
 */
package com.zalrebex.project.keypadUtils

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Measures the soft keyboard: an invisible, full-height popup that resizes with the keyboard sits
 * over the parent view, and the part of the screen below its visible frame is the keyboard.
 */
class ZKeyboardHeightProvider(private val activity: Activity?, private val parentView: View?) : PopupWindow(activity) {
    private val popupView: View = View(activity)
    private var observer: ZKeyboardHeightObserver? = null
    /**
     * Starts at -1 so that the first layout is always reported, even a height of 0.
     */
    private var lastHeight = -1

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { handleLayout() }

    init {
        contentView = popupView
        // Adjust-resize makes the popup's window shrink when the keyboard opens, which is what
        // moves the visible frame's bottom.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        // A zero width keeps the popup from covering anything, while the full height lets its
        // frame follow the keyboard.
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(0))
        popupView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /** Shows the popup; call once the parent view is attached. */
    fun start() {
        val parent = parentView ?: return
        // Before the parent is attached its window token is null and showAtLocation would fail, so
        // the call is skipped until a later start.
        if (!isShowing && parent.windowToken != null) {
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    fun close() {
        // The observer is cleared and the listener removed before dismissing, so no report arrives
        // after close.
        observer = null
        popupView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        dismiss()
    }

    fun setKeyboardHeightObserver(observer: ZKeyboardHeightObserver?) {
        this.observer = observer
    }

    private fun handleLayout() {
        val activity = activity ?: return
        val visible = Rect()
        popupView.getWindowVisibleDisplayFrame(visible)
        val screenHeight = activity.resources.displayMetrics.heightPixels
        // A screen height of 2000 with the frame ending at 1200 gives 800. A frame that reaches
        // past heightPixels gives a negative value, which is clamped to 0.
        val keyboardHeight = Math.max(0, screenHeight - visible.bottom)
        if (keyboardHeight != lastHeight) {
            lastHeight = keyboardHeight
            observer?.onKeyboardHeightChanged(keyboardHeight, activity.resources.configuration.orientation)
        }
    }
}
