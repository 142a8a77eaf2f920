/*
 * Shows selected items in a horizontal strip and reports taps by index. Each bound row gets a weak
 * reference back to this adapter as its delegate. A row tap travels through onHorizontalItemClick
 * to the adapter's own weakly held delegate, and is dropped if that delegate has been collected.
 * setItemList swaps in a new list and redraws every row.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.screens.contacts.MultiSelectHorizontalListItem

import java.lang.ref.WeakReference

class MultiSelectHorizontalAdapter(val context: Context, var list: MutableList<MultiSelectListItem>) : RecyclerView.Adapter<MultiSelectHorizontalAdapter.HorizontalAdapterViewHolder>(), MultiSelectHorizontalListItem.MultiSelectHorizontalListItemDelegate {
    var delegate: WeakReference<MultiSelectHorizontalAdapterDelegate>? = null

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: HorizontalAdapterViewHolder, position: Int) {
        val view = holder.itemView as MultiSelectHorizontalListItem
        view.configureItem(list[position], position)
        // The delegate is set on every bind, not once at creation, so recycled rows always point
        // back to this adapter.
        view.delegate = WeakReference(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalAdapterViewHolder {
        val view = MultiSelectHorizontalListItem(context)
        return HorizontalAdapterViewHolder(view)
    }

    fun setItemList(listItem: MutableList<MultiSelectListItem>) {
        // Stores the caller's list itself, so the caller's later edits show up on the next
        // refresh.
        list = listItem
        notifyDataSetChanged()
    }

    override fun onHorizontalItemClick(position: Int) {
        delegate?.get()?.clickHorizontalList(position)
    }

    /**
     * Adds nothing to the base holder and only narrows the item view type.
     */
    class HorizontalAdapterViewHolder(itemView: MultiSelectHorizontalListItem) : RecyclerView.ViewHolder(itemView)

    interface MultiSelectHorizontalAdapterDelegate {
        fun clickHorizontalList(position: Int)
    }
}
