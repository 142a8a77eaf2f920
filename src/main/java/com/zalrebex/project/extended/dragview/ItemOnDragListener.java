package com.zalrebex.project.extended.dragview;

import android.view.DragEvent;
import android.view.View;

/**
 * Drag events over a row of the sticker order list: the row takes the drag so that a drop can
 * land on the list under it.
 */
public class ItemOnDragListener implements View.OnDragListener {
    private final DragItem item;

    public ItemOnDragListener(DragItem item) {
        this.item = item;
    }

    public DragItem getItem() {
        return item;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return true;
    }
}
