/*
 * One contacts update: the init block sets the URL, JSON body, content type and method on the
 * RequestService base, and createResponseObject picks the body out of the answer map.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.ContentType
import com.zalrebex.project.core.FileWorker.HttpMethod
import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.wrapper.ProjectWrapper
import java.util.HashMap

/**
 * Posts the changed contacts as a JSON body to the UPDATE_CONTACTS URL; the answer is its body.
 */
class UpdateContactRequest(array: List<Any>) : RequestService() {
    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.UPDATE_CONTACTS.ordinal))
        // When Json gives null for the list, an empty string is sent as the body.
        urlParametrs = Json.jsonFromArray(array) ?: ""
        contentType = ContentType.CT_JSON
        httpMethod = HttpMethod.POST
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict["body"] as Any
    }
}
