/*
 * Records voice messages from the microphone into AAC files and plays voice files back, keeping at
 * most one MediaRecorder and one MediaPlayer alive at a time. While recording, a timer task
 * samples the recorder's peak amplitude into a list of bytes capped at 0..100, and getWaveList
 * turns that list into a waveform array, either as is or averaged into a fixed number of buckets.
 * Playback is keyed by a message id plus paused and stopped flags, and a CountDownTimer subclass
 * ticking every 33 ms pushes progress into a weakly held AudioWaveView or SeekBar and an optional
 * time label. State changes go out through broadcasts and ConversationManager, and a receiver
 * registered in the constructor stops all media when its action arrives.
 */
package com.zalrebex.project.services.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiTimer;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.project.screens.widget.VisualizerView;
import com.zalrebex.project.services.IMediaRecordAndPlayService;
import com.zalrebex.project.utils.DateTimeUtils;
import com.zalrebex.project.utils.SimpleTextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * State lives in plain fields; only some methods are synchronized, while playMedia, seekToPos, the
 * timer callbacks and the sampling task read and write the same fields without a lock.
 */
public class MediaRecordAndPlay implements IMediaRecordAndPlayService {
    private MediaPlayer mediaPlayer;
    private Context mContext = null;
    private MediaRecorder mMediaRecorder;
    private String mOutputFileName = null;
    private String mMsgId = "";
    /**
     * Formatted by DateTimeUtils.millisToShortDHMS on every tick and on finish, and reset to
     * "0:00" whenever a new file starts playing.
     */
    private String mCurrentPlayTime = "0:00";

    private MediaState mMediaRecordState = MediaState.READY;
    private MediaState mMediaPlayState = MediaState.STOPED_PLAY;

    /**
     * Recreated on every play and resume because a CountDownTimer's length is fixed at
     * construction; pauseMedia cancels it but keeps the reference.
     */
    private CountDownInverseTimer inverseTimer;
    /**
     * True whenever no recording is running; getMediaRecorder returns null while it is set.
     */
    private boolean stoped = true;
    private boolean playPaused = false;
    private boolean playStoped = false;
    /**
     * Millisecond position that resumeMedia seeks to; written by pauseMedia and seekToPos, and
     * cleared by stopMedia and playMedia.
     */
    private float currPos = 0;
    /**
     * Built only when null, so it is nulled on stop to let the next recording create a fresh timer
     * and task.
     */
    private ZangiTimer getFFTtimer;

    private Handler mVoiceRecordHandler = null;
    /**
     * Weak references let the views be collected while playback continues; each use checks get()
     * for null.
     */
    private WeakReference<View> visualizer = null;
    private WeakReference<View> timer = null;

    private boolean isRegistrated = false;
    /**
     * Chooses whether onTick casts the time view to SimpleTextView or TextView.
     */
    private boolean isSimpleTextView = false;

    private String TAG = MediaRecordAndPlay.class.getCanonicalName();

    public enum MediaState {
        RECORDING,
        STOP_RECORDING,
        READY,
        IN_PLAY,
        PAUSED,
        STOPED_PLAY;
    }

    /**
     * Replaced by a new list at each recording start, so the wave arrays reflect only the latest
     * recording; it is appended to from the timer task's thread.
     */
    private List<Byte> recordFFTlist = new ArrayList<>();
    /**
     * Upper bound for each stored amplitude sample, and also the divisor that turns the maximum
     * reportable amplitude into one unit.
     */
    private final byte RANGE = 100;


    /**
     * The Handler binds to the constructing thread's looper, and the broadcast receiver is
     * registered right away.
     */
    public MediaRecordAndPlay(Context context) {
        mContext = context;
        mVoiceRecordHandler = new Handler();
        startservice();
    }

