/*
 * Feeds a nullable list of plan entries to a RecyclerView, creating one custom-drawn item view per
 * holder and handing each bound entry to that view.
 */
package com.zalrebex.project.screens.settings.premium

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.items.ViewHolder

class MyPremiumsAdapter : RecyclerView.Adapter<ViewHolder>() {

    var items : ArrayList<MyPremiumAdapterDataSource>? = null

    override fun getItemCount(): Int {
        // A null list reports zero rows, so nothing is bound until items is assigned.
        return items?.count()?:0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates MyPremiumsAdapterItemView
        // instances.
        val itemView = holder.itemView as MyPremiumsAdapterItemView
        itemView.configureItem(items?.get(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view is built from MainApplication.mainContext rather than from the parent's
        // context.
        val view = MyPremiumsAdapterItemView(MainApplication.mainContext)
        return ViewHolder(view)
    }
}
