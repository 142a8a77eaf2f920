/*
 * Keeps one shared instance that tracks the app call and any cellular (GSM) call, picks where call
 * audio goes (Bluetooth SCO, the headset path or the speakerphone), and plays the ring, busy,
 * on-hold and call-end sounds. Input arrives on three paths: telephony call-state changes on a
 * thread of its own, Bluetooth and wired-headset callbacks registered by start(), and routing
 * calls from the call layer (routIncoming, routOutgoing, routTerminated). All paths share the
 * boolean flags below; the three audioGoesBy flags are set together by setBluetoothOn,
 * setHeadsetOn and setSpeakerPhoneOn. When a Bluetooth headset is present but SCO audio is not yet
 * up, a ten-second countdown keeps asking for Bluetooth until onScoAudioConnected cancels it or
 * onFinish falls back to another route.
 */
package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.managers.DeviceManager;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.media.audio.ZangiBluetoothListener;
import com.zalrebex.project.core.media.audio.ZangiBluetoothObservable;
import com.zalrebex.project.core.media.audio.ZangiBluetoothUtils;
import com.zalrebex.project.core.media.audio.ZangiHeadsetListener;
import com.zalrebex.project.core.media.audio.ZangiHeadsetObservable;
import com.zalrebex.project.core.media.audio.ZangiHeadsetUtils;
import com.zalrebex.project.core.media.audio.ZangiMediaRoutingUtils;
import com.zalrebex.project.core.services.ZangiMediaRoutingService;
import com.zalrebex.project.core.signal.AVAudioSessionModeManager;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.ZangiInviteSession;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiPredicate;
import com.zalrebex.project.core.utils.ZangiTimer;

import com.zalrebex.project.R;

import java.io.IOException;
import java.util.TimerTask;

/**
 * The class is its own Bluetooth and headset listener, and start() registers it, so the connection
 * flags below only change after start() runs.
 */
