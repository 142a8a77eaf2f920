/*
 * Runs the screen for an ongoing voice call. It shows the caller's name, number and avatar, a
 * status line that reads either a status message or a running mm:ss time, and buttons for mute,
 * hold, audio route, keypad, messages and, when enabled, video. handleSipEventInCall binds the
 * static mAVSession, from onCreateView and again on each CONNECTED event. It then either starts a
 * 1.5 s wait for audio or the one-second in-call timer. processUIEvent stops these timers and sets
 * the final status text. The audio-route listeners are registered in onAttach and removed in
 * onDetach, and the statistics listener is added in onCreate and removed in onDestroy.
 */
package com.zalrebex.project.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.ExtensionsKt;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.media.audio.ZangiBluetoothListener;
import com.zalrebex.project.core.media.audio.ZangiHeadsetListener;
import com.zalrebex.project.core.media.audio.ZangiMediaRoutingListener;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPredicate;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.utils.ZangiTimer;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.core.wrapper.UpdateStatisticListener;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.ProximityBaseScreen;
import com.zalrebex.project.screens.phone.event.ShowVideoCallProcessor;
import com.zalrebex.project.screens.phone.event.ZangiUIEventProcessor;
import com.zalrebex.project.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for call UI events, statistics updates and Bluetooth, headset and
 * media-route changes, so each callback updates fields and views held here.
 */
