/*
 * Feeds a list of ChatMember entries into GroupMemberItemView rows. The adapter registers itself
 * as each row's delegate and forwards row clicks, with position and view, to its own delegate. The
 * list is replaced as a whole through setListMembers.
 */
package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.items.ViewHolder

class GroupMambersAdapter(val mContext: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>(), GroupMemberItemView.GroupMamberItemViewDelegate {

    /**
     * A null list reports zero items, which is why onBindViewHolder can index it with the non-null
     * assertion.
     */
    private var listMembers: MutableList<ChatMember>? = null

    var delegate: GroupMambersAdapterDeleGate? = null

    var selectedMembersList: MutableList<ChatMember> = mutableListOf()

    override fun getItemCount(): Int {
        return listMembers?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = holder.itemView as GroupMemberItemView
        // Rows are reused, so configureItem must reset every visible field for the new position.
        item.configureItem(position, listMembers!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val groupMamberItemView = GroupMemberItemView(mContext)
        groupMamberItemView.delegate = this@GroupMambersAdapter
        return ViewHolder(groupMamberItemView)
    }

    fun setListMembers(list: MutableList<ChatMember>?) {
        listMembers = list
        // The reference is stored rather than copied, so later edits to the same list need another
        // notify call to appear.
        notifyDataSetChanged()
    }

    fun getListMembers(): MutableList<ChatMember>? {
        return listMembers
    }

    override fun onItemClick(position: Int, v: GroupMemberItemView) {
        delegate?.itemClick(position, v)
    }

    interface GroupMambersAdapterDeleGate {
        fun itemClick(position: Int, view: GroupMemberItemView)
    }
}
