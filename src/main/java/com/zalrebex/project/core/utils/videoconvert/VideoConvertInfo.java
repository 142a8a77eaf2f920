package com.zalrebex.project.core.utils.videoconvert;

import com.zalrebex.project.core.model.sms.ZangiMessage;

/**
 * One video to convert before sending: the original, where the result goes, the sizes and who is
 * told the outcome.
 */
public class VideoConvertInfo {

    public interface VideoConvertListener {
        void onFinish();

        void onFail();

        void onCancel();
    }

    public String originalPath;
    public String cachePath;
    public ZangiMessage msg;
    public int originalWidth;
    public int originalHeight;
    public int resultWidth;
    public int resultHeight;
    public int rotation;
    public int bitrate;
    public long duration;
    public long estimatedSize;
    volatile boolean cancelled;
    private VideoConvertListener listener;

    public VideoConvertListener getListener() {
        return listener;
    }

    public void setListener(VideoConvertListener listener) {
        this.listener = listener;
    }
}
