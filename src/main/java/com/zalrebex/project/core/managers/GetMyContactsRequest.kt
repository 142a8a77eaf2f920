/*
 * Configures a GET request to the GET_USER_CONVERSATION_NUMBERS URL with no parameters; the method
 * is set after setupRequestService, and the response's "body" entry is returned as the result.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.HttpMethod
import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper

class GetMyContactsRequest : RequestService() {

    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.GET_USER_CONVERSATION_NUMBERS.ordinal))
        this.httpMethod = HttpMethod.GET
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict["body"] as Any
    }
}
