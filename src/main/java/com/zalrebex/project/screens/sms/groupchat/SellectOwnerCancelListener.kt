/*
 * Stateless shared listener that cancels the clicked dialog, whatever button was pressed.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.DialogInterface

internal object SellectOwnerCancelListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
