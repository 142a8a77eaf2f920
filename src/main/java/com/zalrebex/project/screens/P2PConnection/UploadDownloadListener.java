package com.zalrebex.project.screens.P2PConnection;

/**
 * Progress of a chat move: how many messages have been received (onDownload) or sent (onUpload).
 */
public interface UploadDownloadListener {
    void onDownload(int downloading);

    void onUpload(int uploading);
}
