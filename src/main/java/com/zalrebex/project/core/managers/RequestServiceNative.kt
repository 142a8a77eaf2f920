/*
 * Represents one native request that hands itself to RequestServiceNativeController for sending,
 * and is completed by that controller through didFinish. sendRequestAsync stores the completion
 * and then either dispatches on a background thread or, while unreachable, schedules a retry.
 * didFinish clears the in-flight flag and invokes the stored completion.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.globalDelay

import java.util.HashMap
import java.util.UUID

open class RequestServiceNative : RequestService() {

    private var retryCount = 0
    private val maxRetryCount = 2
    var sendTime: Long = 0
    /**
     * Unique per request, as two transfers can ask for their paths in the same millisecond. It is
     * sent as the "id" parameter and is the controller's key.
     */
    val id = "msgId${UUID.randomUUID()}"
    var requestNativeType = RequestServiceNativeType.none
    var parametrs = HashMap<String, Any>()

    /**
     * parametrs refers to the caller's own map, so adding id here also changes that map.
     */
    fun createRequest(urlParametrsDict: HashMap<String, Any>) {
        parametrs = urlParametrsDict
        urlParametrsDict.put("id", id)
    }

    fun setupRequestService(type: RequestServiceNativeType) {
        requestNativeType = type
    }

    override fun cancelRequest() {
        isInRequest = false
        completion = null
    }

    /**
     * The completion gets the data with null error and response object. It is cleared after the
     * call, so a later didFinish from a timeout or disconnect finds nothing to invoke.
     */
    fun didFinish(data: Any?) {
        isInRequest = false
        if (completion != null) {
            completion!!.let {
                it(data, null, null)
                completion = null
            }
        }
    }

    /**
     * A call made while isInRequest is set is ignored, so the retry clears the flag before calling
     * again. With maxRetryCount 2, the first and second unreachable attempts reschedule, and the
     * third finishes with null.
     */
    override fun sendRequestAsync(completion: ((result: Any?, error: Error?, responseObject: Any?) -> Unit)?) {
        if (isInRequest) return
        isInRequest = true

        this.completion = completion
        if (isRechable) {
            asyncThread {
                RequestServiceNativeController.sendRequest(this)
            }
        } else {
            // retry a limited number of times before giving up
            if (retryCount < maxRetryCount) {
                retryCount += 1
                globalDelay({
                    isInRequest = false
                    sendRequestAsync(completion)
                }, 1)
            } else {
                didFinish(null)
            }
        }
    }
}
