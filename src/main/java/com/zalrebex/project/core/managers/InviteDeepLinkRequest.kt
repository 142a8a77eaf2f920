package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper

/**
 * URL comes from the CONVERSATION_DEEP_LINK entry, with the phone number as a URL parameter; the
 * response is the "body" entry.
 */
class InviteDeepLinkRequest(phoneNumber: String) : RequestService() {

    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.CONVERSATION_DEEP_LINK.ordinal))
        val jsMap = HashMap<String, Any>()
        jsMap["number"] = phoneNumber
        createUrl(jsMap)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict["body"] as Any
    }
}
