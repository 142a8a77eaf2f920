/*
 * Draws a filled circle, grey when idle and red while recording, and while recording a ring that
 * grows clockwise from the top. startRecord starts an endless animator whose value becomes the
 * ring's sweep, and stopRecord cancels it and empties the ring. setButtonAlpha fades the whole
 * button, and touch handling is only passed on through setTouchListener.
 */
package com.zalrebex.project.extended;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round record button of the voice recorder: red while recording, with a ring that goes
 * round once a minute. Its touches go to the listener that the recorder sets.
 */
public class ProgressRecorder extends View {
    /**
     * One full turn of the ring, after which it starts again from empty.
     */
    private static final long ROUND_MS = 60_000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean record;
    private float sweep;
    private int buttonAlpha = 255;
    private ValueAnimator animator;

    public ProgressRecorder(Context context) {
        this(context, null);
    }

    public ProgressRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // At least 72 dp each way, used by onMeasure.
        setMinimumWidth((int) (72 * getResources().getDisplayMetrics().density));
        setMinimumHeight((int) (72 * getResources().getDisplayMetrics().density));
    }

    public boolean isRecord() {
        return record;
    }

    public void startRecord() {
        record = true;
        animator = ValueAnimator.ofFloat(0f, 360f).setDuration(ROUND_MS);
        // Repeats forever, so the ring restarts at 0 each minute until stopRecord.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            sweep = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopRecord() {
        record = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Reset so the next start draws from an empty ring.
        sweep = 0f;
        invalidate();
    }

    public void setButtonAlpha(int alpha) {
        buttonAlpha = alpha;
        invalidate();
    }

    /** Redraws the button while the finger moves over it. */
    public void moveStateDrawing() {
        invalidate();
    }

    public void setTouchListener(OnTouchListener listener) {
        setOnTouchListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize takes the 72 dp minimum unless the parent's spec forces or caps the size.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is 1/16 of the width; at 160 px the stroke is 10, the radius 70 and the fill
        // radius 60, so the ring (65 to 75) stays clear of the fill and inside the 80 px half
        // width.
        float stroke = getWidth() / 16f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(record ? Color.RED : Color.GRAY);
        // Set after the colour, because setColor also sets alpha and would undo the fade; the ring
        // keeps this alpha too.
        paint.setAlpha(buttonAlpha);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - stroke, paint);
        if (record) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
            // Starts at -90 degrees, which is the top, and sweeps clockwise.
            canvas.drawArc(oval, -90f, sweep, false, paint);
        }
    }
}
