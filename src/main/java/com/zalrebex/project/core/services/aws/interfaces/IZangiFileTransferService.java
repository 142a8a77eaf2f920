/*
 * Declares the file transfer service contract over an item type T and an id type V. It covers
 * starting uploads and downloads with event callbacks, cancelling by numeric id, keeping a per-id
 * callback map, fetching transfer info asynchronously and deleting stored objects.
 */
package com.zalrebex.project.core.services.aws.interfaces;

import com.zalrebex.project.core.services.IBaseService;
import com.zalrebex.project.core.services.aws.FileTransferInfo;

import java.util.List;

public interface IZangiFileTransferService<T, V> extends IBaseService {

    String TAG = IZangiFileTransferService.class.getCanonicalName();
    final String FILE_TRANS_LOG_TAG = " _FILE_TRANS_LOG_TAG_ ";

    void uploadFile(final T item, final AwsEventCallback listener, int id);

    void downloadFile(final T item, final AwsEventCallback listener);

    boolean cancel(int _id);

    void registerAwsCallback(int _id, AwsEventCallback callback);

    void fetchTransferInfo(T id, boolean fromStart, FetchTransferListener listener);

    void deleteObject(String bucketName, String objectKey);

    AwsEventCallback getTransferListenerFromMap(int id);

    void removeTransferListenerFromMap(int id);

    V getId(T fileTransfer);

    /**
     * Receives the asynchronous result of fetchTransferInfo.
     */
    interface FetchTransferListener {
        void onComplete(List<FileTransferInfo> transfersInfo);

        void onFail();
    }
}
