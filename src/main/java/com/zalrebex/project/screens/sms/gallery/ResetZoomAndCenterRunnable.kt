/*
 * Resets zoom and centers only when the scale is exactly 1.0. The latch is always counted down,
 * even with no image view.
 */
package com.zalrebex.project.screens.sms.gallery

import java.util.concurrent.CountDownLatch

class ResetZoomAndCenterRunnable(private val parent: CreateHighlightViewRunnable, private val latch: CountDownLatch) :
    Runnable {
    override fun run() {
        parent.activity.imageView?.let {
            if (it.scale == 1.0f) {
                parent.activity.imageView?.resetZoom()
                parent.activity.imageView?.center()
            }
        }
        latch.countDown()
    }
}
