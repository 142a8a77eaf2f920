/*
 * Posts the given contacts as a JSON array body to the IMPORT_CONTACTS URL with a JSON content
 * type, returning the response's "body" entry.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.ContentType
import com.zalrebex.project.core.FileWorker.HttpMethod
import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.wrapper.ProjectWrapper

class ImportContactsRequest(contacts: List<Any>) : RequestService() {

    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.IMPORT_CONTACTS.ordinal))
        var json: String? = Json.jsonFromArray(contacts)
        // A null serialization result becomes an empty body instead of failing.
        if (json == null) {
            json = ""
        }
        urlParametrs = json
        // Replaces the literal text "[{}]" with "[]", so a list serialized as one empty object is
        // sent as an empty array.
        urlParametrs = urlParametrs.replace("[{}]", "[]")
        contentType = ContentType.CT_JSON
        httpMethod = HttpMethod.POST
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict["body"] as Any
    }
}
