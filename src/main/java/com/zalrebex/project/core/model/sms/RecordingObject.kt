package com.zalrebex.project.core.model.sms

import com.zalrebex.project.core.utils.RepeatTimerObject
import java.io.Serializable

/** Someone recording a voice message in a chat; equal when from is. */
class RecordingObject(var from: String, var email: String, var jid: String?, private var group: Boolean) : RepeatTimerObject, Serializable {
    override var createTime: Long = 0

    fun isGroup(): Boolean = group

    override fun equals(other: Any?): Boolean = other is RecordingObject && other.from == from

    override fun hashCode(): Int = from.hashCode()
}
