/*
 * Shows keypad contact matches and reports taps by row index to a delegate. setData replaces the
 * list and redraws every row. searchKey is passed to each row when it is bound, so changing it
 * takes effect only on the next bind or refresh.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.KeyPadItemView
import com.zalrebex.project.screens.utils.KeyPadContactModel

class KeyPadContactsAdapter(val context: Context, val isRtl: Boolean): RecyclerView.Adapter<KeyPadContactsAdapter.KeyPadContactViewHolder>() {
    /**
     * Held strongly, unlike the weak delegates in the other adapters.
     */
    var delegate: KeyPadContactsAdapterDelegate? = null
    var listKeypadContacts = ArrayList<KeyPadContactModel>()
    var searchKey = ""

    override fun getItemCount(): Int {
        return listKeypadContacts.size
    }

    fun setData(listKeypadContacts: ArrayList<KeyPadContactModel>) {
        this.listKeypadContacts = listKeypadContacts
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: KeyPadContactViewHolder, position: Int) {
        val view = holder.itemView as KeyPadItemView
        // The listener reads adapterPosition when the tap happens rather than capturing position.
        // This way a row that has moved reports its current index, which RecyclerView gives as
        // NO_POSITION (-1) if the row has been removed.
        view.setOnClickListener {
            delegate?.contactClick(holder.adapterPosition)
        }
        view.configItem(listKeypadContacts[position], position, searchKey)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyPadContactViewHolder {
        val v = KeyPadItemView(context, isRtl)
        return KeyPadContactViewHolder(v)
    }

    /**
     * Caches the avatar, name and number views of the row so they are looked up only once.
     */
    class KeyPadContactViewHolder(itemView: KeyPadItemView) : RecyclerView.ViewHolder(itemView) {
        var avatar: AvatarImageView = itemView.avatarImageView
        var name: TextView = itemView.name
        var number: TextView = itemView.number
    }

    interface KeyPadContactsAdapterDelegate {
        fun contactClick(pos: Int)
    }
}
