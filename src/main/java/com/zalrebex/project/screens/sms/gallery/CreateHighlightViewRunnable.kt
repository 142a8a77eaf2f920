/*
 * Posts the zoom reset to the activity handler and waits on the latch, then crops. It must run off
 * that handler's thread, or the wait never returns.
 */
package com.zalrebex.project.screens.sms.gallery

import java.util.concurrent.CountDownLatch

class CreateHighlightViewRunnable(val activity: ZangiImageEditActivity) : Runnable {
    override fun run() {
        val latch = CountDownLatch(1)
        activity.handler.post(ResetZoomAndCenterRunnable(this, latch))

        try {
            latch.await()
        } catch (e: InterruptedException) {
            throw RuntimeException(e)
        }
        activity.Cropper().crop()
    }
}
