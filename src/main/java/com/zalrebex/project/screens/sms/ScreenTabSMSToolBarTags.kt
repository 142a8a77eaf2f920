/*
 * Numeric tags for the SMS tab toolbar's mute, pin, delete and menu buttons.
 */
package com.zalrebex.project.screens.sms

enum class ScreenTabSMSToolBarTags(val value: Int) {
    UNMUTE_MESSAGE_BUTTON(1),
    MUTE_MESSAGE_BUTTON(2),
    UNPIN_MESSAGE_BUTTON(3),
    PIN_MESSAGE_BUTTON(4),
    DELETE_MESSAGE_BUTTON(5),
    MENU_MESSAGE_BUTTON(6),
}
