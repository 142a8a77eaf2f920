/*
 * Shows a failed outgoing call's result (callee name, number, avatar and background) and offers
 * end, retry, call-out and chat buttons. The host must call setPreviousAvSession, and optionally
 * setUIEventType, before the view is created; onCreateView reads both to lay out the screen.
 * Afterwards processUIEvent switches the buttons into an unavailable, no-answer or other layout,
 * revealing rows with a slide of the end-call button followed by a fade-in. Retry and call-out
 * validate the session and registration, then dial either through CallHelper._makeCall or on a
 * background thread through CallHelper.makeCall.
 */
package com.zalrebex.project.screens.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.events.ZangiUIEventTypes;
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
import com.zalrebex.project.utils.UIUtils;

public class ScreenUnavailable extends BaseScreen implements ZangiUIEventProcessor {
    /**
     * Also used as the screen id in the constructor.
     */
    private static final String TAG = ScreenUnavailable.class.getCanonicalName();

    private Drawable defaultAvatar;
    /**
     * Session of the call that failed; every click handler and onCreateView read it, and null
     * means there is nothing to redial, so the activity is closed.
     */
    private ZangiAVSessionUI previousAvSession;
    /**
     * Copied once at construction; decides whether the call-out listener is wired and which
     * unavailable text and buttons are shown.
     */
    private boolean isCallOutEnabled;
    private TextView displayNumberView;

    private TextView displayNameView;
    private TextView callInfo;
    private TextView noAnswerTextView;
    private ImageView avatar;
    private ImageView endCall;
    private ImageView chatLayout;
    private View chatLayoutParent;

    private ImageView retryCall;
    private ImageView zangiOutCall;

    private LinearLayout linearRetryCall;
    private LinearLayout linearZangiOutCall;

    private ImageView callingScreenBg;
    private View view;
    /**
     * Stored before the view is created; only NOT_FOUND is checked, to swap the VoIP info text in
     * onCreateView.
     */
    private ZangiUIEventTypes UIEventType;