public class ZangiMediaRoutingServiceImpl implements ZangiMediaRoutingService, ZangiBluetoothListener,
        ZangiHeadsetListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = ZangiMediaRoutingServiceImpl.class.getCanonicalName();

    /**
     * Set by routeCallStart. Cleared by routTerminated, and by stopBusyTone when a busy tone was
     * playing. Most GSM handling only runs while this is true.
     */
    private boolean inCall = false;
    private boolean headsetConnected = false;
    private boolean bluetoothHeadsetConnected = false;
    private boolean bluetoothAudioConnected = false;
    /**
     * Starts true before any ring has played; only stopRingTone clears it.
     */
    private boolean isRinging = true;
    /**
     * Audio mode read from AudioManager just before setBluetoothOn in onScoAudioConnected.
     * tryToStopBluetoothSco and onBluetoothHeadsetDisconnected restore it. Until first read it is
     * 0, which is AudioManager.MODE_NORMAL.
     */
    private int previousMode;

    /**
     * Set by each onScoAudioConnected and reset by resumeAfterGSMCall, so only the first SCO
     * connection after a GSM call can bring back a Bluetooth route that existed before that call.
     */
    private boolean routedToBluetoothAfterGSMCall = false;
    /**
     * True while the route chosen before a GSM call still has to be restored; onScoAudioConnected,
     * the countdown's onFinish and resumeAfterGSMCall clear it.
     */
    private boolean afterGSMCall = false;
    private TelephonyManager telephonyManager;
    /**
     * Records that the phone rang during an app call. callStateOffHook uses it to tell an answered
     * incoming GSM call from other off-hook events; callStateIdle clears it.
     */
    private boolean mWasRinging;

    private boolean audioGoesByBluetooth = false;
    private boolean audioGoesByHeadset = false;
    private boolean audioGoesBySpeakerPhone = false;

    /**
     * Copy of the route and hold-sound state taken in callStateRinging, used when audio returns
     * after the GSM call.
     */
    private boolean beforeGSMCallAudioGoesByBluetooth = false;
    private boolean beforeGSMCallAudioGoesByHeadset = false;
    private boolean beforeGSMCallAudioGoesBySpeakerPhone = false;
    private boolean inGSMCall;

    /**
     * Set by startOnHoldSound even when a GSM call stops playback, so it reflects the requested
     * state, not whether sound is playing.
     */
    private boolean onHoldIsPlaying = false;
    private boolean beforeGSMOnHoldSoundWasPlaying = false;
    private boolean onHoldPlayingWasStoppedByGSMCall = false;

    private ToneGenerator busyRingbackPlayer;
    private ZangiTimer suggestionTimer;
    private MediaPlayer onHoldPlayer;
    private MediaPlayer callEndPlayer;

    private Uri onHoldRingToneUri;
    private Uri ringToneUri;
    private Uri inCallRingToneUri;
    private Uri callEndToneUri;

    private MediaPlayer mMediaPlayerSound;
    private ZangiBluetoothUtils bluetoothUtils;
    private ZangiHeadsetUtils headsetUtils;

    /**
     * Milliseconds. resumeAfterGSMCall waits this long before re-routing, and routTerminated waits
     * WAIT_CALL_ENDING before dropping SCO.
     */
    private static final int WAIT_AFTER_GSM_CALL = 5000;
    private static final int WAIT_CALL_ENDING = 1000;
    /**
     * Pause in milliseconds before each SCO retry countdown starts.
     */
    private static final int WAIT_BLUETOOTH_SCO = 700;

    /**
     * Milliseconds until busyToneTimer stops the busy tone.
     */
    private static final int BUSY_TONE_DURATION = 4000;
    /**
     * With a 1000 ms interval over 10000 ms, the countdown calls onTick about ten times, and so
     * asks for Bluetooth about ten times, before onFinish.
     */
    private static final int WAIT_COUNT_DOWN_FUTURE = 10000;
    private static final int WAIT_COUNT_DOWN_INTERVAL = 1000;

    /**
     * ToneGenerator volume runs from 0 to 100, so tones play at full relative volume.
     */
    private static final int TONE_RELATIVE_VOLUME = 100;
    /**
     * Prefix for raw resources: a resource id is appended to form an android.resource URI.
     */
    private static final String BASE_TONE_URI = "android.resource://" + "com.voltamovement.org.voltasecurecommunications" + "/";

    /**
     * Only onAudioFocusChange updates it. That covers focus requested with this object as
     * listener, in startRingtoneSound. finalize reads it.
     */
    protected boolean haveAudioFocus;
    private ZangiMediaRoutingUtils routingUtils;
    private Vibrator mVibrator;
    private AudioManager audiomanager;
    /**
     * Tracks whether the countdown was started. Every cancel site checks and clears it first, so
     * cancel() is only called on a countdown that was started.
     */
    private boolean isCountDownOn;
    /**
     * Created lazily by getmCountDown and reused for every retry round.
     */
    private CountDownTimer mCountDown = null;
    /**
     * Ignores focus changes. It exists as the key for the focus request in routeCallStart;
     * routTerminated must pass this same instance to abandonAudioFocus for the release to match.
     */
    private final AudioManager.OnAudioFocusChangeListener callFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private static class InstanceHolder {
        private static volatile ZangiMediaRoutingServiceImpl instance;
    }

    /**
     * Double-checked locking: the volatile holder field plus the second null check inside the lock
     * mean at most one instance is built, even when threads race.
     */
    public static ZangiMediaRoutingServiceImpl getInstance() {
        if (ZangiMediaRoutingServiceImpl.InstanceHolder.instance == null) {
            synchronized (ZangiMediaRoutingServiceImpl.class) {
                if (ZangiMediaRoutingServiceImpl.InstanceHolder.instance == null) {
                    ZangiMediaRoutingServiceImpl.InstanceHolder.instance = new ZangiMediaRoutingServiceImpl();
                }
            }
        }
        return ZangiMediaRoutingServiceImpl.InstanceHolder.instance;
    }

    /**
     * Builds the helpers and system services, then starts a thread with its own Looper for
     * telephony callbacks. The listener is created inside that thread, so call-state changes,
     * including the blocking wait in resumeAfterGSMCall, run there and not on the main thread.
     */
    public ZangiMediaRoutingServiceImpl() {
        bluetoothUtils = new ZangiBluetoothUtils(MainApplication.Companion.getMainContext());
        headsetUtils = new ZangiHeadsetUtils(MainApplication.Companion.getMainContext());
        routingUtils = new ZangiMediaRoutingUtils();
        audiomanager = SystemServiceManager.INSTANCE.getAudioManager();
        telephonyManager = (TelephonyManager) MainApplication.Companion.getMainContext().getSystemService(Context.TELEPHONY_SERVICE);
        new Thread(() -> {
            Looper.prepare();
            telephonyManager.listen(getPhoneStateListener(),
                    PhoneStateListener.LISTEN_CALL_STATE);
            Looper.loop();
        }).start();
        mVibrator = (Vibrator) MainApplication.Companion.getMainContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Sends each telephony state to its handler. Unknown states are ignored.
     */
    private PhoneStateListener getPhoneStateListener() {
        return new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        callStateIdle();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        callStateOffHook();
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        callStateRinging();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Only acts during an app call. It saves the current route and hold-sound state, turns the
     * speakerphone off and drops SCO if it is connected, then notes that a ring was seen for
     * callStateOffHook.
     */
    private void callStateRinging() {
        if (inCall) {
            Log.i(TAG, "TelephonyManager.CALL_STATE_RINGING");
            afterGSMCall = true;
            beforeGSMCallAudioGoesByBluetooth = audioGoesByBluetooth;
            beforeGSMCallAudioGoesBySpeakerPhone = audioGoesBySpeakerPhone;
            beforeGSMCallAudioGoesByHeadset = audioGoesByHeadset;
            beforeGSMOnHoldSoundWasPlaying = onHoldIsPlaying;
            audiomanager.setSpeakerphoneOn(false);
            if (bluetoothAudioConnected) {
                tryToStopBluetoothSco();
                Log.i(TAG, "Stop Bluetooth SCO");
            }
            mWasRinging = true;
        }
    }
    /**
     * Outside an app call, any off-hook state marks a GSM call. During an app call, inGSMCall is
     * set only if a ring came first, the SCO retry is cancelled, and the active session is held if
     * it is in a call and not already held, or hung up if it is still being set up. mWasRinging
     * then becomes true, so a later off-hook in the same app call counts as a ringing one.
     */
    private void callStateOffHook() {
        Log.i(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");
        if (!inCall) {
            inGSMCall = true;
        } else {
            if (mWasRinging) {
                inGSMCall = true;
            } else {
                inGSMCall = false;
            }
            afterGSMCall = false;
            if (isCountDownOn) {
                isCountDownOn = false;
                getmCountDown().cancel();
            }
            // Picks an active session; sessions that are null or inactive are skipped.
            AVSession mAVSession = AVSession.getSession(new ZangiPredicate<AVSession>() {
                @Override
                public boolean apply(AVSession session) {
                    if (session != null && session.isActive()) return true;
                    return false;
                }
            });
            if (mAVSession != null) {
                Log.i(TAG, "CALL_STATE_OFFHOOK -> mAVSession == null");
                if (mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL) {
                    Log.i(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL");
                    if (!mAVSession.isLocalHeld() && mWasRinging) {
                        Log.i(TAG, "CALL_STATE_OFFHOOK -> !mAVSession.isLocalHeld() && mWasRinging");
                        mAVSession.holdCall();
                    }
                } else {
                    Log.i(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() != ZangiInviteSession.InviteState.IN_CALL");
                    mAVSession.hangUpCall();
                }
            }
            mWasRinging = true;
        }
    }

    /**
     * Always clears inGSMCall, but only restores audio if an app call is still running.
     */
    private void callStateIdle() {
        Log.i(TAG, "TelephonyManager.CALL_STATE_IDLE");
        inGSMCall = false;
        if (inCall) {
            resumeAfterGSMCall();
            mWasRinging = false;
        }
    }

    /**
     * Resumes the active session, waits, and clears the speaker and any Bluetooth link. It then
     * re-routes: with a Bluetooth headset present it starts an SCO retry and leaves afterGSMCall
     * true, so onScoAudioConnected or onFinish picks the route. Without one, it returns to the
     * speaker or headset path right away.
     */
    private void resumeAfterGSMCall() {
        Log.i(TAG, "resumeAfterGSMCall");
        AVSession mAVSession = AVSession.getSession(new ZangiPredicate<AVSession>() {
            @Override
            public boolean apply(AVSession session) {
                if (session != null && session.isActive()) return true;
                return false;
            }
        });
        if (mAVSession != null) {
            mAVSession.resumeCall();
        }
        // wait releases this monitor, so other synchronized methods can run during the pause. The
        // telephony thread itself stays blocked for up to 5000 ms.
        if (inCall) {
            synchronized (this) {
                try {
                    wait(WAIT_AFTER_GSM_CALL);
                } catch (Exception e) {
                }
            }
        }
        audiomanager.setSpeakerphoneOn(false);
        if (bluetoothAudioConnected) {
            BluetoothManager.INSTANCE.stopBluetooth();
        }
        Log.i(TAG, "Temporary start headset");
        // Set before the retry so that onScoAudioConnected and the countdown's onFinish treat the
        // next routing decision as a return from a GSM call.
        afterGSMCall = true;
        routedToBluetoothAfterGSMCall = false;
        if (bluetoothHeadsetConnected && inCall) {
            tryToStartBluetoothSco();
        } else {
            if (beforeGSMCallAudioGoesBySpeakerPhone) {
                // Posted to the main thread. afterGSMCall is cleared only after the speakerphone
                // has actually been switched on there.
                MainApplication.Companion.getMainHandler().post(() -> {
                    setSpeakerPhoneOn();
                    afterGSMCall = false;
                });
            } else if (beforeGSMCallAudioGoesByHeadset) {
                setHeadsetOn();
                afterGSMCall = false;
            } else {
                afterGSMCall = false;
                setHeadsetOn();
            }
        }
    }

    /**
     * Runs BUSY_TONE_DURATION after startBusyTone. If a tone was playing, stopBusyTone clears
     * inCall first, so stopBluetoothFromTimer then drops SCO for a Bluetooth headset.
     */
    private TimerTask busyToneTimer() {
        return new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "busyToneTimer run");
                stopBusyTone();
                stopBluetoothFromTimer();
            }
        };
    }

    /**
     * Drops SCO only when no app call is running, so a call routed to Bluetooth in the meantime
     * keeps its link.
     */
    private synchronized void stopBluetoothFromTimer() {
        if (!inCall) {
            if (bluetoothHeadsetConnected) {
                Log.i(TAG, "cant init end call sound");
                tryToStopBluetoothSco();
            }
        }
    }

    /**
     * CountDownTimer ticks about once a second, asking BluetoothManager to start Bluetooth each
     * time. If SCO never connects, onFinish routes to the speaker when returning from a GSM call
     * that used the speaker, and to the headset path otherwise.
     */
    private CountDownTimer getmCountDown() {
        if (mCountDown == null) {
            mCountDown = new CountDownTimer(WAIT_COUNT_DOWN_FUTURE, WAIT_COUNT_DOWN_INTERVAL) {
                public void onTick(long millisUntilFinished) {
                    Log.i(TAG, "onTick");
                    BluetoothManager.INSTANCE.startBluetooth();
                }
                @Override
                public void onFinish() {
                    isCountDownOn = false;
                    if (afterGSMCall) {
                        if (beforeGSMCallAudioGoesBySpeakerPhone) {
                            setSpeakerPhoneOn();
                        } else {
                            setHeadsetOn();
                        }
                        afterGSMCall = false;
                    } else {
                        setHeadsetOn();
                    }
                    Log.i(TAG, "onFinish fail to connect to headset audio");
                }
            };
        }
        return mCountDown;
    }

    /**
     * Parsed once from the bundled in-call ringtone resource and cached.
     */
    private Uri getInCallRingToneUri() {
        if (inCallRingToneUri == null) {
            inCallRingToneUri = Uri.parse(BASE_TONE_URI + R.raw.in_call_ringtone);
        }
        return inCallRingToneUri;
    }

    @Override
    public ZangiMediaRoutingType getCurrentRoutingType() {
        return ZangiMediaRoutingType.getRoutingType(isAudioGoesByBluetooth(), isAudioGoesBySpeakerPhone(), isAudioGoesByHeadset(), headsetUtils.isHeadsetConnected());
    }

    @Override
    public ZangiBluetoothObservable getZangiBluetoothObservable() {
        return bluetoothUtils;
    }

    @Override
    public ZangiHeadsetObservable getZangiHeadsetObservable() {
        return headsetUtils;
    }

    /**
     * Only the first call sets the URI; later calls with other ids are ignored. initOnHoldSound
     * works the same way.
     */
    @Override
    public synchronized void initCallEndSound(int addingUrl) {
        if (callEndToneUri == null) {
            callEndToneUri = Uri.parse(BASE_TONE_URI + addingUrl);
        }
    }

    @Override
    public synchronized void initOnHoldSound(int addingUrl) {
        if (onHoldRingToneUri == null) {
            onHoldRingToneUri = Uri.parse(BASE_TONE_URI + addingUrl);
        }
    }

    /**
     * Recomputed on every call. If the sound-type setting is true (its default) and the system has
     * a default ringtone URI, that URI is used; otherwise the given raw resource id is used.
     */
    @Override
    public synchronized void initRingToneSound(int addingUrl) {
        Uri resultUri = null;
        Uri uri = Settings.System.DEFAULT_RINGTONE_URI;
        boolean soundType = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE", true);
        if (soundType && uri != null) {
            resultUri = uri;
        } else {
            resultUri = Uri.parse(BASE_TONE_URI + addingUrl);
        }
        ringToneUri = resultUri;
    }

    @Override
    public boolean isAudioGoesByBluetooth() {
        return audioGoesByBluetooth;
    }

    /**
     * Also true when AudioManager reports neither SCO nor speakerphone on. For example, before any
     * routing both flags are off, so this returns true even though audioGoesByHeadset is false.
     */
    @Override
    public boolean isAudioGoesByHeadset() {
        return audioGoesByHeadset || (!audiomanager.isBluetoothScoOn() && !audiomanager.isSpeakerphoneOn());
    }

    @Override
    public boolean isAudioGoesBySpeakerPhone() {
        return audioGoesBySpeakerPhone;
    }

    public Boolean isBlutoothAvalaible() {
        return bluetoothUtils.isBluetoothConnected();
    }

    @Override
    public boolean isInCall() {
        return inCall;
    }

    @Override
    public boolean isInGSMCall() {
        return inGSMCall;
    }

    @Override
    public boolean isRinging() {
        return this.isRinging;
    }

    /**
     * Any focus change other than AUDIOFOCUS_GAIN, including transient loss, counts as losing
     * focus.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            haveAudioFocus = true;
        } else {
            haveAudioFocus = false;
        }
    }

    /**
     * Starts an SCO retry only during an app call with no GSM call; otherwise it just records the
     * connection, and routeCallStart uses the flag later.
     */
    @Override
    public void onBluetoothHeadsetConnected() {
        Log.i(TAG, "onHeadsetConnected");
        bluetoothHeadsetConnected = true;
        if (inCall && !inGSMCall) {
            tryToStartBluetoothSco();
        }
    }

    /**
     * Cancels any SCO retry. It restores the saved audio mode while a session is active, and
     * normal mode otherwise, then stops Bluetooth.
     */
    @Override
    public void onBluetoothHeadsetDisconnected() {
        Log.i(TAG, "onHeadsetDisconnected");
        bluetoothHeadsetConnected = false;
        if (isCountDownOn) {
            isCountDownOn = false;
            getmCountDown().cancel();
        }

        if(AVSession.hasActiveSession()){
            setAudioManagerMode(previousMode);
        }else {
            setAudioManagerMode(AudioManager.MODE_NORMAL);
        }

        BluetoothManager.INSTANCE.stopBluetooth();
    }

    @Override
    public void onHeadsetConnected() {
        headsetConnected = true;
    }

    @Override
    public void onHeadsetDisconnected() {
        headsetConnected = false;
    }

    /**
     * bluetoothAudioConnected is set before the inCall check, so a link that comes up outside a
     * call is still recorded and routeCallStart can route to Bluetooth directly.
     */
    @Override
    public void onScoAudioConnected() {
        Log.i(TAG, "onScoAudioConnected: inGSMCall = " + inGSMCall);
        Log.i(TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        bluetoothAudioConnected = true;
        Log.i(TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        if (!inCall) {
            return;
        }

        if (!inGSMCall) {
            if (isCountDownOn) {
                isCountDownOn = false;
                getmCountDown().cancel();
            }
            // Example: the user was on Bluetooth before a GSM call, so afterGSMCall and
            // beforeGSMCallAudioGoesByBluetooth are true and routedToBluetoothAfterGSMCall is
            // false; the first branch returns audio to Bluetooth. Had the user been on the
            // speaker, the third branch would restore the speaker instead.
            if (inCall && afterGSMCall && beforeGSMCallAudioGoesByBluetooth && !routedToBluetoothAfterGSMCall) {
                previousMode = audiomanager.getMode();
                setBluetoothOn();
            } else if (inCall && !afterGSMCall) {
                previousMode = audiomanager.getMode();
                setBluetoothOn();
            } else if (beforeGSMCallAudioGoesBySpeakerPhone) {
                setSpeakerPhoneOn();
            } else {
                setHeadsetOn();
            }
        }

        // These run even during a GSM call, so an SCO connection made then still uses up the
        // one-time post-GSM restore.
        routedToBluetoothAfterGSMCall = true;
        afterGSMCall = false;
    }

    /**
     * Clears the Bluetooth flags. During an app call without a GSM call, listeners hear that audio
     * is on the headset path unless the speakerphone is in use.
     */
    @Override
    public void onScoAudioDisconnected() {
        Log.i(TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        bluetoothAudioConnected = false;
        audioGoesByBluetooth = false;
        Log.i(TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        if (inCall && !inGSMCall) {
            if (!isAudioGoesBySpeakerPhone()) {
                routingUtils.notifyAudioRoutedToHeadset();
            }
        }
    }

    @Override
    public void routIncoming() {
        Log.i(TAG, "routIncoming");
        routeCallStart();
    }

    @Override
    public void routOutgoing() {
        Log.i(TAG, "routOutgoing");
        routeCallStart();
    }

    /**
     * Marks the call over and cancels retries. With a Bluetooth headset, it blocks the calling
     * thread for up to 1000 ms before dropping SCO. It then returns to the headset path, restores
     * the saved audio mode, and abandons the focus taken in routeCallStart.
     */
    @Override
    public void routTerminated() {
        Log.i(TAG, "routTerminated");
        inCall = false;
        if(isCountDownOn){
            isCountDownOn = false;
            getmCountDown().cancel();
        }

        if (bluetoothHeadsetConnected) {
            synchronized (this) {
                try {
                    wait(WAIT_CALL_ENDING);
                } catch (Exception e) {
                }
            }
            tryToStopBluetoothSco();

        }
        setHeadsetOn();
        AVAudioSessionModeManager.INSTANCE.changeModeToPreviousMode();
        audiomanager.abandonAudioFocus(callFocusListener);
    }

    public void setAudioManagerMode(int mode) {
        AVAudioSessionModeManager.INSTANCE.setMode(mode);
    }

    /**
     * Does nothing during a GSM call. Otherwise it switches to communication mode, asks
     * BluetoothManager for Bluetooth and tells listeners about the new route.
     */
    @Override
    public void setBluetoothOn() {
        if (inGSMCall) {
            return;
        }
        Log.i(TAG, "setBluetoothOn");
        setAudioManagerMode(AudioManager.MODE_IN_COMMUNICATION);
        BluetoothManager.INSTANCE.startBluetooth();
        audioGoesByBluetooth = true;
        audioGoesByHeadset = false;
        audioGoesBySpeakerPhone = false;
        routingUtils.notifyAudioRoutedToBluetooth();
    }

    /**
     * Returns true only when routing actually took place: no GSM call and a connected Bluetooth
     * device.
     */
    @Override
    public Boolean setBluetoothOnWithStart() {
        if (!inGSMCall && bluetoothUtils.isBluetoothConnected()) {
            setBluetoothOn();
            return true;
        }
        return false;
    }

    /**
     * Does nothing during a GSM call. It turns the speaker off and stops Bluetooth only if they
     * are in use, then marks the headset path.
     */
    @Override
    public void setHeadsetOn() {
        if (inGSMCall) {
            return;
        }
        Log.i(TAG, "setHeadsetOn");
        if (audiomanager.isSpeakerphoneOn()) {
            audiomanager.setSpeakerphoneOn(false);
        }
        if (audioGoesByBluetooth) {
            BluetoothManager.INSTANCE.stopBluetooth();
        }
        audioGoesByBluetooth = false;
        audioGoesByHeadset = true;
        audioGoesBySpeakerPhone = false;
        routingUtils.notifyAudioRoutedToHeadset();
    }

    @Override
    public void setInGSMCall(boolean inGSMCall) {
        this.inGSMCall = inGSMCall;
    }

    /**
     * Does nothing during a GSM call. Bluetooth is stopped before the speakerphone is turned on,
     * so only one route stays active.
     */
    @Override
    public void setSpeakerPhoneOn() {
        if (inGSMCall) {
            return;
        }
        Log.i(TAG, "setSpeakerPhoneOn");
        if (audioGoesByBluetooth) {
            BluetoothManager.INSTANCE.stopBluetooth();
        }
        audiomanager.setSpeakerphoneOn(true);
        audioGoesByBluetooth = false;
        audioGoesByHeadset = false;
        audioGoesBySpeakerPhone = true;
        routingUtils.notifyAudioRoutedToSpeakerPhone();
    }

    /**
     * Adds this object as a listener before starting each helper, so no early callback is missed.
     * It always returns true.
     */
    @Override
    public boolean start() {
        Log.i(TAG, "start");
        bluetoothUtils.addBluetoothListener(this);
        bluetoothUtils.start();
        headsetUtils.addHeadsetListener(this);
        headsetUtils.start();
        return true;
    }

    /**
     * If the ToneGenerator cannot be created, the error is logged but the timer is still
     * scheduled. A new call replaces the previous timer reference without cancelling that timer.
     */
    @Override
    public synchronized void startBusyTone() {
        Log.i(TAG, "startBusyTone");
        try {
            busyRingbackPlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
            busyRingbackPlayer.startTone(ToneGenerator.TONE_SUP_BUSY);
        } catch (RuntimeException e) {
            Log.w(TAG, "Exception caught while creating local tone generator: " + e);
        }

        suggestionTimer = new ZangiTimer("Suggestion Timer");
        suggestionTimer.schedule(busyToneTimer(), BUSY_TONE_DURATION);
    }

    /**
     * Once start succeeds, the field is cleared and the completion listener releases the player,
     * so stopEndCallSound only finds a player whose setup threw IOException.
     */
    @Override
    public synchronized void startEndCallSound() {
        MediaPlayer localMediaPlayer = new MediaPlayer();
        callEndPlayer = localMediaPlayer;
        try {
            localMediaPlayer.setDataSource(MainApplication.Companion.getMainContext(), this.callEndToneUri);
            callEndPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            callEndPlayer.prepare();
            callEndPlayer.setOnCompletionListener(MediaPlayer::release);
            callEndPlayer.start();
            callEndPlayer = null;
        } catch (IOException e) {
            Log.i(TAG, "cant init end call sound");
        }
    }

    /**
     * Sets the flag before the GSM check, so a hold sound requested during a GSM call is
     * remembered but not played. A looping player is created only when none exists, so repeated
     * calls do not stack sounds.
     */
    @Override
    public synchronized void startOnHoldSound() {
        onHoldIsPlaying = true;
        if (inGSMCall) {
            return;
        }
        if (onHoldPlayer == null) {
            onHoldPlayer = new MediaPlayer();
            try {
                onHoldPlayer.setDataSource(MainApplication.Companion.getMainContext(), onHoldRingToneUri);
                onHoldPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                onHoldPlayer.setLooping(true);
                onHoldPlayer.prepare();
                onHoldPlayer.start();
            } catch (IOException e) {
                Log.i(TAG, "cant start end call sound");
            }
        }
    }

    /**
     * Synchronous ringtone. Vibration starts unless the ringer is silent. With the ring setting
     * on, the source is the ringtone URI when telephony is idle and the in-call tone during a GSM
     * call, or a bundled fallback without storage permission. The audio mode and stream follow
     * whether a Bluetooth headset is connected. Any exception is only logged.
     */
    @Override
    public synchronized void startRingTone() {
        this.isRinging = true;
        if (audiomanager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            startVibration();
        }
        mMediaPlayerSound = new MediaPlayer();
        try {
            final Context context = MainApplication.Companion.getMainContext();
            boolean ringtoneEnabled = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND", true);
            if (ringtoneEnabled && context != null) {
                // The returned value is the permission state used below. The callback sets the
                // ringtone URI as the source later, once a permission request succeeds.
                boolean ifPermissionIsGranted = ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, (permissionFromUser, success) -> {
                    if (success) {
                        try {
                            mMediaPlayerSound.setDataSource(context, ringToneUri);
                        } catch (IOException ignored) {
                            Log.e(TAG, "ERROR MESSAGE = " + ignored.getMessage());
                        }
                    }
                });
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (ifPermissionIsGranted) {
                        mMediaPlayerSound.setDataSource(context, ringToneUri);
                    }

                    // With a Bluetooth headset, the ring plays on the voice-call stream so it can
                    // go over SCO; otherwise it plays on the ring stream.
                    if (!bluetoothHeadsetConnected) {
                        mMediaPlayerSound.setAudioStreamType(AudioManager.STREAM_RING);
                    } else {
                        mMediaPlayerSound.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }
                } else {
                    if (ifPermissionIsGranted) {
                        mMediaPlayerSound.setDataSource(context, getInCallRingToneUri());
                    }
                }
                if (!bluetoothHeadsetConnected) {
                    setAudioManagerMode(AudioManager.MODE_RINGTONE);
                } else {
                    setAudioManagerMode(AudioManager.MODE_IN_COMMUNICATION);
                }

                // Without permission, no source was set above, so this bundled raw ringtone gives
                // the player something to play.
                if (!ifPermissionIsGranted) {
                    Uri u = Uri.parse("android.resource://com.zalrebex.project/raw/rington");
                    mMediaPlayerSound.setDataSource(context, u);
                }

                mMediaPlayerSound.setLooping(true);
                mMediaPlayerSound.prepare();
                mMediaPlayerSound.start();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Asynchronous version of startRingTone. It requests ring-stream focus with this object as
     * listener unless DeviceManager reports the connection-service API, and starts playback from
     * the prepared callback. If any step throws, playNativeRingtone takes over.
     */
    @Override
    public synchronized void startRingtoneSound() {
        this.isRinging = true;
        if (audiomanager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            startVibration();
        }
        final Context context = MainApplication.Companion.getMainContext();

        if (!DeviceManager.INSTANCE.isConnectionServiceAPI()) {
            audiomanager.requestAudioFocus(this,
                    AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
        }

        mMediaPlayerSound = new MediaPlayer();
        // prepareAsync returns at once; playback begins here when preparation finishes, on the
        // looper the player reports to.
        mMediaPlayerSound.setOnPreparedListener(player -> mMediaPlayerSound.start());
        mMediaPlayerSound.setLooping(true);
        try {
            boolean ringtoneEnabled = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND", true);
            if (ringtoneEnabled) {
                boolean ifPermissionIsGranted = ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, (permissionFromUser, success) -> {
                    if (success) {
                        try {
                            mMediaPlayerSound.setDataSource(context, ringToneUri);
                        } catch (IOException ignored) {
                            Log.e(TAG, "ERROR MESSAGE = " + ignored.getMessage());
                        }
                    }
                });
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (ifPermissionIsGranted) {
                        mMediaPlayerSound.setDataSource(context, ringToneUri);
                    }

                    if (!bluetoothHeadsetConnected) {
                        mMediaPlayerSound.setAudioStreamType(AudioManager.STREAM_RING);
                    } else {
                        mMediaPlayerSound.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }
                } else {
                    if (ifPermissionIsGranted) {
                        mMediaPlayerSound.setDataSource(context, getInCallRingToneUri());
                    }
                }
                if (!bluetoothHeadsetConnected) {
                    setAudioManagerMode(AudioManager.MODE_RINGTONE);
                } else {
                    setAudioManagerMode(AudioManager.MODE_IN_COMMUNICATION);
                }

                if (!ifPermissionIsGranted) {
                    Uri u = Uri.parse("android.resource://com.zalrebex.project/raw/rington");
                    mMediaPlayerSound.setDataSource(context, u);
                }
                mMediaPlayerSound.prepareAsync();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            playNativeRingtone();
        }
    }

    /**
     * Releases any current player and loops the system default ringtone. Failures here are
     * silently dropped.
     */
    private void playNativeRingtone() {
        try {
            if (mMediaPlayerSound != null) {
                mMediaPlayerSound.release();
            }
            mMediaPlayerSound = new MediaPlayer();
            mMediaPlayerSound.setOnPreparedListener(player -> mMediaPlayerSound.start());
            mMediaPlayerSound.setLooping(true);
            mMediaPlayerSound.setDataSource(MainApplication.Companion.getMainContext(), Settings.System.DEFAULT_RINGTONE_URI);
            mMediaPlayerSound.prepareAsync();
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirrors start(): removes this listener and stops each helper, and also cancels a pending SCO
     * retry. It always returns true.
     */
    @Override
    public boolean stop() {
        Log.i(TAG, "stop");
        bluetoothUtils.removeBluetoothListener(this);
        bluetoothUtils.stop();
        if(isCountDownOn){
            isCountDownOn = false;
            getmCountDown().cancel();
        }
        headsetUtils.removeHeadsetListener(this);
        headsetUtils.stop();
        return true;
    }

    /**
     * inCall is cleared only when a busy tone was actually playing; with no tone, this does
     * nothing.
     */
    @Override
    public synchronized void stopBusyTone() {
        Log.i(TAG, "stopBusyTone");
        if (busyRingbackPlayer != null) {
            busyRingbackPlayer.stopTone();
            busyRingbackPlayer.release();
            busyRingbackPlayer = null;
            inCall = false;
        }
    }

    @Override
    public synchronized void stopEndCallSound() {
        if (callEndPlayer != null) {
            callEndPlayer.stop();
            callEndPlayer.release();
            callEndPlayer = null;
        }
    }

    /**
     * Clears onHoldIsPlaying even when no player exists, such as after a hold sound blocked by a
     * GSM call.
     */
    @Override
    public synchronized void stopOnHoldSound() {
        if (onHoldPlayer != null) {
            onHoldPlayer.stop();
            onHoldPlayer.release();
            onHoldPlayer = null;
        }
        onHoldIsPlaying = false;
    }

    /**
     * Vibration stops only when a player existed; isRinging is cleared either way.
     */
    @Override
    public synchronized void stopRingTone() {
        if (mMediaPlayerSound != null) {
            mMediaPlayerSound.stop();
            mMediaPlayerSound.release();
            mMediaPlayerSound = null;
            stopVibration();
        }
        this.isRinging = false;
    }

    /**
     * Releases the ring-stream focus taken by startRingtoneSound if it is still held.
     */
    @Override
    protected void finalize() throws Throwable {
        if(this.haveAudioFocus){
            audiomanager.abandonAudioFocus(this);
        }
        super.finalize();
    }

    @Override
    public ZangiMediaRoutingUtils getZangiMediaRoutingObservable() {
        return this.routingUtils;
    }

    /**
     * Vibrates only while telephony is idle. The pattern {0, 700, 1500} with repeat index 0 means
     * no delay, 700 ms on, 1500 ms off, repeating until cancel. During a GSM call any vibration is
     * cancelled instead.
     */
    private void startVibration() {
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            boolean vibrate = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.CALL_VIBRATE", true);
            if (vibrate) {
                mVibrator.vibrate(new long[]{0, 700, 1500}, 0);
            }
        } else {
            stopVibration();
        }
    }

    private void stopVibration() {
        mVibrator.cancel();
    }

    /**
     * Marks the call active and takes music-stream focus, then cancels the busy-tone timer so it
     * cannot later clear inCall or drop SCO. It cancels any SCO retry and routes: straight to
     * Bluetooth if SCO is already up, a new SCO retry if only the headset is connected, otherwise
     * the headset path.
     */
    private void routeCallStart() {
        inCall = true;

        int result = audiomanager.requestAudioFocus(callFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.i(TAG, "AUDIO FOCUS REQUEST GRANTED");
        }

        if (suggestionTimer != null) {
            suggestionTimer.cancel();
            suggestionTimer = null;
        }

        if (isCountDownOn) {
            isCountDownOn = false;
            getmCountDown().cancel();
        }

        if (bluetoothAudioConnected) {
            setBluetoothOn();
        } else if (bluetoothHeadsetConnected) {
            tryToStartBluetoothSco();
        } else {
            setHeadsetOn();
        }
    }

    /**
     * Blocks the calling thread for up to 700 ms while holding this monitor, then posts the
     * countdown start to the main looper, so the retry ticks run on the main thread.
     */
    private void tryToStartBluetoothSco() {
        synchronized (this) {
            try {
                wait(WAIT_BLUETOOTH_SCO);
            } catch (Exception e) {
            }
            isCountDownOn = true;
            new Handler(Looper.getMainLooper()).post(()-> getmCountDown().start());
        }
    }

    /**
     * Always restores the saved audio mode, but stops Bluetooth only when SCO audio is reported
     * connected.
     */
    private void tryToStopBluetoothSco() {
        setAudioManagerMode(this.previousMode);
        Log.i(TAG, "tryToStopBluetoothSco() bluetoothAudioConnected=" + bluetoothAudioConnected);
        if (bluetoothAudioConnected) {
            BluetoothManager.INSTANCE.stopBluetooth();
        }
    }
}
