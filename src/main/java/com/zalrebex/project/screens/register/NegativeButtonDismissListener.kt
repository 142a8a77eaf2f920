/*
 * Shared dialog button listener that only dismisses the dialog it belongs to.
 */
package com.zalrebex.project.screens.register

import android.content.DialogInterface

internal object NegativeButtonDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
