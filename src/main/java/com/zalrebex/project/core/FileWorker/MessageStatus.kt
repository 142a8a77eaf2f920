/*
 * Message delivery states with integer codes; fromInt looks codes up through EnumCompanion and
 * maps any unknown code to pending.
 */
package com.zalrebex.project.core.FileWorker

public enum class MessageStatus(val value:Int) {
    pending(0),
    preAckServer(1),
    serverRecived(2),
    delivery(3),
    seen(4);

    companion object :EnumCompanion<Int, MessageStatus>(MessageStatus.values()
             .associateBy { it.value }) {
        fun fromInt(type: Int): MessageStatus = valueOf(type) ?: MessageStatus.pending
    }
}
