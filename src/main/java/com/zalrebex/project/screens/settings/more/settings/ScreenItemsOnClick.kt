package com.zalrebex.project.screens.settings.more.settings

/** A row of the More tab was tapped. */
interface ScreenItemsOnClick {
    fun itemOnClick(itemText: String?, item: ScreenTabItem?)
}
