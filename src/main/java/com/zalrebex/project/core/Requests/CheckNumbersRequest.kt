/*
 * Builds a POST request to the check-user URL that carries phone numbers, emails or both, with
 * each list serialized to JSON by jsonObject. The constructor sets up the service first, then
 * fills the parameter map, sets the method and finally calls createUrl with the map. The response
 * is reduced to its raw body.
 */
package com.zalrebex.project.core.Requests

import com.zalrebex.project.core.FileWorker.HttpMethod
import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json.Companion.jsonObject
import com.zalrebex.project.core.wrapper.ProjectWrapper

class CheckNumbersRequest(numbers: List<String>, emails: List<String>) : RequestService() {
    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.CHECK_USER.ordinal))

        val numberString = jsonObject(numbers)
        val emailString = jsonObject(emails)

        val dic = HashMap<String, Any>()
        // Each list is sent only when it is non-empty. If both lists are empty, the map stays
        // empty and createUrl gets no parameters.
        if (numbers.isNotEmpty() && emails.isNotEmpty()) {
            dic["numberList"] = numberString as Any
            dic["emailList"] = emailString as Any
        } else if (numbers.isNotEmpty()) {
            dic["numberList"] = numberString as Any
        } else if (emails.isNotEmpty()) {
            dic["emailList"] = emailString as Any
        }
        httpMethod = HttpMethod.POST

        createUrl(dic)
    }

    /**
     * The !! throws a NullPointerException when the response map has no "body" entry.
     */
    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict["body"]!!
    }
}
