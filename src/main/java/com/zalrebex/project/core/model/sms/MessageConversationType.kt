package com.zalrebex.project.core.model.sms

/** The "type" of a message payload: a one-to-one chat, a group chat or a copy synced from another device. */
enum class MessageConversationType(val value: String) {
    unknown(""),
    SINGLE_CHAT("chat"),
    GROUP_CHAT("groupchat"),
    SINGLE_CHAT_SYNC("chatsync"),
    GROUP_CHAT_SYNC("groupchatsync");

    companion object {
        fun fromString(value: String): MessageConversationType =
            values().firstOrNull { it.value == value } ?: unknown
    }
}
