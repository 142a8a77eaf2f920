/*
 * Lists a contact's numbers and e-mails and forwards row events to a weakly held delegate. Rows
 * call back into this adapter as their InfoNumberItemDelegate. While a row is being edited,
 * isInEditMode blocks list refreshes and ordinary clicks. onEditModeEnd clears the flag and
 * redraws everything, which catches up on any changes made in the meantime.
 */
package com.zalrebex.project.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.items.InfoNumberItem
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.contacts.InfoNumberModel

import java.lang.ref.WeakReference

/**
 * Rows hold only a weak reference back to this adapter, so the RecyclerView keeps it alive.
 */
class InfoNumberAdapter(val context: Context?) : RecyclerView.Adapter<ViewHolder>(), InfoNumberItem.InfoNumberItemDelegate {
    private var list: ArrayList<InfoNumberModel> = ArrayList()
    var layoutManager: LinearLayoutManager? = null
    var delegate: WeakReference<InfoNumberAdapterDelegate>? = null
    var isInEditMode = false

    fun getCount(): Int {
        return list.size
    }

    fun getItem(position: Int): InfoNumberModel {
        return list[position]
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView as InfoNumberItem
        view.configureItem(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The adapter must be built with a non-null context; otherwise the first holder creation
        // throws.
        val view = InfoNumberItem(context!!)
        view.delegate = WeakReference(this)
        return ViewHolder(view)
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes to it
     * show up here on the next redraw.
     */
    fun setItems(items: ArrayList<InfoNumberModel>) {
        this.list = items
        if (!isInEditMode)
            notifyDataSetChanged()
    }

    fun setItem(item: InfoNumberModel) {
        // Skip items whose non-empty number or e-mail is already in the list
        for (model in list) {
            // Example: if a stored entry has number "123" and a new item also has "123", nothing
            // is added. If both items have a null number and a null e-mail, neither test matches,
            // and the new item is appended.
            if ((model.fullNumber == item.fullNumber && !model.fullNumber.isNullOrEmpty()) || (model.email == item.email && !model.email.isNullOrEmpty())) {
                return
            }
        }
        list.add(item)
        if (!isInEditMode) notifyDataSetChanged()
    }

    /**
     * Returns null when no layout manager is set or the row at index is not currently laid out.
     */
    fun getItemView(index: Int): InfoNumberItem? {
        return layoutManager?.findViewByPosition(index) as InfoNumberItem?
    }

    /**
     * A row must have its itemSource set when it reports a click.
     */
    override fun onItemClicked(item: InfoNumberItem, v: View) {
        if (isInEditMode) {
            return
        }
        delegate?.get()?.onItemClicked(item.itemSource!!, v)
    }

    override fun onItemLongClicked(item: InfoNumberItem) {
        if (isInEditMode) {
            return
        }
        delegate?.get()?.onItemLongCkicked(item.itemSource!!)
    }

    /**
     * Unlike plain and long clicks, the more button and ID saves are forwarded even during edit
     * mode.
     */
    override fun onMoreItemClicked(item: InfoNumberItem) {
        delegate?.get()?.onItemMoreClicked(item.itemSource!!)
    }

    override fun onIdNumberSaveClick(model: InfoNumberModel, completition: (Boolean) -> Unit) {
        delegate?.get()?.onEditIdNumberClick(model, completition)
    }

    override fun onEditModeStart() {
        // Edit mode changes no rows, so only the delegate is told; onItemEditMode does nothing
        // unless the delegate overrides it.
        isInEditMode = true
        delegate?.get()?.onItemEditMode()
    }

    override fun onEditModeEnd() {
        isInEditMode = false
        notifyDataSetChanged()
    }

    interface InfoNumberAdapterDelegate {
        fun onItemClicked(item: InfoNumberModel, v: View?)
        fun onItemLongCkicked(item: InfoNumberModel)
        fun onItemMoreClicked(item: InfoNumberModel)
        fun onEditIdNumberClick(model: InfoNumberModel, completition: (Boolean) -> Unit)
        fun onItemEditMode() {}
    }
}
