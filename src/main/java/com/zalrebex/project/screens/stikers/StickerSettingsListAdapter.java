/*
 * Backs the drag-and-drop sticker settings list. Each DragItem in the list becomes a row showing
 * its bitmap, its text, and a checked or unchecked box taken from isShown. Each row also carries a
 * drag listener bound to its item. The list is held by reference, so callers that change it
 * through getList must call notifyDataSetChanged to redraw.
 */
package com.zalrebex.project.screens.stikers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.extended.dragview.DragItem;
import com.zalrebex.project.extended.dragview.ItemOnDragListener;

import java.util.List;

public class StickerSettingsListAdapter extends BaseAdapter {

	/**
	 * Stored as given, not copied; the drop handler edits this same list through getList.
	 */
	private List<DragItem> list;
	/**
	 * Must be an Activity, because getView casts it to get the layout inflater.
	 */
	private Context context;

	public StickerSettingsListAdapter(Context c, List<DragItem> l) {
		list = l;
		context = c;
	}

	static class ViewHolder {
		TextView text;
		ImageView icon;
		ImageView selectedIcon;
	}

	public int getCount() {

		return list.size();
	}

	public Object getItem(int position) {

		return list.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	public List<DragItem> getList() {
		return list;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Rows are inflated and their views looked up once; recycled rows reuse the ViewHolder
		// kept in the tag.
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.settings_list_item, null);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.item_image_view);
			holder.selectedIcon = (ImageView) convertView
					.findViewById(R.id.check_box_image);
			holder.text = (TextView) convertView
					.findViewById(R.id.item_text_view);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.icon.setImageBitmap(list.get(position).getItemBitmap());
		holder.text.setText(list.get(position).getItemString());
		
		if(list.get(position).isShown()){
			holder.selectedIcon.setImageResource(R.drawable.check_box_checked);
		} else {
			holder.selectedIcon.setImageResource(R.drawable.check_box);
		}

		// A new listener is set on every bind, so a recycled row always drags the item now at this
		// position.
		convertView.setOnDragListener(new ItemOnDragListener(list.get(position)));

		return convertView;
	}
}
