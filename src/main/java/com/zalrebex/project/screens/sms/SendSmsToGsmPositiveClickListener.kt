/*
 * Provides a dialog click listener whose onClick does nothing for any button.
 */
package com.zalrebex.project.screens.sms

import android.content.DialogInterface

internal object SendSmsToGsmPositiveClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
