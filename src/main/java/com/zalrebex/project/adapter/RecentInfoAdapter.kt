/*
 * Shows ZangiRecent entries in RecentInfoItem views. The list is replaced as a whole through
 * update.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.items.RecentInfoItem
import com.zalrebex.project.items.ViewHolder

class RecentInfoAdapter(var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts empty, so the adapter reports zero rows until update is called.
     */
    private var recentList: List<ZangiRecent> = ArrayList()

    fun getItem(position: Int): ZangiRecent {
        // Throws for a position outside the current list.
        return recentList[position]
    }

    override fun getItemCount(): Int {
        return recentList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = recentList[position]
        (holder.itemView as RecentInfoItem).configure(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item = RecentInfoItem(context)
        return ViewHolder(item)
    }

    /**
     * Swaps the list reference without calling any notify method, so rows already on screen are
     * rebound only after a refresh is requested on this adapter.
     */
    fun update(items: List<ZangiRecent>) {
        recentList = items
    }
}
