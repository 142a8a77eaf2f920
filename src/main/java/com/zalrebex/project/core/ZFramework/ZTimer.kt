/*
 * Wraps java.util.Timer so that a block runs on the main thread after an interval given in
 * seconds, either once or repeatedly. A one-shot run cancels its own task and the whole timer
 * before posting the block, so a fired or invalidated ZTimer cannot be scheduled again.
 */
package com.zalrebex.project.core.ZFramework

import com.zalrebex.project.core.utils.mainThread
import java.util.Timer
import java.util.TimerTask

class ZTimer: Timer {

    private var timeInterval: Long = 0L
    private var timerTask: TimerTask? = null
    private var delay: Long = 0

    constructor() : super()

    constructor(timeInterval: Long, repeats: Boolean, competition: () -> Unit): super() {
        timerTask = object : TimerTask() {
            override fun run() {
                if (repeats.not()) {
                    invalidate()
                }
                mainThread {
                    competition()
                }
            }
        }
        this.timeInterval = timeInterval
    }

    fun invalidate() {
        timerTask?.cancel()
        timerTask = null
        cancel()
        purge()
    }

    fun scheduleInMainThread() {
        if (delay == 0L) {
            delay = timeInterval * 1000
        }
        // Delay and period are both timeInterval * 1000 ms, so an interval of 1 gives a first run
        // after 1000 ms. timerTask must already exist, which means this needs the three-argument
        // constructor, and an interval of 0 gives a zero period that Timer rejects.
        schedule(timerTask!!, delay, timeInterval * 1000)
    }

    companion object {
        fun schedule(timeInterval: Double, repeats: Boolean, competition: () -> Unit): ZTimer  {
            val timer = ZTimer()
            timer.timerTask =  object : TimerTask() {
                override fun run() {
                    if (repeats.not()) {
                        timer.invalidate()
                    }
                    mainThread {
                        competition()
                    }
                }
            }
            // First run is immediate when repeating; a one-shot run waits the interval.
            // Example: 0.5 gives a 500 ms period. Below 0.001 the period
            // truncates to 0, and Timer rejects a non-positive period.
            timer.schedule(timer.timerTask, if (repeats) 0 else (timeInterval * 1000).toLong(), (timeInterval * 1000).toLong())
            return timer
        }
    }
}
