/*
 * Helpers that run a block on the app's shared executors or on the main-thread handler, directly
 * or after a delay. Some of them run the block inline when the caller is already on the right
 * thread.
 */
package com.zalrebex.project.core.utils

import android.os.Looper

import com.zalrebex.project.MainApplication

/**
 * Same executor and behaviour as asyncThreadNormal.
 */
fun asyncThread(block: () -> Unit) {
    MainApplication.globalExecutor.execute {
        block.invoke()
    }
}

fun asyncThreadNormal(block: () -> Unit) {
    MainApplication.globalExecutor.execute {
        block.invoke()
    }
}

fun asyncTransferThread(block: () -> Unit) {
    MainApplication.transferExecutor.execute {
        block.invoke()
    }
}

fun contactThread(block: () -> Unit) {
    MainApplication.contactExecutor.execute {
        block.invoke()
    }
}

/**
 * The delay is in seconds and is multiplied by 1000 for the handler.
 */
fun globalDelay(block: () -> Unit, seconds: Long) {
    MainApplication.mainHandler.postDelayed({
        block.invoke()
    }, seconds * 1000)
}
/**
 * After the delay the block is posted again, so it runs behind anything queued on the main handler
 * at that moment.
 */
fun mainDelay(block: () -> Unit, delayMillis: Long) {
    MainApplication.mainHandler.postDelayed({
        MainApplication.mainHandler.post {
            block.invoke()
        }
    }, delayMillis)
}

fun mainThreadAsync(block: () -> Unit) {
    MainApplication.mainHandler.post {
        block.invoke()
    }
}

/**
 * Runs inline on the main thread. Otherwise it is queued and runs later.
 */
fun mainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block.invoke()
    } else {
        MainApplication.mainHandler.post {
            block.invoke()
        }
    }
}

/**
 * Hands off to the global executor only when called from the main thread. Any other thread runs
 * the block inline.
 */
fun onGlobalThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        MainApplication.globalExecutor.execute {
            block.invoke()
        }
    } else {
        block.invoke()
    }
}
