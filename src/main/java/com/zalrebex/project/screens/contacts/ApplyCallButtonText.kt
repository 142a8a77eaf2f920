/*
 * Applies a possibly null drawable above the loader's callText on a call button, using the view's
 * shared colorStateList and text size; LoadCallButtonWithText creates it and passes it to
 * mainThread.
 */
package com.zalrebex.project.screens.contacts

import android.graphics.drawable.Drawable
import android.util.TypedValue

class ApplyCallButtonText constructor (private val loader: LoadCallButtonWithText, private val drawable: Drawable?)  : () -> Unit{
    override fun invoke() {
             loader.button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
             loader.button.setTextColor(loader.view.colorStateList)
             loader.button.setText(loader.callText)
             loader.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, loader.view.TEXT_SIZE_CALL_BUTTON)
             loader.button.setMinLines(2)
    }
}
