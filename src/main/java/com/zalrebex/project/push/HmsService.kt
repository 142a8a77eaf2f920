/*
 * Receives Huawei push messages, parses the data string as JSON and passes it with the sender to
 * PushHandler.
 */
package com.zalrebex.project.push

import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.utils.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class HmsService : HmsMessageService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.i(TAG, "BT -> receive Huawei push data")
        Log.i(TAG, "push data:${remoteMessage.getData()}")
        val data = Json.jsonObjectFromString(remoteMessage.getData())
        PushHandler.onMessageReceived(remoteMessage.getFrom(), data)
    }

    /**
     * The new token is only logged; nothing here stores or registers it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "receive token:$token")
    }
}
