/*
 * Lists the call media kinds; isAudioVideoType is true for each of the three, false for null.
 */
package com.zalrebex.project.core.media;

/**
 * Media of a call session.
 */
public enum ZangiMediaType {
    Audio,
    Video,
    AudioVideo;

    public static boolean isAudioVideoType(ZangiMediaType type) {
        return type == Audio || type == Video || type == AudioVideo;
    }
}
