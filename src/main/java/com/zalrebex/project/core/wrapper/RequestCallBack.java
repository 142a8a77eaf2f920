package com.zalrebex.project.core.wrapper;

/**
 * Receives the service answers that the native core passes to ProjectWrapper.serviceHandler.
 */
public interface RequestCallBack {
    void OnRequestEvent(String type, String json);
}
