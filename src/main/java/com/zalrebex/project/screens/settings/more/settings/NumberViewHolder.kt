/*
 * Holds a phone-number row's label, editable number field and delete icon, each looked up once by
 * id. It also carries Android's Patterns.PHONE regex for checking number text.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import java.util.regex.Pattern

class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var contactNumberLabel: TextView = itemView.findViewById(R.id.number_adapter_tv_label)
    var number: EditText = itemView.findViewById(R.id.number_adapter_contact_number)
    var deleteButton: ImageView = itemView.findViewById(R.id.number_adapter_delete_button)

    val pattern: Pattern = Patterns.PHONE
}
