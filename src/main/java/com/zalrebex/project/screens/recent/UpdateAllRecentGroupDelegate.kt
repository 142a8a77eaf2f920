package com.zalrebex.project.screens.recent

import com.zalrebex.project.core.model.recent.ZangiRecentGroup

/** The screen that the background load of the call history reports to. */
interface UpdateAllRecentGroupDelegate {
    fun baseScreenIsDestroyed(): Boolean
    fun fragmentIsDetached(): Boolean
    fun logicOnPostExecute(result: List<ZangiRecentGroup>, key: String?)
    fun progressGone()
    fun progressVisible(show: Boolean)
    fun smailListInUpdateAllRecent(allLst: List<ZangiRecentGroup>, key: String?, isCancelled: Boolean): List<ZangiRecentGroup>
}
