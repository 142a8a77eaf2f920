package com.zalrebex.project.core.FileWorker

/** The body type a RequestService sends. */
enum class ContentType {
    CT_NONE,
    CT_URL_ENCODED,
    CT_JSON,
    CT_STREAM
}