    private void _startRecord() {

        // When the folders are missing, nothing changes, yet startRecord still returns true.
        if (!ZangiFileUtils.checkFoldersExisting()) {
            return;
        }

        // stopMedia ends any running playback so recording and playback never overlap.
        stoped = false;
        stopMedia();
        long time = System.currentTimeMillis();
        setMediaRecordState(MediaState.RECORDING);
        // The name is unique per millisecond, for example voice_<millis>.m4a inside the record
        // directory.
        mOutputFileName = PathManager.INSTANCE.getRECORD_DIR() + "voice_" + time + ".m4a";

        // Mono, 48 kHz sampling, AAC at 48 kbps in an MPEG-4 container; MediaRecorder expects the
        // source before the format and the format before the encoder.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setAudioSamplingRate(48000);
        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setAudioEncodingBitRate(48000);
        mMediaRecorder.setOutputFile(mOutputFileName);

        try {
            mMediaRecorder.prepare();
            // The sampling task first runs 50 ms after scheduling, and it catches and logs any
            // getMaxAmplitude error itself.
            startGetFFTtimer();
            mMediaRecorder.start();
            sendRecordingBroadCast(mContext, MediaState.RECORDING);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in prepare or start is rolled back through _stopRecording, which resets
            // the state and releases the recorder.
            _stopRecording();
        }
    }

    private void _stopRecording() {
        // Local state goes to READY; STOP_RECORDING is only reported to ConversationManager.
        setMediaRecordState(MediaState.READY);
        stoped = true;
        if (mMediaRecorder != null) {
            try {
                stopGetFFTtimer();
                // stop() can throw, for example when nothing was captured; the exception is only
                // logged, and release still runs, so the recorder is freed either way.
                mMediaRecorder.stop();
                sendRecordingBroadCast(mContext, MediaState.STOP_RECORDING);
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private synchronized boolean isPlaying() {
        // Unlike isMediaPlaying, this also requires the paused and stopped flags to be clear.
        return mediaPlayer != null && !playPaused && !playStoped && mediaPlayer.isPlaying();
    }

    @Override
    public boolean deleteRecord(String path) {
        return new File(path).delete();
    }

    @Override
    public String getCurrentPlayTime() {
        return mCurrentPlayTime;
    }

    @Override
    public String getCurrentVoiceId() {
        return mMsgId;
    }

    @Override
    public MediaState getMediaPlayState() {
        return mMediaPlayState;
    }

    @Override
    public MediaState getMediaRecordState() {
        return mMediaRecordState;
    }

    @Override
    public MediaRecorder getMediaRecorder() {
        if (!stoped) {
            return mMediaRecorder;
        } else {
            return null;
        }
    }

    @Override
    public String getOutPutFileName() {
        return mOutputFileName;
    }

    @Override
    public int getRecordDuration(String filePath) {
        MediaPlayer media = null;
        int duration = 0;
        if (filePath != null) {
            media = new MediaPlayer();
            try {
                media.setDataSource(filePath);
                media.prepare();
                duration = media.getDuration();
                media.release();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                media.release();
            }
        }
        return duration;
    }

    @Override
    public byte[] getWaveList() {
        // Snapshot of the boxed samples at call time, one byte per sample.
        byte[] array = new byte[recordFFTlist.size()];
        for (int i = 0; i < recordFFTlist.size(); i++) {
            array[i] = recordFFTlist.get(i);
        }
        return array;
    }

    @Override
    public synchronized boolean isMediaPlaying() {
        // Asks the player only, ignoring the paused and stopped flags.
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public synchronized boolean isPlayPaused() {
        // True only after pauseMedia or a seek onto another message: the flag is set, the player
        // exists and it is not actually playing.
        return playPaused && !playStoped && mediaPlayer != null && !mediaPlayer.isPlaying();
    }

    public boolean isStoped() {
        return playStoped;
    }

    @Override
    public synchronized void pauseMedia() {
        // Acts only while really playing with a live timer; the saved position lets resumeMedia
        // seek back to the same spot.
        if (mediaPlayer != null && isPlaying()) {
            if (inverseTimer != null) {
                playPaused = true;
                playStoped = false;
                inverseTimer.cancel();
                try {
                    mediaPlayer.pause();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getMessage());
                }
                currPos = mediaPlayer.getCurrentPosition();
                setMediaPlayState(MediaState.PAUSED);
            }
        }
    }

    @Override
    public void playMedia(String outputFilePath, String msgId, final View visualizer) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        if (mediaPlayer != null && inverseTimer != null) {
            if (getCurrentVoiceId().equals(msgId)) {
                if (isPlaying()) {
                    pauseMedia();
                    sendMyBroadCast(mContext, false);
                    return;
                } else if (isPlayPaused()) {
                    resumeMedia(visualizer);
                    return;
                } else {
                    inverseTimer.onFinish();
                    inverseTimer.cancel();
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } else {
                inverseTimer.onFinish();
                inverseTimer.cancel();
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        // A fresh play always starts from the beginning, so the seekTo below goes to 0.
        currPos = 0;
        mCurrentPlayTime = "0:00";

        File file = new File(outputFilePath);
        // A missing file returns quietly; the previous player may already have been released
        // above.
        if (!file.exists()) {
            return;
        }

        setCurrentVoiceId(msgId);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(outputFilePath);
        } catch (IOException ex) {
            sendMyBroadCast(mContext, false);
            Log.d(TAG, ex.getMessage());
            return;
        }
        mediaPlayer.setVolume(1.0f, 1.0f);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepare();
        mediaPlayer.seekTo((int) currPos);
        this.visualizer = new WeakReference<View>(visualizer);
        // Built after prepare because its length comes from getDuration; its constructor already
        // broadcasts the playing state, and 33 ms gives about 30 progress updates a second.
        inverseTimer = new CountDownInverseTimer(mediaPlayer, 33);
        setMediaPlayState(MediaState.IN_PLAY);
        mediaPlayer.start();
        inverseTimer.start();

        // On completion the timer is finished and cancelled but the player is kept; the next
        // playMedia for the same id then falls into the teardown-and-restart branch.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (inverseTimer != null) {
                    inverseTimer.onFinish();
                    inverseTimer.cancel();
                }
            }
        });
        playPaused = false;
        playStoped = false;
    }

