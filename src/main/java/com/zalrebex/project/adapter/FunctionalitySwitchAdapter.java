/*
 * Shows a list of feature toggles, each row with a name and a checkbox whose state is written
 * straight back into its item's enabled flag. Tapping anywhere on the row flips the checkbox,
 * which fires the checkbox listener and so updates the item too. The list starts empty. setItems
 * replaces it without refreshing the view, and update replaces it and does refresh.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.items.FunctionalitySwitchItem;
import com.zalrebex.project.screens.settings.more.settings.AppFunctionalitySwitcher;

import java.util.ArrayList;
import java.util.List;

public class FunctionalitySwitchAdapter extends BaseAdapter {

	private final static String TAG = FunctionalitySwitchAdapter.class.getSimpleName();
	List<FunctionalitySwitchItem> items = new ArrayList<FunctionalitySwitchItem>();
	private final LayoutInflater inflater;
	private Context mContext;
	private Resources resources;
	private AppFunctionalitySwitcher listFragment;

	public FunctionalitySwitchAdapter(AppFunctionalitySwitcher listFragment, Context context) {
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
		this.listFragment = listFragment;
		mContext = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.functionality_switcher_list_item, parent, false);
			holder = new ViewHolder();
			holder.main = (RelativeLayout) convertView.findViewById(R.id.functionality_main_relative);
			holder.func_name = (TextView) convertView.findViewById(R.id.functionality_name_tv);
			holder.check_box = (CheckBox) convertView.findViewById(R.id.functionality_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FunctionalitySwitchItem item = items.get(position);
		Log.d(TAG, "position = " + position + " name = " + item.getName() + " isEnabled = " + item.isEnabled());

		holder.func_name.setText(item.getName());

		// The listener is replaced before setChecked so that, on a recycled row, the previous
		// row's listener cannot write this item's state into the old item; here the setChecked
		// call only writes the item's own value back.
		holder.check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.setIsEnabled(isChecked);
			}
		});
		holder.check_box.setChecked(item.isEnabled());
		holder.main.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles through the checkbox rather than the item, so the box and the item stay
				// in step via the listener above.
				holder.check_box.setChecked(!item.isEnabled());
			}
		});
		return convertView;
	}

	private class ViewHolder {
		public RelativeLayout main;
		public TextView func_name;
		public CheckBox check_box;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must refresh the view
	 * itself.
	 */
	public void setItems(List<FunctionalitySwitchItem> items) {
		this.items = items;
	}

	/**
	 * Stores the given list by reference and then refreshes the view.
	 */
	public synchronized void update(List<FunctionalitySwitchItem> _items) {
		this.items = _items;
		notifyDataSetChanged();
	}
}
