/*
 * Tracks pending native requests by their id and sends them through ProjectWrapper. sendRequest
 * registers a request and restarts a repeating timer. A request is finished by recivePaths with
 * the server's urls, or with null by the timer's timeout sweep or by disconnected. onResponse
 * removes a request before finishing it, and the timer is stopped once the map is empty.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.Signaling.SignalingTransferFileUrls
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.RepeatingTimer
import com.zalrebex.project.core.wrapper.ProjectWrapper

import java.util.HashMap

object RequestServiceNativeController {

    private var requests = HashMap<String, RequestServiceNative>()
    private var timer: RepeatingTimer? = null
    /**
     * This value is in seconds, so a request older than 45,000 ms is finished with null.
     */
    private var timeOutTime = 45.0

    private fun createTimer() {
        invalidateTimer()
        timer = RepeatingTimer(2)
        timer?.let {
            it.eventHandler = {
                onTimerFired()
            }
            it.resume()
        }
    }

    private fun getCurrentDouble(): Long {
        return System.currentTimeMillis()
    }

    private fun invalidateTimer() {
        timer?.suspend()
        timer = null
    }

    /**
     * data.id must be non-null. A reply whose id is no longer pending, for example after a timeout
     * removed it, is only logged.
     */
    fun recivePaths(data: SignalingTransferFileUrls) {
        var request: RequestServiceNative? = null
        synchronized(this) {
            request = requests.get(data.id!!)
        }
        if (request != null) {
            Log.i("RequestServiceNativeController", "recive upload download paths ${request!!.parametrs}")
            onResponse(request!!, data.urls)
        } else {
            Log.e("RequestServiceNativeController", "recive upload download path but request non exist")
        }
    }

    /**
     * Resends every pending request, which also re-stamps its sendTime and so restarts its 45 s
     * timeout.
     */
    fun register() {
        requests.forEach {
            sendRequest(it.value)
        }
    }

    fun disconnected() {
        synchronized(this) {
            for ((key, req) in requests) {
                req.didFinish(null)
                Log.e("RequestServiceNativeController", "closing request by id ${req.id}")
            }
            requests.clear()
            invalidateTimer()
        }
    }

    fun sendRequest(request: RequestServiceNative) {
        prepareRequestAndStartTimer(request)
        sendRequestToServer(request)
    }

    /**
     * The request goes into the map before anything is sent, so a reply that arrives at once can
     * still be matched by id.
     */
    private fun prepareRequestAndStartTimer(request: RequestServiceNative) {
        request.sendTime = getCurrentDouble()
        synchronized(this) {
            requests.put(request.id, request)
        }
        createTimer()
    }

    private fun sendRequestToServer(request: RequestServiceNative) {
        // Only transferPaths requests reach the server. Other types stay in the map until the
        // timeout sweep finishes them with null.
        when (request.requestNativeType) {
            RequestServiceNativeType.transferPaths -> {
                ProjectWrapper.getTransferFilePaths(request.parametrs)
            }
            else -> {

            }
        }

    }

    private fun onTimerFired() {
        // Expired requests are collected under the lock and finished afterwards, because
        // onResponse removes them from the map being iterated. The comparison is strict, so a
        // request sent at 1,000 ms expires only after 46,000 ms.
        val list = arrayListOf<RequestServiceNative>()
        synchronized(this) {
            for ((_, req) in requests) {
                // sendTime is in milliseconds, timeOutTime in seconds
                if (getCurrentDouble() - req.sendTime > timeOutTime * 1000) {
                    list.add(req)
                }
            }
        }
        list.forEach {
            Log.e("RequestServiceNativeController", "on timer fired for (request by id \$){request.id}")
            onResponse(it, null)
        }
        if (requests.size == 0) {
            invalidateTimer()
        }
    }

    /**
     * Removal happens before didFinish, so the same id can't be matched again. didFinish runs
     * outside the lock, so the completion does not hold the controller's monitor.
     */
    private fun onResponse(request: RequestServiceNative, data: Any?) {
        synchronized(this) {
            requests.remove(request.id)
        }
        request.didFinish(data)
        synchronized(this) {
            if (requests.isEmpty()) {
                invalidateTimer()
            }
        }
    }
}
