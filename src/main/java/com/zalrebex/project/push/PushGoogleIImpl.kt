/*
 * Wraps Firebase Cloud Messaging behind the push base class, so callers get token, topic and
 * auto-init answers through callbacks. Each call first asks messaging() for the Firebase instance.
 * If that lookup throws, the callback gets the failure value at once. Otherwise the callback fires
 * later from the task's completion listener. getId reuses the token, so the id and the token are
 * the same string.
 */
package com.zalrebex.project.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.zalrebex.project.core.utils.Log

/**
 * The Google push kit, on Firebase Cloud Messaging. Without a Firebase setup every answer is the
 * failure value ("", false).
 */
class PushGoogleIImpl(private val context: Context) : PushBaseImpl() {

    override fun getPushType(): PushDistributeType {
        return PushDistributeType.GOOGLE_SERVICES
    }

    /**
     * Returns null instead of throwing, so each caller can turn a missing Firebase setup into its
     * failure value with one elvis.
     */
    private fun messaging(): FirebaseMessaging? = try {
        FirebaseMessaging.getInstance()
    } catch (e: Exception) {
        Log.e(TAG, "no Firebase messaging: ${e.message}")
        null
    }

    override fun getToken(getTokenResult: (String) -> Unit) {
        super.getToken(getTokenResult)
        // Returning a Unit expression calls the callback with "" and ends the method in one step.
        val messaging = messaging() ?: return getTokenResult("")
        // A failed task and a null result both map to "", so callers cannot tell the two apart.
        messaging.token.addOnCompleteListener { task ->
            getTokenResult(if (task.isSuccessful) task.result ?: "" else "")
        }
    }

    override fun getId(getIdResult: (String) -> Unit) {
        // The id here is the messaging token; this kit has no separate id.
        getToken(getIdResult)
    }

    override fun deleteToken(getDeleteTokenResult: (Boolean) -> Unit) {
        super.deleteToken(getDeleteTokenResult)
        val messaging = messaging() ?: return getDeleteTokenResult(false)
        messaging.deleteToken().addOnCompleteListener { task -> getDeleteTokenResult(task.isSuccessful) }
    }

    override fun setAutoInitEnabled(enabled: Boolean) {
        super.setAutoInitEnabled(enabled)
        // Without Firebase the setting is dropped, and isAutoInitEnabled then reports false.
        messaging()?.isAutoInitEnabled = enabled
    }

    override fun isAutoInitEnabled(isAutoInitEnabledResult: (Boolean) -> Unit) {
        isAutoInitEnabledResult(messaging()?.isAutoInitEnabled ?: false)
    }

    override fun subscribe(message: String, getSubscribeResult: (Boolean) -> Unit) {
        super.subscribe(message, getSubscribeResult)
        val messaging = messaging() ?: return getSubscribeResult(false)
        // The message argument is used as the topic name.
        messaging.subscribeToTopic(message).addOnCompleteListener { task -> getSubscribeResult(task.isSuccessful) }
    }

    override fun unSubscribe(message: String, getUnSubscribeResult: (Boolean) -> Unit) {
        super.unSubscribe(message, getUnSubscribeResult)
        val messaging = messaging() ?: return getUnSubscribeResult(false)
        messaging.unsubscribeFromTopic(message).addOnCompleteListener { task -> getUnSubscribeResult(task.isSuccessful) }
    }
}
