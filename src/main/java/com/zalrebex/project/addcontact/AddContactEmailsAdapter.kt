/*
 * Shows an editable list of email entries, each as an EmailsAdapterView row with a delete button
 * and a tappable label. The item list is shared with EmailViewHolder, whose text watcher writes
 * typed text straight back into the items. Taps on delete or label go to the delegate with the
 * row's position, so the caller can then call removeItem or setLabelText.
 */
package com.zalrebex.project.addcontact

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.ContactsNativeManager
import com.zalrebex.project.core.utils.AddContactNumbersItem

class AddContactEmailsAdapter(val items: ArrayList<AddContactNumbersItem>?, private val context: Context, private var isFromEdit: Boolean) :
    RecyclerView.Adapter<EmailViewHolder>() {
    /**
     * Highest position already animated; only rows beyond it fade in, so scrolling back or
     * rebinding does not replay the animation.
     */
    private var lastPosition = -1

    var delegate: DelegateOnClick? = null

    override fun getItemCount(): Int {
        return if (items != null) items.size else 0
    }

    fun removeItem(position: Int) {
        items?.removeAt(position)
        // Moves the mark back along with the shortened list, so a row later added at the end still
        // animates.
        lastPosition--
        notifyDataSetChanged()
    }

    fun setLabelText(position: Int, labelType: ContactsNativeManager.LabelType) {
        val addContactForNumberModel = items!![position]
        addContactForNumberModel.label = ContactsNativeManager.LabelType.getLocalizationStringByType(labelType)
        notifyItemChanged(position)
    }

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        val addContactForNumberModel = items!![position]
        setAnimation(holder.itemView, position)
        holder.etEmail.setText(addContactForNumberModel.email)
        // Each bind requests focus, so the most recently bound row ends up holding it.
        holder.etEmail.requestFocus()
        // A mobile label, whether localized or the literal English one, is rewritten to home in
        // the item itself, so an email never shows mobile.
        if (addContactForNumberModel.label == context.getString(R.string.title_mobile)
            || addContactForNumberModel.label == "Mobile"
        ) {
            addContactForNumberModel.label = context.getString(R.string.title_home)
        }
        holder.contactEmailLabel.text = addContactForNumberModel.label
        holder.deleteButton.setOnClickListener { delegate?.onClick(position, holder.deleteButton) }
        holder.contactEmailLabel.setOnClickListener { delegate?.onClick(position, holder.contactEmailLabel) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {
        val view: View = EmailsAdapterView(context, isFromEdit)
        return EmailViewHolder(view, this)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }
}
