package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.items.AudioItem;

import java.util.List;

/**
 * Rows of the device's music files: title, and artist under it.
 */
public class AudioFileListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AudioItem> items;

    public AudioFileListAdapter(Context context, List<AudioItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        AudioItem item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle() != null ? item.getTitle() : item.getDisplayName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getArtist());
        return row;
    }
}
