package com.zalrebex.project.core.services.impl

/**
 * The envelope of the Retrofit answers: an error flag with its message, or the result.
 */
class RequestResponse<T> {
    var error: Boolean = false
    var errorMessage: String? = null
    var result: T? = null
}
