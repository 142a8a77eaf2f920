package com.zalrebex.project.core.services.impl

class RequestMonitor {
    /**
     * 20 * 1000 ms, so a waiter blocks for at most 20 seconds.
     */
    private val RTMP_REQUEST_WAIT_TIME = (20 * 1000).toLong()
    var monitor = Any()
    var serverJson: String? = null

    fun notifyObj() {
        synchronized(monitor) {
            (monitor  as java.lang.Object).notifyAll()
        }
    }

    /**
     * Returns at once when the reply came before the wait, else on notifyObj, on timeout or on a
     * spurious wakeup, so callers must check serverJson afterwards.
     */
    @Throws(InterruptedException::class)
    fun waitObj() {
        synchronized(monitor) {
            if (serverJson == null) (monitor  as java.lang.Object).wait(RTMP_REQUEST_WAIT_TIME)
        }
    }
}
