package com.zalrebex.project.core.managers

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.ZangiMessage
import java.io.File

/**
 * Writes a shared contact as a vCard file: the message text is the name, each entry of the
 * message's contact info a number or an email.
 */
object VCardManager {

    fun makeVCardFromMessage(message: ZangiMessage): File {
        val name = message.msg?.takeIf { it.isNotEmpty() && it != "null" } ?: "contact"
        val vcard = StringBuilder("BEGIN:VCARD\nVERSION:3.0\n")
        vcard.append("FN:").append(name).append('\n')
        for (info in message.getContactMessageInfo()) {
            val type = info.type?.takeIf { it.isNotEmpty() }?.let { ";TYPE=$it" } ?: ""
            (info.fullNumber ?: info.number)?.takeIf { it.isNotEmpty() }?.let { vcard.append("TEL").append(type).append(':').append(it).append('\n') }
            info.email?.takeIf { it.isNotEmpty() }?.let { vcard.append("EMAIL:").append(it).append('\n') }
        }
        vcard.append("END:VCARD\n")
        val file = File(MainApplication.mainContext.cacheDir, name.replace(Regex("[^\\w.-]"), "_") + ".vcf")
        file.writeText(vcard.toString())
        return file
    }
}
