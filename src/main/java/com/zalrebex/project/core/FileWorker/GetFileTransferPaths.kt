/*
 * Builds a transferPaths request in its constructor, passing the bucket, the method's integer
 * value and the URL list as parameters.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.managers.RequestServiceNative
import com.zalrebex.project.core.managers.RequestServiceNativeType

class GetFileTransferPaths : RequestServiceNative {

    constructor(urls: ArrayList<String>, bucket: String, method: FileTransferPathsMethod) : super() {
        setupRequestService(RequestServiceNativeType.transferPaths)
        val params = HashMap<String, Any>()
        params["bucket"] = bucket
        params["method"] = method.value
        params["urls"] = urls
        createRequest(params)
    }
}
