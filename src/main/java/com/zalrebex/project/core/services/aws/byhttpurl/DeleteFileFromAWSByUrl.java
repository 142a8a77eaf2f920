/*
 * Deletes a remote object through a pre-signed URL off the main thread. doInBackground asks
 * ZangiHTTPServices for a signed URL built from the three string parameters, sends an HTTP DELETE
 * to it and returns the response status code. onPostExecute only defers to AsyncTask.
 */
package com.zalrebex.project.core.services.aws.byhttpurl;

import android.os.AsyncTask;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.NullHostNameVerifier;
import com.zalrebex.project.core.services.impl.XTrustManager;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DeleteFileFromAWSByUrl extends AsyncTask<String, String, Integer> {

    public DeleteFileFromAWSByUrl() {

    }

    @Override
    protected Integer doInBackground(String... params) {
        ServiceResult result = ZangiHTTPServices.getInstance().getSignedUrl(params[0], params[1], params[2], false);
        // Stays 0 when no signed URL comes back or any exception is thrown, so 0 means no response
        // was read rather than an HTTP status.
        int res = 0;
        if (result != null && result.getBody() != null) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) (new URL((String) result.getBody())).openConnection();
                // Only URLs containing the configured host name get the custom hostname verifier
                // and socket factory; other hosts keep the connection's defaults.
                if (((String) result.getBody()).contains(ProjectWrapper.getUrlByType(UrlConfigType.HOST_NAME.ordinal()))) {
                    connection.setHostnameVerifier(new NullHostNameVerifier());
                    connection.setSSLSocketFactory(XTrustManager.Companion.getFactory());
                }
                connection.setDoOutput(true);
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                res = connection.getResponseCode();
            } catch (Exception e) {
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(Integer s) {
        super.onPostExecute(s);
    }
}
