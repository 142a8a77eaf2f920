/*
 * Lists free-minute entries, one row per country with its minute count, from an internal list that
 * update refills. The Context given to the constructor must be an Activity, since it is cast to
 * one for its layout inflater.
 */
package com.zalrebex.project.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.MyFreeMinutesItem;

import java.util.ArrayList;
import java.util.List;

public class MyFreeMinutesListAdapter extends BaseAdapter {
	private Activity context;
	private List<MyFreeMinutesItem> itemList;
	
	public MyFreeMinutesListAdapter(Context context) {
		this.context = (Activity) context;
		itemList = new ArrayList<MyFreeMinutesItem>();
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
		return itemList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) { 
		
		String country = itemList.get(position).getCountry();
		// count is a boxed Double, so a null value would throw when toString is called below.
		Double count = itemList.get(position).getCount();
		
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.my_free_minutes_list_item, null);
		}

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.country = (TextView) convertView.findViewById(R.id.country);
		viewHolder.country.setText(country);
		
		viewHolder.minutes = (TextView) convertView.findViewById(R.id.minutes);
		// Double.toString gives Java's default form, so thirty minutes appears as 30.0.
		viewHolder.minutes.setText(count.toString());
		
		convertView.setTag(viewHolder);
		
		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * The contents are copied into the adapter's own list, so the argument must not be null.
	 */
	public void update(List<MyFreeMinutesItem> freeMinutesItems) {
		itemList.clear();
		itemList.addAll(freeMinutesItems);
		notifyDataSetChanged();
	}
	
	static class ViewHolder {
		TextView country;
		TextView minutes;
	}
}
