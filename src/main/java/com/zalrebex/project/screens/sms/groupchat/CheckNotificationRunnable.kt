/*
 * Reads the fragment's notification state text on the calling thread, then posts it to the main
 * looper, where ShowNotificationTextRunnable displays it.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.os.Handler
import android.os.Looper

class CheckNotificationRunnable(
    val fragment: GroupInfoFragmentView
) : Runnable {

    override fun run() {
        val notificationText = fragment.checkNotificationIsOn()
        Handler(Looper.getMainLooper()).post(ShowNotificationTextRunnable(this, notificationText))
    }
}
