/*
 * Runs the screen shown while an outgoing call is being placed. It reads the current AVSession to
 * show the callee's name, number, avatar and a "calling" or "ringing" status, lets the user hang
 * up or switch the audio route, and reacts to call events that reach processUIEvent. Two flags,
 * headSetAvailable and bluetoothAudioAvailable, are seeded in onAttach from the routing service
 * and kept current by the listener callbacks registered there; onDetach removes those listeners.
 * isRinging is restored from the session in onCreate and set on RINGING events, and showCallInfo,
 * which runs on every onResume, combines it with the VoIP flag to pick the status text. A
 * no-credit event ends in one of two dialogs, and every button in them closes the call.
 */
package com.zalrebex.project.screens.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import com.zalrebex.project.ExtensionsKt;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.media.audio.ZangiBluetoothListener;
import com.zalrebex.project.core.media.audio.ZangiHeadsetListener;
import com.zalrebex.project.core.media.audio.ZangiMediaRoutingListener;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.ZangiAVSessionUI;
import com.zalrebex.project.core.signal.ZangiInviteSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.VirtualNetworkManager;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.managers.InviteController;
import com.zalrebex.project.screens.ProximityBaseScreen;
import com.zalrebex.project.screens.phone.event.ZangiUIEventProcessor;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.UIUtils;

public class ScreenOutgoingCall extends ProximityBaseScreen implements ZangiUIEventProcessor, ZangiBluetoothListener, ZangiHeadsetListener, ZangiMediaRoutingListener {

    /**
     * The canonical class name also serves as the screen id set in the constructor.
     */
    protected static final String TAG = ScreenOutgoingCall.class.getCanonicalName();
    /**
     * Holds the last dialog shown, either the no-balance dialog or the invite dialog, so that
     * onDestroy can dismiss it; each new dialog replaces the reference.
     */
    androidx.appcompat.app.AlertDialog alertDialog;
    /**
     * Takes the result of callPhoto in showCallInfo; when true, every calling or ringing branch
     * hides the number view.
     */
    private boolean isDefaultName = false;
    /**
     * These two flags are seeded in onAttach and updated by the headset and SCO callbacks; they
     * decide which icon and label the route button shows.
     */
    private boolean headSetAvailable;
    private boolean bluetoothAudioAvailable;

    /**
     * Copied from Constants when the screen is constructed; onCreateView uses it to pick which
     * layout to inflate.
     */
    private boolean isVideoCallEnable = false;

