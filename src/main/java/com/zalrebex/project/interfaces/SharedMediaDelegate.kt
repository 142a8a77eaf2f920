package com.zalrebex.project.interfaces

import com.zalrebex.project.core.model.sms.ZangiMessage

/** A tab of the shared media screen. */
interface SharedMediaDelegate {
    fun removeAllSelects()
    fun deleteAllSelectedItems()
    fun notifyAllDataChanged()
    fun setAndNotifyDataChange(messages: List<ZangiMessage>, key: String)
    fun showOrHideNoMediaLayout(show: Boolean)
}
