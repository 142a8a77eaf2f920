/*
 * Audio plugin whose rate comes from ProjectWrapper and whose push forwards bytes to the native
 * core only until delete is called.
 */
package com.zalrebex.project.core.wrapper;

/**
 * Sends recorded audio to the native core.
 */
public class ProxyAudioProducer extends ProxyPlugin {

    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public int getRate() {
        return ProjectWrapper.getAudioRate();
    }

    public final void push(byte[] audioData, int nCount) {
        if (!isDeleted()) {
            ProjectWrapper.sendAudio(audioData, nCount);
        }
    }
}
