package com.zalrebex.project.adapter;

import android.view.View;

/** Row click callbacks of BaseRecyclerViewAdapter, with the bound position. */
public interface RecyclerViewListener {
    interface OnItemClickListener {
        void OnItemClick(View view, int position);
    }

    interface OnItemLongClickListener {
        void OnItemLongClick(View view, int position);
    }
}
