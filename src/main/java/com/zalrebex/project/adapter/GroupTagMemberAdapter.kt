/*
 * Shows chat members as fixed-height rows and reports which one was tapped. Binding gives each
 * GroupTagMemberItem its member, its index, the shared text color and whether it is the last row.
 * A tap goes to a weakly held delegate, so taps are dropped once that delegate has been collected.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.bottomPanel.GroupMemberTagChooseView
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.items.GroupTagMemberItem
import com.zalrebex.project.items.ViewHolder

import java.lang.ref.WeakReference

class GroupTagMemberAdapter(val context: Context, var list: MutableList<ChatMember>, val itemTextColor: Int) : RecyclerView.Adapter<ViewHolder>() {

    var delegate: WeakReference<GroupTagMemberAdapterDelegate>? = null

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView as GroupTagMemberItem
        // The final flag is true only for the last row: with 3 members, only position 2 gets true.
        view.configure(list.get(position), position, itemTextColor, list.size-1 == position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = GroupTagMemberItem(context)
        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, GroupMemberTagChooseView.groupMemberTagChooseViewCellHeight)
        // The click reports the item view's own position value rather than the holder's adapter
        // position.
        view.setOnClickListener {
            delegate?.get()?.didSelectItem(view.position)
        }
        return ViewHolder(view)
    }

}
