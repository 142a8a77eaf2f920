/*
 * Shows the screen for an outgoing call that ended busy or failed, using a previous call session
 * that must be set before onCreateView. Creating the view makes the system bars transparent, lets
 * the screen sleep again, resolves the contact by number and then by email, and fills in the
 * number, photo and name. The end button stops the busy tone and closes the screen. The retry
 * button redials either as a VoIP call on a background thread or through CallHelper._makeCall.
 * Later, processUIEvent sets the status text and shows or hides the retry row according to the
 * reported outcome.
 */
package com.zalrebex.project.screens.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.ExtensionsKt;
import com.zalrebex.project.R;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.SignallingSession;
import com.zalrebex.project.core.signal.ZangiAVSessionUI;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.phone.event.ZangiUIEventProcessor;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.UIUtils;

public class ScreenBusy extends BaseScreen implements ZangiUIEventProcessor {

    private static final String TAG = ScreenBusy.class.getCanonicalName();
    private TextView displayNameView;
    private TextView callInfo;
    private ImageView endCall;
    private ImageView retryCall;
    private ZangiAVSessionUI previousAvSession;
    private LinearLayout endCallLayout;
    private LinearLayout retryLayout;

    public ScreenBusy() {
        super();
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.SCREEN_BUSY);
    }

    /**
     * Slides in the end-call layout, and only when that slide ends fades in visibilityView and
     * makes it visible. The BUSY case sets the retry row to INVISIBLE first, so it keeps its space
     * but appears only after the slide.
     */
    private void animateViewRightToLeft(final View visibilityView) {
        Animation rightToLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        endCallLayout.startAnimation(rightToLeftAnimation);
        rightToLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                visibilityView.startAnimation(alphaAnimation);
                visibilityView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * The number is converted on a new thread, named "VoipCallThread", to E.164 without the plus,
     * using the current zip code. If makeCall returns a session, its id is stored in the static
     * AVSession.callId; a null session leaves that field unchanged.
     */
    private void makeVoipCall(final String callNumber, final String displayName) {
        endCall.setEnabled(true);
        new Thread("VoipCallThread") {
            @Override
            public void run() {
                String voipNumber = ZangiEngineUtils.getE164WithoutPlus(callNumber, ZangiEngineUtils.getZipCode(), true);
                SignallingSession ss = CallHelper.makeCall(getActivity(), displayName, voipNumber, displayName, true);
                if (ss!=null) {
                    Log.i(TAG, "makeVoipCall Put Serializable Session Id = " + ss.getId() + " getActivityArgs()= " + getActivityArgs().toString());
                    AVSession.callId = ss.getId();
                }
            }
        }.start();
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Suppresses the lint warning about view casts in this method, such as reading the hang-up id
     * as a LinearLayout.
     */
    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "!!!!!onCreateView");

        // Window styling is applied only when both the activity and its window exist.
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
                getActivity().getWindow().setNavigationBarColor(Color.TRANSPARENT);

                getActivity().getWindow().getDecorView().setSystemUiVisibility(0x100 | 0x200 | 0x400);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                // Before LOLLIPOP the bar color setters are unavailable, so translucent flags are
                // used instead.
                getActivity().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

                getActivity().getWindow().getDecorView().setSystemUiVisibility(0x100 | 0x200 | 0x400);
            }
        }

        View view = inflater.inflate(R.layout.screen_busy, container, false);
        Activity activity = getActivity();
        if(activity!= null){
            // Keep-screen-on is cleared both on the window and on the content view, so the device
            // may sleep while this screen is showing.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ViewGroup parentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            parentView.setKeepScreenOn(false);
        }

        displayNameView = (TextView) view.findViewById(R.id.dial_display_name);
        String displayName = previousAvSession.getDialNumber();
        TextView displayNumberView = (TextView) view.findViewById(R.id.dial_display_number);
        ImageView avatar = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        callInfo = (TextView) view.findViewById(R.id.view_call_trying_textView_info);
        ImageView callingScreenBg = (ImageView) view.findViewById(R.id.calling_screen_bg);
        retryLayout = view.findViewById(R.id.retry_keypad_button);
        endCallLayout = (LinearLayout) view.findViewById(R.id.view_call_trying_imageButton_hang);
        String remoteParty = previousAvSession.getContactEmail();
        String defaultCode = ZangiEngineUtils.getZipCode();

        ContactsManager contactListService = ContactsManager.INSTANCE;
        // Looks the contact up by dial number first and falls back to a lookup by contact email.
        Contact contact = contactListService.getContactByNumber(displayName);
        if (contact == null) {
            contact = contactListService.getContactByEmail(remoteParty);
        }
        // The email is shown instead of a number only when all of these hold: a contact was found,
        // the email is non-empty, IS_CONTACTS_SEND_TO_SERVER is on, and the contact is not
        // isZangi.
        if (contact != null && !TextUtils.isEmpty(remoteParty) && Constants.IS_CONTACTS_SEND_TO_SERVER && !contact.isZangi()) {
            displayNumberView.setText(remoteParty);
        } else {
            String number = ProjectUtils.localeFormatNumber(displayName);
            if (number != null) {
                if (contact != null) {
                    TextView tvNumber = displayNumberView;
                    TextView handle = tvNumber;
                    // For a known contact, whether a plus is added depends on its isZangi flag.
                    // For an unknown number the same call is made with true.
                    String name = contactListService.getNumberWithPlusIfNeeded(number, contact.isZangi(), null);
                    ExtensionsKt.setTextWithDividerIfNeeded(handle, name);
                } else {
                    ExtensionsKt.setTextWithDividerIfNeeded(displayNumberView, contactListService.getNumberWithPlusIfNeeded(number, true, null));
                }
            } else {
                displayNumberView.setText(ProjectUtils.localeFormatNumber(displayName));

            }
        }
        String phone = ZangiEngineUtils.getE164WithoutPlus(displayName, defaultCode, true);
        boolean isPhoto = callPhoto(contact, avatar, callingScreenBg, view.findViewById(R.id.bg_layer_view), displayNameView, phone, 0, false, remoteParty);
        UIUtils.setUITextDirection(displayNameView);
        // Deferred until after layout so the text size can be fitted to the measured width, and
        // skipped if the fragment is no longer added.
        displayNameView.post(() -> {
            if (isAdded()) {
                setFontSizeByWidth(displayNameView, displayNameView.getTextSize());
            }
        });
        if (isPhoto) {
            displayNumberView.setVisibility(View.GONE);
        } else {
            displayNumberView.setVisibility(View.VISIBLE);
        }

        endCall = (ImageView) view.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryCall = (ImageView) view.findViewById(R.id.retry_keypad_button_image);
        // Disabled first so a repeated tap does nothing. The busy tone is stopped before the
        // calling screen closes.
        endCall.setOnClickListener(v -> {
            endCall.setEnabled(false);
            Engine.getInstance().getZangiMediaRoutingService().stopBusyTone();
            closeCallingActivityBusyCase();
        });

        retryCall.setOnClickListener(v -> {
            retryCall.setEnabled(false);
            // Without a session there is nothing to redial, so the call screen is closed instead.
            if (previousAvSession == null) {
                closeCall();
                return;
            }
            // When offline, no call is attempted. A message is shown and the button is enabled
            // again for another try.
            if (!getSignalingService().isOnline()) {
                showInfoMessage(R.string.not_connected);
                retryCall.setEnabled(true);
                return;
            }
            Log.i(TAG, "!!!!!Make retry to" + previousAvSession.getDialNumber());
            // For a VoIP retry the dial number is always the number that gets called. The display
            // name comes from callInfo's call number when callInfo exists, and otherwise from the
            // dial number itself.
            if (previousAvSession.isVoipCall()) {
                if (previousAvSession.getCallInfo() == null) {
                    makeVoipCall(previousAvSession.getDialNumber(),previousAvSession.getDialNumber());
                } else {
                    makeVoipCall(previousAvSession.getDialNumber(), previousAvSession.getCallInfo().getCallNumber());
                }
            } else {
                CallHelper._makeCall(getActivity(), previousAvSession.getDialNumber(), previousAvSession.getContactEmail());
            }
            // Enabled again whatever the outcome, because the VoIP path returns before its thread
            // has placed the call.
            retryCall.setEnabled(true);
        });

        return view;
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        switch (args.getEventType()) {
            // BUSY sets the busy text and hides the retry row, then reveals it once the end-call
            // slide finishes.
            case BUSY:
                Log.i(TAG, "PING-PONG processUIEvent BUSY");
                if (callInfo != null) {
                    callInfo.setText(R.string.user_busy);
                }
                if (retryLayout != null) {
                    retryLayout.setVisibility(View.INVISIBLE);
                    animateViewRightToLeft(retryLayout);
                }
                break;
            // FAILED shows "contact offline" when the signalling service is still registered and
            // "call failed" otherwise. In both cases the retry row is removed.
            case FAILED:
                Log.i(TAG, "PING-PONG processUIEvent FAILED");
                if (callInfo != null) {
                    if (getSignalingService().isRegistered()) {
                        callInfo.setText(R.string.contact_offline);
                    } else {
                        callInfo.setText(R.string.call_failed);
                    }
                }
                if (retryLayout != null) {
                    retryLayout.setVisibility(View.GONE);
                }
                break;
            // These two outcomes show their message and remove the retry row, so no retry is
            // offered.
            case CLOSE_ANSWERING_OUTGOING:
                Log.i(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_OUTGOING");
                callInfo.setText(R.string.call_failed);
                retryLayout.setVisibility(View.GONE);
                break;
            case INCOMPLETEADDRESS:
                Log.i(TAG, "PING-PONG processUIEvent INCOMPLETEADDRESS");
                callInfo.setText(R.string.incomplete_address);
                retryLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Must be called before the fragment's view is created, since onCreateView reads the session
     * immediately.
     */
    public void setPreviousAvSession(ZangiAVSessionUI previousAvSession) {
        this.previousAvSession = previousAvSession;
    }
}
