/*
 * Draws an arc whose length follows progress, and setProgress moves progress to its target with a
 * 300 ms ValueAnimator that redraws on each frame. Only one animation runs at a time: a new target
 * or stopAnimation cancels the current one, and a cancelled animation does not notify. Listeners
 * added through addListener get the final value when an animation completes.
 */
package com.zalrebex.project.extended.circularprogressbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalrebex.project.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100). A new progress is
 * reached by a short animation, after which the listeners hear of it.
 */
public class CircularProgressBar extends View {
    private static final long ANIMATION_DURATION = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final List<CircularProgressBarAdapter> listeners = new ArrayList<>();
    private float progress;
    private ValueAnimator animator;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = Color.WHITE;
        // Defaults are white and 3 dp thick, replaced by layout attributes when given.
        float thickness = 3 * getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar);
            color = a.getColor(R.styleable.CircularProgressBar_cpb_color, color);
            thickness = a.getDimension(R.styleable.CircularProgressBar_cpb_thickness, thickness);
            // A progress from attributes is shown at once, without animation.
            progress = a.getFloat(R.styleable.CircularProgressBar_cpb_progress, 0f);
            a.recycle();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(thickness);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float target) {
        stopAnimation();
        // Clamped to 0..100; for example, from 40 a target of 150 animates from 40 to 100 and
        // listeners get 100.
        final float end = Math.max(0f, Math.min(100f, target));
        // Starts from the current value, so a new target mid-animation goes on from where the ring
        // is.
        animator = ValueAnimator.ofFloat(progress, end);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            progress = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Cancelling an Animator also ends it, so onAnimationEnd runs after a cancel; this
            // flag keeps that case silent.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // Iterates a copy so a listener may add or remove listeners during the call.
                    for (CircularProgressBarAdapter listener : new ArrayList<>(listeners)) {
                        listener.onProgressUpdateEnd(end);
                    }
                }
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void addListener(CircularProgressBarAdapter listener) {
        listeners.add(listener);
    }

    public void removeListener(CircularProgressBarAdapter listener) {
        listeners.remove(listener);
    }

    public List<CircularProgressBarAdapter> getListeners() {
        // Returns the live list, so changes through it affect who is notified.
        return listeners;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke so the stroke stays inside the view.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Starts at the top; a progress of 25 sweeps 90 degrees clockwise.
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, paint);
    }
}
