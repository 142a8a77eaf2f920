/*
 * Loads the call button's drawable from res, using the theme-aware getDrawable from Lollipop on.
 * It then passes the drawable with this loader through mainThread to ApplyCallButtonStyle, which
 * reads button, view and textRes back.
 */
package com.zalrebex.project.screens.contacts

import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.Button
import com.zalrebex.project.core.utils.mainThread

class LoadCallButtonDrawable constructor (val view: ContactInfoFragmentView, val button: Button, val res : Int, val textRes: Int) : () -> Unit {
    override fun invoke() {
        val drawable = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
                button.context.resources.getDrawable(res, button.context.theme)

            else -> button.context.resources.getDrawable(res)
        }
        mainThread (ApplyCallButtonStyle(this, drawable) )
    }
}
