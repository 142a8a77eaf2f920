/*
 * Fills the grid cells from a list of ConversationGridItem that ArrayAdapter keeps. It inflates
 * the layout id given to the constructor, or reuses a recycled cell.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.items.ConversationGridItem;

import java.util.List;

/**
 * Cells of the chat's attachment grid: an icon on its background, with the title under it.
 */
public class CustomGridViewAdapter extends ArrayAdapter<ConversationGridItem> {
    private final int layoutResourceId;

    public CustomGridViewAdapter(Context context, int layoutResourceId, List<ConversationGridItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the cell the grid hands back when one is available. The attach-to-root flag is
        // false because the grid adds the returned view itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        ConversationGridItem item = getItem(position);
        ImageView image = row.findViewById(R.id.item_image);
        // Both the bitmap and the background are set on every bind, so a recycled cell keeps
        // nothing from its previous item.
        image.setImageBitmap(item.getImage());
        image.setBackgroundResource(item.getBackground());
        ((TextView) row.findViewById(R.id.item_text)).setText(item.getTitle());
        return row;
    }
}
