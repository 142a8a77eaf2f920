package com.zalrebex.project.core.FileWorker

/** What signed transfer paths are asked for; the value is the code the native core reads (ProjectWrapper.getTransferFilePaths). */
enum class FileTransferPathsMethod(val value: Int) {
    get(0),
    put(1),
    delete(2)
}
