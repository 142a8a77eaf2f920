/*
 * Names the three contact action buttons: call, video and chat.
 */
package com.zalrebex.project.screens.contacts

enum class CallVideoChatButtonsEnum {
    CALL,
    VIDEO,
    CHAT,
}
