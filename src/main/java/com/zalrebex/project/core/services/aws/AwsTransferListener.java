/*
 * Relays transfer events to an outer callback and to a per-transfer listener that the owning
 * service keeps in a map keyed by transfer id. Each event is handed to a single-thread executor,
 * so callbacks run off the calling thread and in the order events arrive. A completion for an id
 * in the service's canceled set is reported as a failure, and completion removes that id's map
 * entry. Errors and fetch failures both reach the callbacks as failures.
 */
package com.zalrebex.project.core.services.aws;

import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AwsTransferListener implements AwsEventCallback {

    private final static String TAG = AwsTransferListener.class.getCanonicalName();
    /**
     * One worker thread, so notifications queued by this listener run one at a time in the order
     * they were queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /*
     * Transfer id reported when fetching the transfer info fails
     */
    private int id = 0;

    /**
     * Queues onCreateId while constructing, so the creation event is the first task this
     * listener's executor runs.
     */
    AwsTransferListener(ZangiFileTransferServiceImpl _zangiFileTransferService, AwsEventCallback _awsEventCallback,
                        boolean _deleteAfterDownload, int id) {
        mAwsEventCallback = _awsEventCallback;
        mZangiFileTransferService = _zangiFileTransferService;
        mDeleteAfterDownload = _deleteAfterDownload;

        this.id = id;

        onCreateId(id);
    }

    private boolean mDeleteAfterDownload;
    private ZangiFileTransferServiceImpl mZangiFileTransferService;
    private AwsEventCallback mAwsEventCallback;

    @Override
    public void onComplete(int _id, String _filePath) {
        // Canceled ids take this branch: both listeners get onFailed instead of onComplete, and
        // the map entry is dropped.
        if (mZangiFileTransferService.canceledTransferId.contains(_id)) {
            // The lookup happens before the removal below, so the queued task still holds the
            // listener even though the map entry is gone by the time the task runs.
            AwsEventCallback canceledCallback = mZangiFileTransferService.getTransferListenerFromMap(_id);
            executor.execute(() -> {
                if (canceledCallback != null) {
                    canceledCallback.onFailed(_id);
                }
                if (mAwsEventCallback != null) {
                    mAwsEventCallback.onFailed(_id);
                }
            });
            mZangiFileTransferService.removeTransferListenerFromMap(_id);
            return;
        }
        AwsEventCallback awsEventCallback = mZangiFileTransferService.getTransferListenerFromMap(_id);

        executor.execute(() -> {
            if (mAwsEventCallback != null) {
                mAwsEventCallback.onComplete(_id, _filePath);
            }
            if (awsEventCallback != null) {
                awsEventCallback.onComplete(_id, _filePath);
            }
        });
        mZangiFileTransferService.removeTransferListenerFromMap(_id);
    }

    @Override
    public void onCreateId(int id) {
        executor.execute(() -> {
            if (mAwsEventCallback != null) {
                mAwsEventCallback.onCreateId(id);
            }
        });
    }

    @Override
    public void onError(int _id, Object _obj) {
        // The error object is dropped; only the outer callback hears of the error, and it hears of
        // it as a failure.
        executor.execute(() -> {
            if (mAwsEventCallback != null) {
                mAwsEventCallback.onFailed(_id);
            }
        });
    }

    @Override
    public void onFailed(int _id) {
        executor.execute(() -> {
            // Unlike onComplete, this lookup runs inside the task, so it sees the map as it is
            // when the task executes.
            AwsEventCallback awsEventCallback = mZangiFileTransferService.getTransferListenerFromMap(_id);
            if (awsEventCallback != null) {
                awsEventCallback.onFailed(_id);
            }
            if (mAwsEventCallback != null) {
                mAwsEventCallback.onFailed(_id);
            }
        });
    }

    @Override
    public void onFetchFailed() {
        executor.execute(() -> {
            if (mAwsEventCallback != null) {
                // No per-event id is passed here, so the id given to the constructor is reported.
                mAwsEventCallback.onFailed(id);
            }
        });
    }

    @Override
    public void onProgress(int _id, long _progress) {
        // Queued as two tasks, so for each update the per-id listener hears of progress before the
        // outer callback.
        executor.execute(() -> {
            AwsEventCallback awsEventCallback = mZangiFileTransferService.getTransferListenerFromMap(_id);
            if (awsEventCallback != null) {
                awsEventCallback.onProgress(_id, _progress);
            }
        });

        executor.execute(() -> {
            if (mAwsEventCallback != null) {
                mAwsEventCallback.onProgress(_id, _progress);
            }
        });

    }

    @Override
    public void onLowMemory(int _id) {
        //NOTE. do nothing
    }

}
