/*
 * Hands a server reply to the thread waiting for it: the RequestMonitor registered under the event
 * type is taken from ZangiHTTPServices.requestMap, given the JSON and woken.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.wrapper.RequestCallBack

class RequestServiceCallBack : RequestCallBack {
    override fun OnRequestEvent(type: String, json: String) {
        Log.i("BC -> 1", "json = " + json)
        val requestMonitor: RequestMonitor? =
            ZangiHTTPServices.requestMap.remove(type)
        // A reply with no registered monitor is only logged and then dropped.
        if (requestMonitor != null) {
            Log.i("BC -> 2", "json = " + json)
            requestMonitor.serverJson = json
            requestMonitor.notifyObj()
        }

    }
}
