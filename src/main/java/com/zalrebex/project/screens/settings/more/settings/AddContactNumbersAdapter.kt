/*
 * A RecyclerView adapter for an editable list of phone-number rows, each row a NumbersAdapterView
 * filled from one AddContactNumbersItem. Binding fades a row in the first time it appears, puts
 * focus and the keypad on the last row, and sends delete and label taps to the delegate along with
 * the row position. removeItem and setLabelText change the shared list in place and then notify
 * the adapter.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.addcontact.DelegateOnClick
import com.zalrebex.project.addcontact.NumbersAdapterView
import com.zalrebex.project.core.managers.ContactsNativeManager
import com.zalrebex.project.core.utils.AddContactNumbersItem

class AddContactNumbersAdapter(
    val items: ArrayList<AddContactNumbersItem>?,
    private val context: Context,
    private var isFromEdit: Boolean
) : RecyclerView.Adapter<NumberViewHolder>() {

    /**
     * The highest position that has already been animated. Starting at -1 means position 0 also
     * animates on its first bind.
     */
    private var lastPosition = -1

    var delegate: DelegateOnClick? = null

    /**
     * Only positions above lastPosition animate, so rows that scroll back into view do not fade in
     * again.
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    fun removeItem(position: Int) {
        items?.apply {
            removeAt(position)
        }
        // Removing a row moves every later row down by one, so the high-water mark moves down with
        // them. For example, 5 rows with lastPosition 4 become 4 rows with lastPosition 3.
        lastPosition--
        notifyDataSetChanged()
    }

    fun setLabelText(position: Int, labelType: ContactsNativeManager.LabelType) {
        val item = items!![position]
        item.type = ContactsNativeManager.LabelType.getLocalizationStringByType(labelType)
        notifyItemChanged(position)
    }

    override fun onBindViewHolder(holderNumber: NumberViewHolder, position: Int) {
        val contact = holderNumber.itemView as NumbersAdapterView
        contact.configureItem(items!![position])

        setAnimation(holderNumber.itemView, position)

        // Only the last row gets focus and the keypad. With 3 items that is position 2, which is
        // where a newly appended number is typed.
        if (items.size >= 1 && position == items.size - 1) {
            holderNumber.number.requestFocus()
            delegate?.openKeyPad(holderNumber.number)
        }

        // The listeners keep the position from bind time. removeItem calls notifyDataSetChanged,
        // so every row is bound again and gets its new position.
        holderNumber.deleteButton.setOnClickListener { delegate?.onClick(position, holderNumber.deleteButton) }
        holderNumber.contactNumberLabel.setOnClickListener { delegate?.onClick(position, holderNumber.contactNumberLabel) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NumberViewHolder {
        val numbersAdapterView = NumbersAdapterView(context, isFromEdit)
        return NumberViewHolder(numbersAdapterView)
    }

    override fun onViewAttachedToWindow(holder: NumberViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.apply {
            number.isEnabled = false
            number.isEnabled = true
        }
    }
}
