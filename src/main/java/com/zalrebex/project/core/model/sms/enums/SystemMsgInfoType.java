/*
 * Enumerates kinds of system message info and maps a type string to a constant case-insensitively,
 * returning null for null, empty or unmatched input.
 */
package com.zalrebex.project.core.model.sms.enums;

public enum SystemMsgInfoType {
    INVITE,
    INVITE_RESPONSE,
    COMPLIED,
    INFO;

    public static SystemMsgInfoType fromString(String type) {
        if (type == null || type.isEmpty()) return null;
        for (SystemMsgInfoType infoType : SystemMsgInfoType.values()) {
            if (infoType.name().equalsIgnoreCase(type)) {
                return infoType;
            }
        }
        return null;
    }
}
