/*
 * Lists file worker states with integer codes; its companion is built from a code-to-state map.
 */
package com.zalrebex.project.core.FileWorker

enum class FileWorkerState (val value: Int) {
    none(0),
    readyForDownload(1),
    encrypted(2),
    inProgress(3),
    faild(4),
    cancel(5),
    finish(6),
    saved(7);

    companion object : EnumCompanion<Int, FileWorkerState>(values().map { Pair(it.value, it) }.toMap())
}
