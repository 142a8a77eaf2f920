/*
 * Feeds a RecyclerView with credit entries. Each entry is shown by a PaidAndCreditListItemView,
 * which is built with the layout direction read once when the adapter is created. The current
 * balanceText and searchText are passed unchanged to every bound row.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.utils.CreditListInoItem
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.PaidAndCreditListItemView

class CreditListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val isRtl = OrientationManager.isRtl()
    /**
     * Assigning a new list redraws every row, and a null list shows zero rows.
     */
    var listCredit: List<CreditListInoItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var balanceText: String? = null
    /**
     * Changing balanceText or searchText alone does not redraw anything; the new values reach rows
     * only on their next bind.
     */
    var searchText: String = ""


    override fun getItemCount(): Int {
        return listCredit?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = listCredit?.get(position)
        (holder.itemView as PaidAndCreditListItemView).configurationCreditItem(item, balanceText, searchText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = PaidAndCreditListItemView(context, isRtl)

        return ViewHolder(view)
    }
}
