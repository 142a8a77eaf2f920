package com.zalrebex.project.core.wrapper;

/**
 * A request for signed transfer paths, handed to the native getTransferFilePaths: the request id,
 * the bucket, the HTTP method and the paths.
 */
public class TransferFilePathsInfo {
    private String id;
    private String bucket;
    private int method;
    private String[] urls;
    private int urlCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public int getUrlCount() {
        return urlCount;
    }

    public void setUrlCount(int urlCount) {
        this.urlCount = urlCount;
    }
}
