package com.zalrebex.project.core.services;

/**
 * Downloads the chat background images and tells its delegate how that went.
 */
public interface ConversationBackgroundService {
    void setDelegate(ConversationBackgroundServiceDelegate delegate);

    void loadBackgroundByScreenDestination(String screenDestination);

    void loadBackgroundThumbnails();

    void loadCheckingFile();
}
