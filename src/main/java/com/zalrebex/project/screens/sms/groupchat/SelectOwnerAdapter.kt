/*
 * A RecyclerView adapter for choosing an owner. It builds SelectOwnerAdapterItem rows with itself
 * as their delegate and binds each SelectOwnerInfoItem by position. Row clicks are turned into the
 * row's position and source item and passed on to the delegate given at construction. A null
 * itemInfo counts as zero items, but getItems and binding require it to be set.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.items.ViewHolder

class SelectOwnerAdapter(private val delegate: SelectOwnerAdapterDelegate, var itemInfo: MutableList<SelectOwnerInfoItem>? = null) : RecyclerView.Adapter<ViewHolder>(), SelectOwnerAdapterItemDelegate, SelectOwnerAdapterDelegate {
    override fun getItemCount(): Int = itemInfo?.size ?: 0

    /**
     * Throws NullPointerException while itemInfo is null.
     */
    fun getItems(): MutableList<SelectOwnerInfoItem> = itemInfo!!

    /**
     * Forwards the row's bound source rather than the row view, so the outer delegate only sees
     * data.
     */
    override fun onItemClicked(position: Int, item: SelectOwnerAdapterItem) {
        onItemClick(position, item.source)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView as SelectOwnerAdapterItem
        view.configureItem(position, itemInfo!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = SelectOwnerAdapterItem(parent.context, this)
        return ViewHolder(view)
    }

    override fun onItemClick(position: Int, item: SelectOwnerInfoItem?) {
        delegate.onItemClick(position, item)
    }
}
