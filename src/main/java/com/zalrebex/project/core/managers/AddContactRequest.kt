/*
 * Builds a JSON POST request to the add-contacts URL, with the given list serialized as its
 * parameters, and yields the response's body entry as its result.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.ContentType
import com.zalrebex.project.core.FileWorker.HttpMethod
import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.wrapper.ProjectWrapper
import java.util.HashMap

class AddContactRequest(array: List<Any>) : RequestService() {
    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.ADD_CONTACTS.ordinal))
        val json = Json.jsonFromArray(array)
        // A list that Json cannot serialize leaves the parameters as an empty string.
        urlParametrs = json ?: ""
        contentType = ContentType.CT_JSON
        httpMethod = HttpMethod.POST
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        // Throws when the response has no body key, so callers get an exception rather than a null
        // result.
        return responseDict["body"] ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Any")
    }
}