    @Override
    public void seekToPos(String outputFilePath, String msgId, View visualizer, int percent) {
        if (inverseTimer != null && mediaPlayer != null) {
            if (getCurrentVoiceId().equals(msgId)) {
                if (isPlayPaused()) {
                    currPos = mediaPlayer.getDuration() * percent / 100;
                } else {
                    pauseMedia();
                    currPos = mediaPlayer.getDuration() * percent / 100;
                    resumeMedia(visualizer);
                }
            } else {
                // A different id reloads the same player with the new file and leaves it prepared
                // but not started, marked paused at the target position, so a later playMedia with
                // that id resumes from there.
                try {
                    inverseTimer.onFinish();
                    inverseTimer.cancel();
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(outputFilePath);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepare();
                    playStoped = false;
                    playPaused = true;
                    currPos = mediaPlayer.getDuration() * percent / 100;
                    setCurrentVoiceId(msgId);
                    setMediaPlayState(MediaState.STOPED_PLAY);
                    sendMyBroadCast(mContext, true);
                    if (!isPlayPaused()) {
                        pauseMedia();
                        resumeMedia(visualizer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O failure the player is released and dropped, so later calls see no
                    // player.
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    @Override
    public int setCurrPos(String msgId) {
        // Returns -1 when there is no player or the id is the one loaded, and 0 for a different id
        // while a player exists.
        if (mediaPlayer != null) {
            if (mMsgId != null && mMsgId.equals(msgId)) {
                return -1;
            } else {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public void setCurrentVoiceId(String msgId) {
        mMsgId = msgId;
    }

    @Override
    public void setMediaPlayState(MediaState state) {
        mMediaPlayState = state;
    }

    @Override
    public void setNewTimer(View view, boolean isSimpleTextView) {
        this.isSimpleTextView = isSimpleTextView;
        timer = new WeakReference<>(view);
    }

    @Override
    public void setNewVisualizer(View visualizer) {
        // Lets a newly bound view pick up progress without restarting playback.
        this.visualizer = new WeakReference<View>(visualizer);
    }

    @Override
    public synchronized boolean startRecord() {
        // Permission is checked against the current activity; once granted it returns true even if
        // _startRecord bails out early.
        if (ZangiPermissionUtils.hasPermission(Engine.getInstance().getCurrentActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_RECORD_AUDIO, true, null)) {
            _startRecord();
            return true;
        }
        return false;
    }

    @Override
    public void stopAllMedia() {
        // Runs from the registered receiver; the recording stops at once because no runnable is
        // passed.
        Log.d(TAG, "!!!!!Handle Invite");
        stoped = true;
        stopMedia();
        stopRecording(null);
    }

    @Override
    public void stopMedia() {
        // Full teardown only happens while actually playing. A paused player stays allocated, but
        // the flags below make isPlayPaused false, so a later playMedia for it restarts from 0.
        if (mediaPlayer != null && isPlaying()) {
            if (inverseTimer != null) {
                inverseTimer.onFinish();
                inverseTimer.cancel();
                inverseTimer = null;
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                setMediaPlayState(MediaState.STOPED_PLAY);
                sendMyBroadCast(mContext, false);
            }
        }
        playPaused = false;
        playStoped = true;
        currPos = 0;
    }

    @Override
    public synchronized void stopRecording(Runnable r) {
        // With a runnable, every pending callback on this handler is cleared, so repeated calls
        // collapse into one stop 200 ms later, followed by r on the handler's thread.
        if (r == null || mVoiceRecordHandler == null) {
            _stopRecording();
        } else {
            mVoiceRecordHandler.removeCallbacksAndMessages(null);
            mVoiceRecordHandler.postDelayed(() -> {
                _stopRecording();
                r.run();
            }, 200);
        }
    }

    // Compresses the recorded amplitudes into compressSize averaged buckets,
    // splitting a boundary sample proportionally between adjacent buckets.
    @Override
    public byte[] getWaveList(int compressSize) {
        byte[] res = new byte[compressSize];

        // Example: 10 samples into 4 buckets gives ratio 2.5. Samples 0 and 1 go in whole, half of
        // sample 2 closes bucket 0 and the other half seeds bucket 1. With position then 5.0,
        // sample 4 ends exactly on the edge with part 1, so bucket 1 is (0.5*s2 + s3 + s4) / 2.5.
        double ratio = recordFFTlist.size() / (double) compressSize;
        double position = ratio;
        double remnant = 0;
        int currentPostion = 0;

        double sum = 0;
        // Set just after a bucket is written, so the next sample starts from the leftover share of
        // the boundary sample instead of 0.
        boolean fridgeFilled = false;

        for (int i = 0; i < recordFFTlist.size(); i++) {
            if (fridgeFilled) {
                sum = remnant;
            }

            // Sample i lies wholly inside the current bucket while i + 1 < position. When a
            // bucket ends exactly on a sample edge, part is 1 and the whole sample stays in this
            // bucket.
            if (i < position - 1) {
                sum += recordFFTlist.get(i);
                fridgeFilled = false;
            } else {
                double part = (i + 1 == position) ? 1 : position - (int) position;
                sum += recordFFTlist.get(i) * part;
                remnant = recordFFTlist.get(i) * (1 - part);
                position += ratio;
                fridgeFilled = true;
            }

            if (fridgeFilled) {
                // Dividing by ratio makes each bucket a weighted mean; with inputs of 0..100 the
                // mean stays in byte range.
                res[currentPostion] = (byte) ((sum / ratio));
                currentPostion++;
                sum = 0;
            }
        }
        return res;
    }

    private void sendMyBroadCast(Context context, boolean playingState) {
        // The boolean extra is true when playback starts or a seek loads a new file, and false on
        // pause, stop and finish; ConversationManager is notified after the broadcast, and
        // failures are only logged.
        Intent intent = new Intent("com.voltamovement.org.voltasecurecommunications.VOICE_MSG_UPDATE");
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.VOICE_MSG_PLAY_STATE", playingState);
        try {
            context.sendBroadcast(intent);
            ConversationManager.INSTANCE.voiceStartPlay();
        } catch (Exception e) {
            Log.e(TAG, "context dead ");
        }
    }

    private void sendRecordingBroadCast(Context context, MediaState mediaState) {
        // Only ConversationManager is notified; the context is not used.
        ConversationManager.INSTANCE.recordStateChanged(mediaState);
    }

    private void setMediaRecordState(MediaState state) {
        mMediaRecordState = state;
    }

    private void startGetFFTtimer() {
        // The list is reset even when the timer already exists, and then the existing task keeps
        // filling the new list.
        recordFFTlist = new ArrayList<>();
        if (getFFTtimer == null) {
            getFFTtimer = new ZangiTimer("Typing timer");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (mMediaRecorder != null) {
                        try {
                            int maxAmp = mMediaRecorder.getMaxAmplitude();
                            // Divisor for one unit; for example, if the maximum were 10000 the
                            // divisor would be 100, and a peak of 5000 would store 50.
                            int device = (int) (VisualizerView.Companion.getMAX_REPORTABLE_AMP() / (float) RANGE);
                            byte temp = (byte) (maxAmp / device);
                            // Values above RANGE are capped at RANGE and negatives become 0.
                            if (temp > RANGE) {
                                temp = RANGE;
                            } else if (temp < 0) {
                                temp = 0;
                            }
                            recordFFTlist.add(temp);
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                        }
                    }
                }
            };
            // A 50 ms first delay and a 20 ms period give about 50 samples per second of
            // recording.
            getFFTtimer.schedule(task, 50, 20);
        }
    }

    private void startservice() {
        // The receiver is held only by the registration and calls stopAllMedia on any intent
        // matching the filter.
        BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopAllMedia();
                }
            };

            mContext.registerReceiver(receiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.CALLING_PHONE_NUMBER_FOR_LOGIN"));
    }

    private void stopGetFFTtimer() {
        if (getFFTtimer != null) {
            getFFTtimer.cancel();
            getFFTtimer.purge();
            getFFTtimer = null;
        }
    }

    /**
     * Resumes only a paused player with a live timer. The new timer counts the full duration
     * again, but onTick reads the player's real position, and the completion listener ends it when
     * the audio ends.
     */
    private synchronized void resumeMedia(final View visualizer) {
        if (mediaPlayer != null) {
            if (isPlayPaused() && inverseTimer != null) {
                try {
                    mediaPlayer.seekTo((int) currPos);
                    mediaPlayer.start();
                } catch (IllegalStateException ex) {
                    Log.e(TAG, ex.getMessage());
                }
                this.visualizer = new WeakReference<View>(visualizer);
                inverseTimer = new CountDownInverseTimer(mediaPlayer, 33);
                inverseTimer.start();
                setMediaPlayState(MediaState.IN_PLAY);
                playPaused = false;
                playStoped = false;
            }
        }
    }

    /**
     * millisUntilFinished is ignored; progress is always taken from the player's current position.
     */
    private class CountDownInverseTimer extends CountDownTimer {
        private MediaPlayer mediaPlayer;
        private Boolean paused;

        CountDownInverseTimer(MediaPlayer mp, long countDownInterval) {
            super(mp.getDuration(), countDownInterval);
            mediaPlayer = mp;
            paused = false;
            sendMyBroadCast(mContext, true);
        }

        private int getPercents(int duration, int currentPosition) {
            // The zero check avoids division by zero; otherwise, for example, 2000 of 8000 ms
            // gives 25.
            if (duration == 0) {
                return 0;
            }
            return (currentPosition * 100 / duration);
        }

        @Override
        public void onFinish() {
            // count down is over
            mCurrentPlayTime = DateTimeUtils.millisToShortDHMS(mediaPlayer.getDuration());
            setMediaPlayState(MediaState.STOPED_PLAY);
            sendMyBroadCast(mContext, false);
            if (visualizer != null) {
                if(visualizer.get()!=null){
                    if(visualizer.get() instanceof AudioWaveView) {
                        ((AudioWaveView)visualizer.get()).setProgress(0f);
                    } else if(visualizer.get() instanceof SeekBar) {
                        ((SeekBar)visualizer.get()).setProgress(0);
                    }
                }
            }
            paused = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            int duration = mediaPlayer.getDuration();
            int currentPosition = mediaPlayer.getCurrentPosition();
            mCurrentPlayTime = DateTimeUtils.millisToShortDHMS(mediaPlayer.getCurrentPosition());
            if (visualizer != null) {
                if(visualizer.get()!=null){
                    if(visualizer.get() instanceof AudioWaveView) {
                        ((AudioWaveView)visualizer.get()).setProgress(getPercents(duration, currentPosition));
                        // The time label is updated only for AudioWaveView visualizers; the
                        // SeekBar branch updates the bar alone.
                        View timerView = timer != null ? timer.get() : null;
                        if(timerView != null) {
                            Log.i("onTick", mCurrentPlayTime);
                            if (isSimpleTextView) {
                                ((SimpleTextView) timerView).setText(mCurrentPlayTime);
                            } else {
                                if (timer != null) {
                                    ((TextView) timerView).setText(mCurrentPlayTime);
                                }
                            }
                        }
                    } else if(visualizer.get() instanceof SeekBar){
                        int progress = getPercents(duration, currentPosition);
                        ((SeekBar)visualizer.get()).setProgress(progress);
                    }
                }
            }
        }
    }

    @Override
    public boolean hasMaxLimitation() {
        return false;
    }
}
