/*
 * Posts a JSON array of maps as the raw parameter string to the DELETE_INTERNAL_CONTACT URL, with
 * an empty string when serialization returns null.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.HttpMethod
import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.wrapper.ProjectWrapper

class DeleteInternalContactRequest(deleteArr: List<HashMap<String, Any>>) : RequestService() {

    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.DELETE_INTERNAL_CONTACT.ordinal))
        httpMethod = HttpMethod.POST

        val params = com.zalrebex.project.core.utils.Json.jsonFromArray(deleteArr)

        if (params != null) {
            urlParametrs = params
        } else {
            urlParametrs = ""
        }
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        // There is no fallback here, so a missing body entry makes the cast to Any throw
        // NullPointerException.
        return responseDict["body"] as Any
    }
}
