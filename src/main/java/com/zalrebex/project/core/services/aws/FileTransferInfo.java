/*
 * Mutable holder for one transfer: a remote bucket and object key, the local file to read from or
 * write to, and whether that file is deleted after download.
 */
package com.zalrebex.project.core.services.aws;

import java.io.File;

public class FileTransferInfo {
    /**
     * Kept apart from mBucket and mKey; the services set both pairs, and for profile downloads
     * with a bucket*path string the key and this remote path differ.
     */
    private String amazonBucketName;

    private String amazonFilePath;

    private String mBucket;
    private String mKey;
    private File mFile;
    private boolean mdeleteAfterDownload = false;

    public String getAmazonBucketName() {
        return amazonBucketName;
    }

    public String getAmazonFilePath() {
        return amazonFilePath;
    }

    public String getBucket() {
        return mBucket;
    }

    public File getFile() {
        return mFile;
    }

    public String getKey() {
        return mKey;
    }

    public boolean isDeleteAfterDownload() {
        return mdeleteAfterDownload;
    }

    public void setAmazonBucketName(String amazonBucketName) {
        this.amazonBucketName = amazonBucketName;
    }

    public void setAmazonFilePath(String amazonFilePath) {
        this.amazonFilePath = amazonFilePath;
    }

    public void setBucket(String _bucket) {
        mBucket = _bucket;
    }

    public void setDeleteAfterDownload(boolean _deleteAfterDownload) {
        mdeleteAfterDownload = _deleteAfterDownload;
    }

    public void setFile(File _file) {
        mFile = _file;
    }

    public void setKey(String _key) {
        mKey = _key;
    }
}
