/*
 * Empty handler for the rates dialog's cancel button; AlertDialog dismisses by itself.
 */
package com.zalrebex.project.screens.settings

import android.content.DialogInterface

internal object RatesInfoDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {

    }
}
