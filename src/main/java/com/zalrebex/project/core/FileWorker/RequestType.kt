package com.zalrebex.project.core.FileWorker

/** RT_STREAMING requests send or receive a file body. */
enum class RequestType {
    RT_NONE,
    RT_STREAMING
}
