/*
 * Dismisses the dialog held in a shared reference, which must be filled before the click, or it
 * throws.
 */
package com.zalrebex.project.screens.contacts

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class DismissDialogClickListener(private val dialog: Ref.ObjectRef<Dialog?>) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.element!!.dismiss()
    }
}
