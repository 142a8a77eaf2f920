/*
 * Keeps a reference to a ListView and, when that list has no parent yet, adds it as a child that
 * fills this layout.
 */
package com.zalrebex.project.extended.dragview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The drop area of the sticker order list, holding the list it drops into.
 */
public class LinearLayoutListView extends LinearLayout {
    private ListView listView;

    public LinearLayoutListView(Context context) {
        super(context);
    }

    public LinearLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
        // A view that already has a parent cannot be added again, so such a list is only
        // remembered, not moved.
        if (listView.getParent() == null) {
            addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
