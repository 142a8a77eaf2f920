package com.zalrebex.project.core.FileWorker

/** What signed transfer paths are asked for. */
enum class FileTransferPathsMethod(val value: String) {
    get("get"),
    put("put"),
    delete("delete")
}
