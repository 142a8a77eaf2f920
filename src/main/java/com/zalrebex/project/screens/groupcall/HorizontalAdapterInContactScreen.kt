/*
 * RecyclerView adapter that shows the contacts in mItems as a horizontal row, creating one
 * HorizontalAdapterItem per row and filling it from the matching ContactWrapper.
 */
package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.model.contact.ContactWrapper
import com.zalrebex.project.items.ViewHolder
import java.lang.ref.WeakReference

class HorizontalAdapterInContactScreen(val context: Context) :
    RecyclerView.Adapter<ViewHolder>() {

    /**
     * Callers replace or edit this list and then notify the adapter themselves.
     */
    var mItems: MutableList<ContactWrapper> = mutableListOf()
    var delegate: WeakReference<IConferenceCallService>? = null

    fun getItem(position: Int): ContactWrapper {
        return mItems[position]
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder.itemView as HorizontalAdapterItem).confige(mItems[position])
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item = HorizontalAdapterItem(context)
        return ViewHolder(item)
    }


}
