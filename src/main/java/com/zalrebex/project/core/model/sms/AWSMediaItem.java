/*
 * Mutable holder describing one media item in a transfer: a key, a local File, a process id, a
 * downloading flag, the owning message id, a group flag and uid, and the ZangiMessage it belongs
 * to. It has only a no-argument constructor and paired getters and setters. Callers fill it field
 * by field, and each field keeps its Java default (null, 0 or false) until set.
 */
package com.zalrebex.project.core.model.sms;

import java.io.File;

public class AWSMediaItem {

    private String key;
    private File saveFile;
    private int processId;
    private boolean isDownloading;
    private String msgId;
    private boolean isGroup;
    private String groupUid;
    private ZangiMessage zangiMessageFile;
    /**
     * Starts false, the same as the boolean default, and changes only through setConvertedVideo.
     */
    private boolean isConvertedVideo = false;

    public AWSMediaItem() {
    }

    public String getGroupUid() {
        return groupUid;
    }

    public String getKey() {
        return key;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getProcessId() {
        return processId;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public ZangiMessage getZangiMessageFile() {
        return zangiMessageFile;
    }

    public boolean isConvertedVideo() {
        return isConvertedVideo;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setConvertedVideo(boolean convertedVideo) {
        isConvertedVideo = convertedVideo;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public void setGroupUid(String groupUid) {
        this.groupUid = groupUid;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    /**
     * Stores the reference as given, so later changes to that message object are seen through
     * getZangiMessageFile.
     */
    public void setZangiMessageFile(ZangiMessage zangiMessageFile) {
        this.zangiMessageFile = zangiMessageFile;
    }
}
