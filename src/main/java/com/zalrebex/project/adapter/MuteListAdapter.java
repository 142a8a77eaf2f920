/*
 * Shows mute options in a list, with each row giving the option's name and a check icon that is
 * visible only for the active option. The adapter holds the list passed to its constructor, so
 * changes the caller makes to that list appear after notifyDataSetChanged.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.items.MuteListItem;

import java.util.ArrayList;
import java.util.List;

public class MuteListAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty default with its argument.
     */
    List<MuteListItem> muteList = new ArrayList<>();
    ViewHolder holder;
    Context context;

    public MuteListAdapter(List<MuteListItem> _muteList,Context context) {
        this.muteList = _muteList;
        this.context=context;
    }

    @Override
    public int getCount() {
        return this.muteList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.muteList.get(position);
    }

    @Override
    public long getItemId(int pos) {
        // The row id is simply the position.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched from the context on every call, although only new rows use it.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row gets a holder stored as the view's tag and a recycled row reads it back, so
        // findViewById runs once per view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.language_alert_item, null);
            holder = new ViewHolder();
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
            holder.muteName = (TextView) convertView.findViewById(R.id.language);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.muteName.setText(muteList.get(position).getMuteName());
        // Both branches set the visibility, because a recycled row may still show the icon left by
        // its previous item.
        if(muteList.get(position).isActiveMute()) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        }else {
            holder.checkIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView checkIcon;
        TextView muteName;
    }
}
