/*
 * Dialog click listener whose onClick takes no action for any button.
 */
package com.zalrebex.project.bottomPanel

import android.content.DialogInterface

internal object BottomSheetClearEmojiRecentListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {}
}
