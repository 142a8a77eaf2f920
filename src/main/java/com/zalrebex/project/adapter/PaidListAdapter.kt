/*
 * Shows a nullable list of PaidListInfoItem rows, each drawn by a PaidAndCreditListItemView, and
 * hands every row the same balanceText and searchText. Assigning listPaid redraws the whole list.
 * Changing balanceText or searchText does not, so set them before listPaid if they should show on
 * the next redraw.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.utils.PaidListInfoItem
import com.zalrebex.project.screens.PaidAndCreditListItemView

class PaidListAdapter(val context: Context): RecyclerView.Adapter<PaidListAdapter.PaidAndCreditViuewHolder>() {

    /**
     * Read once when the adapter is built, so every row view created later gets this direction.
     */
    val isRtl = OrientationManager.isRtl()
    class PaidAndCreditViuewHolder(itemView: PaidAndCreditListItemView): RecyclerView.ViewHolder(itemView)

    var listPaid: List<PaidListInfoItem>? = null
        set(listPaid) {
            field = listPaid
            notifyDataSetChanged()
        }
    /**
     * Neither of these fields triggers a refresh. A new value shows only when rows are next bound.
     */
    var balanceText: String? = null
    var searchText: String = ""

    override fun getItemCount(): Int {
        // A null list gives zero rows, so onBindViewHolder is not reached until a list is set.
        return listPaid?.size ?: 0
    }

    override fun onBindViewHolder(holder: PaidAndCreditViuewHolder, position: Int) {
        val infoItem = listPaid?.get(position)
        (holder.itemView as PaidAndCreditListItemView).configurationPaidItem(infoItem, balanceText, searchText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaidAndCreditViuewHolder {
        val itemView = PaidAndCreditListItemView(context, isRtl)
        return PaidAndCreditViuewHolder(itemView)
    }
}
