package com.zalrebex.project.services;

import android.media.MediaRecorder;
import android.view.View;

import com.zalrebex.project.services.impl.MediaRecordAndPlay;

import java.io.IOException;

/**
 * Records voice messages and plays them back, one at a time.
 */
public interface IMediaRecordAndPlayService {
    boolean deleteRecord(String path);

    String getCurrentPlayTime();

    String getCurrentVoiceId();

    MediaRecordAndPlay.MediaState getMediaPlayState();

    MediaRecordAndPlay.MediaState getMediaRecordState();

    MediaRecorder getMediaRecorder();

    String getOutPutFileName();

    int getRecordDuration(String filePath);

    byte[] getWaveList();

    byte[] getWaveList(int compressSize);

    boolean isMediaPlaying();

    boolean isPlayPaused();

    void pauseMedia();

    void playMedia(String outputFilePath, String msgId, View visualizer) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;

    void seekToPos(String outputFilePath, String msgId, View visualizer, int percent);

    int setCurrPos(String msgId);

    void setCurrentVoiceId(String msgId);

    void setMediaPlayState(MediaRecordAndPlay.MediaState state);

    void setNewTimer(View view, boolean isSimpleTextView);

    void setNewVisualizer(View visualizer);

    boolean startRecord();

    void stopAllMedia();

    void stopMedia();

    void stopRecording(Runnable r);

    boolean hasMaxLimitation();
}
