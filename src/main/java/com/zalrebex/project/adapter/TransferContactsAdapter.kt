/*
 * Lists ForwardItemInfo entries as TransferContactListItem rows and passes row taps upward. Each
 * row created gets this adapter as its delegate, so a tap reaches clickTransferContactListItem.
 * From there it is handed unchanged, index included, to the adapter's own delegate if one is set.
 */
package com.zalrebex.project.adapter

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.items.TransferContactListItem
import com.zalrebex.project.utils.ForwardItemInfo

class TransferContactsAdapter(val activity: Activity, var dataSource: List<ForwardItemInfo>) :
    RecyclerView.Adapter<TransferContactsAdapter.TransferContactsViewHolder>(), TransferContactListItem.TransferContactListItemDelegate {

    var delegate: TransferContactsAdapterDelegate? = null

    interface TransferContactsAdapterDelegate {
        fun clickTransferContact(index: Int?)
    }

    /**
     * Replaces the whole list and redraws every row; no per-item diff is done.
     */
    fun setItems(dataSource: List<ForwardItemInfo>) {
        this.dataSource = dataSource
        notifyDataSetChanged()
    }

    fun getDataSoyrce(): List<ForwardItemInfo> = dataSource

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * Relies on every holder wrapping a TransferContactListItem, which onCreateViewHolder
     * guarantees; the row gets both the data and its position.
     */
    override fun onBindViewHolder(holder: TransferContactsViewHolder, position: Int) {
        (holder.itemView as TransferContactListItem).configureItem(dataSource[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransferContactsViewHolder {
        val transferContactListItem = TransferContactListItem(activity)
        transferContactListItem.setDelegate(this)
        return TransferContactsViewHolder(transferContactListItem)
    }

    class TransferContactsViewHolder(itemView: TransferContactListItem) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.name
    }

    override fun clickTransferContactListItem(index: Int?) {
        delegate?.clickTransferContact(index)
    }

}
