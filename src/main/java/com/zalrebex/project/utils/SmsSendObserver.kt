package com.zalrebex.project.utils

import android.database.ContentObserver
import android.os.Handler

/**
 * Watches the device's SMS store while an invite SMS is being sent, and tells the listener once
 * a change shows up there.
 */
class SmsSendObserver(handler: Handler?, private val listener: SmsSendListener) : ContentObserver(handler) {

    interface SmsSendListener {
        fun onSmsSendEvent(dismis: Boolean)
    }

    override fun onChange(selfChange: Boolean) {
        listener.onSmsSendEvent(true)
    }
}
