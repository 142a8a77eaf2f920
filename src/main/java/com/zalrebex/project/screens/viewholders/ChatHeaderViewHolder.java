package com.zalrebex.project.screens.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;

/**
 * The header of the chat list with its "all chats" and "group chats" switches.
 */
public class ChatHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView allChats;
    private final TextView groupChats;

    public ChatHeaderViewHolder(View v) {
        super(v);
        allChats = v.findViewById(R.id.all_chats);
        groupChats = v.findViewById(R.id.group_chats);
    }

    public TextView getAllChats() {
        return allChats;
    }

    public TextView getGroupChats() {
        return groupChats;
    }
}
