/*
 * A RelativeLayout whose touch dispatch adds no behavior of its own.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class BackButtonLayout extends RelativeLayout {

    public BackButtonLayout(Context context) {
        super(context);
    }

    public BackButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BackButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the superclass result unchanged, so children and touch listeners receive events
     * exactly as in a plain RelativeLayout.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ev.getAction();
        return super.dispatchTouchEvent(ev);
    }
}
