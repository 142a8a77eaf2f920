/*
 * Binds the views of one email row and keeps that row's item in step with what the user types. The
 * watcher added in init writes every text change into the adapter's item at this holder's current
 * position.
 */
package com.zalrebex.project.addcontact

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R

class EmailViewHolder(itemView: View, addContactEmailsAdapter: AddContactEmailsAdapter) :
    RecyclerView.ViewHolder(itemView) {
    var deleteButton: ImageView = itemView.findViewById(R.id.email_adapter_delete_button) as ImageView
    var contactEmailLabel: TextView = itemView.findViewById(R.id.email_adapter_tv_label) as TextView
    var etEmail: EditText = itemView.findViewById(R.id.email_adapter_contact_number) as EditText

    init {
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // A holder not tied to an adapter position, such as one being removed, has no item
                // to update, so the change is dropped.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }
                addContactEmailsAdapter.items?.get(adapterPosition)?.let { item ->
                    item.email = charSequence.toString()
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }
}
