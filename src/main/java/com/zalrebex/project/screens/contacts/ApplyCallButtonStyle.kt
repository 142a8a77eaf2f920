/*
 * Styles a call button after its top drawable has loaded. LoadCallButtonDrawable builds this
 * object with itself and the drawable and hands it to mainThread. invoke reads the button, textRes
 * and the view's text size back from that loader. It sets the drawable above the text, a text
 * colour that depends on the enabled state, the label, a pixel text size and a two-line minimum.
 */
package com.zalrebex.project.screens.contacts

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import androidx.core.content.ContextCompat

class ApplyCallButtonStyle constructor (private val loader: LoadCallButtonDrawable, private val drawable: Drawable ) : () -> Unit {
    override fun invoke() {
        drawable.mutate()
        loader.button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        // ColorStateList uses the first state set that matches, so an enabled button gets
        // contact_info_call_button_color and a disabled one gets color_gray; this array and colors
        // must stay index-aligned.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled),  // enabled
            intArrayOf(-android.R.attr.state_enabled)) // disabled
        val colors = intArrayOf(
            when {
               Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> loader.button.resources.getColor(com.zalrebex.project.R.color.contact_info_call_button_color, loader.button.context.theme);
               else -> ContextCompat.getColor(loader.button.context, com.zalrebex.project.R.color.contact_info_call_button_color)
            },
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> loader.button.resources.getColor(com.zalrebex.project.R.color.color_gray, loader.button.context.theme);
                else -> ContextCompat.getColor(loader.button.context, com.zalrebex.project.R.color.color_gray)
            }
        )

        val myList = ColorStateList(states, colors)
        loader.button.setTextColor(myList)
        loader.button.setText(loader.button.context.resources.getText(loader.textRes))
        loader.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, loader.view.TEXT_SIZE_CALL_BUTTON)
        loader.button.setMinLines(2)
    }
}
