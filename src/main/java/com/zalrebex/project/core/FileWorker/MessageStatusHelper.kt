/*
 * Forwards to MessageStatus.fromInt, so unknown codes become pending.
 */
package com.zalrebex.project.core.FileWorker

class MessageStatusHelper {
    companion object {
        fun messageTypeFromInt(value: Int): MessageStatus = MessageStatus.fromInt(value)
    }
}
