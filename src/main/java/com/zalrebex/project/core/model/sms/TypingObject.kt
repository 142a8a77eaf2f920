/*
 * A typing-indicator entry whose equality, hash and sort order depend only on from, so two entries
 * for the same sender count as the same entry whatever their email, jid, group flag or createTime.
 */
package com.zalrebex.project.core.model.sms

import com.zalrebex.project.core.utils.RepeatTimerObject
import java.io.Serializable

class TypingObject(var from: String, var email: String, var jid: String?, var isGroup: Boolean) : Comparable<TypingObject>, RepeatTimerObject, Serializable {

    override var createTime: Long = 0

    override fun equals(other: Any?): Boolean {
        val otherTyping = other as TypingObject
        return this.from == otherTyping.from
    }

    override fun hashCode(): Int {
        return from.hashCode()
    }

    override fun compareTo(another: TypingObject): Int {
        return this.from.compareTo(another.from)
    }
}
