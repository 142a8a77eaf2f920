/*
 * Feeds a RecyclerView of room members. The one position equal to the ADMIN_TYPE ordinal shows an
 * admin row with a switch, and every other position shows a member row. The adapter is the
 * delegate of both row views, so row events come back here. It updates the shared itemInfo entries
 * in place and passes the events on to the outer delegate.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.items.ViewHolder

class RoomMembersAdapter(private val delegate: RoomMembersAdapterDelegate, var itemInfo: List<RoomMembersItemInfo>) : RecyclerView.Adapter<ViewHolder>(), RoomMembersAdapterAdminItemDelegate, RoomMembersAdapterItemDelegate, RoomMembersAdapterDelegate {

    val items: List<RoomMembersItemInfo>
        get() = itemInfo

    override fun getItemCount(): Int {
        return itemInfo.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Uses the same position test as getItemViewType, so each cast matches the view that
        // onCreateViewHolder built for that type.
        if (position == RoomMembersAdapterItemType.ADMIN_TYPE.ordinal) {
            (holder.itemView as RoomMembersAdapterAdminItem).configureItem(position, itemInfo[position])
        } else {
            (holder.itemView as RoomMembersAdapterItem).configureItem(position, itemInfo[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == RoomMembersAdapterItemType.ADMIN_TYPE.ordinal) {
            val item = RoomMembersAdapterAdminItem(parent.context, this)
            return ViewHolder(item)
        }
        val item = RoomMembersAdapterItem(parent.context, this)
        return ViewHolder(item)
    }

    override fun getItemViewType(position: Int): Int {
        if (position == RoomMembersAdapterItemType.ADMIN_TYPE.ordinal) {
            return RoomMembersAdapterItemType.ADMIN_TYPE.ordinal
        }
        return RoomMembersAdapterItemType.MEMBER_TYPE.ordinal
    }

    /**
     * Admin switch events go through onSwitchChanged to the outer delegate.
     */
    override fun onChanged(isChecked: Boolean) {
        onSwitchChanged(isChecked)
    }

    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        // Toggles from the stored value, not the view's, and writes it back so that a rebind shows
        // the same state.
        item.checkBox.isCheked = !itemInfo[position].isChecked
        itemInfo[position].isChecked = item.checkBox.isCheked
        itemInfo[position].isEnabled = false
        onItemClick(position, item.source)
    }

    override fun onItemClick(position: Int, item: RoomMembersItemInfo) {
        delegate.onItemClick(position, item)
    }

    override fun onSwitchChanged(isChecked: Boolean) {
        delegate.onSwitchChanged(isChecked)
    }
}
