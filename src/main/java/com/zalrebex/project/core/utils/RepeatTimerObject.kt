package com.zalrebex.project.core.utils

/** An entry of a RepeatTimer; createTime is when it was last added. */
interface RepeatTimerObject {
    var createTime: Long
}
