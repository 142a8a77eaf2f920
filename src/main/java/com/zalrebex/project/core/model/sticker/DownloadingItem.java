/*
 * Mutable holder for one download's id, progress, zip and unzip paths, file name, group id, target
 * File and String bucket and key, with getters and setters that store and return values as given.
 */
package com.zalrebex.project.core.model.sticker;

import java.io.File;

public class DownloadingItem {

    /**
     * Package-private, so any class in this package can write these fields directly without going
     * through the setters.
     */
    int id;
    /**
     * No range is enforced here; any int is stored as given.
     */
    int progress;
    String zipFilePath;
    String outputUnzipFile;
    String fileName;
    int groupId;
    File downloadingFile;
    /**
     * Bucket and key are Strings here, while Bucket.getKey returns an int.
     */
    private String mBucket;
    private String mKey;

    public String getBucket() {
        return mBucket;
    }

    public File getDownloadingFile() {
        return downloadingFile;
    }

    public String getFileName() {
        return fileName;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return mKey;
    }

    public String getOutputUnzipFile() {
        return outputUnzipFile;
    }

    public int getProgress() {
        return progress;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setBucket(String bucket) {
        this.mBucket = bucket;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

}
