/*
 * Shows RoomSettingsInfoItem rows, each drawn by a RoomSettingsAdapterItem that reports clicks
 * back to this adapter. A click passes through onItemClicked, then onItemClick with the item's
 * source, then the outer delegate, so the adapter implements the delegate interface only to
 * forward clicks. A null itemInfo shows zero rows, but binding, getItemIndex and getItems need it
 * set.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.items.ViewHolder

class RoomSettingsAdapter(
    private val delegate: RoomSettingsAdapterDelegate,
    var itemInfo: MutableList<RoomSettingsInfoItem>? = null
): RecyclerView.Adapter<ViewHolder>(
),
    RoomSettingsAdapterItemDelegate,
    RoomSettingsAdapterDelegate {

    override fun getItemCount(): Int {
        return itemInfo?.size ?: 0
    }

    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        onItemClick(item.source)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        (holder.itemView as RoomSettingsAdapterItem).also {
            it.configureItem(position, itemInfo!![position])
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(RoomSettingsAdapterItem(parent.context, this))
    }

    fun getItemIndex(source: RoomSettingsInfoItem): Int {
        // indexOf matches by equals and returns -1 when the item is absent.
        return itemInfo!!.indexOf(source)
    }

    fun getItems(): List<RoomSettingsInfoItem> {
        return itemInfo!!
    }

    fun notifyItemChanged(source: RoomSettingsInfoItem) {
        notifyItemChanged(
            getItemIndex(
                source
            )
        )
    }

    override fun onItemClick(item: RoomSettingsInfoItem) {
        delegate.onItemClick(item)
    }
}
