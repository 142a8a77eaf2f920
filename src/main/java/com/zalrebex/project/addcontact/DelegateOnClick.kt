package com.zalrebex.project.addcontact

import android.view.View

/** A tap on a row of the add-contact number or e-mail lists, and the number field to type in. */
interface DelegateOnClick {
    fun onClick(position: Int, view: View)
    fun openKeyPad(view: View) {}
}
