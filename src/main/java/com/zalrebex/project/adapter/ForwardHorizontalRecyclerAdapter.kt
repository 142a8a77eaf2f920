/*
 * Shows a list of ForwardItemInfo as horizontal ForwardHorizontalListItem rows, passing item
 * clicks on to a weakly held delegate.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.items.ForwardHorizontalListItem
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.utils.ForwardItemInfo
import java.lang.ref.WeakReference

class ForwardHorizontalRecyclerAdapter(
        var context: Context,
        var list: List<ForwardItemInfo>) :
        RecyclerView.Adapter<ViewHolder>(), ForwardHorizontalListItem.ForwardHorizontalListItemDelegate {

    interface ForwardHorizontalRecyclerAdapterDelegate {
        fun horizontalItemClick(position: Int)
    }

    /**
     * Held weakly, so the adapter does not keep the delegate alive; once it is collected, clicks
     * are dropped.
     */
    var delegate: WeakReference<ForwardHorizontalRecyclerAdapterDelegate>? = null

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onHorizontalItemClick(position: Int) {
        delegate?.get()?.horizontalItemClick(position)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: ForwardHorizontalListItem = holder.itemView as ForwardHorizontalListItem
        val forwardItemInfo = list.get(position)
        item.configureItem(forwardItemInfo, position)
        // Set on each bind so that every row, recycled or new, reports its clicks back to this
        // adapter.
        item.delegate = WeakReference(this)
    }

    /**
     * viewType is ignored; every row is a new ForwardHorizontalListItem.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item = ForwardHorizontalListItem(context)
        return ViewHolder(item)
    }
}
