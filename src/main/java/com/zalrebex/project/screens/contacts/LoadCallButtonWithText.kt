/*
 * Loads res through ContextCompat, which can yield null, and passes the result with this loader
 * through mainThread to ApplyCallButtonText.
 */
package com.zalrebex.project.screens.contacts

import android.widget.Button
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.utils.mainThread

class LoadCallButtonWithText constructor (val view: ContactInfoFragmentView, val button: Button, val res : Int, val callText: String) : () -> Unit {
    override fun invoke() {
            val drawable =  ContextCompat.getDrawable(button.context, res);
            mainThread ( ApplyCallButtonText(this, drawable))
    }
}
