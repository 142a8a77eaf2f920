/*
 * Shows a list of strings as simple text rows. update copies a new list into the adapter's own
 * list and redraws.
 */
package com.zalrebex.project.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.R;

import java.util.ArrayList;
import java.util.List;

public class SpinerListAdapter extends BaseAdapter {

    private Activity context;
    private List<String> itemList;

    /**
     * The context must be an Activity, since getView uses its layout inflater. Any other Context
     * fails this cast.
     */
    public SpinerListAdapter(Context context) {
        this.context = (Activity) context;
        itemList = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        String menuItem = itemList.get(position);
        if (convertView == null) {
            // Inflated without a parent, so layout parameters declared on the XML root are not
            // applied.
            convertView = context.getLayoutInflater().inflate(R.layout.menu_list_item, null);
        }

        // A new holder is built and the text view looked up on every call, even for recycled rows,
        // so the tag is overwritten each time.
        ViewHolder holder = new ViewHolder();
        holder.country = (TextView) convertView.findViewById(R.id.country);
        holder.country.setText(menuItem);
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    public void update(List<String> menuListItem) {
        itemList.clear();
        itemList.addAll(menuListItem);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView country;
    }
}
