/*
 * Backs a list of forward targets in which each row is a contact (favorites included) or a
 * conversation, and tracks which rows are checked. Row views report clicks through onItemClicked,
 * which passes contact, favorite, chat and personal rows to itemCicked. That method decides
 * whether to toggle a row, unselect all its numbers or open a dialog to pick one number, and then
 * tells the delegate. Selection is keyed by number string: makeSameContactChecked and
 * makeSameContactUnchecked update every row whose contact numbers or conversation jid match, so
 * one number stays in step across rows. These methods keep three things in step: each row's
 * numbers list, its checkBoxFlag and selectedItems. Visible row views are updated directly through
 * the layout manager.
 */
package com.zalrebex.project.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.getDp
import com.zalrebex.project.items.ForwardListItem
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ForwardItemInfo
import java.lang.ref.WeakReference

class ForwardgRecyclerAdapter(val context: Context, var dataSource: List<ForwardItemInfo>): RecyclerView.Adapter<ViewHolder>(),
    ForwardListItem.ForwardListItemDelegate {

    /**
     * Held weakly, so the adapter does not keep its listener alive; once it is collected, every
     * delegate call becomes a no-op.
     */
    var delegate: WeakReference<ForwardgRecyclerAdapterDelegate>? = null
    /**
     * Only used to find the on-screen view of a row; when it is null or collected, only the row
     * data changes and no view is touched.
     */
    var layoutManager: WeakReference<LinearLayoutManager>? = null
    /**
     * Checked rows in the order they were added; removeCheck indexes into this list, not into
     * dataSource.
     */
    var selectedItems: ArrayList<ForwardItemInfo> = ArrayList()
    /**
     * Appends data unless selectedItems already holds an equal entry or an entry whose numbers
     * share any of data's numbers. Example: if a selected row has numbers [A] and data has numbers
     * [A], data is not appended, so a number shown in several rows gives at most one selected
     * entry.
     */
    private fun addToSelectedItems(data: ForwardItemInfo) {
        var add = true
        selectedItems.forEach {
            if (it == data) {
                add = false
                return@forEach
            }
            data.numbers.forEach { ms ->
                if (it.numbers.contains(ms)) {
                    add = false
                    return@forEach
                }
            }
        }
        if (add) {
            selectedItems.add(data)
        }
    }

    /**
     * Marks every row that owns fullNumber as checked: a contact row matches when any of its
     * contact numbers has that fullNumber, a conversation row when its jid equals it. Each match
     * gets the number added to its numbers list once, its visible view checked, and a try at
     * joining selectedItems. A null argument does nothing.
     */
    private fun makeSameContactChecked(fullNumber: String?) {
        fullNumber?: return
        dataSource.forEach {
            if (it.contact != null) {
                var contactNumbers = it.contact?.contactNumbers
                if (contactNumbers != null && contactNumbers.size > 0) {
                    contactNumbers.forEach { item ->
                        if (item.fullNumber == fullNumber) {
                            it.checkBoxFlag = true
                            // Keeps numbers free of duplicates, since the same number can be
                            // checked again from the dialog or through another row.
                            val add = it.numbers.all { number -> number != fullNumber }
                            if (add) {
                                it.numbers.add(fullNumber)
                            }

                            val index = dataSource.indexOf(it)
                            // findViewByPosition gives null for rows that are not laid out, so
                            // off-screen rows change only in their data.
                            val view = if (layoutManager != null) layoutManager!!.get()?.findViewByPosition(index) else null
                            val myListItem = view as ForwardListItem?
                            myListItem?.let {
                                myListItem.setChecked(true)
                            }
                            addToSelectedItems(it)
                        }
                    }
                }
            } else if (it.conversation != null) {
                if (it.conversation?.conversationJid == fullNumber) {
                    it.checkBoxFlag = true
                    val add = it.numbers.all { number -> number != fullNumber }
                    if (add) {
                        it.numbers.add(fullNumber)
                    }
                    val index = dataSource.indexOf(it)
                    val view = if (layoutManager != null) layoutManager!!.get()?.findViewByPosition(index) else null
                    val myListItem = view as ForwardListItem?
                    myListItem?.let {
                        myListItem.setChecked(true)
                    }
                    addToSelectedItems(it)
                }
            }
        }
    }

    /**
     * Reverse of makeSameContactChecked: removes fullNumber from each matching row's numbers, but
     * clears the flag, unchecks the visible view and drops the row from selectedItems only once no
     * number is left. Example: a contact with numbers [A, B] stays checked after A is unchecked
     * and is cleared after B.
     */
    private fun makeSameContactUnchecked(fullNumber: String?) {
        fullNumber?: return
        dataSource.forEach {
            if (it.contact != null) {
                it.contact?.contactNumbers?.let { contactNumbers ->
                    if (contactNumbers != null && contactNumbers.size > 0) {
                        contactNumbers.forEach { item ->
                            if (item.fullNumber == fullNumber) {
                                it.numbers.remove(fullNumber)
                                if (it.numbers.size == 0) {
                                    it.checkBoxFlag = false
                                    val index = dataSource.indexOf(it)
                                    val view = if (layoutManager != null) layoutManager!!.get()?.findViewByPosition(index) else null
                                    val myListItem = view as ForwardListItem?
                                    myListItem?.let {
                                        myListItem.setChecked(false)
                                    }

                                    selectedItems.remove(it)
                                }
                            }
                        }
                    }
                }
            } else if (it.conversation != null) {
                if (it.conversation?.conversationJid == fullNumber) {
                    it.numbers.remove(fullNumber)
                    if (it.numbers.size == 0) {
                        it.checkBoxFlag = false
                        val index = dataSource.indexOf(it)
                        val view = if (layoutManager != null) layoutManager!!.get()?.findViewByPosition(index) else null
                        val myListItem = view as ForwardListItem?
                        myListItem?.let {
                            myListItem.setChecked(false)
                        }
                        selectedItems.remove(it)
                    }
                }
            }
        }
    }

    /**
     * Returns a new list without entries whose number, fullNumber and email are all null or empty;
     * a null input gives an empty list. Example: an entry with number "", fullNumber null and
     * email "" is dropped, while one with only an email is kept.
     */
    private fun modifyContactNumbers(contactNumbers: List<ContactNumber>?): ArrayList<ContactNumber> {
        val newCN = ArrayList<ContactNumber>()
        if (contactNumbers == null) {
            return newCN
        }
        contactNumbers.forEach {
            if (!(TextUtils.isEmpty(it.number) && TextUtils.isEmpty(it.fullNumber) && TextUtils.isEmpty(it.email))){
                newCN.add(it)
            }
        }
        return newCN
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * The enum ordinal is the view type, and onCreateViewHolder turns it back with
     * ViewType.fromInt, so both sides must use the same mapping or the !! there throws.
     */
    override fun getItemViewType(position: Int): Int {
        val type = dataSource[position].contentType
        return type.ordinal
    }

    /**
     * Handles a click on a row. For a contact or favorite row with several numbers: if every
     * number is selected, all are unselected; if none is, the row is cleared and the number picker
     * opens; otherwise the first selected number is rechecked or unchecked. A single-number
     * contact toggles by its flag. Chat and personal rows follow the view's checked state. Each
     * branch that changes the selection tells the delegate.
     */
    fun itemCicked(position: Int, item: ForwardListItem, data: ForwardItemInfo) {
        if (item.type == ForwardItemInfo.ViewType.CONTACT_TYPE || item.type == ForwardItemInfo.ViewType.FAVORITE_TYPE) {
            // The list from modifyContactNumbers, without blank entries, is passed to
            // addContactNumbers before any count below is compared.
            data.contact?.addContactNumbers(modifyContactNumbers(data.contact?.contactNumbers))
            if (data.contact?.contactNumbers != null && data.contact!!.contactNumbers!!.size > 1) {
                if (data.contact?.contactNumbers!!.size == data.numbers.size) {
                    // Copied because makeSameContactUnchecked removes from data.numbers while this
                    // loop runs.
                    val currentNumberList = ArrayList<String>(data.numbers)
                    currentNumberList.forEach {
                        makeSameContactUnchecked(it)
                    }
                    delegate?.get()?.onItemClick(position, item.isChecked())
                    return
                }
                // No return here: with the flag cleared, control goes on to the !data.checkBoxFlag
                // branch, which opens the picker.
                if (data.numbers.size == 0) {
                    data.checkBoxFlag = false
                    item.setChecked(false)
                } else if (data.numbers.size + 1 == data.contact!!.contactNumbers!!.size) {
                    // Only the first selected number is examined, since the loop returns after it.
                    // It is compared with each entry's number field: if none equals it, it goes to
                    // makeSameContactChecked, otherwise to makeSameContactUnchecked. Example:
                    // numbers [X] on a contact whose entry has number X leads to unchecking X.
                    var shouldTake = true
                    data.numbers.forEach {
                        data.contact!!.contactNumbers!!.forEach { cs->
                            if (it == cs.number) {
                                shouldTake = false
                            }
                        }
                        if (shouldTake) {
                            makeSameContactChecked(it)
                            delegate?.get()?.onItemClick(position, item.isChecked())
                        } else {
                            makeSameContactUnchecked(it)
                            delegate?.get()?.onItemClick(position, item.isChecked())
                        }
                        return
                    }
                    return
                }

                if (!data.checkBoxFlag) {
                    val contactNumbers = data.contact!!.contactNumbers
                    if (contactNumbers != null && !contactNumbers.isEmpty()) {
                        // Always true here, as this block runs only when the contact has more than
                        // one number.
                        if (contactNumbers.size > 1) {
                            val titleTextView = TextView(context)
                            val params = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            titleTextView.textSize = 20f
                            titleTextView.setLayoutParams(params)
                            titleTextView.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.color_black
                                )
                            )
                            titleTextView.setPadding(20.getDp(), 12.getDp(), 0, 0)
                            titleTextView.setTypeface(null, Typeface.BOLD)
                            titleTextView.setText(R.string.indicator_messages)
                            val alertDialogBuilder = AlertDialogUtils.getAlertDialog(context)
                            alertDialogBuilder.setCustomTitle(titleTextView)
                            val adapter =
                                AledtDialogAdapter(context, data.contact, AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS)
                            // Picking an entry with a non-null number checks its fullNumber in
                            // every matching row; the delegate is told even when nothing was
                            // checked.
                            alertDialogBuilder.setAdapter(adapter, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    if (adapter.zangiNumbers[which].number != null) {
                                        makeSameContactChecked(adapter.zangiNumbers[which].fullNumber)
                                    }
                                    delegate?.get()?.onItemClick(position, item.isChecked())
                                }
                            })
                            val alertDialog = alertDialogBuilder.create()
                            alertDialog.show()
                            // Sized after show() so that the width from
                            // AlertDialogUtils.getAlertSize() applies to the shown window.
                            alertDialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
                        } else if (contactNumbers.size == 1) {
                            makeSameContactChecked(contactNumbers[0].fullNumber)
                            delegate?.get()?.onItemClick(position, item.isChecked())
                        }
                    }
                } else {
                    // Same first-number rule as the all-but-one case above.
                    var shouldCheck = true
                    data.numbers.forEach {
                        data.contact!!.contactNumbers!!.forEach { cs->
                            if (it == cs.number) {
                                shouldCheck = false
                            }
                        }
                        if (shouldCheck) {
                            makeSameContactChecked(it)
                            delegate?.get()?.onItemClick(position, item.isChecked())
                        } else {
                            makeSameContactUnchecked(it)
                            delegate?.get()?.onItemClick(position, item.isChecked())
                        }
                        return
                    }
                }
                return
            }
            // Single-number contacts skip the dialog and toggle by checkBoxFlag through the shared
            // check and uncheck paths.
            if (data.contact!!.contactNumbers!!.size == 1) {
                if (data.checkBoxFlag) {
                    makeSameContactUnchecked(data.contact!!.firstContactNumber!!.fullNumber)
                } else {
                    makeSameContactChecked(data.contact!!.firstContactNumber!!.fullNumber)
                }
                delegate?.get()?.onItemClick(position, item.isChecked())
            }
        } else {
            // Chat and personal rows take the view's current checked state as their new flag, then
            // select or unselect by conversation jid.
            data.checkBoxFlag = item.isChecked()

            if (data.checkBoxFlag) {
                makeSameContactChecked(data.conversation?.conversationJid)
            } else {
                makeSameContactUnchecked(data.conversation?.conversationJid)
            }
            delegate?.get()?.onItemClick(position, item.isChecked())
        }
    }

    /**
     * Reached from each row view through ForwardListItemDelegate; the create-contact row only
     * informs the delegate, and any other type is ignored.
     */
    override fun onItemClicked(position: Int, item: ForwardListItem) {
        when(item.type) {
            ForwardItemInfo.ViewType.CONTACT_TYPE -> {
                itemCicked(position, item, dataSource[position])
            }
            ForwardItemInfo.ViewType.CHAT_TYPE -> {
                itemCicked(position, item, dataSource[position])
            }
            ForwardItemInfo.ViewType.PERSONAL_TYPE -> {
                itemCicked(position, item, dataSource[position])
            }
            ForwardItemInfo.ViewType.CREATE_CONTACT_TYPE -> {
                delegate?.get()?.onCreateContactItemClick()
            }
            ForwardItemInfo.ViewType.FAVORITE_TYPE -> {
                itemCicked(position, item, dataSource[position])
            }
            else -> {
            }
        }
    }

    /**
     * Implemented by the screen that shows the list; onItemClick receives the row view's checked
     * state after the selection has changed.
     */
    interface ForwardgRecyclerAdapterDelegate {
        fun onItemClick(position: Int, isChecked: Boolean)
        fun onCreateContactItemClick()
    }

    /**
     * Unselects the entry at position in selectedItems by unchecking each of its numbers, then
     * rebinds its row if it is still in dataSource. An empty list or a position past the end does
     * nothing.
     */
    fun removeCheck(position: Int) {
        if (selectedItems.size == 0 || position > selectedItems.size - 1) {
            return
        }
        val data = selectedItems[position]
        // Copied for the same reason as in itemCicked: the loop removes from data.numbers.
        val currentNumberList = ArrayList<String>(data.numbers)
        currentNumberList.forEach {
            makeSameContactUnchecked(it)
        }
        val index = dataSource.indexOf(data)
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    /**
     * Swaps the whole list and redraws every row; selectedItems is left as it is.
     */
    fun setItems(items: List<ForwardItemInfo>) {
        dataSource = items
        notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always wraps a ForwardListItem.
        val listItem = holder.itemView as ForwardListItem
        listItem.configureItem(dataSource[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val type = ForwardItemInfo.ViewType.fromInt(viewType)!!
        val listItem = ForwardListItem(context, type)
        // Held weakly so row views do not keep the adapter alive; their clicks come back through
        // onItemClicked.
        listItem.delegate = WeakReference(this)
        return ViewHolder(listItem)
    }
}
