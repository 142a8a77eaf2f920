package com.zalrebex.project.core.utils

/** Told when an entry of a RepeatTimer expires. */
interface RepeatTimerDelegate {
    fun onFinish(obj: RepeatTimerObject)
}
