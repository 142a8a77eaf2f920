/*
 * Sets up an HTTP request in one of two ways. The first is a streaming PUT of a local file to a
 * given URL, without authorization and with the content length set. The second is a POST that asks
 * the server for signed PUT URLs for a list of remote paths in a bucket.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.wrapper.ProjectWrapper

class FileUploadRequset : RequestService {


    constructor (fileUrl: String, requestUrl: String) : super() {
        setupRequestService(requestUrl)
        httpMethod = HttpMethod.PUT
        contentType = ContentType.CT_STREAM
        requestType = RequestType.RT_STREAMING
        isNeedAutorization = false
        isSetContentLenght = true
        path = fileUrl
    }

    constructor(remotePaths: ArrayList<String>, bucket: String) : super() {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.GET_SIGNED_URL_LIST.ordinal))
        val parameters = HashMap<String, Any>()
        parameters["bucket"] = bucket
        parameters["method"] = "PUT"
        // The path list is serialised to a JSON string and sent as a single parameter value.
        parameters["pathList"] = Json.jsonFromArray(remotePaths)
        httpMethod = HttpMethod.POST
        urlFormat = UrlStringFormat.FORMAT_ALL
        createUrl(parameters)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any? {
        // Returns the "body" entry when present, and otherwise the whole response map.
        return if (responseDict["body"] != null) responseDict["body"]!! else responseDict
    }
}
