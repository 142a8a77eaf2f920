package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.HttpMethod
import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.wrapper.ProjectWrapper

/**
 * Saves the numbers of the user's conversations that are not in the address book; the
 * counterpart of DeleteInternalContactRequest. The answer is its body.
 */
class SaveInternalContactRequest(saveArr: List<HashMap<String, Any>>) : RequestService() {

    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.SAVE_USER_CONVERSATION_NUMBERS.ordinal))
        httpMethod = HttpMethod.POST
        urlParametrs = Json.jsonFromArray(saveArr) ?: ""
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict["body"] as Any
    }
}
