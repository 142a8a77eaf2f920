/*
 * Builds a delete request in one of two ways. The first is a direct DELETE to a given URL with no
 * body, authorization or content length. The second is a POST to the signed-URL-list endpoint
 * carrying the bucket, method DELETE and the path list as JSON. Responses are passed through
 * unchanged.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.wrapper.ProjectWrapper

class FileDeleteRequest: RequestService {
    constructor(requestUrl: String) : super() {
        this.setupRequestService(requestUrl)
        this.httpMethod = HttpMethod.DELETE
        this.contentType = ContentType.CT_NONE
        this.isNeedAutorization = false;
        this.isSetContentLenght = false
    }

    /**
     * Used to ask the server for signed delete URLs; removeFileFromServer then sends one
     * single-URL instance per returned URL.
     */
    constructor(remotePaths: ArrayList<String>, bucket: String) : super() {
        this.setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.GET_SIGNED_URL_LIST.ordinal))
        val parameters = Json.jsonObject(remotePaths)
        val map = HashMap<String, Any>()
        map["bucket"] = bucket
        map["method"] = "DELETE"
        map["pathList"] = parameters as Any

        this.httpMethod = HttpMethod.POST
        urlFormat = UrlStringFormat.FORMAT_ALL
        this.createUrl(map)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict
    }
}
