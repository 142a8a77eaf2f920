/*
 * Reads the fragment's notification status text on whichever thread runs it, then posts a runnable
 * that shows it on the main thread.
 */
package com.zalrebex.project.screens.contacts

import android.os.Handler
import android.os.Looper

internal class CheckNotificationRunnable(val fragment: ContactInfoFragmentView) : Runnable {
    override fun run() {
        val checkNotificationIsOn = fragment.checkNotificationIsOn()
        Handler(Looper.getMainLooper()).post(SetNotificationPreviewRunnable(this, checkNotificationIsOn))
    }
}
