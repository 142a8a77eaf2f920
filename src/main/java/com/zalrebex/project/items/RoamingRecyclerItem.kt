/*
 * Builds a roaming list row in code: a "+" sign at the start, the number beside it, the country
 * below the number, and a check image at the end, centered vertically. The constructor sets the
 * row's size, ripple background and padding. It then creates the children in the order the
 * relative rules need, since each rule points at the id of a view made earlier. The number,
 * country and image fields are public, so the row's contents can be set from outside.
 */
package com.zalrebex.project.items

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R

class RoamingRecyclerItem : RelativeLayout {
    private var textForPlus : TextView? = null
    var roamingNumber : TextView? = null
    var roamingCountry : TextView? = null
    var checkImage : ImageView? = null

    constructor(context: Context): super(context) {
        // The row fills the full width and wraps its height to the children. The padding below
        // comes from settings-page dimensions and falls back to 0 when resources is null.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        background = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        setPadding(
            context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_left_margin) ?: 0,
            context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0,
            context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_right_margin) ?: 0,
            context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin) ?: 0)
        // textForPlus must exist before createRoamingNumber runs, and roamingNumber before
        // createRoamingCountry, because both read the earlier view's id through !! and would throw
        // otherwise.
        createTextForPlus()
        createRoamingNumber()
        createRoamingCountry()
        createCheckImage()
    }

    private fun createCheckImage() {
        checkImage = ImageView(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Start and end rules arrive with API 17; older devices use the right rule instead, which
        // matches end only in left-to-right layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        checkImage?.layoutParams = params
        checkImage?.background = ContextCompat.getDrawable(context, R.drawable.roaming_set)
        addView(checkImage)
    }

    private fun createRoamingCountry() {
        roamingCountry = TextView(context)
        roamingCountry?.id = R.id.roaming_item_country_text
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // With no horizontal rule, the country line sits at the parent's left padding, under the
        // number.
        params.addRule(RelativeLayout.BELOW, roamingNumber!!.id)
        roamingCountry?.layoutParams = params
        roamingCountry?.isSingleLine = true
        roamingCountry?.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        // getDimensionPixelOffset already returns pixels, so the size is set in PX units to avoid
        // scaling it a second time.
        roamingCountry?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_smal_text_size)?.toFloat() ?: 0f)
        addView(roamingCountry)
    }

    private fun createRoamingNumber() {
        roamingNumber = TextView(context)
        roamingNumber?.id = R.id.roaming_item_number_text
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, textForPlus!!.id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, textForPlus!!.id)
        }
        roamingNumber?.layoutParams = params
        roamingNumber?.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        roamingNumber?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_big_text_size)?.toFloat() ?: 0f)
        addView(roamingNumber)
    }

    private fun createTextForPlus() {
        textForPlus = TextView(context)
        textForPlus?.id = R.id.roaming_item_plus_text
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        textForPlus?.layoutParams = params
        textForPlus?.text = "+"
        textForPlus?.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        textForPlus?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_big_text_size)?.toFloat() ?: 0f)
        addView(textForPlus)
    }
}
