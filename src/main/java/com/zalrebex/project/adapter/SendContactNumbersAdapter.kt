/*
 * Shows a contact's numbers or emails as rows, each with a checkbox, and tracks the selected ones
 * in checkedNumbersMap. The constructor puts every entry of currentNumbers into the map, so all
 * start selected. Binding reads the map to set each checkbox, and the checkbox listener adds or
 * removes entries. Rows are built in code by the view getter, which tags child views with the
 * companion ids so NumberViewHolder can find them. Binding shows an email, a fullNumber or a
 * number converted to E.164, and stores that conversion back into the ContactNumber.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.CountryListUtils
import com.zalrebex.project.utils.ProjectUtils

import java.util.ArrayList
import java.util.HashMap

class SendContactNumbersAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<SendContactNumbersAdapter.NumberViewHolder> {
    var context: Context? = null
    /**
     * An entry's presence means selected. Every value written in this class is true, so selection
     * is read with containsKey, not from the value. Equal ContactNumber keys share one entry, as
     * HashMap requires.
     */
    var checkedNumbersMap: HashMap<ContactNumber, Boolean>? = HashMap()
    var currentNumbers: ArrayList<ContactNumber>? = ArrayList()
    /**
     * These hold the views of the most recently built row only. Each access to view overwrites
     * them, and setCheckBoxColor tints whatever checkBox currently holds.
     */
    private var checkBox: AppCompatCheckBox? = null
    private var numberType: TextView? = null
    private var numberText: TextView? = null
    private var iconText: TextView? = null
    var isRTL: Boolean

    constructor(context: Context?, currentNumbers: ArrayList<ContactNumber>?, isRTL: Boolean) {
        this.context = context

        this.currentNumbers = currentNumbers

        // A null list leaves the map empty; otherwise every number starts selected.
        for (key: ContactNumber in this.currentNumbers ?: ArrayList<ContactNumber>()) {
            checkedNumbersMap?.put(key, true)
        }
        this.isRTL = isRTL
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return this.currentNumbers?.size ?: 0
    }

    /**
     * Builds a fresh row on each access: a 60dp-high container holding the checkbox and a vertical
     * block. That block has the number text above a line with the type label and the Zangi badge.
     * Nothing is cached, so each onCreateViewHolder call gets its own tree.
     */
    private val view: RelativeLayout
        get() {
            val container = RelativeLayout(context)
            // The same ids are reused in every row. They only need to be distinct within one row
            // for the holder's findViewById.
            container.id = NumberViewHolder.Companion.CONTAINER
            var relativeLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                getDp(60)
            )
            relativeLayoutParams.setMargins(40, 9, 0, 0)
            container.layoutParams = relativeLayoutParams

            checkBox = AppCompatCheckBox(ContextThemeWrapper(context, R.style.CheckBoxStyle))
            checkBox!!.id = NumberViewHolder.Companion.CHECKBOX_ID
            relativeLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            // ALIGN_PARENT_START follows the layout direction on API 17 and later; older versions
            // fall back to ALIGN_PARENT_LEFT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            checkBox!!.layoutParams = relativeLayoutParams
            checkBox!!.isChecked = true
            checkBox!!.isClickable = true
            checkBox!!.isFocusable = false
            checkBox!!.isFocusableInTouchMode = false
            // This must run after checkBox is assigned above, because setCheckBoxColor
            // dereferences that field with !!.
            setCheckBoxColor()
            container.addView(checkBox)

            val linearLayout = LinearLayout(context)
            relativeLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            // isRTL picks which side of the checkbox the text block is placed on.
            if (isRTL) {
                relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, NumberViewHolder.Companion.CHECKBOX_ID)
            } else {
                relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, NumberViewHolder.Companion.CHECKBOX_ID)
            }

            relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)

            val margin: Int = getDp(20)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeLayoutParams.marginStart = margin
            } else {
                relativeLayoutParams.leftMargin = margin
            }

            linearLayout.layoutParams = relativeLayoutParams
            linearLayout.orientation = LinearLayout.VERTICAL

            numberText = TextView(context)
            numberText!!.id = NumberViewHolder.Companion.CONTACT_NUMBER_ID
            relativeLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            numberText!!.layoutParams = relativeLayoutParams
            numberText!!.setTextColor(ContextCompat.getColor(context!!, R.color.color_black))
            numberText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            numberText!!.setPadding(0, 5, 5, 5)

            linearLayout.addView(numberText)


            val localViewLayout = RelativeLayout(context)
            localViewLayout.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            numberType = TextView(context)
            numberType!!.id = NumberViewHolder.Companion.CONTACT_NUMBER_TYPE_ID
            relativeLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            numberType!!.layoutParams = relativeLayoutParams
            numberType!!.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.contact_info_call_button_grey_color
                )
            )
            numberType!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            numberType!!.setPadding(0, 5, 5, 5)

            localViewLayout.addView(numberType)


            // The badge starts GONE. Binding makes it visible only for numbers with isZangi == 1.
            iconText = TextView(context)
            iconText!!.id = NumberViewHolder.Companion.ICON_ID
            relativeLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                getDp(14)
            )

            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Places the badge after the type label. On API 17 and later this follows the
                // layout direction; older versions always use the right side.
                relativeLayoutParams.addRule(RelativeLayout.END_OF, NumberViewHolder.Companion.CONTACT_NUMBER_TYPE_ID)
            } else {
                relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, NumberViewHolder.Companion.CONTACT_NUMBER_TYPE_ID)
            }
            relativeLayoutParams.leftMargin = 20
            iconText!!.layoutParams = relativeLayoutParams

            iconText!!.setPadding(getDp(10), 0, getDp(10), 0)
            iconText?.setBackground(context!!.resources.getDrawable(R.drawable.zangi_number_icon_grey))
            iconText?.setText(context!!.resources.getString(R.string.titel_zangi_lowCase))
            iconText?.includeFontPadding = false
            iconText?.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
            iconText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
            iconText?.visibility = View.GONE
            iconText?.text = context?.getString(R.string.titel_zangi_lowCase)
            localViewLayout.addView(iconText)

            linearLayout.addView(localViewLayout)
            container.addView(linearLayout)

            return container
        }

    fun setCheckBoxColor() {
        // Two states, checked and the empty default set, both map to the same blue. The tint
        // therefore does not change when the checkbox is toggled.
        val colorStateList = arrayOf<IntArray>(intArrayOf(android.R.attr.state_checked), intArrayOf())

        val colors = intArrayOf(
            ContextCompat.getColor(context!!, R.color.app_main_blue_color),
            ContextCompat.getColor(context!!, R.color.app_main_blue_color)
        )

        CompoundButtonCompat.setButtonTintList(checkBox!!, ColorStateList(colorStateList, colors))
    }


    override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
        val contactNumber: ContactNumber? = this.currentNumbers?.get(position)
        // A non-empty email wins, then a non-empty fullNumber. Otherwise the raw number is
        // converted to E.164 using a country code derived from that same number. Example: with
        // email null and fullNumber "", the conversion path runs.
        var number: String? = if (TextUtils.isEmpty(contactNumber?.email)) {
            if (TextUtils.isEmpty(contactNumber?.fullNumber)) {
                val countryCode = CountryListUtils.getInstance().getCountryCodeFromNumber(contactNumber?.number)
                ZangiEngineUtils.getValidE164(contactNumber?.number, countryCode)
            } else {
                contactNumber?.fullNumber
            }
        } else {
            contactNumber?.email
        }

        // Both are hidden first so a recycled holder does not keep the badge from an earlier row.
        holder.chkBox.visibility = View.GONE
        holder.icon.visibility = View.GONE

        // When email and fullNumber are both null, the converted value is cached in fullNumber so
        // later binds take the fullNumber path. A null conversion is stored as "".
        // TextUtils.isEmpty treats "" as empty, so that row converts again on each bind. A
        // fullNumber that is "" but not null is never overwritten here.
        if (contactNumber?.email == null && currentNumbers?.get(position)?.fullNumber == null) {
            currentNumbers?.get(position)?.fullNumber = number ?: ""
        }

        // A null result can come only from the E.164 conversion. It falls back to showing the
        // unconverted number. Both branches show the label and the checkbox.
        if (number != null) {
            holder.contactNumber.text = number
            if (contactNumber?.isZangi == 1) {
                holder.icon.visibility = View.VISIBLE
            }
            holder.numberType.text = ProjectUtils.localisationLabels(contactNumber?.label, context)
            holder.chkBox.visibility = View.VISIBLE
        } else {
            holder.contactNumber.text = contactNumber?.number
            holder.numberType.text = ProjectUtils.localisationLabels(contactNumber?.label, context)
            holder.chkBox.visibility = View.VISIBLE
        }

        // Detaches the previous listener first. Otherwise setting isChecked below would fire the
        // listener left by the row this holder showed before and change the map.
        holder.chkBox.setOnCheckedChangeListener(null)
        // The checked state comes only from the key being present in the map, not from the stored
        // value.
        holder.chkBox.isChecked = contactNumber != null && checkedNumbersMap?.containsKey(contactNumber) == true

        holder.chkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Checking stores the entry and unchecking removes it, so map membership stays the
                // selection state.
                checkedNumbersMap?.put(currentNumbers?.get(position)!!, isChecked)
            } else {
                checkedNumbersMap?.remove(currentNumbers?.get(position))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NumberViewHolder {
        val container = view
        return NumberViewHolder(container)
    }

    /**
     * Each property is looked up by a companion id. The row must come from the view getter;
     * otherwise findViewById returns null and assigning it to these non-null properties throws.
     */
    class NumberViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        var chkBox: CheckBox = itemView.findViewById(CHECKBOX_ID)
        var icon: TextView = itemView.findViewById(ICON_ID)
        var numberType: TextView = itemView.findViewById(CONTACT_NUMBER_TYPE_ID)
        var contactNumber: TextView = itemView.findViewById(CONTACT_NUMBER_ID)
        var container: RelativeLayout = itemView.findViewById(CONTAINER)

        companion object {
            // private set keeps the ids fixed from outside. Values 1 to 5 only need to differ from
            // each other within a row.
            var CHECKBOX_ID: Int = 1
                private set
            var CONTACT_NUMBER_ID: Int = 2
                private set
            var CONTACT_NUMBER_TYPE_ID: Int = 3
                private set
            var ICON_ID: Int = 4
                private set
            var CONTAINER: Int = 5
                private set
        }
    }
}
