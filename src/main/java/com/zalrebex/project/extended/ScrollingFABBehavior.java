/*
 * Attached to a floating button inside a CoordinatorLayout, it asks for vertical nested scrolls
 * and passes the scrolled distance to hideShow, which animates the button down and out or back in.
 * hideShow is static, so list code can also call it directly.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Slides the floating button out of sight while the list scrolls down and back in when it
 * scrolls up.
 */
public class ScrollingFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    /**
     * This constructor lets a layout file name the behaviour.
     */
    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** dy above 0 (scrolling down) hides the button, anything else shows it. */
    public static void hideShow(FloatingActionButton fab, int dy) {
        if (fab == null) {
            return;
        }
        float target = 0f;
        if (dy > 0) {
            // The margin is only known for CoordinatorLayout params; other params count as no
            // margin.
            CoordinatorLayout.LayoutParams params = fab.getLayoutParams() instanceof CoordinatorLayout.LayoutParams
                    ? (CoordinatorLayout.LayoutParams) fab.getLayoutParams() : null;
            // Height plus bottom margin puts the button just below its place; a 56 px button with
            // a 16 px margin moves 72 px.
            target = fab.getHeight() + (params != null ? params.bottomMargin : 0);
        }
        fab.animate().translationY(target).setDuration(200).start();
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Only vertical scrolls are followed.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
        // Uses the consumed distance, so a list at its end that takes no scroll gives 0 and brings
        // the button back.
        hideShow(child, dyConsumed);
    }
}
