/*
 * Sets up a voice-message transfer. It copies the path, message id, duration and amplitude strings
 * from voiceParametrs into the transfer bean, then runs the base configuration. It returns the
 * stored voice path as the file URL, whatever message is passed in.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.model.contact.ContactsManagerVersionHelper
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.toKb

class VoiceTransferModel : TransferModel() {
    var voiceParametrs: VoiceTransferModelParametrs? = null
    private var voiceUrl: String? = null

    init {
        messageType = MessageType.voice
    }

    private fun canSendVoiceWithSignalingSocket(): Boolean {
        val voiceWithSLimitedKb = 500
        val voiceWithSHigherVersion = "4.6.1"
        val canNumberSendWithS = ContactsManagerVersionHelper.isContactNumberVersionHigher(
            transferBean!!.uid,
            voiceWithSHigherVersion
        )
        // Both checks must hold: the size after toKb must be below 500, and the version helper
        // must report the contact's version as higher than the fixed threshold. For example, 499
        // passes and 500 does not.
        return getFileSize().toKb() < voiceWithSLimitedKb && canNumberSendWithS
    }

    override fun configureTransferBean() {
        // Precondition: voiceParametrs and transferBean must be set before this call, or the !!
        // operators throw.
        msgId = voiceParametrs!!.msgId
        voiceUrl = voiceParametrs!!.path
        transferBean!!.fileUrl = voiceUrl
        transferBean!!.msgId = voiceParametrs!!.msgId
        transferBean!!.msg = voiceParametrs!!.duration
        transferBean!!.msgInfo = voiceParametrs!!.amplitudes
        super.configureTransferBean()
    }

    override fun getFileUrl(message: ZangiMessage?): String? {
        return voiceUrl
    }
}
