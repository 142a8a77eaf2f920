/*
 * Holds the log tag and logging switch shared by the pending queue.
 */
@file:JvmName("PendingQueueKt")

package com.zalrebex.project.core.Pending

val TAG = PendingQueue::class.java.simpleName

var isLogs = true
