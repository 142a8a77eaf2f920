/*
 * Displays server entries, one text row per entry showing its server name. update clears the
 * stored list, copies the given entries in and redraws, so the adapter keeps its own list of the
 * latest entries.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.items.ServersItem;

import java.util.ArrayList;
import java.util.Collection;

public class ServersListAdapter extends BaseAdapter {

  private ArrayList<ServersItem> serversNames;
  private Context context;

  public ServersListAdapter(Context cxt) {

    this.context = cxt;
    serversNames = new ArrayList<ServersItem>();
  }

  @Override
  public int getCount() {
    return serversNames.size();
  }

  @Override
  public Object getItem(int position) {
    return serversNames.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {

    LayoutInflater inflater = LayoutInflater.from(context);
    ViewHolder holder;
    // New rows are inflated and their text view is cached in the tag. Recycled rows reuse the
    // cached view.
    if (view == null) {
      view = inflater.inflate(R.layout.server_list_item, parent, false);

      holder = new ViewHolder();
      holder.contactName = (TextView) view.findViewById(R.id.server_text_view);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();

    }

    holder.contactName.setText(serversNames.get(position).getServerName());

    return view;
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();

  }

  /**
   * Replaces rather than appends: existing entries are cleared before the new ones are added, and
   * the caller's collection is copied, not kept.
   */
  public void update(Collection<ServersItem> names) {
    if (serversNames == null) {
      serversNames = new ArrayList<ServersItem>();

    } else {
      serversNames.clear();
    }

    serversNames.addAll(names);

    this.notifyDataSetChanged();
  }

  private class ViewHolder {
    public TextView contactName;
  }

}
