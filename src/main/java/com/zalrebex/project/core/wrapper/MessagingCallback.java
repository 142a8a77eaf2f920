package com.zalrebex.project.core.wrapper;

import com.zalrebex.project.core.MessageEvent;

/**
 * Receives the messaging events that the native core passes to ProjectWrapper.chatHandler.
 */
public interface MessagingCallback {
    void handleMessage(MessageEvent event);
}
