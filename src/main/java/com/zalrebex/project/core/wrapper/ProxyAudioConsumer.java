/*
 * Audio consumer whose rate and pulled samples come straight from ProjectWrapper's native
 * getAudioRate and getAudio; reset and gain are unsupported, returning false or 0.
 */
package com.zalrebex.project.core.wrapper;

public class ProxyAudioConsumer extends ProxyPlugin {


    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public int getRate() {
        return ProjectWrapper.getAudioRate();
    }

    public final int pull(byte[] audioData, int nRequestedCount) {
        return ProjectWrapper.getAudio(audioData, nRequestedCount);
    }

    public boolean reset() {
        return false;
    }

    public boolean setGain(long nGain) {
        return false;
    }

    public long getGain() {
        return 0;
    }
}
