/*
 * Shows blocked contacts as rows of name, display number and number type, each taken from the
 * BlockListItem at that position. Rows are inflated once and then reused through a ViewHolder
 * stored in the view's tag.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.items.BlockListItem;

import java.util.ArrayList;
import java.util.List;

public class BlockContactsListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this initial list with the caller's, which must be non-null for
     * getCount to work.
     */
    private List<BlockListItem> zangiNumbers = new ArrayList<BlockListItem>();

    public BlockContactsListAdapter(List<BlockListItem> zangiNumbers, Context context) {
        this.zangiNumbers = zangiNumbers;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null rather than an empty list when there are no items, so callers must check for
     * null.
     */
    public List<BlockListItem> getItems() {
        return zangiNumbers.size() > 0 ? zangiNumbers : null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        View rowView = view;
        if (view == null) {
            // Passing the parent with attachToRoot false applies the layout's own parameters
            // without adding the row yet.
            rowView = inflater.inflate(R.layout.block_contact_list_item, parent, false);
            holder = new ViewHolder();
            holder.contactName = (TextView) rowView.findViewById(R.id.blocked_contact_name);
            holder.contactNumber = (TextView) rowView.findViewById(R.id.blocked_contact_number);
            holder.contactType = (TextView) rowView.findViewById(R.id.number_type);
            rowView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so no view lookups are repeated.
            holder = (ViewHolder) rowView.getTag();
        }

        BlockListItem item = zangiNumbers.get(position);
        holder.contactName.setText(item.getContactName());
        holder.contactNumber.setText(item.getDisplayNumber());
        holder.contactType.setText(item.getNumberType());

        return rowView;
    }

    /**
     * Caches the three text views so binding skips findViewById.
     */
    private class ViewHolder {
        public TextView contactName;
        public TextView contactNumber;
        public TextView contactType;
    }
}
