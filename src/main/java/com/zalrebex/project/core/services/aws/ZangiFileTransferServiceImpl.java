/*
 * Runs file uploads, downloads and deletes against storage buckets through URL-based async tasks,
 * leaving subclasses to supply fetchTransferInfo, which turns an object into FileTransferInfo
 * entries, and getId. For each entry that has a file, a random transfer id is drawn and an
 * AwsTransferListener is stored under it in transferObserverMap before the task starts with that
 * listener. Callers can then attach an AwsEventCallback to a live id with registerAwsCallback,
 * which runs on the shared pool. cancel and removeTransferListenerFromMap clear both maps for an
 * id.
 */
package com.zalrebex.project.core.services.aws;

import android.os.AsyncTask;

import com.zalrebex.project.core.services.aws.byhttpurl.DeleteFileFromAWSByUrl;
import com.zalrebex.project.core.services.aws.byhttpurl.DownloadFileFromAWSByUrl;
import com.zalrebex.project.core.services.aws.byhttpurl.UploadFileToAWSByUrl;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ZangiFileTransferServiceImpl<T, V> implements IZangiFileTransferService<T, V> {

    /**
     * Keyed by transfer id; registerAwsCallback stores a callback only for ids present here, so an
     * id must be put here before it is registered.
     */
    private final Map<Integer, AwsTransferListener> transferObserverMap = new ConcurrentHashMap<>();
    private final Map<Object, AwsEventCallback> awsEventCallbackMap = new ConcurrentHashMap<>();

    /**
     * Synchronized so concurrent adds do not corrupt the list; cancel appends without a duplicate
     * check, so an id canceled twice appears twice.
     */
    public List<Integer> canceledTransferId = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * The maximum is max(10, 2*cores-1), e.g. 10 on 4 cores and 15 on 8. Because the
     * LinkedBlockingQueue is unbounded, ThreadPoolExecutor never grows past its 10 core threads
     * and queues further work, so the 100 ms keep-alive never applies.
     */
    private ExecutorService awsRegisterCallbackExecutorService = new ThreadPoolExecutor(10,
            Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1),
            100L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            r -> {

                // Every pool thread gets the same name, so thread dumps cannot tell them apart.
                Thread t = new Thread(r, "AWS CALLBACK ThreadExecutor");
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            });

    protected ZangiFileTransferServiceImpl() {

    }

    @Override
    public abstract void fetchTransferInfo(T _obj, boolean isDownload, FetchTransferListener listener);

    @Override
    public abstract V getId(T _obj);

    @Override
    public boolean start() {

        return true;
    }

    /**
     * Returns true for any id, even one never started; the id is recorded before both maps drop
     * it.
     */
    @Override
    public boolean cancel(int _id) {
        canceledTransferId.add(_id);
        transferObserverMap.remove(_id);
        awsEventCallbackMap.remove(_id);
        return true;
    }

    @Override
    public boolean stop() {

        return true;
    }

    @Override
    public void deleteObject(final String bucketName, final String key) {

        // Deletes use AsyncTask's shared pool rather than this class's pool, passing bucket, the
        // "delete" verb and key as task parameters.
        new DeleteFileFromAWSByUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                bucketName, "delete", key);
    }

    @Override
    public void downloadFile(final T _obj, final AwsEventCallback _awsEventCallback) {

        fetchTransferInfo(_obj, true, new FetchTransferListener() {

            @Override
            public void onComplete(List<FileTransferInfo> fileTransferInfos) {

                // A null list reports onFetchFailed once, while an empty list reports nothing at
                // all.
                if (fileTransferInfos != null) {
                    for (FileTransferInfo fileTransferInfo : fileTransferInfos) {

                        if (fileTransferInfo != null) {

                            if (fileTransferInfo.getFile() != null) {
                                Random random = new Random();
                                // nextInt(9000000) yields 0..8999999, so ids run from 1000 to
                                // 9000999.
                                int transferId = random.nextInt(9000000) + 1000;
                                // The listener is stored before the task is built so the task
                                // receives it via get and registerAwsCallback can find the id.
                                transferObserverMap.put(transferId, new AwsTransferListener(ZangiFileTransferServiceImpl.this, _awsEventCallback, false, transferId));

                                // Downloads run on this class's pool, with bucket, "GET", remote
                                // path, file name, local absolute path and the getId value as
                                // string parameters.
                                new DownloadFileFromAWSByUrl(transferId, _awsEventCallback,
                                        transferObserverMap.get(transferId),ZangiFileTransferServiceImpl.this)
                                        .executeOnExecutor(awsRegisterCallbackExecutorService, fileTransferInfo.getAmazonBucketName(),
                                                "GET", fileTransferInfo.getAmazonFilePath(),
                                                fileTransferInfo.getFile().getName(), fileTransferInfo.getFile().getAbsolutePath(),
                                                String.valueOf(getId(_obj)));
                            } else {
                                // Failure is per entry: onFetchFailed fires once for each entry
                                // without a file while the remaining entries still start.
                                if(_awsEventCallback != null) {
                                    _awsEventCallback.onFetchFailed();
                                }
                            }
                        } else {
                            if(_awsEventCallback != null) {
                                _awsEventCallback.onFetchFailed();
                            }
                        }
                    }
                } else {
                    if(_awsEventCallback != null) {
                        _awsEventCallback.onFetchFailed();
                    }
                }
            }

            @Override
            public void onFail() {
                Log.i(TAG, "onFail");
                if(_awsEventCallback != null) {
                    _awsEventCallback.onFetchFailed();
                }
            }
        });
    }

    @Override
    public AwsEventCallback getTransferListenerFromMap(int _transferId) {
        return awsEventCallbackMap.get(_transferId);
    }

    @Override
    public void registerAwsCallback(final int _id, final AwsEventCallback _awsEventCallback) {
        // Registration is asynchronous, so the callback may not be in awsEventCallbackMap yet when
        // this method returns.
        awsRegisterCallbackExecutorService.execute(() -> {
            long startTs = System.currentTimeMillis();
            AwsTransferListener callback = transferObserverMap.get(_id);
            if (callback != null) {
                awsEventCallbackMap.put(_id, _awsEventCallback);
                // If cancel or removal dropped the observer between the get above and the put, the
                // callback just stored is removed again so no callback outlives its transfer.
                if (!transferObserverMap.containsKey(_id)) {
                    awsEventCallbackMap.remove(_id);
                }
                Log.i(TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ registerAwsCallback ");
            } else {
                Log.d(TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ NOT containsKey ");
            }
            Log.d(TAG, "AWS_ADAPTER_DURATIO = " + (System.currentTimeMillis() - startTs) + "  registerAwsCallback ");
        });
    }

    @Override
    public void removeTransferListenerFromMap(int _transferId) {
        // ConcurrentHashMap holds no null values, so get returns null here only if another thread
        // removed the id after containsKey.
        if (transferObserverMap.containsKey(_transferId)) {
            AwsTransferListener callback = transferObserverMap.get(_transferId);
            if (callback != null) {
                transferObserverMap.remove(_transferId);
            } else {
                Log.d(TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + _transferId);
            }
        }
        if (awsEventCallbackMap.containsKey(_transferId)) {
            AwsEventCallback callback = awsEventCallbackMap.get(_transferId);
            if (callback != null) {
                awsEventCallbackMap.remove(_transferId);
            } else {
                Log.d(TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + _transferId);
            }
        }
    }

    @Override
    public void uploadFile(final T _obj, final AwsEventCallback _awsEventCallback, final int id) {

        fetchTransferInfo(_obj, false, new FetchTransferListener() {
            @Override
            public void onComplete(List<FileTransferInfo> fileTransferInfos) {
                // Each entry gets its own random transfer id, and the caller's id, not getId, is
                // passed as the last task parameter.
                for (FileTransferInfo fileTransferInfo : fileTransferInfos) {
                    if (fileTransferInfo != null) {
                        if (fileTransferInfo.getFile() != null) {
                            Random random = new Random();
                            int transferId = random.nextInt(9000000) + 1000;
                            transferObserverMap.put(transferId, new AwsTransferListener(ZangiFileTransferServiceImpl.this, _awsEventCallback, false, transferId));
                            // Uploads run on AsyncTask.THREAD_POOL_EXECUTOR, not on this class's
                            // pool, with the "PUT" verb.
                            new UploadFileToAWSByUrl(transferId, transferObserverMap.get(transferId),ZangiFileTransferServiceImpl.this)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileTransferInfo.getAmazonBucketName(), "PUT",
                                            fileTransferInfo.getAmazonFilePath(), fileTransferInfo.getFile().getName(),
                                            fileTransferInfo.getFile().getAbsolutePath(), String.valueOf(id));
                        } else {
                            Log.e(TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + getId(_obj));
                            // As with downloads, a failure here is reported per entry and does not
                            // stop the other entries.
                            if (_awsEventCallback != null) {
                                _awsEventCallback.onFetchFailed();
                            }
                        }
                    } else {
                        Log.e(TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + getId(_obj));
                        if (_awsEventCallback != null) {
                            _awsEventCallback.onFetchFailed();
                        }
                    }
                }
            }
            @Override
            public void onFail() {
                // A failed fetch means no entries at all, so onFetchFailed fires exactly once.
                if(_awsEventCallback != null) {
                    _awsEventCallback.onFetchFailed();
                }
                Log.e(TAG, "upload() Can not fetch Transfer info ");
            }
        });
    }
}
