/*
 * Callbacks sent by the tag chooser after each list refresh, and when a member is picked together
 * with its display name.
 */
package com.zalrebex.project.bottomPanel

import com.zalrebex.project.core.model.sms.ChatMember

interface GroupMemberTagChooseViewDelegate {
    fun dataSourceChanged()
    fun didSelect(chatMember: ChatMember, attachedText: String)
}
