package com.zalrebex.project.interfaces

import android.view.MenuItem
import com.zalrebex.project.core.model.sms.Conversation

/** The actions of the chats tab toolbar on the selected chats. */
interface TabSmsMenuListener {
    val items: MutableList<Any>
    fun itemsToPin(convJID: MutableList<Conversation>, isPinned: Boolean)
    fun showMuteDialog(convList: MutableList<Conversation>)
    fun updateAdapter()
    fun clearSelects()
    fun notifyDataChange()
    fun moreSettings(item: MenuItem)
}
