/*
 * Declares sound controls: ringtone, message, DTMF and ringback playback, stream volume, a
 * call-mode query, and seven start methods, each paired with an init method taking an int sound
 * id.
 */
package com.zalrebex.project.core.services;

public interface IZangiSoundService extends IBaseService {
    void reproduceRingTone();
    void msgSound();
    void startDTMF(int tone);
    void startRingBackTone();
    void stopRingBackTone();
    void setStreamVolume(int transtactionType);
    boolean isInCallMode();
    void rePlaySound();
    void deleteSound();

    void startOpenScreenSound();
    void startReceiveMessageSound();
    void startSendFileSound();
    void startClosePanelSound();
    void startOpenPanelSound();
    void startCancelVoiceMessageSound();
    void startChatButtonsSound();

    /**
     * Init and start methods pair by name, for example initOpenScreenSound with
     * startOpenScreenSound.
     */
    void initOpenScreenSound(int openScreenId);

    void initCancelVoiceMessageSound(int cancelVoiceMSGID);
    void initClosePanelSound(int closePanelSndID);
    void initSendFileSound(int sendFileSoundID);
    void initReceiveMessageSound(int msgSoundID);
    void initChatButtonsSound(int chatSoundID);
    void initOpenPanelSound(int openPanelSndID);

}
