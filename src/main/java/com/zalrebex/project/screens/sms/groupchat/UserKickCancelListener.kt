/*
 * Dialog button listener that cancels the AlertDialog given at construction, not the
 * DialogInterface handed to onClick.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

internal class UserKickCancelListener(private val alertDialog: AlertDialog): DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        alertDialog.cancel()
    }
}
