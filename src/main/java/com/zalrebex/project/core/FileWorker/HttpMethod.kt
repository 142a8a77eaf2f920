/*
 * The HTTP request methods, with one constant for each verb.
 */
package com.zalrebex.project.core.FileWorker

enum class HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
