/*
 * Tracks one crop rectangle in image pixels and shows it on screen through a copy of the image
 * matrix. setup stores the matrix, the image bounds and the starting rectangle. A touch is first
 * passed to getHit, which returns a bit mask of the edges it grabbed, or MOVE. That mask and each
 * drag delta then go to handleMotion, which changes cropRect inside the image bounds and
 * invalidates the host view. draw and getHit both map cropRect to view pixels through drawRect, so
 * a change to the matrix moves the outline and the hit areas together.
 */
package com.zalrebex.project.screens.sms.gallery.imageedit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop rectangle drawn over an image: the part outside it is dimmed. The rectangle is kept in
 * image (bitmap) pixels and drawn through the image's matrix; it can be moved, or resized from an
 * edge, by drags given in view pixels.
 */
public class HighlightView {

    /**
     * The grow values are single bits so that getHit can OR them, e.g. a touch near the top-left
     * corner gives GROW_LEFT | GROW_TOP = 10; MOVE is used alone.
     */
    public static final int GROW_NONE = 0;
    public static final int MOVE = 1;
    public static final int GROW_LEFT = 2;
    public static final int GROW_RIGHT = 4;
    public static final int GROW_TOP = 8;
    public static final int GROW_BOTTOM = 16;
    /**
     * How far, in view pixels, a touch may fall from an edge and still grab it.
     */
    private static final float HYSTERESIS = 24f;
    /**
     * Smallest width or height, in image pixels, that an edge drag can leave.
     */
    private static final float MIN_SIZE = 25f;

    /**
     * Only used to request a redraw after each change.
     */
    private final View context;
    private final Matrix matrix = new Matrix();
    private final Paint outlinePaint = new Paint();
    private final Paint outsidePaint = new Paint();
    private Rect imageRect = new Rect();
    private RectF cropRect = new RectF();
    private boolean focused;

    public HighlightView(View context) {
        this.context = context;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAntiAlias(true);
        outsidePaint.setColor(0x88000000);
    }

    /**
     * The rectangles are copied, so later changes by the caller do not reach this object. A null
     * matrix keeps the one already held, which starts as identity. A null cropRect selects the
     * whole image.
     */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        if (m != null) {
            matrix.set(m);
        }
        this.imageRect = new Rect(imageRect);
        this.cropRect = cropRect != null ? new RectF(cropRect) : new RectF(imageRect);
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    public boolean hasFocus() {
        return focused;
    }

    /** The crop rectangle in image pixels. */
    public Rect getCropRect() {
        // The casts cut off the fractions, so a left edge of 10.7 becomes 10.
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    /**
     * Returns a new rectangle each call, so callers may change it without touching cropRect.
     */
    private RectF drawRect() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return r;
    }

    public void draw(Canvas canvas) {
        RectF r = drawRect();
        Path outside = new Path();
        // The full canvas is added clockwise and the crop counter-clockwise. Under Path's default
        // winding fill the two cancel inside the crop, so only the area around it is dimmed.
        outside.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), Path.Direction.CW);
        outside.addRect(r, Path.Direction.CCW);
        canvas.drawPath(outside, outsidePaint);
        canvas.drawRect(r, outlinePaint);
    }

    /** Which edges (or the inside) a touch at the view point (x, y) takes hold of. */
    public int getHit(float x, float y) {
        RectF r = drawRect();
        int edges = GROW_NONE;
        // The edge bands reach HYSTERESIS past each end, so a touch just beyond a corner still
        // grabs both edges meeting there.
        boolean vertical = y >= r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
        boolean horizontal = x >= r.left - HYSTERESIS && x < r.right + HYSTERESIS;
        // Example: crop drawn from left 100 and touch at x 110 inside the vertical band; |100 -
        // 110| = 10 < 24, so the left edge is grabbed. The bands overlap on a small crop, so one
        // touch can grab both opposite edges.
        if (Math.abs(r.left - x) < HYSTERESIS && vertical) edges |= GROW_LEFT;
        if (Math.abs(r.right - x) < HYSTERESIS && vertical) edges |= GROW_RIGHT;
        if (Math.abs(r.top - y) < HYSTERESIS && horizontal) edges |= GROW_TOP;
        if (Math.abs(r.bottom - y) < HYSTERESIS && horizontal) edges |= GROW_BOTTOM;
        // Inside the rectangle but away from every edge band means a move; anywhere else gives
        // GROW_NONE.
        if (edges == GROW_NONE && r.contains(x, y)) edges = MOVE;
        return edges;
    }

    /** Applies a drag of (dx, dy) view pixels to the edges that the hit named. */
    public void handleMotion(int edge, float dx, float dy) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Converts the view-pixel drag to image pixels with the x scale alone, used for both axes,
        // e.g. a scale of 2 turns a 40 px drag into 20. A zero scale is treated as 1 so the
        // division stays finite.
        float scale = values[Matrix.MSCALE_X] == 0 ? 1f : values[Matrix.MSCALE_X];
        dx /= scale;
        dy /= scale;
        if (edge == MOVE) {
            // Clamps the offset so the whole crop stays inside the image: with crop left 10 and
            // image left 0, a dx of -30 becomes max(-10, ...) = -10, so the crop stops at the
            // edge.
            dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
            dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
            cropRect.offset(dx, dy);
        } else {
            // Each grabbed edge moves by the drag but stays within the image and at least MIN_SIZE
            // from the opposite edge. With right at 200, a left edge dragged to 190 stops at 175.
            if ((edge & GROW_LEFT) != 0) cropRect.left = Math.max(imageRect.left, Math.min(cropRect.right - MIN_SIZE, cropRect.left + dx));
            if ((edge & GROW_RIGHT) != 0) cropRect.right = Math.min(imageRect.right, Math.max(cropRect.left + MIN_SIZE, cropRect.right + dx));
            if ((edge & GROW_TOP) != 0) cropRect.top = Math.max(imageRect.top, Math.min(cropRect.bottom - MIN_SIZE, cropRect.top + dy));
            if ((edge & GROW_BOTTOM) != 0) cropRect.bottom = Math.min(imageRect.bottom, Math.max(cropRect.top + MIN_SIZE, cropRect.bottom + dy));
        }
        context.invalidate();
    }
}
