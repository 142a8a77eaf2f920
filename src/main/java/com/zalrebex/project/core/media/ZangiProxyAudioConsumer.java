/*
 * prepareCallback builds a streaming voice-call AudioTrack at the core's rate, and startCallback
 * must follow it; startCallback starts a thread that plays the track and writes each pulled frame
 * into it. stopCallback only clears mStarted, and the thread then stops and releases the track
 * itself.
 */
package com.zalrebex.project.core.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.core.wrapper.ProxyAudioConsumer;

/**
 * Pulls the call's audio from the native core in 20 ms mono frames and plays it. While paused
 * nothing is pulled.
 */
public class ZangiProxyAudioConsumer extends ZangiProxyPlugin {
    private static final String TAG = ZangiProxyAudioConsumer.class.getCanonicalName();

    private final ProxyAudioConsumer mConsumer;
    private AudioTrack mTrack;
    private Thread mThread;
    private int mRate;

    public ZangiProxyAudioConsumer(ProxyAudioConsumer consumer) {
        super(consumer);
        mConsumer = consumer;
    }

    public void setSpeakerphoneOn(boolean on) {
        ProjectWrapper.setSpeakerphoneOn(on);
    }

    public synchronized int prepareCallback() {
        // A rate of zero or less from the core falls back to 16000 Hz.
        mRate = mConsumer.getRate() > 0 ? mConsumer.getRate() : 16000;
        int minSize = AudioTrack.getMinBufferSize(mRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // One 20 ms frame is rate / 50 samples of 2 bytes, 640 bytes at 16000 Hz; the buffer
            // holds four such frames, 2560 bytes, unless the platform minimum is larger.
            mTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, mRate / 50 * 2 * 4), AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return -1;
        }
        mPrepared = true;
        return 0;
    }

    public synchronized int startCallback() {
        // A second start while running, or a start before a successful prepare, is refused with
        // -1.
        if (!mPrepared || mStarted || mTrack == null) {
            return -1;
        }
        mStarted = true;
        final AudioTrack track = mTrack;
        mThread = new Thread(() -> {
            byte[] frame = new byte[mRate / 50 * 2];
            track.play();
            while (mStarted) {
                // Paused or invalidated, the thread checks again every 20 ms and pulls nothing.
                if (mPaused || !mValid) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                int count = mConsumer.pull(frame, frame.length);
                if (count > 0) {
                    track.write(frame, 0, count);
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            track.stop();
            track.release();
        }, "AudioConsumer");
        mThread.start();
        return 0;
    }

    public synchronized int pauseCallback() {
        mPaused = true;
        return 0;
    }

    public synchronized int unPauseCallback() {
        mPaused = false;
        return 0;
    }

    public synchronized int stopCallback() {
        if (!mStarted) {
            return -1;
        }
        mStarted = false;
        // Dropping the reference means a new prepareCallback is needed before the next start.
        mTrack = null;
        return 0;
    }
}
