package com.zalrebex.project.core.model.sms

/**
 * The msgInfo of a notification message (JSON, read with Gson): the sender's number and label,
 * whether it is verified, and its avatar in file storage.
 */
class SystemMessageInfo {
    var number: String? = null
    var label: String? = null
    var verified: Boolean? = null
    var image: Image? = null

    class Image {
        var filename: String? = null
        var bucket: String? = null
        var key: String? = null
    }
}
