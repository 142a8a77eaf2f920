package com.zalrebex.project.screens.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;

/**
 * A found message row: the chat's name, the message text and its date.
 */
public class BaseChatHistoryViewHolder extends RecyclerView.ViewHolder {
    public ImageView avatarIcon;
    public TextView conversation_history_item_name;
    public TextView last_message;
    public View dataText;
    public View divider;

    public BaseChatHistoryViewHolder(View v) {
        super(v);
        avatarIcon = v.findViewById(R.id.avatar_icon);
        conversation_history_item_name = v.findViewById(R.id.conversation_history_item_name);
        last_message = v.findViewById(R.id.last_message);
        dataText = v.findViewById(R.id.data_text);
        divider = v.findViewById(R.id.contact_item_divider);
    }
}
