/*
 * Detects the keyboard from measure passes: the tallest height seen is kept as the full height,
 * and each new height is compared with it. The listener is told only when the state changes, and
 * with no listener set nothing is tracked.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A layout that notices the soft keyboard: when it shrinks by more than 100 px the keyboard has
 * opened (delta holds by how much), when it grows back the keyboard has closed.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    /**
     * Public so callers can read the keyboard height after onSoftKeyboardShow; it is not reset on
     * hide.
     */
    public int delta;
    private boolean keyboardShown;
    private int fullHeight;
    private SoftKeyboardVisibilityChangeListener listener;

    public SoftKeyboardHandledLinearLayout(Context context) {
        super(context);
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Never lowered, so the comparison is always against the tallest height seen.
        fullHeight = Math.max(fullHeight, height);
        int shrink = fullHeight - height;
        if (listener != null) {
            // For example, a full height of 1800 and a measured 1000 give 800, above 100, so show
            // runs with delta 800; a later 1790 gives 10 and hide runs.
            if (!keyboardShown && shrink > 100) {
                keyboardShown = true;
                delta = shrink;
                listener.onSoftKeyboardShow();
            } else if (keyboardShown && shrink <= 100) {
                keyboardShown = false;
                listener.onSoftKeyboardHide();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
