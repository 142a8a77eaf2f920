/*
 * Downloads one remote object to a local file on a background thread and reports progress,
 * cancellation and completion for a numeric transfer id. The constructor registers the id with the
 * item callback. doInBackground passes five strings to downloadFile, which fetches a signed URL,
 * streams the body to disk and calls itself again on errors. Cancellation is read from the
 * service's shared canceledTransferId collection on every chunk. onPostExecute turns the returned
 * value into onComplete or, for transfers not cancelled, onFailed on the transfer listener.
 */
package com.zalrebex.project.core.services.aws.byhttpurl;

import android.os.AsyncTask;

import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.aws.AwsTransferListener;
import com.zalrebex.project.core.services.aws.ZangiFileTransferServiceImpl;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileFromAWSByUrl extends AsyncTask<String, String, String> {
    private AwsEventCallback itemDownloadListener;
    /**
     * Last percentage reported, from 0 to 100; null until the first chunk of a response whose
     * length is known.
     */
    private Long progressCount;
    private AwsTransferListener awsTransferListener;
    private int _id;
    private ZangiFileTransferServiceImpl zangiFileTransferService;
    private String filePath;

    public DownloadFileFromAWSByUrl(int _id, AwsEventCallback itemDownloadListener, AwsTransferListener awsTransferListener, ZangiFileTransferServiceImpl zangiFileTransferService) {
        this.itemDownloadListener = itemDownloadListener;
        this.awsTransferListener = awsTransferListener;
        this._id = _id;
        this.zangiFileTransferService = zangiFileTransferService;
        createId(_id);
    }

    public AwsEventCallback getItemDownloadListener() {
        return itemDownloadListener;
    }

    public void setItemDownloadListener(AwsEventCallback itemDownloadListener) {
    }

    private void createId(int _id) {
        itemDownloadListener.onCreateId(this._id);
    }

    public Long getProgressCount() {
        return progressCount;
    }

    public void setProgressCount(Long progressCount) {
        this.progressCount = progressCount;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Downloading file in background thread
     */
    @Override
    protected String doInBackground(String... f_url) {
        // Parameters are, in order: bucket, key type, file name, the value returned on success,
        // and the local destination path.
        return downloadFile(f_url[0], f_url[1], f_url[2], f_url[3], f_url[4], 0);
    }

    private void showProgress(long value) {
        progressCount = value;
        if (zangiFileTransferService.canceledTransferId.contains(this._id)) {
            itemDownloadListener.onFailed(this._id);
            awsTransferListener.onFailed(_id);
        }
        itemDownloadListener.onProgress(_id, progressCount);
        awsTransferListener.onProgress(_id, (long) Math.ceil(progressCount));
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    String downloadFile(String Bukcet, String keyType, String fileName, String file_url, String realPath, final int startCount) {
        ServiceResult result = ZangiHTTPServices.getInstance().getSignedUrl(Bukcet, keyType, fileName, false);
        // Stored before the signed-URL check so onPostExecute can hand the path to onComplete.
        filePath = realPath;
        if (result == null || result.getBody() == null) {
            return null;
        }
        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL((String) result.getBody());
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            Log.i("Amazon", "Downloaded url -> " + result.getBody());
            // This is -1 when the server sends no length; progress is then never reported, because
            // the guard below skips it.
            int lenghtOfFile = urlConnection.getContentLength();
            input = new BufferedInputStream(url.openStream(), 8192);
            output = new FileOutputStream(realPath);
            byte data[] = new byte[1024];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                // Checked before each write. A cancel closes both streams, deletes the partial
                // file and notifies both listeners here, which is why onPostExecute does not
                // repeat onFailed for cancelled ids.
                if (zangiFileTransferService.canceledTransferId.contains(this._id)) {
                    closeQuietly(output);
                    closeQuietly(input);
                    File file = new File(realPath);
                    file.delete();
                    itemDownloadListener.onFailed(this._id);
                    awsTransferListener.onFailed(_id);
                    return null;
                }
                total += count;
                if (lenghtOfFile > 0) {
                    // Multiplying before dividing keeps precision in long arithmetic: 512 of 2048
                    // bytes gives 100*512/2048 = 25.
                    showProgress(100L * total / lenghtOfFile);
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            // Success returns the caller's fourth parameter, not the path; onPostExecute only
            // tests it for null.
            return file_url;
        } catch (Exception e) {
            closeQuietly(output);
            closeQuietly(input);
            if (e.getMessage() != null) {
                Log.e("Amazon", "Error -> " + e.getMessage() + "index -> " + startCount);
            } else {
                Log.e("Amazon", "Error -> " + "e.getMessage() is null");
            }
            // startCount goes 0, 1, 2, so one call makes at most three attempts, and each attempt
            // requests a fresh signed URL. A missing signed URL or a cancel returns null without
            // retrying.
            if (startCount < 2) {
                return downloadFile(Bukcet, keyType, fileName, file_url, realPath, startCount + 1);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String file_url) {
        if (file_url == null) {
            if (!zangiFileTransferService.canceledTransferId.contains(this._id)) {
                awsTransferListener.onFailed(_id);
            }
        } else {
            awsTransferListener.onComplete(_id, filePath);
        }
    }
}
