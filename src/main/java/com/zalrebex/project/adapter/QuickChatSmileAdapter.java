/*
 * Fills a grid with smile images, one ImageView per item of the given QuickChatSmileItemsList,
 * each showing that item's drawable resource.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.project.R;
import com.zalrebex.project.utils.QuickChatSmileItemsList;

public class QuickChatSmileAdapter extends BaseAdapter {
	private Context mContext;
	private final LayoutInflater inflater;
	private QuickChatSmileItemsList smileList;

	public QuickChatSmileAdapter(Context c, QuickChatSmileItemsList smileItemList) {
		this.mContext = c;
		this.smileList = smileItemList;
		inflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		// Reads the size of the item list on each call rather than caching it.
		return smileList.getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return smileList.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordHolder holder;
		// Only a new view inflates the layout and looks up the ImageView; a recycled one reuses
		// the holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.smile_grid_vew_item, parent, false);
			holder = new RecordHolder();
			holder.smailImage = (ImageView) convertView.findViewById(R.id.smile_image_view);			
			convertView.setTag(holder);
		} else {
			holder = (RecordHolder) convertView.getTag();
		}

		holder.smailImage.setImageResource(smileList.getItem(position).getResource());

		return convertView;
	}

	static class RecordHolder {
		ImageView smailImage;
	}
}
