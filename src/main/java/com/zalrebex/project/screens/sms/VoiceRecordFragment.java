/*
 * Implements press-and-hold voice recording on a ProgressRecorder button. Pressing starts the
 * record service and notifies the listener; lifting or cancelling stops it and uses the measured
 * duration to keep or delete the file. isdown links the two halves, so a release with no recording
 * started does nothing. The screen orientation is locked to its current axis during a recording
 * and released afterwards. onPause injects a synthetic release so a recording stops when the
 * screen goes away, and onResume reattaches the touch listener.
 */
package com.zalrebex.project.screens.sms;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiTimer;
import com.zalrebex.project.extended.ProgressRecorder;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.TimerTask;

public class VoiceRecordFragment extends BaseScreen {

    private ProgressRecorder recordButton;
    private VoiceRecordListener mVoiceRecordListener;
    /**
     * True only between an accepted ACTION_DOWN and the next ACTION_UP or ACTION_CANCEL.
     */
    private boolean isdown = false;

    private VoiceRecordListener getVoiceRecordListener() {
        return this.mVoiceRecordListener;
    }

    private View.OnTouchListener recordeOntouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent mv) {
            switch (mv.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press starts recording only when the button reports isRecord() true at
                    // that moment; otherwise isdown stays false and the release is ignored.
                    if (recordButton.isRecord()) {
                        isdown = true;
                        int oridientation = getResources().getConfiguration().orientation;
                        // Locking to sensor landscape or sensor portrait keeps the current axis,
                        // so the activity is not rotated into the other orientation and recreated
                        // mid-recording.
                        if (oridientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }

                        getRecordService().startRecord();
                        recordButton.startRecord();

                        if (getVoiceRecordListener() != null) {
                            getVoiceRecordListener().startRecording();
                        }
                        view.setKeepScreenOn(true);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (isdown) {
                        recordButton.stopRecord();

                        long currentTime;
                        String outPutFileName = null;
                        getRecordService().stopRecording(null);
                        isdown = false;
                        // A duration below 700 counts as too short: the listener receives a null
                        // path and 0. Longer recordings are rounded by ProjectUtils.roundDuration
                        // before the keep-or-delete check.
                        int intDuration = getRecordService().getRecordDuration(getRecordService().getOutPutFileName());
                        if (intDuration < 700) {
                            // Too short: disable the button for a second before allowing a new recording
                            ZangiTimer timer = new ZangiTimer("record timer");
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                recordButton.setButtonAlpha(255);
                                                recordButton.setTouchListener(recordeOntouchListener);
                                            }
                                        });
                                    }
                                }
                            }, 1000L);
                            // Dims the button to half alpha and drops touch input; the timer
                            // restores both after 1000 ms on the UI thread, but only if the
                            // fragment is still attached to an activity.
                            recordButton.setButtonAlpha(127);
                            recordButton.setTouchListener(null);
                            currentTime = 0;
                        } else {
                            // The file is kept only if the rounded duration is at least 1 and the
                            // file exists; otherwise it is deleted, and the listener gets a null
                            // path with the rounded duration.
                            if (((ProgressRecorder) view).isRecord()) {
                                currentTime = ProjectUtils.roundDuration(intDuration);
                                if (currentTime >= 1 && ZangiFileUtils.isFileExist(getRecordService().getOutPutFileName())) {
                                    outPutFileName = getRecordService().getOutPutFileName();
                                } else {
                                    getRecordService().deleteRecord(getRecordService().getOutPutFileName());
                                }
                            } else {
                                // The button no longer reports recording, so any leftover output
                                // file is deleted and 0 is reported.
                                if (getRecordService().getOutPutFileName() != null) {
                                    getRecordService().deleteRecord(getRecordService().getOutPutFileName());
                                }
                                currentTime = 0;
                            }
                        }
                        // Releases the orientation lock taken on ACTION_DOWN.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        if (getVoiceRecordListener() != null) {
                            getVoiceRecordListener().stopRecording(outPutFileName, currentTime);
                        }
                        view.setKeepScreenOn(false);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    recordButton.moveStateDrawing();
                    break;

            }
            // Consumes every event so the view keeps receiving the rest of the gesture.
            return true;
        }
    };

    interface VoiceRecordListener {
        void startRecording();

        /**
         * pathFile is null whenever the recording was discarded.
         */
        void stopRecording(String pathFile, long duration);

        void cancelRecording();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voice_record_fragment, null);
        recordButton = view.findViewById(R.id.record_btn);
        recordButton.setTouchListener(recordeOntouchListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A synthetic ACTION_UP goes through the same listener, so an active recording is finished
        // and reported as a normal release. Touch input is then detached until onResume.
        MotionEvent upEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis() + 5000, MotionEvent.ACTION_UP, 0, 0, 0);
        recordButton.dispatchTouchEvent(upEvent);
        recordButton.setTouchListener(null);
        getRecordService().stopMedia();
    }

    @Override
    public void onResume() {
        super.onResume();
        recordButton.setTouchListener(recordeOntouchListener);
    }

    /**
     * May be left null; every call through getVoiceRecordListener checks for null first.
     */
    public void setVoiceRecordListener(VoiceRecordListener _voiceRecordListener) {
        this.mVoiceRecordListener = _voiceRecordListener;
    }
}
