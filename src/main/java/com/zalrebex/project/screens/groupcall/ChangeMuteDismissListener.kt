/*
 * Singleton dialog dismiss listener whose dismiss callback does nothing.
 */
package com.zalrebex.project.screens.groupcall

import android.content.DialogInterface

internal object ChangeMuteDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {

    }
}
