/*
 * Sends this device's push token to the server once the user is logged in. On first use the object
 * asks PushCheckServiceAvaiable which push service the device has, gets the matching kit from
 * PushFactory and turns on the kit's auto-init. checkAndRegisterDeviceToken runs inside
 * asyncThread. It stops if autoLogin is false; otherwise it asks the kit for a token and passes it
 * to sendDeviceTokenToServer in a second asyncThread block. The token is stored under
 * PROPERTY_REG_ID only when the server replies with Boolean true.
 */
package com.zalrebex.project.push

import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.Requests.RegisterPushRequest
import com.zalrebex.project.core.managers.LoginManagerNative
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.utils.asyncThread

object PushManager {

    /**
     * If the kit is null, getToken does nothing and its callback is never called, so no token is
     * sent.
     */
    private var pushkit: IPushKit? = null
    var pushType: PushDistributeType = PushDistributeType.GOOGLE_SERVICES

    init {
        pushType = PushCheckServiceAvaiable.getAvailableService(MainApplication.mainContext)
        pushkit = PushFactory.getPushFactory(pushType)
        pushkit?.setAutoInitEnabled(true)
    }

    internal fun getToken(callback: (regId: String) -> Unit) {
        pushkit?.getToken(callback)
    }

    internal fun sendDeviceTokenToServer(regId:String) {
        // The flag is true only when the kit's own pushType is HUAWEI_SERVICES; with a null kit it
        // is false.
        RegisterPushRequest(regId, "1.6.9", pushkit?.pushType == PushDistributeType.HUAWEI_SERVICES)
            .sendRequestAsync { o, e, _ ->
                if (o != null) {
                    // A reply that is not a Boolean is treated as a failure, the same as false.
                    if (o as? Boolean ?: false) {
                        ZangiEngine.getInstance().configurationService.putString(
                            ZangiConfigurationEntry.PROPERTY_REG_ID, regId, true
                        )
                        Log.i(TAG, "FCM device ID Successfully registered")
                    } else {
                        Log.i(TAG, "FCM device ID failed to register, server angry")
                    }
                } else if (e != null) {
                    Log.i(TAG, "FCM Unable register GCM ID to App " + e.message)
                } else {
                    Log.i(TAG, "FCM device ID failed to register")
                }
            }
    }

    fun checkAndRegisterDeviceToken() {
        asyncThread {
            // Checked before the token is requested, so a logged-out user never triggers a kit
            // call.
            if(!LoginManagerNative.autoLogin) {
                Log.i(TAG, "FCM user is not log in, can't send push token to server")
                return@asyncThread
            }

            getToken { newRegId ->
                Log.i(TAG, "FCM PushToken = $newRegId")
                // The send runs in its own asyncThread block instead of on whatever thread the kit
                // uses for the callback.
                asyncThread {
                    sendDeviceTokenToServer(newRegId)
                }
            }
        }
    }

}
