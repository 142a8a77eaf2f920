/*
 * Lists five constants, NONE, CANCEL, UPDOWN, PLAY and GIF, with no data or methods.
 */
package com.zalrebex.project.items.conversationAdapterItems

enum class GroupMessageItemStatus {
    NONE,
    CANCEL,
    UPDOWN,
    PLAY,
    GIF
}
