/*
 * Renders a list of font scale choices. Each row shows the same sample string sized by that item's
 * scale, with a check icon marking the item flagged as current. Each row's views are cached in a
 * holder stored as the view tag, and the row is rebound on every getView call from the list passed
 * to the constructor.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.items.FontScaleListItem;

import java.util.ArrayList;
import java.util.List;

public class FontScaleSizeAdapter extends BaseAdapter {

	List<FontScaleListItem> items = new ArrayList<FontScaleListItem>();
	Context context;
	String defaultText;

	public FontScaleSizeAdapter(List<FontScaleListItem> items, Context context) {
		this.items = items;
		this.context = context;
		// The sample text is read once here; every row shows this same string and differs only in
		// size.
		defaultText = context.getResources().getString(R.string.font_scale_size_item);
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
		if (convertView == null) {
			LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflate.inflate(R.layout.font_scyle_alert_item, null);
			holder = new ViewHolder();
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.selected_icon_chb);
			holder.fontSizeTv = (TextView) convertView.findViewById(R.id.font_scale_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FontScaleListItem item = (FontScaleListItem) items.get(position);
		holder.fontSizeTv.setText(defaultText);
		// The size is 18 dp times the item's scale, so a scale of 1.15 gives 20.7 dp.
		holder.fontSizeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * item.getFontScale());
		if (item.isCurrentFont()) {
			holder.checkIcon.setVisibility(View.VISIBLE);
		} else {
			holder.checkIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Reassigned on every getView call; it only carries the holder of the row currently being
	 * bound.
	 */
	ViewHolder holder; 

	class ViewHolder {
		ImageView checkIcon;
		TextView fontSizeTv; 
	}
}
