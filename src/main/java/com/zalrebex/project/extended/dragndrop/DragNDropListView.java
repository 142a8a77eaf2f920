/*
 * Lets the user reorder rows by dragging a snapshot of a row. A long press, caught by the gesture
 * detector, copies the pressed row into a bitmap and stores its adapter position in startPosition.
 * While startPosition holds a position, the list takes every touch. Each move updates dragY and
 * redraws, and dispatchDraw paints the bitmap under the finger. On ACTION_UP, stopDrag turns the
 * point under the finger into an adapter position and passes both positions to
 * DropListener.onDrop. ACTION_CANCEL ends the drag without a drop. startPosition, dragView and
 * dragBitmap are set together in startDrag and cleared together in stopDrag.
 */
package com.zalrebex.project.extended.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be reordered: a long press lifts the row, a copy of it follows the finger,
 * and on release the DropListener gets the row's position and the one under the finger.
 */
public class DragNDropListView extends ListView {
    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    /**
     * INVALID_POSITION here means no drag is running; both touch handlers branch on it.
     */
    private int startPosition = INVALID_POSITION;
    private View dragView;
    private Bitmap dragBitmap;
    private int dragY;
    /**
     * This is the distance from the row's top to the finger at the press, so the copy keeps the
     * same grip. For example, a press at y=130 on a row whose top is 100 gives 30, and the finger
     * at 200 then draws the copy at 170.
     */
    private int dragOffset;

    private final GestureDetector gestureDetector;

    public DragNDropListView(Context context) {
        this(context, null);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag((int) e.getX(), (int) e.getY());
            }
        });
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Turns a ListView position into an adapter item index by removing the headers: with one
     * header, list position 3 becomes item 2. INVALID_POSITION passes through unchanged.
     */
    private int adapterPosition(int listPosition) {
        return listPosition == INVALID_POSITION ? INVALID_POSITION : listPosition - getHeaderViewsCount();
    }

    private void startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        int item = adapterPosition(position);
        // Ignores presses on a header (negative item), on a footer (at or past the number of
        // content rows) and presses made with no adapter set.
        if (item < 0 || getAdapter() == null || item >= getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
            return;
        }
        // getChildAt counts only the visible children, so the first visible position is subtracted
        // from the list position.
        dragView = getChildAt(position - getFirstVisiblePosition());
        if (dragView == null) {
            return;
        }
        startPosition = item;
        dragOffset = y - dragView.getTop();
        dragY = y;
        // createBitmap throws on a zero width or height, so a row not yet laid out still gets a
        // 1x1 bitmap.
        dragBitmap = Bitmap.createBitmap(Math.max(1, dragView.getWidth()), Math.max(1, dragView.getHeight()), Bitmap.Config.ARGB_8888);
        dragView.draw(new Canvas(dragBitmap));
        if (dragListener != null) {
            dragListener.onStartDrag(dragView);
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag has started, every event stays with the list, so the rows and any scrolling
        // never see the moves.
        return startPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event reaches the detector, including those before a drag exists, because the long
        // press that starts the drag is found there.
        gestureDetector.onTouchEvent(ev);
        if (startPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragY = y;
                if (dragListener != null) {
                    dragListener.onDrag(x, y, this);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An x of -1 marks a cancel, and stopDrag makes no drop when x is negative.
                stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP ? x : -1, y);
                break;
            default:
                break;
        }
        return true;
    }

    private void stopDrag(int x, int y) {
        // The drag state is copied and then cleared before any listener runs, so the list is
        // already idle when onStopDrag and onDrop are called.
        int from = startPosition;
        View view = dragView;
        startPosition = INVALID_POSITION;
        dragView = null;
        dragBitmap = null;
        if (dragListener != null && view != null) {
            dragListener.onStopDrag(view);
        }
        if (x >= 0 && dropListener != null) {
            int to = adapterPosition(pointToPosition(x, y));
            // pointToPosition gives INVALID_POSITION on dividers, padding and gaps, so the first
            // visible child whose bottom lies below y is used instead.
            if (to == INVALID_POSITION && y >= 0 && y < getHeight()) {
                // Between rows, in the padding or beside a row: take the row at this height.
                for (int i = 0; i < getChildCount(); i++) {
                    if (y < getChildAt(i).getBottom()) {
                        to = adapterPosition(getFirstVisiblePosition() + i);
                        break;
                    }
                }
            }
            // With 5 items, 1 header and no footers, getCount is 6, so a drop below the list gives
            // 5, one past the last index.
            if (to == INVALID_POSITION) {
                // Above the first row or below the last one.
                to = y < 0 ? 0 : getCount() - getHeaderViewsCount();
            }
            // A drop on the row's own place, or a negative position such as a header, reports
            // nothing.
            if (to >= 0 && to != from) {
                dropListener.onDrop(from, to);
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first so that the dragged copy lies on top of them.
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffset, null);
        }
    }
}
