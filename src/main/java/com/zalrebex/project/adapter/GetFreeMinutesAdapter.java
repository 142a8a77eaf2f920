/*
 * Lists plain strings, one per row, in a single text field. The adapter owns its list: update
 * copies the given items into it, replacing the previous contents, and refreshes the view.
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

public class GetFreeMinutesAdapter extends BaseAdapter {
	private Activity context;
	private List<String> itemList;


	public GetFreeMinutesAdapter(Context context) {
		// The context must be an Activity, since its layout inflater is used to build rows; any
		// other context fails this cast.
		this.context = (Activity) context;
		itemList = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public String getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final String item = itemList.get(position);

		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.get_free_minutes_item, null);
		}

		// A new holder is made and the text view is looked up on every call, including for
		// recycled rows.
		ViewHolder holder = new ViewHolder();

		holder.country = (TextView) convertView.findViewById(R.id.country);		
		holder.country.setText(item);

		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void update(List<String> freeMinutesItems) {
		itemList.clear();
		itemList.addAll(freeMinutesItems);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView country;
	}

}
