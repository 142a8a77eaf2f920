/*
 * Backs the members list. Each row is a MembersViewRecyclerItemView configured from items with its
 * position and inCallItemsSize. Row button callbacks return through this adapter and are
 * forwarded, with the row position, to the IConferenceCallService held weakly in delegate.
 * Assigning items triggers a full refresh.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.items.ViewHolder

import java.lang.ref.WeakReference

class MembersViewRecyclerAdapter(val context: Context) : RecyclerView.Adapter<ViewHolder>(),
    MembersViewRecyclerItemView.MembersViewRecyclerItemViewDelegate {

    var items: List<MembersViewItemObj>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Passed to every row at bind time together with its position.
     */
    var inCallItemsSize = 0
    var delegate: WeakReference<IConferenceCallService>? = null

    override fun getItemCount(): Int {
        return items?.size?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val item = holder.itemView as MembersViewRecyclerItemView
        item.configureItem(items!![position],position,inCallItemsSize)
        // A row tap reaches the service only while that item's isHostChanged is true, and it
        // reports the position captured when the row was bound.
        item.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (items!![position].isHostChanged)
                delegate?.get()?.membersViewItemClickWhenChangeHost(position)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = MembersViewRecyclerItemView(context)
        // All rows share this adapter as their delegate, so every button click is funnelled
        // through the overrides below.
        v.delegate = this
        return ViewHolder(v)
    }

    override fun addButtonClick(position: Int) {
        delegate?.get()?.addButtonClickInMembersItemView(position)
    }

    override fun cancelButtonClick(position: Int) {
        delegate?.get()?.cancelButtonClickIbMembersItem(position)
    }

    /**
     * holdOperation is passed through unchanged along with the position.
     */
    override fun muteUnMuteButtonClick(position: Int, holdOperation: String) {
        delegate?.get()?.membersViewItemMuteUnMuteButtonClick(position,holdOperation)
    }
}
