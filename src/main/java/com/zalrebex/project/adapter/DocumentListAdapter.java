package com.zalrebex.project.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.core.model.sms.ZangiFileInfo;

import java.util.List;

/**
 * Rows of the documents on the device: file name, and size under it.
 */
public class DocumentListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ZangiFileInfo> items;

    public DocumentListAdapter(Context context, List<ZangiFileInfo> items) {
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
        ZangiFileInfo item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getFullFileName());
        Long size = item.getFileSize();
        ((TextView) row.findViewById(android.R.id.text2)).setText(size == null ? "" : Formatter.formatShortFileSize(context, size));
        return row;
    }
}
