package com.zalrebex.project.core.endtoend.enums;

/**
 * What is known of a peer's end-to-end support when a message to them is encrypted.
 */
public enum UserE2EInfo {
    USER_SUPPORT_E2E,
    USER_NOT_SUPPORT_E2E,
    USER_SUPPORT_E2E_BAD_CRYPT,
    CAN_NOT_GET_USER_INFO_REQ_NOK
}
