package com.zalrebex.project.screens.sms

import com.zalrebex.project.screens.ExtendedBar

/**
 * Told when a long press on the chat list starts selection mode (with the bar to show) or ends it
 * (with null).
 */
interface ScreenTabSMSDelegate {
    fun onItemLongClicked(extendedBar: ExtendedBar?)
}
