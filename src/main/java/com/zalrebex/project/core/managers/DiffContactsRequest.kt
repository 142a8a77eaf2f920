/*
 * Builds a request to the DIFF_CONTACTS URL with lastSyncTime as its single URL parameter, set up
 * entirely in the constructor; createResponseObject returns the response's "body" entry, cast to
 * Any.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper

class DiffContactsRequest(lastSyncTime: Long) : RequestService() {

    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.DIFF_CONTACTS.ordinal))
        val jsMap = HashMap<String, Any>()
        jsMap["lastSyncTime"] = lastSyncTime
        createUrl(jsMap)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict["body"] as Any
    }
}
