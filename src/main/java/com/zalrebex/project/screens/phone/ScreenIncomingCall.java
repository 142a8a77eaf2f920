package com.zalrebex.project.screens.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.ExtensionsKt;
import com.zalrebex.project.R;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.enums.PointEnum;
import com.zalrebex.project.interfaces.IHeartBeatCallback;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.phone.event.ZangiUIEventProcessor;

/**
 * Incoming call screen. The caller is shown as on the outgoing screen; the circle of
 * HeartBeatScreen is dragged onto accept (answer), decline, or message (decline and open the chat
 * with the caller). Once answered, the CONNECTED event makes the calling activity show ScreenInCall.
 */
public class ScreenIncomingCall extends BaseScreen implements ZangiUIEventProcessor, IHeartBeatCallback {

    protected static final String TAG = ScreenIncomingCall.class.getCanonicalName();

    private TextView displayNameView;
    private TextView displayNumberView;
    private ImageView avatar;
    private ImageView callingScreenBg;
    private CallTimer callTimer;
    private HeartBeatScreen heartBeatScreen;

    public ScreenIncomingCall() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.INCOMING_CALL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_incoming_call, container, false);
        displayNameView = view.findViewById(R.id.dial_display_name);
        displayNumberView = view.findViewById(R.id.dial_display_number);
        avatar = view.findViewById(R.id.view_call_trying_imageView_avatar);
        callingScreenBg = view.findViewById(R.id.calling_screen_bg);
        callTimer = view.findViewById(R.id.view_call_trying_textView_info);
        heartBeatScreen = new HeartBeatScreen(view, this);
        AVSession session = AVSession.getCurrentAvSession();
        heartBeatScreen.visibleVideoOrAudioUi(session != null && session.isCallStartFromVideo());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showCallInfo("");
        heartBeatScreen.postInit();
    }

    /**
     * The circle's pulse restarts itself until its finalize() runs, which a running animation never
     * lets happen: it is stopped here, with the screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            heartBeatScreen.finalize();
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Fills the caller's name, number and avatar from the current session. An empty status shows
     * the incoming call text.
     */
    public void showCallInfo(String status) {
        AVSession call = AVSession.getCurrentAvSession();
        if (call == null || displayNameView == null) {
            return;
        }
        if (TextUtils.isEmpty(status)) {
            status = getString(call.isCallStartFromVideo() ? R.string.string_video_call_incoming : R.string.string_call_incoming);
        }
        if (call.isConference()) {
            showGroupCallInfo(call, status);
            return;
        }
        ContactsManager contactsManager = ContactsManager.INSTANCE;
        String number = contactsManager.getNumberWithPlusIfNeeded(call.getDialNumber(), true, null);
        Contact contact = contactsManager.getContactByNumber(number);
        if (!TextUtils.isEmpty(call.getContactEmail()) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            displayNumberView.setText(call.getContactEmail());
        } else {
            ExtensionsKt.setTextWithDividerIfNeeded(displayNumberView, number);
        }
        String e164Number = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true);
        if (callPhoto(contact, avatar, callingScreenBg, null, displayNameView, e164Number, 0, false, call.getContactEmail())) {
            displayNumberView.setVisibility(View.GONE);
        }
        callTimer.setCallText(status);
    }

    /**
     * A group call's invitation: the group's name, or the caller's when the group is not stored,
     * and the member who started it. Its number is that member's, then "/" and the group's room.
     */
    private void showGroupCallInfo(AVSession call, String status) {
        String from = call.getDialNumber() == null ? "" : call.getDialNumber().replace("+", "");
        String host = ContactNumber.Companion.getNumberName(from.contains("/") ? from.substring(0, from.indexOf("/")) : from, null);
        ZangiGroup group = call.getZangiRecent().getGroup();
        String groupName = group == null ? null : !TextUtils.isEmpty(group.getName()) ? group.getName() : group.getFiledName();
        displayNameView.setText(TextUtils.isEmpty(groupName) ? host : groupName);
        displayNumberView.setText(getString(R.string.member_started_group_call, host));
        displayNumberView.setVisibility(View.VISIBLE);
        avatar.setImageResource(R.drawable.chat_default_avatar);
        callTimer.setCallText(status);
    }

    public void showWaitingNetwork(boolean isConnected, Boolean isWaiting) {
        if (callTimer != null) {
            callTimer.connectionStatusChanged(isConnected, isWaiting);
        }
    }

    /**
     * Answers as the notification's answer button does: the call screen state becomes in-call and
     * the session accepts. A session that can no longer be accepted is hung up.
     */
    private void answerCall() {
        Engine.getInstance().getSignallingService().sendBkgModeToServer(false);
        AVSession session = AVSession.getCurrentAvSession();
        if (session != null && session.acceptCall()) {
            Engine.getInstance().getScreenService().getArguments().putInt(Constants.CALL_SCREEN_STATE, CallingFragmentActivity.STATE_INCALL);
            callTimer.setCallText(getString(R.string.answering));
        } else {
            hangUpCall();
        }
    }

    @Override
    public void callback(PointEnum point) {
        if (point == null) {
            return;
        }
        switch (point) {
            case ACCEPT:
                answerCall();
                break;
            case DECLINE:
                hangUpCall();
                break;
            case MESSAGE:
                AVSession session = AVSession.getCurrentAvSession();
                String number = session != null ? session.getDialNumber() : null;
                hangUpCall();
                if (number != null) {
                    startConversation(number);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getDeviceWith() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        switch (args.getEventType()) {
            case TERMINATED:
            case TERMWAIT:
            case CLOSE_CALL_RESULT:
                if (callTimer != null && isAdded()) {
                    callTimer.setCallText(getString(R.string.call_end));
                }
                break;
            default:
                break;
        }
    }
}
