/*
 * Reads and updates the engine version stored for a contact number through ZangiEngine's storage
 * service, and compares dotted version strings. The update path patches an already-loaded
 * conversation item and then the stored record. The version checks load a ContactNumber and rely
 * on getMaxVersion's numeric, part-by-part rule.
 */
package com.zalrebex.project.core.model.contact

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.utils.asyncThread

object ContactsManagerVersionHelper {
    /**
     * An empty number or version makes this a no-op. Otherwise the loaded conversation item's
     * contactNumber is changed in memory and the storage record is updated, so both carry the new
     * version.
     */
    fun changeContactNumberEngineVersion(number: String, email: String, engineVersion: String) {
        if (number == "") {
            return
        }
        if (engineVersion == "") {
            return
        }
        val conversationItem = ZangiEngine.getInstance().storageService.getConversationItemByChat(number)
        if (conversationItem != null) {
            val contactNumberObj = conversationItem.contactNumber
            contactNumberObj?.engineVersion = engineVersion
        }
        ZangiEngine.getInstance().storageService.updateContactNumberEngineVersion(engineVersion, number, email)
    }

    fun changeContactNumberEngineVersionAsync(number: String, engineVersion: String) {
        // Runs on a background thread and always passes an empty email.
        asyncThread { changeContactNumberEngineVersion(number, "", engineVersion) }
    }

    /**
     * Each version needs at least three dot-separated integer parts, or this throws; extra parts
     * are ignored. Parts compare as numbers, so "1.10.0" beats "1.2.3", and a tie returns
     * version1.
     */
    fun getMaxVersion(version1: String, version2: String): String {
        var result = version1

        val v1Array = version1.split(".")
        val v2Array = version2.split(".")

        val v1High = v1Array[0].toInt()
        val v2High = v2Array[0].toInt()
        val v1Low = v1Array[1].toInt()
        val v2Low = v2Array[1].toInt()
        val v1Super = v1Array[2].toInt()
        val v2Super = v2Array[2].toInt()

        if (v1High < v2High) {
            result = version2
        } else if (v1High > v2High) {
            result = version1
        } else if (v1Low < v2Low) {
            result = version2
        } else if (v1Low > v2Low) {
            result = version1
        } else if (v1Super < v2Super) {
            result = version2
        }

        return result
    }

    fun isContactNumberVersionHigher(number: String, engineVersion: String): Boolean {
        val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(number)
        return isContactNumberVersionHigher(contactNumber, engineVersion)
    }

    /**
     * True only when the stored version is higher: getMaxVersion returns engineVersion when it is
     * higher and the stored string on a tie. A null number or empty stored version gives false.
     */
    fun isContactNumberVersionHigher(number: ContactNumber?, engineVersion: String): Boolean {
        return if ((number != null) && (number.engineVersion != "")) {
            getMaxVersion(number.engineVersion ?: "", engineVersion) != engineVersion
        } else {
            false
        }

    }
}
