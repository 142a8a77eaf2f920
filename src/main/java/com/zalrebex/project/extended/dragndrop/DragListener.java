package com.zalrebex.project.extended.dragndrop;

import android.view.View;
import android.widget.ListView;

/** Follows a row drag in a DragNDropListView: its start, each move, and its end. */
public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
