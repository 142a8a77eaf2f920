package com.zalrebex.project.enums;

/**
 * The points of the incoming call screen that the dragged circle moves between.
 */
public enum PointEnum {
    CONTAINER,
    HEART_BEAT,
    ACCEPT,
    DECLINE,
    MESSAGE
}
