package com.zalrebex.project.core.signal;

/**
 * The video call screen, told by the video session what the two videos are doing.
 */
public interface IVideoScreen {
    void localVideoOn();

    void localVideoOff();

    void remoteVideoOn();

    void remoteVideoOff();

    void waitingVideoData();

    void videoPauseOn();

    void videoPauseOff();
}
