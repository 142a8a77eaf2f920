package com.zalrebex.project.core.wrapper;

import com.zalrebex.project.core.RtmpEvent;

/**
 * Receives the registration and call events of the native core.
 */
public interface RtmpCallback {
    int OnRtmpEvent(RtmpEvent event);
}
