package com.zalrebex.project.screens.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A chat row; the row view (a ConversationListItem) binds itself.
 */
public class ChatHistoryViewHolder extends RecyclerView.ViewHolder {

    public ChatHistoryViewHolder(View v) {
        super(v);
    }
}
