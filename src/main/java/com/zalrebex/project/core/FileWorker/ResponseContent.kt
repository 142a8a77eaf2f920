package com.zalrebex.project.core.FileWorker

/** The form a RequestService answer is parsed into. */
enum class ResponseContent {
    RC_DICTIONARY
}
