/*
 * Enumerates two screen kinds: the SMS tab and the forward screen.
 */
package com.zalrebex.project.screens.sms

enum class ForWhichScreen {
    SMS_TAB,
    FORWARD_SCREEN
}
