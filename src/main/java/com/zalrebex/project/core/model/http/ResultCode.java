package com.zalrebex.project.core.model.http;

/**
 * Codes a service result may name besides its status.
 */
public enum ResultCode {
    SMS_LIMIT_REACHED
}
