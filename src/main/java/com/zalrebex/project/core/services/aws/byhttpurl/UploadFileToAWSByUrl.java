/*
 * Uploads a local file to a pre-signed URL with an HTTP PUT on a background thread and reports
 * percentage progress and the outcome to an AwsTransferListener under a numeric transfer id. The
 * constructor registers the id with the listener. doInBackground streams the file in 4096-byte
 * chunks and checks the service's shared canceledTransferId collection before each one. It returns
 * the caller's fourth parameter only on HTTP 200 and null otherwise, and onPostExecute maps that
 * to onComplete or onFailed.
 */
package com.zalrebex.project.core.services.aws.byhttpurl;

import android.os.AsyncTask;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.aws.AwsTransferListener;
import com.zalrebex.project.core.services.aws.ZangiFileTransferServiceImpl;
import com.zalrebex.project.core.services.impl.NullHostNameVerifier;
import com.zalrebex.project.core.services.impl.XTrustManager;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UploadFileToAWSByUrl extends AsyncTask<String, String, String> {
    private static final String TAG = UploadFileToAWSByUrl.class.getCanonicalName();
    private long progressCount;
    private AwsTransferListener awsTransferListener;
    private int _id;
    private ZangiFileTransferServiceImpl zangiFileTransferService;
    private String filePath;

    public UploadFileToAWSByUrl(int _id, AwsTransferListener awsTransferListener, ZangiFileTransferServiceImpl zangiFileTransferService) {
        this._id = _id;
        this.awsTransferListener = awsTransferListener;
        this.zangiFileTransferService = zangiFileTransferService;
        createId(_id);
    }

    private void createId(int _id) {
        awsTransferListener.onCreateId(_id);
    }


    /**
     * Records the percentage but drops the callback once the id is cancelled, so no progress
     * follows a cancel.
     */
    private void showProgress(long value) {
        progressCount = value;
        if (zangiFileTransferService.canceledTransferId.contains(this._id)) {
            return;
        }
        awsTransferListener.onProgress(_id, progressCount);
    }

    @Override
    protected String doInBackground(String... strings) {

        ServiceResult result = ZangiHTTPServices.getInstance().getSignedUrl(strings[0], strings[1], strings[2], false);
        // Parameters are bucket, key type, file name, the value returned on success, and the local
        // file path. The path is saved before any early return so onComplete can report it.
        filePath = strings[4];
        if (result == null || result.getBody() == null) {
            return null;
        }
        File f = new File(strings[4]);
        FileInputStream fis = null;
        OutputStream os = null;
        HttpsURLConnection httpConnection = null;

        try {
            long lenght = f.length();
            fis = new FileInputStream(f);

            httpConnection = (HttpsURLConnection) (new URL((String) result.getBody())).openConnection();
            httpConnection.setDoOutput(true);
            if (((String) result.getBody()).contains(ProjectWrapper.getUrlByType(UrlConfigType.HOST_NAME.ordinal()))) {
                httpConnection.setHostnameVerifier(new NullHostNameVerifier());
                httpConnection.setSSLSocketFactory(XTrustManager.Companion.getFactory());
            }
            httpConnection.setRequestMethod("PUT");
            // Fixed-length mode sends the body as it is written instead of buffering it, and it
            // requires exactly lenght bytes to be written.
            httpConnection.setFixedLengthStreamingMode((int) lenght);
            httpConnection.setRequestProperty("Content-Type", "application/octet-stream");

            os = httpConnection.getOutputStream();
            byte[] buf = new byte[4096];
            int n = fis.read(buf, 0, buf.length);
            long count = 0;
            // An empty file reads -1 at once, so the loop and its division by lenght never run.
            // For a larger file, 4096 of 10000 bytes reports 100*4096/10000 = 40.
            while (n > 0) {
                if (zangiFileTransferService.canceledTransferId.contains(this._id)) {
                    // A cancelled upload returns null here. The finally block still closes the
                    // stream and disconnects, and onPostExecute then reports onFailed.
                    return null;
                }
                count += n;
                showProgress(100L * count / lenght);
                os.write(buf, 0, n);
                n = fis.read(buf, 0, buf.length);
            }
            os.flush();
            fis.close();
            // Only status 200 counts as success; any other code, including other 2xx codes, yields
            // null.
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                publishProgress("100");
            } else {
                return null;
            }
            return strings[3];
        } catch (Exception e) {
            try {
                fis.close();
            } catch (Exception ignore) {
            }
            return null;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ignore) {
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            try {
                fis.close();
            } catch (Exception ignore) {
            }
        }
    }


    @Override
    protected void onPostExecute(String file_url) {
        if (file_url == null) {
            awsTransferListener.onFailed(_id);
        } else {
            awsTransferListener.onComplete(_id, filePath);
        }
    }
}