public class ScreenInCall extends ProximityBaseScreen implements ZangiUIEventProcessor, UpdateStatisticListener,
        ZangiBluetoothListener, ZangiHeadsetListener, ZangiMediaRoutingListener {
    private static final String TAG = ScreenInCall.class.getCanonicalName();
    private ImageView endCall;
    private Contact contact;
    private ImageView avatar;
    private Drawable defaultAvatar;
    /**
     * Static, so it is shared by every instance and kept after the view is destroyed; onCreateView
     * only looks a session up when this is null, and handleSipEventInCall overwrites it.
     */
    public static AVSession mAVSession;
    private ImageView speaker;
    private ImageView callMute;
    private ImageView callHold;
    private ImageView videoCall;
    private ImageView message;
    /**
     * Taken as a snapshot in onAttach, then kept current by onHeadsetConnected and
     * onHeadsetDisconnected.
     */
    private boolean headSetAvailable;
    /**
     * Taken as a snapshot in onAttach, then kept current by the SCO connect and disconnect
     * callbacks.
     */
    private boolean bluetoothAudioAvailable;
    private TextView displayNumberView;
    private TextView displayNameView;
    private String number;
    /**
     * Chooses the layout in onCreateView; videoCall and videoCallText are only bound in the video
     * layout, so every use of them must sit behind this flag.
     */
    private boolean isVideoEnable;

    private TextView speakerText;
    private TextView videoCallText;
    private ImageView callingScreenBg;
    /**
     * Set by the message button before leaving the screen; onDetach reads it, clears it and asks
     * HomeActivity to show its return-to-call control.
     */
    private boolean isMinimize;
    private TextView BCtextView;
    private TextView p2pTextView;
    private TextView videoP2pTextView;
    /**
     * Root of the inflated layout, kept so that CONNECTED events can rerun handleSipEventInCall
     * against it.
     */
    View view;


    /**
     * Status and duration line, bound in handleSipEventInCall; it stays null until that method has
     * run once.
     */
    private CallTimer callTimer;
    private ZangiTimer audioTimer;
    private AudioManager audio;
    private final SimpleDateFormat sDurationTimerFormat = new SimpleDateFormat("mm:ss");
    private boolean isAudioButtonsDisabled = false;
    private View bgLayer;
    /**
     * Non-null only while the one-shot wait for audio is pending; the AUDIO event uses this as its
     * signal to start the in-call timer.
     */
    private TimerTask audioTimerTask = null;
    /**
     * Opacity used for dimmed, disabled buttons; 1.0 restores them.
     */
    private float alpha = 0.25F;
    private long updatedTime;
    /**
     * Static hold flag written by setHoldButtonState and by the LOCAL_RESUME_OK event.
     */
    public static boolean collOnHold;
    private ZangiTimer mTimerInCall;
    /**
     * Non-null means the one-second ticker is running; runInCallTimer refuses to start a second
     * one, and every stop path cancels it and sets it back to null.
     */
    private TimerTask mTimerTaskInCall = null;
    private ZangiTimer mTimerTaskSpeakerLayout = null;
    private final ZangiTimer mTimerBlankPacket;
    private RelativeLayout mainLayout;

    /**
     * Reads the video flag once, so later changes to the constant do not affect a screen that
     * already exists.
     */
    public ScreenInCall() {
        super();
        setScreenId(TAG);
        setScreenType(BaseScreen.SCREEN_TYPE.IN_CALL);
        this.isVideoEnable = Constants.IS_VIDEO_ENABLED;
        mTimerBlankPacket = new ZangiTimer("Timer Blank Packet");
    }

    private void cancelBlankPacket() {
        mTimerBlankPacket.cancel();
    }

    /**
     * Held weakly; onVideoCallLayoutClick ignores clicks when it is unset or the target has been
     * collected.
     */
    public WeakReference<IScreenInCall> delegate;

    /**
     * Toggles on the AudioManager's actual speakerphone state, not on the button. When turning the
     * speaker off, routing switches to the headset before the session flag is cleared; when
     * turning it on, the session flag is set first. The label text is the same in both branches
     * and only the icon differs.
     */
    private void changeSpeakerState() {
        AudioManager audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        boolean mIsOnSpeaker = audioManager.isSpeakerphoneOn();
        if (mIsOnSpeaker) {
            getEngine().getZangiMediaRoutingService().setHeadsetOn();
            mAVSession.setSpeakerphoneOn(false);
            speaker.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        } else {
            mAVSession.setSpeakerphoneOn(true);
            getEngine().getZangiMediaRoutingService().setSpeakerPhoneOn();
            speaker.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * Dims to alpha and disables speaker, mute, hold and, with video, the video button; the flag
     * lets the timer tick apply this only once per change.
     */
    private void disableAudioWhileCall() {
        if (isVideoEnable) {
            videoCall.setEnabled(false);
            videoCall.setAlpha(alpha);
            videoCallText.setAlpha(alpha);
        }
        speaker.setEnabled(false);
        callMute.setEnabled(false);
        callHold.setEnabled(false);
        speaker.setAlpha(alpha);
        callMute.setAlpha(alpha);
        callHold.setAlpha(alpha);
        isAudioButtonsDisabled = true;
    }

    /**
     * Exact reverse of disableAudioWhileCall: full opacity, buttons enabled and the flag cleared.
     */
    private void enableAudioWhileCall() {
        if (isVideoEnable) {
            videoCall.setEnabled(true);
            videoCall.setAlpha(1.0F);
            videoCallText.setAlpha(1.0F);
        }
        speaker.setEnabled(true);
        callMute.setEnabled(true);
        callHold.setEnabled(true);
        speaker.setAlpha(1.0F);
        callMute.setAlpha(1.0F);
        callHold.setAlpha(1.0F);
        isAudioButtonsDisabled = false;
    }

    /**
     * Runs on the timer thread. If the session still has no audio event when it fires, it posts
     * the "answering" text to the UI thread. It does not start the duration ticker; that happens
     * on the AUDIO event.
     */
    private TimerTask getAudioTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (mAVSession != null && !mAVSession.isAudioEventReceived()) {
                    if (getActivity() == null)
                        return;

                    getActivity().runOnUiThread(() -> {
                        // The post can run after the view is gone, so the status view and the
                        // context are checked on the UI thread.
                        if (callTimer == null) {
                            return;
                        }
                        if (getContext() != null)
                            callTimer.setCallText(getContext().getString(R.string.answering));
                    });
                }
            }
        };
    }

    private void handleSipEventInCall(String callId, View view) {
        // With no call id, the first active session is taken; otherwise the session is looked up
        // by that id, and the result may be null.
        if (callId == null) {
            mAVSession = AVSession.getSession(new ZangiPredicate<AVSession>() {
                @Override
                public boolean apply(AVSession item) {
                    return item != null && item.isActive();
                }
            });
        } else {
            mAVSession = AVSession.getSession(callId);
        }
        Log.i(TAG, "!!!!!handleSipEventInCall avSession =" + mAVSession);
        // Bound before the null-session return, so showWaitingNetwork and the other status writes
        // have a target even when no session exists.
        callTimer = view.findViewById(R.id.view_call_trying_textView_info);
        if (mAVSession == null) {
            return;
        }
        number = mAVSession.getDialNumber();
        String contactEmail = mAVSession.getContactEmail();
        ContactsManager mContactsManager = ContactsManager.INSTANCE;
        // Contacts are matched by number first; an email lookup is only tried when the email
        // display path is taken below.
        contact = mContactsManager.getContactByNumber(number);

        // Both conditions must hold: a non-empty session email and the global display flag. With
        // an email present but the flag off, the number line shows the formatted dial number
        // instead.
        boolean isEmailEnabled = !TextUtils.isEmpty(contactEmail) && Constants.IS_DISPLAY_EMAIL_TURN_ON;
        if (isEmailEnabled) {
            displayNumberView.setText(contactEmail);
            if (contact == null) {
                contact = mContactsManager.getContactByEmail(contactEmail);
            }
        } else {
            // The boolean passed on is true when there is no contact or the contact isZangi.
            ExtensionsKt.setTextWithDividerIfNeeded(displayNumberView, mContactsManager.getNumberWithPlusIfNeeded(number, contact == null || contact.isZangi(), null));
        }
        // The default name is the dial number; push sessions without a contact replace it with the
        // push name, or with the contact number when that name is null or empty.
        String displayName = mAVSession.getDialNumber();

        boolean isFromPush = false;

        if (contact == null) {
            if (mAVSession.isFromPush()) {
                if (mAVSession.getContactName() != null && mAVSession.getContactName().length() != 0) {
                    displayName = mAVSession.getContactName();
                    isFromPush = true;
                } else {
                    displayName = mAVSession.getContactNumber();
                }
            } else {
                // Without a contact or a push source, the name line already falls back to the dial
                // number, so the number line is hidden here.
                displayNumberView.setVisibility(View.GONE);
            }
        }
        bgLayer = view.findViewById(R.id.bg_layer_view);
        // callPhoto returns whether a letter drawable was used; that result, with isFromPush,
        // decides the number line's final visibility below.
        boolean showLetterDrawable = callPhoto(contact, avatar, callingScreenBg, bgLayer, displayNameView, displayName, 0, false, contactEmail);
        // Posted so the measurement runs after layout, when the width is known; isAdded skips it
        // if the fragment has been detached by then.
        displayNameView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    setFontSizeByWidth(displayNameView, displayNameView.getTextSize());
                }
            }
        });
        // This check sets the final visibility and replaces the GONE set above: for example, no
        // contact and callPhoto returning false makes the number line visible again.
        if (showLetterDrawable && !isFromPush) {
            displayNumberView.setVisibility(View.GONE);
        } else {
            displayNumberView.setVisibility(View.VISIBLE);
        }
        // Any earlier audio timer is cancelled first so only one wait is ever pending; after 1500
        // ms the task shows "answering" if audio still has not arrived.
        if (!mAVSession.isAudioEventReceived()) {
            if (audioTimer != null) {
                audioTimer.cancel();
            }
            audioTimer = new ZangiTimer("Audio Waiting Timer");
            audioTimerTask = getAudioTimerTask();
            audioTimer.schedule(audioTimerTask, 1500);
        } else {
            // Audio has already arrived, so the duration ticker starts right away; runInCallTimer
            // shows "connecting" if the session is not yet connected.
            runInCallTimer();
        }
    }

    private void onVideoCallLayoutClick(View view) {
        if (delegate == null || delegate.get() == null) {
            return;
        }
        delegate.get().onVideoButtonClick();
    }

    /**
     * Only resets the button to the plain speaker icon and clears the shared speakerOn flag; it
     * does not change the audio route.
     */
    private void refreshView() {
        if (mAVSession != null && SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
            speaker.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
            ProximityBaseScreen.speakerOn = false;
        }
    }

    @Override
    public void audioRoutedToBluetooth() {
        // Updates only the button; the route itself has already changed.
        speaker.setImageResource(R.drawable.bluetooth_select);
        speakerText.setText(getString(R.string.calling_label_bluetooth));
    }

    @Override
    public void audioRoutedToSpeakerPhone() {

    }

    @Override
    public void audioRoutedToHeadset() {

    }

    @Override
    public void onBluetoothHeadsetConnected() {

    }

    @Override
    public void onBluetoothHeadsetDisconnected() {

    }

    @Override
    public boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; both the large and xlarge classes count as a
        // tablet. The speaker click uses this to decide whether to ignore a click.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These three registrations must be matched by the removals in onDetach, or the
        // observables keep calling into a detached fragment.
        getEngine().getZangiMediaRoutingService().getZangiBluetoothObservable().addBluetoothListener(ScreenInCall.this);
        getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().addHeadsetListener(ScreenInCall.this);
        getEngine().getZangiMediaRoutingService().getZangiMediaRoutingObservable().addMediaRoutingListener(ScreenInCall.this);
        // Snapshots the current availability because the connect and disconnect callbacks only
        // report later changes.
        bluetoothAudioAvailable = getEngine().getZangiMediaRoutingService().getZangiBluetoothObservable().isBluetoothAudioConnected();
        headSetAvailable = getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().isHeadsetConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeStatisticListener in onDestroy.
        ProjectWrapper.addStatisticListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            // On Lollipop and later the app draws under transparent system bars; on KitKat
            // translucent flags are used; earlier versions keep the default window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
                getActivity().getWindow().setNavigationBarColor(Color.TRANSPARENT);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
        Log.i(TAG, "!!!!!onCreateView");
        if (isVideoEnable) {
            // Only this layout has the video button, so the video views are bound only in this
            // branch.
            view = inflater.inflate(R.layout.screen_in_call, container, false);

            videoCall = view.findViewById(R.id.video_phone_camera);
            videoCallText = view.findViewById(R.id.video_phone_text);
            videoCall.setOnClickListener(this.videoCallLayoutClickListener);

            videoCall.setAlpha(1.0F);
            videoCallText.setAlpha(1.0F);
        } else {
            view = inflater.inflate(R.layout.screen_in_call_when_video_disable, container, false);
        }
        View bandwidth = view.findViewById(R.id.low_bandwidth_info);
        boolean isWifiTurnedOn = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false) ;
        boolean isCellularTurnedOn = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false);
        int networkType = ZangiEngine.getInstance().getNetworkService().getActiveNetworkType();
        // The banner shows when the Wi-Fi setting is on and the network type is 1, when the
        // cellular setting is on and the type is 0, or for type 9 whatever the settings are;
        // otherwise it is hidden.
        if (isWifiTurnedOn && (networkType == 1)) {
            bandwidth.setVisibility(View.VISIBLE);
        } else if ((isCellularTurnedOn && (networkType == 0)) || (networkType == 9)) {
            bandwidth.setVisibility(View.VISIBLE);
        } else {
            bandwidth.setVisibility(View.GONE);
        }

        Log.i(TAG, "stopRingBackTone from in call screen");

        mainLayout = view.findViewById(R.id.layout_options);
        callingScreenBg = view.findViewById(R.id.calling_screen_bg);
        // Keeps the display awake for as long as this layout is shown.
        mainLayout.setKeepScreenOn(true);
        endCall = view.findViewById(R.id.view_call_trying_imageButton_hang);

        displayNameView = view.findViewById(R.id.incall_display_name);
        displayNumberView = view.findViewById(R.id.incall_display_number);
        message = view.findViewById(R.id.video_phone_message);
        BCtextView = view.findViewById(R.id.in_call_screen_bc);
        p2pTextView = view.findViewById(R.id.in_call_screen_p2p);
        videoP2pTextView = view.findViewById(R.id.video_in_call_screen_p2p);
        if (OrientationManager.INSTANCE.isRtl()) {
            displayNameView.setGravity(Gravity.END);
            displayNumberView.setGravity(Gravity.END);
        } else {
            displayNameView.setGravity(Gravity.START);
            displayNumberView.setGravity(Gravity.START);
        }
        // The debug views start with the last values stored in configuration, or "_" when none are
        // stored.
        if (Constants.IS_DEBUG) {
            BCtextView.setVisibility(View.VISIBLE);
            p2pTextView.setVisibility(View.VISIBLE);
            videoP2pTextView.setVisibility(View.VISIBLE);
            videoP2pTextView.setText(ZangiConfigurationService.getInstance().getString("updateP2PStatistic_video", "_"));
            p2pTextView.setText(ZangiConfigurationService.getInstance().getString("updateP2PStatistic", "_"));
        } else {
            videoP2pTextView.setVisibility(View.GONE);
            BCtextView.setVisibility(View.GONE);
            p2pTextView.setVisibility(View.GONE);
        }
        UIUtils.setUITextDirection(displayNameView);
        avatar = view.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.ic_default_contact_avatar);
        ImageView keypad = view.findViewById(R.id.video_phone_keypad);

        callMute = view.findViewById(R.id.video_phone_mute);
        callHold = view.findViewById(R.id.video_phone_hold);
        speaker = view.findViewById(R.id.video_phone_speaker);
        speakerText = view.findViewById(R.id.video_phone_speaker_text);

        keypad.setAlpha(1.0F);
        callHold.setAlpha(1.0F);
        speaker.setAlpha(1.0F);
        callMute.setAlpha(1.0F);
        message.setAlpha(1.0F);
        // A session bound earlier is kept; the current session is only fetched when the static
        // field is empty.
        if (mAVSession == null) {
            mAVSession = AVSession.getCurrentAvSession();
        }

        if (mAVSession != null) {
            // The session's mute flag is applied to the microphone again, so a recreated view
            // keeps the call muted and shows the selected icon.
            if (mAVSession.isOnMute()) {
                mAVSession.setMicrophoneMute(true);
                callMute.setImageResource(R.drawable.mic_select);
            }
        }

        if (mAVSession != null && mAVSession.isLocalHeld()) {
            callHold.setImageResource(R.drawable.hold_select);
        }
        // These checks run in order, so later matches override earlier ones. For example, with
        // routing on the speakerphone and a wired headset connected, the icon ends as
        // headset_select because the last check wins.
        if (getEngine().getZangiMediaRoutingService().isAudioGoesByBluetooth()) {
            speaker.setImageResource(R.drawable.bluetooth_select);
            speakerText.setText(getString(R.string.calling_label_bluetooth));
        }
        if (getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
            if (headSetAvailable) {
                speaker.setImageResource(R.drawable.headset_select);
                speakerText.setText(getString(R.string.calling_label_headset));
            } else if (bluetoothAudioAvailable) {
                speaker.setImageResource(R.drawable.speaker);
                speakerText.setText(getString(R.string.calling_label_speaker));
            } else {
                speaker.setImageResource(R.drawable.speaker);
                speakerText.setText(getString(R.string.calling_label_speaker));
            }
        }
        if (getEngine().getZangiMediaRoutingService().isAudioGoesBySpeakerPhone()) {
            speaker.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
        if (headSetAvailable) {
            speaker.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
        }

        audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        endCall.setOnClickListener(endCallListener);


        // The keypad sheet gets the same end-call listener, so hanging up from it runs the same
        // timer cleanup; the sheet is not shown when the activity is gone or finishing.
        keypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeypadBottomSheet bottomSheetDialogFragment = new KeypadBottomSheet();
                bottomSheetDialogFragment.setOnClickListener(endCallListener);
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), " Keypad BottomSheet ");
            }
        });

        callMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopMute(callMute);
            }
        });
        callHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopHold();
            }
        });
        // Cycles through routes: headset to speaker, Bluetooth to headset, and speaker to
        // Bluetooth if setBluetoothOnWithStart returns true, otherwise to headset. The local
        // session variable hides the static field and always takes the current session.
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AVSession mAVSession = AVSession.getCurrentAvSession();
                if (getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
                    // On tablets, a click while the route is headset but the label already reads
                    // speaker is ignored.
                    if (getContext() != null && isTablet(getContext())) {
                        if (speakerText.getText().equals(getString(R.string.calling_label_speaker))) {
                            return;
                        }
                    }
                    if (mAVSession != null) {
                        mAVSession.setSpeakerphoneOn(true);
                    }
                    getEngine().getZangiMediaRoutingService().setSpeakerPhoneOn();
                    speaker.setImageResource(R.drawable.speaker_select);
                    speakerText.setText(getString(R.string.calling_label_speaker));
                    // Proximity handling is told that the speaker is now on; it is told false
                    // again when a click falls back to the earpiece without a headset.
                    processProximityEvent(true);
                } else if (getEngine().getZangiMediaRoutingService().isAudioGoesByBluetooth()) {
                    if (mAVSession != null) {
                        mAVSession.setSpeakerphoneOn(false);
                    }
                    getEngine().getZangiMediaRoutingService().setHeadsetOn();
                    if (headSetAvailable) {
                        speaker.setImageResource(R.drawable.headset_select);
                        speakerText.setText(getString(R.string.calling_label_headset));
                    } else {
                        speaker.setImageResource(R.drawable.speaker);
                        speakerText.setText(getString(R.string.calling_label_speaker));
                    }
                } else if (getEngine().getZangiMediaRoutingService().isAudioGoesBySpeakerPhone()) {
                    if (getEngine().getZangiMediaRoutingService().setBluetoothOnWithStart()) {
                        if (mAVSession != null) {
                            mAVSession.setSpeakerphoneOn(false);
                        }
                        speaker.setImageResource(R.drawable.bluetooth_select);
                        speakerText.setText(getString(R.string.calling_label_bluetooth));
                    } else {
                        if (mAVSession != null) {
                            mAVSession.setSpeakerphoneOn(false);
                        }
                        getEngine().getZangiMediaRoutingService().setHeadsetOn();
                        if (headSetAvailable) {
                            speaker.setImageResource(R.drawable.headset_select);
                            speakerText.setText(getString(R.string.calling_label_headset));
                        } else {
                            speaker.setImageResource(R.drawable.speaker);
                            speakerText.setText(getString(R.string.calling_label_speaker));
                            processProximityEvent(false);
                        }
                    }
                }
            }
        });

        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving so that onDetach makes HomeActivity show its return-to-call
                // control.
                isMinimize = true;
                ConversationManager.INSTANCE.finishActivity();
                Engine.getInstance().getScreenService().showFragment(HomeActivity.class);
            }
        });
        // Must run after all views are bound, because it writes to the name, number, avatar and
        // background views.
        handleSipEventInCall(null, view);
        // Shows the last stored bundle count, or 6 when none is stored, until updateBCStatistic
        // supplies live values.
        BCtextView.setText(String.format("bc: %d", getConfigurationService().getInt("BC_COUNT", 6)));
        return view;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "ScreenInCall onDestroy()");
        super.onDestroy();
        // Stops the duration ticker so it no longer fires after destruction; each tick also
        // returns early once getActivity is null or isAdded is false.
        if (mTimerInCall != null) {
            mTimerInCall.cancel();
            Log.i(TAG, "ScreenInCall mTimerInCall.cancel()");
        }
        ProjectWrapper.removeStatisticListener(this);
        cancelBlankPacket();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The flag is consumed here so a later detach without minimizing does not trigger the
        // return-to-call control again.
        if (isMinimize) {
            isMinimize = false;
            if (HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().returnToCallSetVisibility();
            }
        }
        getEngine().getZangiMediaRoutingService().getZangiBluetoothObservable().removeBluetoothListener(ScreenInCall.this);
        getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().removeHeadsetListener(ScreenInCall.this);
        getEngine().getZangiMediaRoutingService().getZangiMediaRoutingObservable().removeMediaRoutingListener(ScreenInCall.this);
        Log.i(TAG, "!!!!!Detach");
    }

    /**
     * Does nothing without a session. Only the session flag and the icon are changed here.
     */
    private void startStopMute(ImageView phone_mute) {
        if (mAVSession == null) {
            return;
        }
        // Only the session flag changes here; onCreateView is where this flag is turned into a
        // setMicrophoneMute call when the view is rebuilt.
        if (mAVSession.isOnMute()) {
            mAVSession.setOnMute(false);
            phone_mute.setImageResource(R.drawable.mic);
        } else {
            mAVSession.setOnMute(true);
            phone_mute.setImageResource(R.drawable.mic_select);
        }
    }

    /**
     * Keeps the icon, the mute button's enabled state and the static collOnHold in step: while
     * held, mute is disabled.
     */
    private void setHoldButtonState(boolean held) {
        if (held) {
            callHold.setImageResource(R.drawable.hold_select);
            callMute.setEnabled(false);
            collOnHold = true;
        } else {
            callHold.setImageResource(R.drawable.hold);
            callMute.setEnabled(true);
            collOnHold = false;
        }
    }

    private void startStopHold() {
        if (mAVSession == null) {
            return;
        }

        // The button is updated at once, without waiting for the session to confirm;
        // LOCAL_RESUME_OK and the timer tick later bring it in line with the session.
        if (mAVSession.isLocalHeld()) {
            mAVSession.resumeCall();
            setHoldButtonState(false);
        } else {
            mAVSession.holdCall();
            setHoldButtonState(true);
        }
    }

    private View.OnClickListener mOnKeyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mAVSession == null) {
                return;
            }
            // An unparseable tag becomes -1. Tag 10 sends "*", tag 11 sends "#", and any other
            // value is sent as its decimal text, so tag "7" sends "7" and a bad tag sends "-1".
            int tag = ZangiStringUtils.parseInt(view.getTag().toString(), -1);
            String keyCharacter = (tag == 10) ? "*": (tag == 11) ? "#": Integer.toString(tag);

            mAVSession.sendDTMF(keyCharacter);
        }
    };

    private View.OnClickListener endCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled so repeated taps cannot hang up twice; onResume enables it again.
            endCall.setEnabled(false);
            // -1 replaces the start time that onPause stores under the same key.
            ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", -1, true);
            // Both timers are stopped before the text is set, so later ticks do not overwrite
            // "call end".
            if (mTimerTaskInCall != null) {
                mTimerInCall.cancel();
                mTimerInCall.purge();
                mTimerTaskInCall.cancel();
                mTimerTaskInCall = null;
            }
            if (audioTimerTask != null) {
                audioTimerTask.cancel();
                audioTimerTask = null;
                audioTimer.cancel();
                audioTimer.purge();
            }
            if (callTimer != null) {
                if (getContext() != null)
                    callTimer.setCallText(getContext().getString(R.string.call_end));
            }
            hangUpCall();
        }
    };

    private View.OnClickListener videoCallLayoutClickListener = view -> onVideoCallLayoutClick(view);

    @Override
    public void onPause() {
        super.onPause();
        // Stores the session start time so that other screens reading TIMER_VALUE can continue the
        // duration; end call and every UI event reset it to -1.
        if (mAVSession != null) {
            ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", mAVSession.getStartRelativeTime(), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "!!!!!onResume" + mAVSession);
        if (mAVSession != null) {
            // The hold state may have changed while paused, so the button is synced with the
            // session.
            setHoldButtonState(mAVSession.isLocalHeld());
        }
        // Routes the hardware volume keys to the voice-call stream while this screen is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        endCall.setEnabled(true);
    }

    @Override
    public void onHeadsetConnected() {
        headSetAvailable = true;
        // Icons change only when audio is actually going through the headset; otherwise only the
        // availability flag is updated.
        if (getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
            speaker.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
        }
    }

    @Override
    public void onHeadsetDisconnected() {
        headSetAvailable = false;
        if (getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
            speaker.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    @Override
    public void onScoAudioConnected() {
        bluetoothAudioAvailable = true;
    }

    @Override
    public void onScoAudioDisconnected() {
        bluetoothAudioAvailable = false;
        // After Bluetooth audio drops, the button shows the speaker, selected only if audio is now
        // going through the speakerphone.
        if (getEngine().getZangiMediaRoutingService().isAudioGoesBySpeakerPhone()) {
            speaker.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
        } else {
            speaker.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs uiEvent) {
        // Cleared for every event type before the switch, not only for ending events.
        ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", -1, true);
        switch (uiEvent.getEventType()) {
            case NO_AUDIO:
                // The duration and audio timers are stopped so the failure text is not replaced by
                // a later tick.
                Log.i(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if (mTimerTaskInCall != null) {
                    mTimerInCall.cancel();
                    mTimerInCall.purge();
                    mTimerTaskInCall.cancel();
                    mTimerTaskInCall = null;
                }
                if (audioTimerTask != null) {
                    audioTimerTask.cancel();
                    audioTimerTask = null;
                    audioTimer.cancel();
                    audioTimer.purge();
                }
                if (getContext() != null)
                    callTimer.setCallText(getContext().getString(R.string.call_failed));
                break;
            case REMOTE_RESUME:
                // The call screen is only brought forward when the app is in the background.
                if (SystemServiceManager.INSTANCE.isAppInBackground()){
                    getScreenService().showCallScreen();
                }
                break;
            case LOCAL_RESUME_OK:
                // A resume confirmation without a bound session closes the call.
                if (mAVSession == null) {
                    closeCall();
                    break;
                }
                // The buttons are restored only while the session still reports a local hold.
                if (mAVSession.isLocalHeld()) {
                    callHold.setImageResource(R.drawable.hold);
                    collOnHold = false;
                    callMute.setEnabled(true);
                    speaker.setEnabled(true);
                }
                // The hosting activity must implement ShowVideoCallProcessor, or this cast throws.
                if (mAVSession.isRemoteVideoOn() && getActivity() != null) {
                    ((ShowVideoCallProcessor) getActivity()).processVideoCall("1");
                }
                break;
            case CONNECTED:
                // Rebinds to the session named by the event, which may replace the one chosen in
                // onCreateView.
                handleSipEventInCall(uiEvent.getSessionId(), view);
                break;
            case TERMINATED:
            // Both end states share this cleanup: video disabled, timers stopped and "call end"
            // shown.
            case TERMWAIT:
                if (isVideoEnable) {
                    videoCall.setEnabled(false);
                }
                Log.i(TAG, "!!!!!ScreenInCall Terminated callid=" + uiEvent.getSessionId());
                if (mTimerTaskInCall != null) {
                    mTimerInCall.cancel();
                    mTimerInCall.purge();
                    mTimerTaskInCall.cancel();
                    mTimerTaskInCall = null;
                }
                if (audioTimerTask != null) {
                    audioTimerTask.cancel();
                    audioTimerTask = null;
                    audioTimer.cancel();
                    audioTimer.purge();
                }
                if (callTimer != null) {
                    if (getContext() != null)
                        callTimer.setCallText(getContext().getString(R.string.call_end));
                }
                break;
            case AUDIO:
                // Acts only while the audio wait is still pending; once that task has been cleared
                // or was never scheduled, audio events do not start the ticker here.
                if (audioTimerTask != null) {
                    audioTimerTask.cancel();
                    audioTimerTask = null;
                    audioTimer.cancel();
                    audioTimer.purge();
                    runInCallTimer();
                }
                break;
            case CLOSE_ANSWERING_INCOMING:
                Log.i(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (mTimerTaskInCall != null) {
                    mTimerInCall.cancel();
                    mTimerInCall.purge();
                    mTimerTaskInCall.cancel();
                    mTimerTaskInCall = null;
                }
                if (audioTimerTask != null) {
                    audioTimerTask.cancel();
                    audioTimerTask = null;
                    audioTimer.cancel();
                    audioTimer.purge();
                }
                if (callTimer != null) {
                    callTimer.setCallText(getString(R.string.call_failed));
                }
                break;
        }
    }

    private void runInCallTimer() {
        // Expects mAVSession to be non-null. The else branch also runs when a ticker already
        // exists, so "connecting" is shown until the next tick replaces it.
        if (mTimerTaskInCall == null && mAVSession.isConnected()) {
            mTimerInCall = new ZangiTimer("Timer In Call");
            mTimerTaskInCall = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, so a detached fragment is checked before any
                    // getString call and UI changes are posted to the UI thread.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    if (!isAdded()) {
                        return;
                    }
                    if (mAVSession != null) {
                        String text = "";
                        // With a local hold, the text reads "on hold", or the another-call text
                        // when both sides hold. During a GSM call every audio button is disabled;
                        // otherwise only video is dimmed and the audio buttons are re-enabled.
                        if (mAVSession.isLocalHeld()) {
                            if (mAVSession.isRemoteHeld()) {
                                text = getString(R.string.is_on_anoter_call_hold);
                            } else {
                                text = getString(R.string.call_on_hold);
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getEngine().getZangiMediaRoutingService().isInGSMCall()) {
                                        if (!isAudioButtonsDisabled)
                                            disableAudioWhileCall();
                                    } else {
                                        if (isVideoEnable) {
                                            videoCall.setEnabled(false);
                                            videoCall.setAlpha(alpha);
                                            videoCallText.setAlpha(alpha);
                                        }
                                        if (isAudioButtonsDisabled)
                                            enableAudioWhileCall();
                                    }
                                }
                            });
                        } else if (mAVSession.isRemoteHeld()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isVideoEnable) {
                                        videoCall.setEnabled(false);
                                        videoCall.setAlpha(alpha);
                                        videoCallText.setAlpha(alpha);
                                    }
                                }
                            });
                            text = getString(R.string.is_on_anoter_call_hold);
                        } else {
                            // Without the status view the text stays empty; the UI post below
                            // returns early anyway.
                            if (callTimer != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isVideoEnable) {
                                            videoCall.setEnabled(true);
                                            videoCall.setAlpha(1.0F);
                                            videoCallText.setAlpha(1.0F);
                                        }
                                        if (isAudioButtonsDisabled) {
                                            enableAudioWhileCall();
                                        }
                                        setHoldButtonState(false);
                                    }
                                });
                                // Relies on the session start time being on the elapsedRealtime
                                // clock. For example, 125000 ms gives 2 minutes and 125 - 120 = 5
                                // seconds, shown as "02:05"; minutes are not capped, so 3725000 ms
                                // shows "62:05".
                                updatedTime = SystemClock.elapsedRealtime() - mAVSession.getStartRelativeTime();
                                text = String.format("%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(updatedTime),
                                        TimeUnit.MILLISECONDS.toSeconds(updatedTime) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
                            }
                        }
                        final String finalText = text;
                        activity.runOnUiThread(() -> {
                            // Checked again on the UI thread because the fragment can detach
                            // between the post and the run.
                            if (!isAdded()) {
                                return;
                            }
                            if (callTimer == null) {
                                return;
                            }
                            callTimer.setCallText(finalText);
                        });
                    }
                }
            };
            // The first tick runs immediately, then once every 1000 ms until it is cancelled.
            mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
        } else {
            if (getContext() != null)
                callTimer.setCallText(getContext().getString(R.string.connecting));
        }
    }

    @Override
    public void updateStatistic(int rtpInBytes, int rtpOutBytes, double lossrate, double delayrate, double jitterrate, int mbHasLostFrame, int frameRate) {

    }

    /**
     * Returns a task that hides the speaker button on the UI thread and clears
     * mTimerTaskSpeakerLayout; it does nothing if the activity is already gone.
     */
    private TimerTask speakerLayoutHideTask() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        speaker.setVisibility(View.GONE);
                        mTimerTaskSpeakerLayout = null;
                    }
                });
            }
        };
        return timerTask;
    }

    public void showCallInfo() {
        // The local variable hides the static field, so this always renders the current session,
        // which may differ from the one bound in handleSipEventInCall.
        AVSession mAVSession = AVSession.getCurrentAvSession();
        if (mAVSession == null)
            return;
        String phoneNumber = mAVSession.getDialNumber();
        Contact contact = ContactsManager.INSTANCE.getContactByNumber(phoneNumber);
        String zipCode = ZangiEngineUtils.getZipCode();
        // The fallback name is the dial number in E.164 form without the plus, built with the
        // local zip code; push sessions without a contact use the push name or number instead.
        String num = ZangiEngineUtils.getE164WithoutPlus(mAVSession.getDialNumber(), zipCode, true);
        String name = num;
        if (contact == null) {
            if (mAVSession.isFromPush()) {
                if (mAVSession.getContactName() != null && mAVSession.getContactName().length() != 0) {
                    name = mAVSession.getContactName();
                } else {
                    name = mAVSession.getContactNumber();
                }
            }
        }
        callPhoto(contact, avatar, callingScreenBg, bgLayer, displayNameView, name, 0, false, mAVSession.getContactEmail());
    }

    public void showWaitingNetwork(boolean activeNetwork, Boolean connected) {
        // Calls made before handleSipEventInCall has bound the status view are dropped.
        if (callTimer == null) {
            return;
        }
        callTimer.connectionStatusChanged(activeNetwork, connected);
    }

    /**
     * The label is posted to the UI thread, and the bitrates are integer-divided by 1000, so 64999
     * shows as 64. The count is stored right away on the calling thread so the next onCreateView
     * can show it.
     */
    @Override
    public void updateBCStatistic(final int boundleCount, final int encBitrate, final int decBitrate) {
        Log.i("statisticsBCHandler", "ScreenInCall");

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (BCtextView != null) {
                    BCtextView.setText(String.format("bc: %d, %d, %d", boundleCount, encBitrate / 1000, decBitrate / 1000));
                }
            });
        }
        getConfigurationService().putInt("BC_COUNT", boundleCount);
    }

    @Override
    public void updateP2PStatistic(final String text, boolean isVideo) {
        Log.i("updateP2PStatistic", "ScreenInCall __" + text + " _ isVideo " + isVideo);
        // Video statistics go to the video label and everything else to the audio label; nothing
        // is posted when there is no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isVideo) {
                    videoP2pTextView.setText(text);
                } else {
                    if (p2pTextView != null)
                        p2pTextView.setText(text);
                }
            });
        }
    }
}
