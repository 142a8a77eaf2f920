package com.zalrebex.project.extended.dragview;

import android.view.View;

import java.util.List;

/**
 * What a drag in the sticker order list carries: the dragged row, its item and the list it came
 * from.
 */
public class PassObject {
    private final View view;
    private final DragItem item;
    private final List<DragItem> srcList;

    public PassObject(View view, DragItem item, List<DragItem> srcList) {
        this.view = view;
        this.item = item;
        this.srcList = srcList;
    }

    public View getView() {
        return view;
    }

    public DragItem getItem() {
        return item;
    }

    public List<DragItem> getSrcList() {
        return srcList;
    }
}
