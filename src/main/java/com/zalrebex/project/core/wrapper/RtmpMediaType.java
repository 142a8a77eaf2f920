package com.zalrebex.project.core.wrapper;

/**
 * Media of a call as the native core reports it.
 */
public enum RtmpMediaType {
    rtmp_media_audio,
    rtmp_media_video,
    rtmp_media_audiovideo
}
