/*
 * Tracks in-flight Pending entries by message id and, while any are held, runs a background Timer
 * that ticks every four seconds and notifies the weakly held delegate. addObject starts the timer
 * and registers an entry. remove and resset drop entries, and the timer is cancelled once the map
 * is empty, either on removal or on the next tick.
 */
package com.zalrebex.project.core.Pending

import android.util.Log
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class PendingTimer {

    /**
     * Tick period in milliseconds, also used as the initial delay, so a new timer first fires 4000
     * ms after creation.
     */
    val responseTimeOutTime: Long = 4000
    private var timer: Timer? = null
    var objects = HashMap<String, Pending>()
        private set
    /**
     * Entry that was added while the map was empty; when it is removed, a remaining entry takes
     * its place.
     */
    var first: Pending? = null
    private val syncObj = Any()
    var delegate: WeakReference<PendingTimerDelegate>? = null

    /**
     * Runs on the timer thread; the delegate is notified before the emptiness check, so it gets
     * the final tick too.
     */
    private fun checkTimeFired() {
        delegate?.get()?.onTimerTick()
        synchronized(syncObj) {
            if (objects.size == 0) invalidateTimer()
        }
    }

    private fun createTimer() {
        if (timer != null) return
        Log.i(TAG, "init timer")
        timer = Timer()
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                checkTimeFired()
            }
        }
        timer?.schedule(task, responseTimeOutTime, responseTimeOutTime)
    }

    private fun invalidateTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    fun addObject(pending: Pending) {
        if (pending.messageId == null) return
        synchronized(syncObj) {
            createTimer()
            // A repeated messageId keeps the existing entry and leaves first unchanged.
            if (objects[pending.messageId!!] == null) {
                if (size == 0) {
                    first = pending
                }
                objects[pending.messageId!!] = pending
            }
        }
    }

    fun getObject(id: String): Pending? {
        return objects[id]
    }

    fun remove(messageId: String?) {
        if (messageId == null) return
        synchronized(syncObj) {
            objects.remove(messageId)
            if (size == 0) {
                first = null
                invalidateTimer()
            } else if (first?.messageId == messageId) {
                // The removed entry was the first one; promote any remaining entry.
                for ((_, value) in objects) {
                    // HashMap iteration order decides which entry is promoted, so it is not
                    // necessarily the next oldest.
                    first = value
                    break
                }
            }
        }
    }

    fun resset() {
        invalidateTimer()
        synchronized(syncObj) {
            objects.clear()
            first = null
        }
    }

    fun remove(list: ArrayList<String>?) {
        if (list == null) return
        for (pending in list) remove(pending)
    }

    fun remove(pending: Pending) {
        remove(pending.messageId)
    }

    val size: Int get() = objects.size
}
