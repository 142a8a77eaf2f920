/*
 * prepareCallback stores the route and rate, builds a voice-communication AudioRecord and starts
 * the native audio processing at that rate in mono; startCallback then runs a thread that reads
 * frames and pushes them to the core. stopCallback clears mStarted so the thread stops and
 * releases the recorder, and ends the native processing.
 */
package com.zalrebex.project.core.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.core.wrapper.ProxyAudioProducer;

/**
 * Records the microphone in 20 ms mono frames and pushes them to the native core. While muted or
 * paused the frames are read and dropped.
 */
public class ZangiProxyAudioProducer extends ZangiProxyPlugin {
    private static final String TAG = ZangiProxyAudioProducer.class.getCanonicalName();

    private final ProxyAudioProducer mProducer;
    private AudioRecord mRecord;
    private Thread mThread;
    private volatile boolean mOnMute;
    private volatile boolean mOnPause;
    private int mRate;
    private int mRoute;

    public ZangiProxyAudioProducer(ProxyAudioProducer producer) {
        super(producer);
        mProducer = producer;
    }

    public boolean isOnMute() {
        return mOnMute;
    }

    public void setOnMute(boolean onMute) {
        mOnMute = onMute;
    }

    public void setOnPause(boolean onPause) {
        mOnPause = onPause;
    }

    public void setSpeakerphoneOn(boolean on) {
        ProjectWrapper.setSpeakerphoneOn(on);
    }

    /**
     * Keeps the routing type id that the call's audio goes by.
     */
    public void changeRoute(int routeId) {
        mRoute = routeId;
        Log.i(TAG, "changeRoute " + routeId);
    }

    public synchronized int prepareCallback(int routeId) {
        mRoute = routeId;
        // A rate of zero or less from the core falls back to 16000 Hz.
        mRate = mProducer.getRate() > 0 ? mProducer.getRate() : 16000;
        int minSize = AudioRecord.getMinBufferSize(mRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, mRate / 50 * 2 * 4));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return -1;
        }
        // Reached only when the recorder was built, so a failed prepare leaves the native
        // processing untouched.
        ProjectWrapper.initAudioProcess(mRate, 1);
        mPrepared = true;
        return 0;
    }

    public synchronized int startCallback() {
        if (!mPrepared || mStarted || mRecord == null) {
            return -1;
        }
        mStarted = true;
        final AudioRecord record = mRecord;
        mThread = new Thread(() -> {
            byte[] frame = new byte[mRate / 50 * 2];
            record.startRecording();
            while (mStarted) {
                // read blocks until the samples are in, so the loop is paced by the microphone,
                // one 20 ms frame of 640 bytes at 16000 Hz at a time.
                int read = record.read(frame, 0, frame.length);
                // Frames are still read while muted or paused, which keeps the recorder draining;
                // only the push is skipped.
                if (read > 0 && !mOnMute && !mOnPause && mValid) {
                    mProducer.push(frame, read);
                }
            }
            record.stop();
            record.release();
        }, "AudioProducer");
        mThread.start();
        return 0;
    }

    public synchronized int stopCallback() {
        if (!mStarted) {
            // Prepared but never started: no thread owns the recorder, so it is released here and
            // the processing ended, yet -1 is still returned.
            if (mRecord != null) {
                mRecord.release();
                mRecord = null;
                ProjectWrapper.destroyAudioProcess();
            }
            return -1;
        }
        mStarted = false;
        mRecord = null;
        ProjectWrapper.destroyAudioProcess();
        return 0;
    }
}
