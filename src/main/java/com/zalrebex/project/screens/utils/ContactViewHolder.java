/*
 * Holds the child views of one contact row so an adapter can bind data without repeated view
 * lookups; the constructor resolves each view by ID once and sets the name's text direction.
 */
package com.zalrebex.project.screens.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.project.utils.UIUtils;

public class ContactViewHolder extends RecyclerView.ViewHolder{
	public TextView name;
	public View divider;
	public TextView number;
	public TextView icon;
	public ImageView avatarIcon;
	public LinearLayout laterLayout;
	
	public ContactViewHolder(View v) {
		super(v);
		name = (TextView) v.findViewById(R.id.contact_name);
		number = (TextView) v.findViewById(R.id.number);
		icon = (TextView) v.findViewById(R.id.zangi_icon);
		avatarIcon = (ImageView) v.findViewById(R.id.avatar_icon);
		divider = v.findViewById(R.id.contact_item_divider);
		// Each field is null if the inflated layout lacks that ID.
		laterLayout = (LinearLayout) v.findViewById(R.id.later_layout);
		UIUtils.setUITextDirection(name);
	}
}
