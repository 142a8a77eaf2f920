package com.zalrebex.project.core.model.sms

/**
 * Converts MessageType to and from its stored int and its payload string ("TEXT", "IMAGE" …;
 * edit travels as "EDITE_MSG", crypt as "ENCRYPT_INFO").
 */
class MessageTypeHelper {
    companion object {
        private val specialNames = mapOf(MessageType.edit to "EDITE_MSG", MessageType.crypt to "ENCRYPT_INFO")

        fun stringFromMessageType(type: MessageType): String =
            specialNames[type] ?: type.name.uppercase()

        /** Unknown or missing names give text. */
        fun messageTypeFromString(value: String?): MessageType =
            MessageType.values().firstOrNull { stringFromMessageType(it) == value } ?: MessageType.text

        /** Unknown values give text. */
        fun messageTypeFromInt(value: Int): MessageType = MessageType.valueOf(value) ?: MessageType.text
    }
}
