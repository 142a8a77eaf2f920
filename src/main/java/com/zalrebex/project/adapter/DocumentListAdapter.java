/*
 * Binds a list of mixed entries to the platform's two-line rows. An AudioItem shows its title, or
 * its display name when the title is null, above its artist. Any other entry is cast to
 * ZangiFileInfo and shows its full name above its short formatted size. Each row's id is its
 * position.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.core.model.sms.ZangiFileInfo;
import com.zalrebex.project.items.AudioItem;

import java.util.List;

/**
 * Rows of the documents on the device (file name, and size under it) or of its music files
 * (title, and artist under it).
 */
public class DocumentListAdapter extends BaseAdapter {
    private final Context context;
    private final List<?> items;

    public DocumentListAdapter(Context context, List<?> items) {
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
        TextView text1 = row.findViewById(android.R.id.text1), text2 = row.findViewById(android.R.id.text2);
        Object item = items.get(position);
        // The type is checked row by row, so one list can mix audio items and files; an entry that
        // is neither fails the cast below with ClassCastException.
        if (item instanceof AudioItem) {
            AudioItem audio = (AudioItem) item;
            text1.setText(audio.getTitle() != null ? audio.getTitle() : audio.getDisplayName());
            text2.setText(audio.getArtist());
            return row;
        }
        ZangiFileInfo file = (ZangiFileInfo) item;
        text1.setText(file.getFullFileName());
        Long size = file.getFileSize();
        // A null size leaves the second line empty; otherwise Formatter writes the byte count in
        // short units for the device's locale.
        text2.setText(size == null ? "" : Formatter.formatShortFileSize(context, size));
        return row;
    }
}
