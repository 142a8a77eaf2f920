/*
 * Signaling payload for one part of a multi-part message; configure fills it from a ZangiMessage.
 */
package com.zalrebex.project.core.Signaling

import com.zalrebex.project.core.model.sms.ZangiMessage
import java.io.Serializable

class SignalingPartMessage : SignalingBase(), Serializable {

    var msgId: String = ""
    var from: String = ""
    var type: String = ""
    var convId: String = ""
    var partCount: Int = 0
    var fileSize: String = ""
    var partNumber: Int = -1

    fun configure(message: ZangiMessage) {
        // Precondition: message.rel must be non-null or the !! throws; a null chat or from becomes
        // an empty string instead.
        this.msgId = message.rel!!
        this.type = message.messageType.value.toString()
        this.convId = message.chat ?: ""
        this.from = message.from ?: ""
        this.partCount = message.partCount
        // Holds the last part index, e.g. partCount 3 gives partNumber 2.
        this.partNumber = message.partCount - 1
        this.fileSize = message.fileSize.toString()
    }
}
