package com.zalrebex.project.screens.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;

/**
 * A section title row.
 */
public class SectionViewHolder extends RecyclerView.ViewHolder {
    public TextView sectionName;

    public SectionViewHolder(View v) {
        super(v);
        sectionName = v.findViewById(R.id.section_name);
    }
}