    public ScreenUnavailable() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.SCREEN_BUSY);
        this.isCallOutEnabled = Constants.IS_CALL_OUT_ENABLED;
    }

    /**
     * Slides the end-call button, and only when that animation ends fades in the given view and
     * makes it visible. Callers set the target INVISIBLE first. If endCall is still null (view not
     * created) or the animation fails to load, nothing runs and the target keeps its current
     * visibility.
     */
    private void animateViewRightToLeft(final View visibilityView) {
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        if (endCall != null && animation != null) {
            endCall.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation startAlphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                    if (visibilityView != null) {
                        visibilityView.startAnimation(startAlphaAnimation);
                        // Visibility is set right after the fade starts, so the view appears with
                        // the alpha animation rather than abruptly.
                        visibilityView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Handles two failure cases but returns nothing, so callers repeat the same checks afterwards
     * to decide whether to dial. A null session closes the calling activity. Not being registered
     * shows a message and re-enables the button the caller just disabled.
     */
    private void doPreCallValidations(ImageView btn) {
        if (previousAvSession == null) {
            closeCallingActivityBusyCase();
        } else if (!getSignalingService().isRegistered()) {
            showInfoMessage(R.string.not_connected);
            btn.setEnabled(true);
        }
    }

    /**
     * No-answer state: call-out is hidden and disabled and retry enabled. For VoIP sessions the
     * retry row and chat are hidden as well and only the info text changes. Otherwise the
     * no-answer text replaces the info text, which goes INVISIBLE so its space is kept, and the
     * retry row is animated in.
     */
    private void makeButtonsToNoAnswerState(boolean _isVoip) {
        if (linearZangiOutCall != null) {
            linearZangiOutCall.setVisibility(View.GONE);
        }
        if (zangiOutCall != null) {
            zangiOutCall.setEnabled(false);
        }
        if (retryCall != null) {
            retryCall.setEnabled(true);
        }
        if (_isVoip) {
            // Unlike the other branch these views are not null-checked, so this path assumes
            // onCreateView has bound them.
            callInfo.setText(R.string.user_unavailable_text_call_out);
            chatLayoutParent.setVisibility(View.GONE);
            linearRetryCall.setVisibility(View.GONE);
            if (linearZangiOutCall != null) {
                linearZangiOutCall.setVisibility(View.GONE);
            }
        } else {
            if (linearRetryCall != null) {
                linearRetryCall.setVisibility(View.VISIBLE);
            }
            if (noAnswerTextView != null) {
                noAnswerTextView.setVisibility(View.VISIBLE);
            }
            if (callInfo != null) {
                callInfo.setVisibility(View.INVISIBLE);
            }
            if (linearZangiOutCall != null) {
                linearRetryCall.setVisibility(View.INVISIBLE);
            }
            animateViewRightToLeft(linearRetryCall);
        }
    }

    /**
     * Unavailable state: retry is always hidden and disabled, and the rest depends on call type
     * and call-out support. Example: a non-VoIP session with call-out enabled shows
     * user_unavvailable_text, enables the call-out button and slides its row in. Without call-out,
     * both rows stay GONE. The views are used without null checks, so onCreateView must have run.
     */
    private void makeButtonsToUnavailableState(boolean _isVoip) {
        linearRetryCall.setVisibility(View.GONE);
        retryCall.setEnabled(false);
        if (_isVoip) {
            callInfo.setText(R.string.user_unavailable_text_call_out);
            chatLayoutParent.setVisibility(View.GONE);
            linearZangiOutCall.setVisibility(View.GONE);
        } else if (isCallOutEnabled) {
            callInfo.setText(R.string.user_unavvailable_text);
            linearZangiOutCall.setVisibility(View.INVISIBLE);
            zangiOutCall.setEnabled(true);
            animateViewRightToLeft(linearZangiOutCall);
        } else {
            callInfo.setText(R.string.user_unavvailable_text_no_call_out);
            linearZangiOutCall.setVisibility(View.GONE);
            linearRetryCall.setVisibility(View.GONE);
            zangiOutCall.setEnabled(false);
        }
    }

    /**
     * Dials off the UI thread. The number is converted to E.164 without the plus using the current
     * zip code. On success the new call's id is stored in the static AVSession.callId and the
     * buttons stay disabled. On a null result both buttons are re-enabled on the UI thread, unless
     * the fragment has already lost its activity.
     */
    private void makeVoipCall(final String callNumber, final String displayName) {
        new Thread("VoipCallThread") {
            @Override
            public void run() {
                String e164Number = ZangiEngineUtils.getE164WithoutPlus(callNumber, ZangiEngineUtils.getZipCode(),
                        true);
                SignallingSession call = CallHelper.makeCall(getActivity(), displayName, e164Number, displayName, true);
                if (call != null) {
                    Log.i(TAG, "makeVoipCall Put Serializable Session Id = " + call.getId() + " getActivityArgs()= " + getActivityArgs().toString());
                    AVSession.callId = call.getId();
                } else {
                    Activity activity = getActivity();
                    // Fragment detached while the thread ran; there is no UI left to restore.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            retryCall.setEnabled(true);
                            zangiOutCall.setEnabled(true);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Passes false to CallHelper.callVideo before dialing the failed session's number with an
     * empty display name; previousAvSession must be non-null.
     */
    private void zangiOutClickFunctional() {
        CallHelper.callVideo(false);
        Log.i(TAG, "!!!!!Call out to" + previousAvSession.getDialNumber());
        makeVoipCall(previousAvSession.getDialNumber(), "");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "!!!!!onCreateView");
        view = inflater.inflate(R.layout.screen_unavailable, container, false);

        displayNameView = (TextView) view.findViewById(R.id.dial_display_name);
        displayNumberView = (TextView) view.findViewById(R.id.dial_display_number);

        avatar = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.ic_default_contact_avatar);

        callInfo = (TextView) view.findViewById(R.id.view_call_trying_textView_info);
        callingScreenBg = (ImageView) view.findViewById(R.id.calling_screen_bg);

        chatLayout = (ImageView) view.findViewById(R.id.chat_image_view);
        chatLayoutParent = view.findViewById(R.id.chat_keypad_layout_id);
        noAnswerTextView = (TextView) view.findViewById(R.id.no_answer_text);

        // With no session the hosting activity is finished and only the views bound so far are
        // returned. Buttons and listeners stay unset, which is why the animation and event code
        // null-check them.
        if (previousAvSession == null) {
            getActivity().finish();
            return view;
        }

        String profileCallNumber = previousAvSession.getContactEmail() != null
                && !previousAvSession.getDialNumber().equals(previousAvSession.getContactEmail()) ?
                !TextUtils.isEmpty("") ? previousAvSession.getContactEmail() : previousAvSession.getDialNumber() : previousAvSession.getDialNumber();
        String number = previousAvSession.getDialNumber();
        // Falls back to the raw dial number when the chosen display number is empty.
        if (TextUtils.isEmpty(profileCallNumber)) {
            profileCallNumber = number;
        }
        String address = ZangiEngineUtils.getZipCode();
        // The contact is looked up by the raw dial number, while the photo lookup below uses the
        // E.164 form of the displayed number.
        Contact contact = ContactsManager.INSTANCE.getContactByNumber(number);
        displayNumberView.setText(profileCallNumber);

        // callPhoto fills the avatar, background and name views; when it returns true the number
        // line is hidden below.
        boolean isResolveProfileImage = callPhoto(contact, avatar, callingScreenBg, view.findViewById(R.id.bg_layer_view), displayNameView, ZangiEngineUtils.getE164WithoutPlus(profileCallNumber, address, true), 0, false, null);
        // Posted so the name view has been laid out and has a width before its font is fitted;
        // isAdded guards against the fragment being removed before the runnable runs.
        displayNameView.post(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    setFontSizeByWidth(displayNameView, displayNameView.getTextSize());
                }
            }
        });

        if (isResolveProfileImage) {
            displayNumberView.setVisibility(View.GONE);
        } else {
            displayNumberView.setVisibility(View.VISIBLE);
        }

        endCall = (ImageView) view.findViewById(R.id.vie1w_call_trying_imageButton_hang);

        linearRetryCall = (LinearLayout) view.findViewById(R.id.retry_keypad_button);
        retryCall = (ImageView) view.findViewById(R.id.retry_keypad_button_image);
        zangiOutCall = (ImageView) view.findViewById(R.id.unavailable_keypad_button_image);
        linearZangiOutCall = (LinearLayout) view.findViewById(R.id.unavailable_keypad_button);

        UIUtils.setUITextDirection(displayNameView);

        endCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot close the screen twice.
                endCall.setEnabled(false);
                closeCallingActivityBusyCase();
            }
        });

        // Retry disables itself, validates, then re-checks session and registration because
        // doPreCallValidations does not report its result. CALL_OUT_ACTION is stored as false.
        // VoIP sessions redial through the background path; others use CallHelper._makeCall, and a
        // false result re-enables the button.
        retryCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryCall.setEnabled(false);
                doPreCallValidations(retryCall);
                if (previousAvSession == null || !getSignalingService().isRegistered()) {
                    return;
                }
                Log.i(TAG, "!!!!!Make retry to" + previousAvSession.getDialNumber());
                getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
                if (previousAvSession.isVoipCall()) {
                    zangiOutClickFunctional();
                } else {
                    boolean resultRet = CallHelper._makeCall(getActivity(), previousAvSession.getDialNumber(), previousAvSession.getContactEmail());
                    if (!resultRet) {
                        retryCall.setEnabled(true);
                    }
                }
            }
        });

        // The listener is wired only when call-out is enabled; otherwise the row and button are
        // hidden so they cannot be tapped.
        if (isCallOutEnabled) {
            zangiOutCall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    zangiOutCall.setEnabled(false);
                    doPreCallValidations(zangiOutCall);
                    if (previousAvSession == null || !getSignalingService().isRegistered()) {
                        return;
                    }
                    zangiOutClickFunctional();
                }
            });
        } else {
            linearZangiOutCall.setVisibility(View.GONE);
            zangiOutCall.setVisibility(View.GONE);
        }

        chatLayout.setAlpha(250);
        // Opens a conversation with the failed number, then closes the calling screen.
        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConversation(previousAvSession.getDialNumber(), false);
                closeCallingActivityBusyCase();
            }
        });

        // Initial layout for VoIP sessions: only the end button stays, and NOT_FOUND swaps the
        // info text to number_not_exist.
        if (previousAvSession.isVoipCall()) {
            int callInfoRes = R.string.user_unavailable_text_call_out;
            if (UIEventType == ZangiUIEventTypes.NOT_FOUND) {
                callInfoRes = R.string.number_not_exist;
            }

            callInfo.setText(callInfoRes);
            chatLayoutParent.setVisibility(View.GONE);
            linearZangiOutCall.setVisibility(View.GONE);
            linearRetryCall.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Ignores events while the fragment is not added. It uses the event's own session for the call
     * type, not previousAvSession. UNAVAILABLE and REQUEST_TIME_OUT go to the two button states.
     * Other events hide both rows for VoIP; for non-VoIP, an internal call reveals retry, and
     * otherwise chat is hidden and the info text becomes not_zangi_user.
     */
    @Override
    public void processUIEvent(ZangiUIEventArgs event) {
        if (!isAdded()) {
            return;
        }

        ZangiAVSessionUI aVsession = event.getAvsessionUi();

        switch (event.getEventType()) {
            case UNAVAILABLE:
                Log.i(TAG, "!!!!!UNAVAILABLE");
                Log.i(TAG, "PING-PONG processUIEvent UNAVAILABLE");
                makeButtonsToUnavailableState(aVsession.isVoipCall());
                break;
            case REQUEST_TIME_OUT:
                Log.i(TAG, "!!!!!REQUEST_TIME_OUT");
                Log.i(TAG, "PING-PONG processUIEvent REQUEST_TIME_OUT");
                makeButtonsToNoAnswerState(aVsession.isVoipCall());
                break;
            default:
                Log.i(TAG, "!!!!!DEFOULT");
                if (aVsession.isVoipCall()) {
                    if (linearRetryCall != null) {
                        linearRetryCall.setVisibility(View.GONE);
                    }
                    if (linearZangiOutCall != null) {
                        linearZangiOutCall.setVisibility(View.GONE);
                    }

                } else {
                    if (event.getAvsessionUi() != null && event.getAvsessionUi().getCallInfo() != null
                            && event.getAvsessionUi().getCallInfo().isInternal()) {

                        if (linearRetryCall != null) {
                            linearRetryCall.setVisibility(View.INVISIBLE);
                        }
                        if (linearZangiOutCall != null) {
                            linearZangiOutCall.setVisibility(View.GONE);
                        }
                        // The retry row was set INVISIBLE above so the slide-then-fade reveal can
                        // make it visible.
                        animateViewRightToLeft(linearRetryCall);
                    } else {
                        if ((chatLayoutParent != null) && callInfo != null) {
                            chatLayoutParent.setVisibility(View.GONE);
                            callInfo.setText(R.string.not_zangi_user);
                        }
                    }
                }
        }
    }

    /**
     * Must be called before the view is created; onCreateView finishes the activity if it is still
     * null.
     */
    public void setPreviousAvSession(ZangiAVSessionUI previousAvSession) {
        this.previousAvSession = previousAvSession;
    }

    /**
     * Read only in onCreateView, so setting it later does not change the shown text.
     */
    public void setUIEventType(ZangiUIEventTypes type) {
        this.UIEventType = type;
    }

}
