/*
 * Applies the mute option picked in a dialog. The clicked index selects a MuteListItem from
 * muteList, and that item's type either unmutes the conversation or mutes it with that type.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.DialogInterface
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.items.MuteListItem
import com.zalrebex.project.screens.BaseScreen
import java.util.ArrayList

class MuteDialogClickListener(
    private val muteList: ArrayList<*>,
    private val conv: Conversation?
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // The dialog's item order must match muteList, and an element that is not a MuteListItem
        // throws ClassCastException.
        val item = muteList[i] as MuteListItem
        // A null or unlisted muteType falls into the empty else branch and does nothing.
        when (item.muteType) {
            Mute.MuteType.NOT_MUTED -> BaseScreen.getZangiMuteService().unMuteConversation(conv)
            Mute.MuteType.MUTED_15_MIN, Mute.MuteType.MUTED_60_MIN, Mute.MuteType.MUTED_8_HRS,
            Mute.MuteType.MUTED_24_HRS, Mute.MuteType.MUTED_FOREVER ->
                BaseScreen.getZangiMuteService().muteConversation(conv, item.muteType!!)
            else -> {}
        }
    }
}
