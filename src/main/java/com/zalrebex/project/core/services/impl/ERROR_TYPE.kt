/*
 * Lists error categories; each constant passes its own name as a constructor string, which is not
 * kept as a property.
 */
package com.zalrebex.project.core.services.impl

enum class ERROR_TYPE(s: String) {

    VALIDATION_ERROR("VALIDATION_ERROR"),
    INVALID_NETWORK("INVALID_NETWORK"),
    SERVER_ERROR("SERVER_ERROR"),
    BILLING_SERVICE_ERROR("BILLING_SERVICE_ERROR"),
    NOT_JOINED("NOT_JOINED"),
    INVALID_USER("INVALID_USER"),
    NETWORK_BLOCKED("NETWORK_BLOCKED"),
    UNKNOWN("UNKNOWN")
}
