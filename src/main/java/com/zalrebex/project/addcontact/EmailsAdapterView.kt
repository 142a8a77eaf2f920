/*
 * Builds one row of an email list entirely in code: a fixed-height RelativeLayout holding a delete
 * icon, a label, an email EditText and a bottom divider. The init block sets up the row itself,
 * then creates the children in a fixed order, because the label places itself using the delete
 * button's id. The isFromEdit flag is fixed at construction; when true, it hides the delete icon
 * and disables both the label and the text field.
 */
package com.zalrebex.project.addcontact

import android.content.Context
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

class EmailsAdapterView(context: Context, private val isFromEdit: Boolean) : RelativeLayout(context) {
    private var deleteButton: ImageView? = null
    private var tvEmailLabel: TextView? = null
    private var contactEmail: EditText? = null
    private var divider: View? = null

    init {
        setId(R.id.email_adapter_main_layout)
        // If resources is null, the Elvis fallback makes the row 0 px tall.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, context.resources?.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size) ?: 0)
        setLayoutParams(params)
        setGravity(Gravity.CENTER_VERTICAL)
        setClickable(true)
        setFocusable(true)
        // Must run before createTvEmailLabel. In non-edit mode that method dereferences
        // deleteButton with !!, so reversing the two calls would throw.
        createDeleteButton()
        createTvEmailLabel()
        createContactEmail()
        createDivider()
    }

    private fun createContactEmail() {
        contactEmail = EditText(getContext())
        contactEmail!!.setId(R.id.email_adapter_contact_number)
        val editTextParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        editTextParams.addRule(CENTER_VERTICAL)
        // API 17 added start/end layout attributes for right-to-left support, so older devices
        // fall back to a plain left margin.
        if (Build.VERSION.SDK_INT >= 17) {
            // The 150dp offset clears the icon (24dp), the 6dp gap and the label's 120dp maximum
            // width: 24 + 6 + 120 = 150.
            editTextParams.marginStart = getDp(150)
        } else {
            editTextParams.leftMargin = getDp(150)
        }
        contactEmail!!.setLayoutParams(editTextParams)
        contactEmail!!.setTextColor(ContextCompat.getColor(getContext(), R.color.conversation_empty_screen_tv_color))
        contactEmail!!.setTextSize(18f)
        contactEmail!!.setHint(getResources().getString(R.string.add_contact_email))
        contactEmail!!.setPadding(0, getDp(4), 0, 0)
        contactEmail!!.requestFocus()
        contactEmail!!.setEllipsize(TextUtils.TruncateAt.END)
        // In edit mode the address is shown read-only and cannot be typed.
        if (isFromEdit) {
            contactEmail!!.setClickable(false)
            contactEmail!!.setEnabled(false)
        }
        contactEmail!!.setHintTextColor(ContextCompat.getColor(getContext(), R.color.color_add_contact_hint_text))
        // Combining the text class with the email variation asks the keyboard for an email-address
        // layout.
        contactEmail!!.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // A null background removes the default EditText underline, so the divider is the only
        // separator line.
        contactEmail!!.setBackground(null)
        addView(contactEmail)
    }

    private fun createDeleteButton() {
        deleteButton = ImageView(getContext())
        deleteButton!!.setId(R.id.email_adapter_delete_button)
        val imageViewParams = LayoutParams(getDp(24), getDp(24))
        imageViewParams.addRule(CENTER_VERTICAL)
        deleteButton!!.setLayoutParams(imageViewParams)
        if (this.isFromEdit) {
            // GONE takes up no space. The label also skips its END_OF rule in this mode, so it
            // sits at the row's start edge.
            deleteButton!!.visibility = GONE
        }
        deleteButton!!.setImageResource(R.drawable.ic_remove_contact_item)
        addView(deleteButton)
    }

    private fun createDivider() {
        this.divider = View(getContext())
        val viewParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(1))
        // Pinned to the bottom edge at full width and 1dp tall, regardless of the children's
        // vertical centring.
        viewParams.addRule(ALIGN_PARENT_BOTTOM)
        this.divider!!.setLayoutParams(viewParams)
        this.divider!!.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divider_color))
        addView(this.divider)
    }

    private fun createTvEmailLabel() {
        tvEmailLabel = TextView(getContext())
        tvEmailLabel!!.setId(R.id.email_adapter_tv_label)
        val textViewParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        textViewParams.addRule(CENTER_VERTICAL)
        // Without these rules the label sits at the parent's start, which is correct in edit mode
        // where the icon is gone.
        if (!this.isFromEdit) {
            val deleteId = deleteButton!!.getId()
            if (Build.VERSION.SDK_INT >= 17) {
                textViewParams.addRule(END_OF, deleteId)
            } else {
                textViewParams.addRule(RIGHT_OF, deleteId)
            }
            if (Build.VERSION.SDK_INT >= 17) {
                textViewParams.marginStart = getDp(6)
            } else {
                textViewParams.leftMargin = getDp(6)
            }
        }
        tvEmailLabel!!.setLayoutParams(textViewParams)
        tvEmailLabel!!.setText(getContext().getString(R.string.title_home))
        // A single line with an end ellipsis cuts long labels at 120dp, so they never run under
        // the email field's 150dp offset.
        tvEmailLabel!!.setMaxWidth(getDp(120))
        tvEmailLabel!!.setSingleLine(true)
        if (isFromEdit) {
            tvEmailLabel!!.setClickable(false)
            tvEmailLabel!!.setEnabled(false)
        }
        tvEmailLabel!!.setEllipsize(TextUtils.TruncateAt.END)
        tvEmailLabel!!.setTextColor(
            ContextCompat.getColor(
                getContext(),
                R.color.conversation_screen_contact_name_color
            )
        )
        tvEmailLabel!!.setTextSize(16f)
        addView(tvEmailLabel)
    }
}
