package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.ConversationAdapterHelper

/**
 * The "New unread messages" row that the adapter puts above the first unread message (view type
 * 126); the adapter removes it when it is tapped.
 */
class UnreadInfoItem(context: Context, @Suppress("UNUSED_PARAMETER") helper: ConversationAdapterHelper?) : AppCompatTextView(context) {
    init {
        gravity = Gravity.CENTER
        setPadding(0, getDp(6), 0, getDp(6))
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun configure(position: Int) {
        text = context.getString(R.string.new_unread_messages)
    }
}
