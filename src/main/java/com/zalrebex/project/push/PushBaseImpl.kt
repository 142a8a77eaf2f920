/*
 * Each IPushKit method here only writes a log line with the push type and the call's name. None of
 * them calls its result callback, so a subclass must override any call whose answer it delivers,
 * and calling super only logs. getPushType is left for the subclass.
 */
package com.zalrebex.project.push

import com.zalrebex.project.core.utils.Log

/**
 * Base of the push kits: each call is logged here, the kit does the work.
 */
abstract class PushBaseImpl : IPushKit {

    /**
     * Only logs. getTokenResult is never called here.
     */
    override fun getToken(getTokenResult: (String) -> Unit) {
        Log.i(TAG, "${pushType} getToken")
    }

    override fun getId(getIdResult: (String) -> Unit) {
        Log.i(TAG, "${pushType} getId")
    }

    override fun deleteToken(getDeleteTokenResult: (Boolean) -> Unit) {
        Log.i(TAG, "${pushType} deleteToken")
    }

    override fun deleteAAID(getDeleteAAIDResult: (Boolean) -> Unit) {
        Log.i(TAG, "${pushType} deleteAAID")
    }

    override fun getAAID(getAAIDResult: (String) -> Unit) {
        Log.i(TAG, "${pushType} getAAID")
    }

    /**
     * This is the only method here that logs its argument value, the enabled flag.
     */
    override fun setAutoInitEnabled(enabled: Boolean) {
        Log.i(TAG, "${pushType} setAutoInitEnabled $enabled")
    }

    override fun isAutoInitEnabled(isAutoInitEnabledResult: (Boolean) -> Unit) {
        Log.i(TAG, "${pushType} isAutoInitEnabled")
    }

    override fun subscribe(message: String, getSubscribeResult: (Boolean) -> Unit) {
        Log.i(TAG, "${pushType} subscribe $message")
    }

    override fun unSubscribe(message: String, getUnSubscribeResult: (Boolean) -> Unit) {
        Log.i(TAG, "${pushType} unSubscribe $message")
    }

    override fun getCreationTime(getCreationTimeResult: (Long) -> Unit) {
        Log.i(TAG, "${pushType} getCreationTime")
    }
}
