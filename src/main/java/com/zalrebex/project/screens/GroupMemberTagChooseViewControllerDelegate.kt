package com.zalrebex.project.screens

import android.text.Editable

/** The member picker that opens on "@" in a group message. */
interface GroupMemberTagChooseViewControllerDelegate {
    fun groupMembersTagChooseViewDataSourceChanged()
    fun didPickMemberForTag(text: Editable)
}
