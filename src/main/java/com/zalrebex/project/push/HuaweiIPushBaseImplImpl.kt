/*
 * Implements PushBaseImpl over Huawei Mobile Services, delegating token, ID, AAID, creation time,
 * topic subscription and auto-init calls to HmsInstanceId and HmsMessaging for the context given
 * at construction. Every override except getPushType calls the base version first, and results go
 * to the caller's callback rather than a return value. getToken, deleteToken and deleteAAID each
 * start a new thread, while getAAID, subscribe and unSubscribe answer from HMS task listeners.
 * getId, isAutoInitEnabled and getCreationTime call back before returning. Caught failures become
 * an empty string, false or 0.
 */
package com.zalrebex.project.push

import android.content.Context
import android.util.Log
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.aaid.entity.AAIDResult
import com.huawei.hms.common.ApiException
import com.huawei.hms.push.HmsMessaging

class HuaweiIPushBaseImplImpl(private val context: Context) : PushBaseImpl() {
    private val appid = "YOUR_APP_ID"
    /**
     * Scope string passed to both getToken and deleteToken.
     */
    private val HCM = "HCM"
    override fun getPushType(): PushDistributeType {
        return PushDistributeType.HUAWEI_SERVICES
    }

    override fun getToken(getTokenResult: (String) -> Unit) {
        super.getToken(getTokenResult)

        // Runs on a new thread, so the callback fires on that thread; any exception reports an
        // empty token.
        object : Thread() {
            override fun run() {
                try {
                    // The app ID comes from the AGConnect config, as it does in deleteToken.
                    val appId: String = AGConnectServicesConfig.fromContext(context).getString("client/app_id")
                    val pushToken = HmsInstanceId.getInstance(context).getToken(appId, HCM)
                    getTokenResult.invoke(pushToken)
                } catch (e: Exception) {
                    Log.e(TAG, "can't get push token -> ${e.message}")
                    getTokenResult.invoke("")
                }
            }
        }.start()

    }

    override fun getId(getIdResult: (String) -> Unit) {
        super.getId(getIdResult)
        try {
            // Read synchronously; any exception reports an empty ID and prints the stack trace.
            val id = HmsInstanceId.getInstance(context).id
            getIdResult.invoke(id)


        } catch (e: Exception) {
            getIdResult.invoke("")
            e.printStackTrace()
        }
    }

    override fun deleteToken(getDeleteTokenResult: (Boolean) -> Unit) {
        super.deleteToken(getDeleteTokenResult)
        // Deletes the token for the same config app ID and HCM scope used by getToken, off the
        // caller's thread; an ApiException reports false.
        object : Thread() {
            override fun run() {
                try {
                    HmsInstanceId.getInstance(context).deleteToken(AGConnectServicesConfig.fromContext(context).getString("client/app_id"), HCM)
                    getDeleteTokenResult.invoke(true)
                } catch (e: ApiException) {
                    getDeleteTokenResult.invoke(false)
                    e.printStackTrace()
                }
            }
        }.start()
    }

    override fun deleteAAID(getDeleteAAIDResult: (Boolean) -> Unit) {
        super.deleteAAID(getDeleteAAIDResult)
        object : Thread() {
            override fun run() {
                try {
                    // Any exception reports false, and the callback runs on the new thread.
                    HmsInstanceId.getInstance(context).deleteAAID()
                    getDeleteAAIDResult.invoke(true)
                } catch (e: Exception) {
                    getDeleteAAIDResult.invoke(false)
                }
            }
        }.start()
    }

    override fun getAAID(getAAIDResult: (String) -> Unit) {
        super.getAAID(getAAIDResult)
        // The result comes from task listeners: success passes the AAID and failure passes an
        // empty string.
        HmsInstanceId.getInstance(context).aaid.addOnSuccessListener(OnSuccessListener<AAIDResult> { aaidResult -> getAAIDResult.invoke(aaidResult.id) }).addOnFailureListener(OnFailureListener {
            getAAIDResult.invoke("")
        })
    }

    override fun setAutoInitEnabled(enabled: Boolean) {
        super.setAutoInitEnabled(enabled)
        try {
            // If setting the flag throws, it is forced to false, and any error from that second
            // attempt is swallowed.
            HmsMessaging.getInstance(context).isAutoInitEnabled = enabled
        } catch (e: Exception) {
            runCatching { HmsMessaging.getInstance(context).isAutoInitEnabled = false }
            e.printStackTrace()
        }
    }

    override fun subscribe(message: String, getSubscribeResult: (Boolean) -> Unit) {
        super.subscribe(message, getSubscribeResult)
        try {
            // The outcome is reported when the HMS task completes; an exception while starting the
            // task reports false at once.
            HmsMessaging.getInstance(context).subscribe(message).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    getSubscribeResult.invoke(true)
                } else {
                    Log.e("TAG", "unsubscribe failed: ret=" + task.exception.message)
                    getSubscribeResult.invoke(false)
                }
            }
        } catch (e: Exception) {
            getSubscribeResult.invoke(false)
        }
    }

    override fun isAutoInitEnabled(isAutoInitEnabledResult: (Boolean) -> Unit) {
        super.isAutoInitEnabled(isAutoInitEnabledResult)
        try {
            isAutoInitEnabledResult.invoke(HmsMessaging.getInstance(context).isAutoInitEnabled)
        } catch (e: Exception) {
            isAutoInitEnabledResult.invoke(false)
            e.printStackTrace()
        }
    }

    override fun getCreationTime(getCreationTimeResult: (Long) -> Unit) {
        super.getCreationTime(getCreationTimeResult)
        try {
            // Any exception reports 0 as the creation time.
            getCreationTimeResult.invoke(HmsInstanceId.getInstance(context).creationTime)
        } catch (e: Exception) {
            e.printStackTrace()
            getCreationTimeResult.invoke(0)
        }
    }

    override fun unSubscribe(message: String, getUnSubscribeResult: (Boolean) -> Unit) {
        super.unSubscribe(message, getUnSubscribeResult)
        try {
            // Follows the same pattern as subscribe: the task outcome decides the result, and a
            // synchronous exception reports false.
            HmsMessaging.getInstance(context).unsubscribe(message).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    getUnSubscribeResult.invoke(true)
                } else {
                    getUnSubscribeResult.invoke(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            getUnSubscribeResult.invoke(false)
        }

    }
}
