package com.zalrebex.project.core.services.aws.interfaces;

/**
 * Progress and outcome of one file upload or download, keyed by its transfer id.
 */
public interface AwsEventCallback {
    void onCreateId(int id);

    void onProgress(int id, long progress);

    void onComplete(int id, String filePath);

    void onError(int id, Object error);

    void onFailed(int id);

    void onFetchFailed();

    void onLowMemory(int id);
}
