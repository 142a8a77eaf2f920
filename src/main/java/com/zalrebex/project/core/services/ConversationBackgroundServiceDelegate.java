package com.zalrebex.project.core.services;

/**
 * The screen that waits for chat background downloads.
 */
public interface ConversationBackgroundServiceDelegate {
    void downloadCompeted();

    void downloadFailed();

    void versionCheckFinished(String version);
}
