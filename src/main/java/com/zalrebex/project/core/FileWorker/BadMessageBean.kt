/*
 * Holds the fields of a failed-transfer chat notice and turns them into a key/value map for
 * sending. getBadMap stamps the current time, derives a message id from it, tags the entry with
 * BAD_MESSAGE and ENCRYPT_INFO, and turns the bad part number and reset flag into integers.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.endtoend.services.BAD_MESSAGE

class BadMessageBean {
    var to = ""
    var email = ""
    var msgId = ""
    var isReset = false
    /**
     * -1 means no bad part; getPartNumberForMap then sends 0.
     */
    var fileTransferBadPartNumber: Int = -1
    var transferStatus = MessageTransferStatus.transferNone

    private fun getPartNumberForMap(): Int {
        return if (fileTransferBadPartNumber != -1) {
            fileTransferBadPartNumber
        } else {
            0
        }
    }

    private fun getRessetForMap(): Int {
        return if (this.isReset) {
            // Reset is sent as 1 only when isReset is set and msgId is empty; isReset true with
            // msgId "abc" gives 0.
            if (this.msgId == "") 1 else 0
        } else
            0
    }


    fun getBadMap(): HashMap<String, Any> {
        val currentTime = System.currentTimeMillis()
        // Milliseconds times 1000; a time of 1700 gives the id "msgId1700000".
        val longNumber = currentTime * 1000;
        val map = HashMap<String, Any>()
        map["type"] = "chat"
        map["isExistKey"] = 0
        map["to"] = this.to
        map["email"] = this.email
        map["msg"] = this.msgId
        map["time"] = currentTime
        map["msgId"] = "msgId$longNumber"
        map["msgInfo"] = BAD_MESSAGE
        map["msgType"] = "ENCRYPT_INFO"
        map["partCount"] = this.getPartNumberForMap()
        map["reset"] = this.getRessetForMap()
        map["transferStatus"] = this.transferStatus.value
        return map
    }
}
