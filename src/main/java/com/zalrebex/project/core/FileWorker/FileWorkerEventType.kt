/*
 * Lists transfer lifecycle events with integer codes; its companion is built from a code-to-event
 * map.
 */
package com.zalrebex.project.core.FileWorker

enum class FileWorkerEventType (val value: Int) {
    start(0),
    faild(1),
    faildPart(2),
    finish(3),
    firstPart(4);

    companion object : EnumCompanion<Int, FileWorkerEventType>(values().map { Pair(it.value, it) }.toMap())
}
