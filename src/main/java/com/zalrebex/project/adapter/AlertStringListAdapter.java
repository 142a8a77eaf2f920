/*
 * Lists text items in a dialog and marks active ones with a check icon, reading each
 * MultiStringListItem's name and active state on every bind.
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
import com.zalrebex.project.items.MultiStringListItem;

import java.util.ArrayList;
import java.util.List;

public class AlertStringListAdapter extends BaseAdapter {
	
	Context context;
	ArrayList<MultiStringListItem> list;
	
	public AlertStringListAdapter(List<MultiStringListItem> listItems, Context context) {
		// The caller must pass an ArrayList, because any other List implementation makes this cast
		// throw ClassCastException.
		list = (ArrayList<MultiStringListItem>) listItems;
		this.context = context;
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	class ViewHolder {
		TextView item;
		ImageView checkIcon;
	}
	private ViewHolder holder;
	
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			view = mInflater.inflate(R.layout.alert_list_adapter_layout, null);

			holder = new ViewHolder();
			holder.checkIcon = (ImageView) view.findViewById(R.id.selected_icon);
			holder.item = (TextView) view.findViewById(R.id.item);
           	view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.item.setText(list.get(position).getItemName());
		// Both branches set visibility, so a recycled row never keeps the previous item's check
		// mark.
		if (list.get(position).isActiveItem()) {
			holder.checkIcon.setVisibility(View.VISIBLE);
		} else {
			holder.checkIcon.setVisibility(View.GONE);
		}
		
		return view;
	}
}
