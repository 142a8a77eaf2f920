package com.zalrebex.project.screens.utils;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a contact row in the new-group contact list.
 */
public class GroupChatViewHolder {
    public TextView name;
    public TextView icon;
    public ImageView avatarIcon;
}
