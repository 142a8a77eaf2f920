/*
 * Calls eventHandler every timeInterval milliseconds on a java.util.Timer thread. It starts
 * suspended with no timer. resume starts a fresh timer, suspend cancels it, and stop cancels it
 * and drops the handler.
 */
package com.zalrebex.project.core.utils

import java.util.Timer
import java.util.TimerTask

class RepeatingTimer(private val timeInterval: Long) {
    private enum class State { suspended, resumed }

    private var timer: Timer? = null
    private var state = State.suspended

    /**
     * The handler is read on each tick, so swapping it takes effect at the next firing.
     */
    var eventHandler: (() -> Unit)? = null

    private fun getTimer(): Timer? {
        if (timer == null) {
            timer = Timer().apply {
                // A delay of 0 makes the first call happen at once. Timer rejects a period that
                // isn't positive, so timeInterval must be above zero.
                schedule(object : TimerTask() {
                    override fun run() {
                        eventHandler?.invoke()
                    }
                }, 0, timeInterval)
            }
        }

        return timer
    }

    fun resume() {
        if (state == State.resumed)
            return
        state = State.resumed
        // A cancelled Timer can't be scheduled again, so the old reference is dropped and a new
        // one is built.
        timer = null
        getTimer()

    }

    fun stop() {
        getTimer()?.cancel()
        timer = null
        eventHandler = null
    }

    fun suspend() {
        if (state == State.suspended) return
        state = State.suspended
        getTimer()?.cancel()

    }
}
