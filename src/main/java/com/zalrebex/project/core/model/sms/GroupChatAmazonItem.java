/*
 * Mutable holder for one group-chat file or avatar transfer. It pairs a process id and a local
 * File with downloading, size-sending and avatar flags and the Conversation they belong to. Values
 * are set one at a time and read back unchanged; nothing is derived.
 */
package com.zalrebex.project.core.model.sms;

import java.io.File;

public class GroupChatAmazonItem {

    /**
     * These fields have no access modifier, so other classes in this package can read and write
     * them directly without going through the setters.
     */
    int processId;
    File saveFile;
    boolean isDownloading;
    boolean sendSize;
    boolean isAvatar;
    Conversation zangiGroupChat;

    public int getProcessId() {
        return processId;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public Conversation getZangiGroupChat() {
        return zangiGroupChat;
    }

    public boolean isAvatar() {
        return isAvatar;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isSendSize() {
        return sendSize;
    }

    public void setAvatar(boolean avatar) {
        isAvatar = avatar;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    public void setSendSize(boolean sendSize) {
        this.sendSize = sendSize;
    }

    public void setZangiGroupChat(Conversation zangiGroupChat) {
        this.zangiGroupChat = zangiGroupChat;
    }
}
