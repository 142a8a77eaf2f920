/*
 * Builds download requests in one of two ways. The first is a streaming GET of one server URL into
 * a local file path. The second is a POST to the signed-URL-list endpoint asking for GET URLs for
 * a list of remote paths in a bucket.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.wrapper.ProjectWrapper

class FileDownloadRequset :RequestService {
    constructor() : super() {

    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        // Returns only the body entry when one exists, otherwise the whole response dictionary.
        return if (responseDict["body"] != null) responseDict["body"]!! else responseDict
    }

    constructor(fileUrl: String, requestUrl: String, flag: Boolean = false) : this() {
        this.setupRequestService(requestUrl)
        this.httpMethod = HttpMethod.GET
        this.contentType = ContentType.CT_NONE
        this.requestType = RequestType.RT_STREAMING
        this.isNeedAutorization = false;
        this.isSetContentLenght = true
        // The worker passes the part's local file path here; decryptData later reads the
        // downloaded bytes from that same path.
        this.path = fileUrl;
    }

    constructor(remotePaths: ArrayList<String>, bucket: String) : this() {
        this.setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.GET_SIGNED_URL_LIST.ordinal))
        val map = HashMap<String, Any>()
        map["bucket"] = bucket
        map["method"] = "GET"
        // The remote paths travel as one JSON array under "pathList", next to the bucket and the
        // GET method.
        val parameters = Json.jsonFromArray(remotePaths)
        map["pathList"] = parameters

        this.httpMethod = HttpMethod.POST
        urlFormat = UrlStringFormat.FORMAT_ALL
        this.createUrl(map)
    }
}
