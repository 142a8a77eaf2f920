/*
 * File transfer states with integer codes, including cancel and several failure kinds; fromInt
 * looks codes up through EnumCompanion and maps any unknown code to transferNone.
 */
package com.zalrebex.project.core.FileWorker

enum class MessageTransferStatus(val value:Int) {
    transferNone(0),
    transferDone(1),
    transferCompress(2),
    transferSending(3),
    transferDownloading(4),
    transferCloud(5),
    transferCancel(6),
    transferFailed(7),
    transferFaildByLowDataUsage(8),
    transferFaildByEncryption(9),
    transferFaildByPremium(10);

    companion object : EnumCompanion<Int, MessageTransferStatus>(MessageTransferStatus.values()
            .associateBy { it.value }) {
        fun fromInt(type: Int): MessageTransferStatus = valueOf(type) ?: MessageTransferStatus.transferNone
    }
}
