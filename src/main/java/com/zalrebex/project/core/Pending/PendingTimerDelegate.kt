package com.zalrebex.project.core.Pending

/**
 * Told by PendingTimer at each tick while pendings wait for their answer.
 */
interface PendingTimerDelegate {
    fun onTimerTick()
}
