/*
 * Dialog click listener that opens the system location settings from the activity held by
 * ConversationManager, and does nothing if that activity is gone.
 */
package com.zalrebex.project.bottomPanel

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.zalrebex.project.screens.ConversationManager

internal object BottomSheetOpenLocationListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        ConversationManager.activity?.get()?.startActivity(intent)
    }
}