    public ScreenOutgoingCall() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.OUTGOING_CALL);
        isVideoCallEnable = Constants.IS_VIDEO_ENABLED;
    }

    private ImageView endCall;
    private TextView displayNameView;
    private TextView displayNumberView;
    private ImageView speaker;
    private TextView speakerText;
    private ImageView avatar;
    /**
     * The status text view. Events can arrive before onCreateView or after the view is gone, which
     * is why most uses check it for null first.
     */
    private CallTimer callTimer;
    private ImageView callingScreenBg;
    /**
     * The dial number, normalized with a plus sign by showCallInfo; processUIEvent reads it for
     * short-number checks, so it is null until showCallInfo has run.
     */
    private String number;
    /**
     * True once the callee is ringing; onCreate restores it from the session and the RINGING event
     * sets it.
     */
    private boolean isRinging = false;

    /**
     * Acts only when isOut is true, that is, for an outgoing VoIP call to a non-short number. The
     * text is the calling or ringing string, a space, then the network call name, or the call_out
     * string when the name is empty. Example: isRinging false with an empty name gives calling + "
     * " + call_out. When isOut is false nothing happens here, and showCallInfo sets the text
     * itself.
     */
    private void configureDisplayNumberView(boolean isOut, String networkCallName) {
        if (!isRinging && isOut) {
            if (isDefaultName) {
                displayNumberView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(networkCallName)) {
                callTimer.setCallText(getText(R.string.calling).toString() + " " + networkCallName);
            } else {
                callTimer.setCallText(getText(R.string.calling).toString() + " " + getText(R.string.call_out).toString());
            }
        } else if (isRinging && isOut) {
            if (isDefaultName) {
                displayNumberView.setVisibility(View.GONE);
            }
            if (callTimer != null) {
                if (!TextUtils.isEmpty(networkCallName)) {
                    callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + networkCallName);
                } else {
                    callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + getText(R.string.call_out).toString());
                }
            }
        }
    }

    /**
     * Fills the name, number, avatar and status from the current session. With no session it shows
     * the busy text instead and calls processProximityEvent(true).
     */
    public void showCallInfo() {
        AVSession call = AVSession.getCurrentAvSession();
        if (call != null) {
            ContactsManager contactsManager = ContactsManager.INSTANCE;
            // The normalized number is stored in the field so that later UI events can test it
            // with isShortNumber.
            number = contactsManager.getNumberWithPlusIfNeeded(call.getDialNumber(), true, null);
            String zipCode = ZangiEngineUtils.getZipCode();
            Contact contact = contactsManager.getContactByNumber(number);
            // The contact email replaces the number only when the session has one and the
            // display-email constant is on.
            if (!TextUtils.isEmpty(call.getContactEmail()) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                displayNumberView.setText(call.getContactEmail());
            } else {
                ExtensionsKt.setTextWithDividerIfNeeded(displayNumberView, number);
            }
            // callPhoto receives the E.164 form without a plus, built with the device zip code.
            // Its boolean result becomes isDefaultName, which the status branches below use to
            // hide the number view.
            String e164Number = ZangiEngineUtils.getE164WithoutPlus(number, zipCode, true);
            isDefaultName = callPhoto(contact, avatar, callingScreenBg, null, displayNameView, e164Number, 0, false, call.getContactEmail());
            // Font sizing is posted so it runs after the name view has been laid out and has a
            // width; the isAdded check skips it if the fragment was detached in the meantime.
            displayNameView.post(() -> {
                if (isAdded()) {
                    setFontSizeByWidth(displayNameView, displayNameView.getTextSize());
                }
            });

            boolean isOut = false;
            AVSession currentAvSessionForVoip = AVSession.getCurrentAvSession();
            if (currentAvSessionForVoip != null) {
                // Short numbers are never treated as outgoing VoIP; any other number follows the
                // session's isVoipCall.
                isOut = ZangiEngineUtils.isShortNumber(number) ? false : currentAvSessionForVoip.isVoipCall();
            }
            // Applies the network call name that is current right now, so the text is correct
            // before the observer below fires.
            configureDisplayNumberView(isOut, VirtualNetworkManager.INSTANCE.getNetworkCallName().getValue());
            boolean finalIsOut = isOut;
            // Old observers are removed first, because showCallInfo runs on every onResume and
            // observers would otherwise stack up. Each new name re-runs configureDisplayNumberView
            // with the isOut value captured here.
            VirtualNetworkManager.INSTANCE.getNetworkCallName().removeObservers(this);
            VirtualNetworkManager.INSTANCE.getNetworkCallName().observe(this, networkCallName -> {
                configureDisplayNumberView(finalIsOut, networkCallName);
            });

            // The non-VoIP status uses the plain calling or ringing string without a network name.
            // Together with configureDisplayNumberView, each of the four combinations of isRinging
            // and isOut sets the text exactly once.
            if (!isRinging && !isOut) {
                if (isDefaultName) {
                    displayNumberView.setVisibility(View.GONE);
                }
                callTimer.setCallText(getString(R.string.calling));
            } else if (isRinging && !isOut) {
                if (isDefaultName) {
                    displayNumberView.setVisibility(View.GONE);
                }
                if (callTimer != null) {
                    callTimer.setCallText(getString(R.string.ringing_txt));
                }
            }
        } else {
            // Reached when the call no longer exists at resume time; the busy text replaces the
            // status.
            Log.i(TAG, "AVSession NULL!!!!!");
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.user_busy));
            }
            processProximityEvent(true);
        }
    }

    /**
     * The last non-null ZangiAVSessionUI seen by processUIEvent, or one passed to the setter.
     * showNotification and inviteDialog read it when the credit dialogs are built.
     */
    private ZangiAVSessionUI previousAvSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The video layout has a camera button, which is dimmed here; the other layout has none.
        if (isVideoCallEnable) {
            view = inflater.inflate(R.layout.screen_outgoing_call, container, false);
            ImageView videoCamera = view.findViewById(R.id.video_phone_camera);
            videoCamera.setAlpha(0.25f);
        } else {
            view = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);
        }

        View lowBandwidthInfo = view.findViewById(R.id.low_bandwidth_info);
        // Both low-bandwidth settings default to false. The info is shown for Wi-Fi only if the
        // Wi-Fi setting is on, for mobile only if the cellular setting is on, and for Ethernet
        // always. Example: cellular setting off and the active network is mobile, so the info is
        // hidden.
        boolean lowBandwidthTurnOnWifi = getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false);
        boolean lowBandwidthTurnOnCellular = getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false);
        int active = ZangiEngine.getInstance().getNetworkService().getActiveNetworkType();
        if (lowBandwidthTurnOnWifi && active == ConnectivityManager.TYPE_WIFI) {
            lowBandwidthInfo.setVisibility(View.VISIBLE);
        }
        else if ((lowBandwidthTurnOnCellular && active == ConnectivityManager.TYPE_MOBILE) || (active == ConnectivityManager.TYPE_ETHERNET)) {
            lowBandwidthInfo.setVisibility(View.VISIBLE);
        }
        else {
            lowBandwidthInfo.setVisibility(View.GONE);
        }

        endCall = view.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        displayNameView = view.findViewById(R.id.dial_display_name);
        displayNumberView = view.findViewById(R.id.dial_display_number);
        speaker = view.findViewById(R.id.video_phone_speaker);
        speakerText = view.findViewById(R.id.video_phone_speaker_text);
        avatar = view.findViewById(R.id.view_call_trying_imageView_avatar);
        callTimer = view.findViewById(R.id.view_call_trying_textView_info);
        callingScreenBg = view.findViewById(R.id.calling_screen_bg);
        UIUtils.setUITextDirection(displayNameView);

        // These call controls are drawn at 0.25 alpha and get no click listeners on this screen.
        ImageView callMessage = view.findViewById(R.id.video_phone_call_message);
        callMessage.setAlpha(0.25f);
        ImageView mute = view.findViewById(R.id.video_phone_mute);
        mute.setAlpha(0.25f);
        ImageView keypad = view.findViewById(R.id.video_phone_keypad);
        keypad.setAlpha(0.25f);
        ImageView hold = view.findViewById(R.id.video_phone_hold);
        hold.setAlpha(0.25f);

        // The headset check runs after the bluetooth one, so when both are available the headset
        // icon and label win.
        if (bluetoothAudioAvailable) {
            speaker.setImageResource(R.drawable.bluetooth_select);
            speakerText.setText(getString(R.string.calling_label_bluetooth));
        }
        if (headSetAvailable) {
            speaker.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
        }

        // The button is disabled at once so repeated taps do nothing. It is re-enabled only when
        // hangUpCall returns false, which lets the user try again.
        endCall.setOnClickListener(v -> {
            endCall.setEnabled(false);
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.call_end));
            }
            if (!hangUpCall()) {
                endCall.setEnabled(true);
            }
        });
        // Cycles the audio route: headset -> speaker, bluetooth -> headset, speaker -> bluetooth or headset
        speaker.setOnClickListener(v -> {
            // On a tablet, a tap while the label reads speaker is ignored, so the route stays on
            // the speakerphone.
            boolean isTablet = getContext() != null && isTablet(getContext());
            if (isTablet && speakerText.getText().equals(getString(R.string.calling_label_speaker))) {
                return;
            }
            AVSession call = AVSession.getCurrentAvSession();

            if (getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
                if (call != null) {
                    // The session's speakerphone flag is kept in step with each route change the
                    // routing service makes.
                    call.setSpeakerphoneOn(true);
                }
                getEngine().getZangiMediaRoutingService().setSpeakerPhoneOn();
                speaker.setImageResource(R.drawable.speaker_select);
                speakerText.setText(getString(R.string.calling_label_speaker));
            } else if (getEngine().getZangiMediaRoutingService().isAudioGoesByBluetooth()) {
                if (call != null) {
                    call.setSpeakerphoneOn(false);
                }
                getEngine().getZangiMediaRoutingService().setHeadsetOn();
                // Leaving bluetooth always routes to the headset path; the label says headset only
                // when a wired headset is available, and speaker otherwise.
                if (headSetAvailable) {
                    speaker.setImageResource(R.drawable.headset_select);
                    speakerText.setText(getString(R.string.calling_label_headset));
                } else {
                    speaker.setImageResource(R.drawable.speaker);
                    speakerText.setText(getString(R.string.calling_label_speaker));
                }
            } else if (getEngine().getZangiMediaRoutingService().isAudioGoesBySpeakerPhone()) {
                // Switching from speaker to bluetooth happens only when setBluetoothOnWithStart
                // returns true; otherwise the route falls back to the headset path, labelled the
                // same way as above.
                if (getEngine().getZangiMediaRoutingService().setBluetoothOnWithStart()) {
                    if (call != null) {
                        call.setSpeakerphoneOn(false);
                    }
                    getEngine().getZangiMediaRoutingService().setBluetoothOn();
                    speaker.setImageResource(R.drawable.bluetooth_select);
                    speakerText.setText(getString(R.string.calling_label_bluetooth));
                } else {
                    if (call != null) {
                        call.setSpeakerphoneOn(false);
                    }
                    getEngine().getZangiMediaRoutingService().setHeadsetOn();
                    if (headSetAvailable) {
                        speaker.setImageResource(R.drawable.headset_select);
                        speakerText.setText(getString(R.string.calling_label_headset));
                    } else {
                        speaker.setImageResource(R.drawable.speaker);
                        speakerText.setText(getString(R.string.calling_label_speaker));
                    }
                }
            }
        });

        // For a call started from video while audio is on the headset, the label switches to
        // speaker at once. The actual switch runs one second later on the main handler, which
        // checks the session again because the call may have ended during the delay.
        if (AVSession.getCurrentAvSession() != null && AVSession.getCurrentAvSession().isCallStartFromVideo() && getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
            speaker.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
            MainApplication.Companion.getMainHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (AVSession.getCurrentAvSession() != null) {
                        AVSession.getCurrentAvSession().setSpeakerphoneOn(true);
                        getEngine().getZangiMediaRoutingService().setSpeakerPhoneOn();
                    }

                }
            }, 1000);
        }

        return view;

    }

    Intent newIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newIntent = new Intent("org.example.app.PROXIMITY_SENSOR_UNREGISTER");
        ZangiInviteSession session = AVSession.getCurrentAvSession();
        if (session != null) {
            // Restores the ringing state saved on the session, so a recreated screen says ringing
            // instead of calling.
            if (session.getOutGoingScreenState() != null && session.getOutGoingScreenState().equals(ZangiInviteSession.ScreenOutGoingState.RINGING)) {
                isRinging = true;
            }
        }

        Log.i(TAG, "OnCreate session=!!!!!" + session);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Listeners are added here and removed in onDetach. The two availability flags are read
        // right after registering, so the callbacks keep them current from then on.
        getEngine().getZangiMediaRoutingService().getZangiBluetoothObservable().addBluetoothListener(this);
        getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().addHeadsetListener(this);
        getEngine().getZangiMediaRoutingService().getZangiMediaRoutingObservable().addMediaRoutingListener(this);
        bluetoothAudioAvailable = getEngine().getZangiMediaRoutingService().getZangiBluetoothObservable().isBluetoothAudioConnected();
        headSetAvailable = getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().isHeadsetConnected();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getEngine().getZangiMediaRoutingService().getZangiBluetoothObservable().removeBluetoothListener(this);
        getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().removeHeadsetListener(this);
        getEngine().getZangiMediaRoutingService().getZangiMediaRoutingObservable().removeMediaRoutingListener(this);
        Log.i(TAG, "!!!!!onDetach!!!");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the call info every time the screen comes back, which also re-attaches the
        // network-name observer.
        showCallInfo();
    }

    /**
     * Disables hang-up and the route button once the call has ended; both are null-checked because
     * this can run before the view exists.
     */
    private void setImagesToTerminatedState() {
        if (endCall != null) {
            endCall.setEnabled(false);
        }
        if (speaker != null) {
            speaker.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Turns video off, then picks a dialog. For internal call info, the CALL_OUT_ACTION setting
     * chooses the call-out texts and is reset to false so it applies only once; other call info
     * leads to the invite dialog; with no previous session the default no-balance texts are used.
     */
    private void showNotification() {
        CallHelper.callVideo(false);
        if (previousAvSession != null) {
            if (previousAvSession.getCallInfo() != null && previousAvSession.getCallInfo().isInternal()) {
                if (getConfigurationService().getBoolean("CALL_OUT_ACTION", false)) {
                    getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
                    noBalanceCallAlertOutgoingCall(R.string.call_out_text, R.string.call_out_add_credit);
                } else {
                    noBalanceCallAlertOutgoingCall(R.string.not_balnce_in_call, R.string.titel_call_timeout);
                }
            } else {
                inviteDialog();
            }
        } else {
            noBalanceCallAlertOutgoingCall(R.string.not_balnce_in_call, R.string.titel_call_timeout);
        }
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        // Any non-null session is stored before the switch, so the credit dialogs later have a
        // dial number and call info to work with.
        ZangiAVSessionUI avSesion = args.getAvsessionUi();
        if (avSesion != null) {
            previousAvSession = avSesion;
        }

        switch (args.getEventType()) {
            case RINGING:
                if (AVSession.getCurrentAvSession() != null) {
                    if (callTimer != null) {
                        if (AVSession.getCurrentAvSession() != null && AVSession.getCurrentAvSession().isVoipCall()) {
                            // For a VoIP call, the ringing text gets the call_out suffix unless
                            // the number is short, in which case it ends with a trailing space.
                            callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + (ZangiEngineUtils.isShortNumber(number) ? "" : getText(R.string.call_out).toString()));
                        } else {
                            callTimer.setCallText(getString(R.string.ringing_txt));
                        }
                    }
                    // Saving RINGING on the session is what lets onCreate restore isRinging if the
                    // screen is recreated.
                    AVSession.getCurrentAvSession().setScreenOutGoingState(ZangiInviteSession.ScreenOutGoingState.RINGING);
                    isRinging = true;
                }
                break;
            // UNAVAILABLE and REQUEST_TIME_OUT are handled the same way: end-of-call text and
            // disabled controls.
            case UNAVAILABLE:
            case REQUEST_TIME_OUT:
                Log.i(TAG, "UNAVAILABLE");
                if (callTimer != null) {
                    callTimer.setCallText(getString(R.string.call_end));
                }
                setImagesToTerminatedState();
                break;
            case TERMINATED:
            case TERMWAIT:
                Log.i(TAG, "!!!!!TERMINATED");


                Log.i(TAG, "PING-PONG processUIEvent TERMINATED");
                setImagesToTerminatedState();
                // The text is read from the context's resources, so it is skipped when the
                // fragment has no context.
                if (getContext() != null && callTimer != null) {
                    callTimer.setCallText(getContext().getResources().getString(R.string.call_end));
                }
                break;
            case INCOMING:
                CallHelper.callVideo(false);
                break;
            case INFO:
                Log.i(TAG, "INFO");
                break;
            case CLOSE_CALL_RESULT:

                Log.i(TAG, "!!!!!TERMINATED");

                Log.i(TAG, "PING-PONG processUIEvent TERMINATED");

                // The failed text is set only while the fragment is attached, because getString
                // needs a context.
                if (isAdded()) {
                    callTimer.setCallText(getString(R.string.call_failed));
                }
                setImagesToTerminatedState();
                break;
            case NOCREDIT:
                // With balance on, a short number gets a single OK alert that closes the call, and
                // any other number goes to showNotification. With balance off, video is turned off
                // and the calling activity is closed.
                if (Constants.IS_BALANCE_ENABLE) {
                    if (ZangiEngineUtils.isShortNumber(number)) {
                        AlertDialogUtils.showAlertWithMessage(getActivity(), 0, R.string.not_zangi_user, R.string.ok, (dialog, which) -> closeCall(), false);
                    } else {
                        showNotification();
                    }
                } else {
                    CallHelper.callVideo(false);
                    closeCallingActivity();
                }
                break;
        }

    }

    /**
     * Lets a caller supply the session info before any UI event has stored one.
     */
    public void setPreviousAvSession(ZangiAVSessionUI previousAvSession) {
        this.previousAvSession = previousAvSession;
    }

    /**
     * Returns without doing anything when there is no activity. The dialog cannot be cancelled;
     * both buttons close the call, and the positive one then calls buyCredite.
     */
    protected void noBalanceCallAlertOutgoingCall(int msg, int title) {
        if (getActivity() == null) {
            return;
        }
        alertDialog = AlertDialogUtils.getAlertDialog(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(msg));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(),
                (dialog, which) -> {
                    alertDialog.cancel();
                    closeCall();
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(),
                (dialog, which) -> {
                    closeCall();
                    buyCredite();
                });
        alertDialog.show();
        // The window is sized after show(): the width comes from AlertDialogUtils and the height
        // wraps the content.
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Passes the connection status on to the status view; does nothing before the view exists.
     */
    public void showWaitingNetwork(boolean isConnected, Boolean isWaiting) {
        if (callTimer != null) {
            callTimer.connectionStatusChanged(isConnected, isWaiting);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this screen's NotificationCenter observer and dismisses any open credit dialog,
        // so neither outlives the screen.
        NotificationCenter.INSTANCE.removeObserver(this);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onHeadsetConnected() {
        headSetAvailable = true;
        // Only the availability flag changes unless audio is already on the headset route, in
        // which case the icon and label switch to headset.
        if (getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
            speaker.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
        }
    }

    @Override
    public void onScoAudioConnected() {
        // Sets only the flag; the icon changes when the routing callbacks report that audio moved
        // to bluetooth.
        bluetoothAudioAvailable = true;
    }

    @Override
    public void onHeadsetDisconnected() {
        headSetAvailable = false;
        // If audio is still on the headset route, the label falls back to the speaker text with
        // the unselected icon.
        if (getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
            speaker.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * SCO loss clears the bluetooth flag and re-reads headset availability. The label always reads speaker; the selected icon
     * is used only when audio is on the speakerphone.
     */
    @Override
    public void onScoAudioDisconnected() {
        bluetoothAudioAvailable = false;
        headSetAvailable = getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().isHeadsetConnected();
        if (getEngine().getZangiMediaRoutingService().isAudioGoesBySpeakerPhone()) {
            speaker.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
        } else {
            speaker.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    @Override
    public void audioRoutedToSpeakerPhone() {
        // The route button always follows the speakerphone route with the selected icon.
        speaker.setImageResource(R.drawable.speaker_select);
        speakerText.setText(getString(R.string.calling_label_speaker));
    }

    @Override
    public void audioRoutedToHeadset() {
        // The icon is updated only while the bluetooth flag is set; otherwise this callback leaves
        // it unchanged.
        if (bluetoothAudioAvailable) {
            if (headSetAvailable) {
                speaker.setImageResource(R.drawable.headset_select);
                speakerText.setText(getString(R.string.calling_label_headset));
            } else {
                speaker.setImageResource(R.drawable.speaker);
                speakerText.setText(getString(R.string.calling_label_speaker));
            }
        }
    }

    @Override
    public void audioRoutedToBluetooth() {
        // Guarded because routing can be reported before onCreateView has found the button.
        if (speaker != null) {
            speaker.setImageResource(R.drawable.bluetooth_select);
            speakerText.setText(getString(R.string.calling_label_bluetooth));
        }
    }

    /**
     * Left empty; bluetooth availability is tracked through the SCO callbacks instead.
     */
    @Override
    public void onBluetoothHeadsetConnected() {

    }

    @Override
    public void onBluetoothHeadsetDisconnected() {

    }

    /**
     * Offers three choices, and each one closes the call. Invite sends a share message for the
     * number dialed in previousAvSession, learn-how then calls buyCredite, and cancel cancels the
     * dialog.
     */
    private void inviteDialog() {
        alertDialog = AlertDialogUtils.getAlertDialog(getActivity()).create();
        alertDialog.setTitle(R.string.call_out_add_credit);
        alertDialog.setMessage(getString(R.string.send_invitation));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(),
                (dialog, which) -> {
                    InviteController.INSTANCE.showInviteShareMessage(previousAvSession.getDialNumber(), null, true, this, null, null, null);
                    closeCall();
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(),
                (dialog, which) -> {
                    closeCall();
                    buyCredite();
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(),
                (dialog, which) -> {
                    alertDialog.cancel();
                    closeCall();
                });
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
