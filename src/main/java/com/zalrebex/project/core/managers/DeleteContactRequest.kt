/*
 * Posts the given contact ids, serialized as JSON under the contacts parameter, to the
 * DELETE_CONTACTS URL; the result is the response body, or false when there is none.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.HttpMethod
import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.wrapper.ProjectWrapper

class DeleteContactRequest(array: List<Long>) : RequestService() {

    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.DELETE_CONTACTS.ordinal))

        // If serialization returns null, an empty string is sent as the contacts value.
        val users = Json.jsonFromArray(array) ?: ""
        val parametrs = HashMap<String, Any>()
        parametrs.put("contacts", users)

        httpMethod = HttpMethod.POST
        createUrl(parametrs)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        if (responseDict["body"] != null) {
            return responseDict["body"] as Any
        }
        return false
    }
}
