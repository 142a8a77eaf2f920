package com.zalrebex.project.interfaces

/** The chats selected in a list, by jid. */
interface SelectedListListener {
    val selectedItems: MutableList<String>
    fun contains(_key: String): Boolean
    fun addOrRemove(_jid: String): Boolean
    fun isAnySelectedItems(): Boolean
}
