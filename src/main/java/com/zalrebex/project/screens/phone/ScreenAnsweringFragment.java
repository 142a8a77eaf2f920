/*
 * Builds the screen shown after a call attempt ends, using a previous call session that must be
 * set through setPreviousAvSession before onCreateView runs, because the view setup reads it
 * straight away. For a one-to-one call it looks up the contact, fills in the name, number and
 * photo, and wires a close button and a retry button that redials through CallHelper. When the
 * dial number contains "gid", the call is treated as a conference: those views are hidden and only
 * a close row is shown. processUIEvent reacts to a single event, which hides the retry row.
 */
package com.zalrebex.project.screens.phone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.project.ExtensionsKt;
import com.zalrebex.project.R;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.signal.ZangiAVSessionUI;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.phone.event.ZangiUIEventProcessor;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.UIUtils;

public class ScreenAnsweringFragment extends BaseScreen implements ZangiUIEventProcessor {

    private static final String TAG = ScreenAnsweringFragment.class.getCanonicalName();
    private TextView displayNameView;
    private TextView displayNumberView;
    private ImageView avatar;
    private ImageView callingScreenBg;
    private TextView imagebuttonText;
    private ImageView closeScreen;
    private ImageView retryCall;
    private LinearLayout linearRetryCall;
    private LinearLayout linearCloseCall;
    
    private Drawable defaultAvatar;
    /**
     * Read throughout onCreateView, so it has to be non-null before the view is created. Retry
     * also reuses its dial number and contact email to place the new call.
     */
    private ZangiAVSessionUI previousAvSession;
    /**
     * Set from whether the dial number contains "gid". It picks between the one-to-one controls
     * and the conference close row.
     */
    private boolean isConference;
    private View view;

    public ScreenAnsweringFragment() {
        super();
        // The screen id is the canonical class name, and the type is the same SCREEN_BUSY value
        // that ScreenBusy uses.
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.SCREEN_BUSY);
    }

    private void animateViewRightToLeft() {
        Animation rightToLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        closeScreen.startAnimation(rightToLeftAnimation);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.screen_answering_fragment, container, false);
        displayNameView = (TextView) view.findViewById(R.id.dial_display_name);
        displayNumberView = (TextView) view.findViewById(R.id.dial_display_number);
        avatar = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.ic_default_contact_avatar);
        callingScreenBg = (ImageView) view.findViewById(R.id.calling_screen_bg);
        // The dial number, not a contact name. It drives the contact lookup, the formatted number
        // line and the E.164 phone passed to callPhoto.
        String displayName = previousAvSession.getDialNumber();
        String remoteParty = previousAvSession.getContactEmail();
        String defaultCode = ZangiEngineUtils.getZipCode();
        closeScreen = (ImageView) view.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        linearRetryCall = (LinearLayout) view.findViewById(R.id.retry_keypad_button);
        linearCloseCall = (LinearLayout) view.findViewById(R.id.close_keypad_button_inConference);
        retryCall = (ImageView) view.findViewById(R.id.unavailable_keypad_button_image);
        isConference = previousAvSession.getDialNumber().contains("gid");

        if (!isConference) {
            Contact contact = ContactsManager.INSTANCE.getContactByNumber(displayName);
            ExtensionsKt.setTextWithDividerIfNeeded(displayNumberView, ProjectUtils.localeFormatNumber(displayName));
            String phone = ZangiEngineUtils.getE164WithoutPlus(displayName, defaultCode, true);
            // callPhoto fills the avatar, background and name views and returns whether a photo
            // was shown. That result decides below whether the separate number line is hidden.
            boolean isPhoto = callPhoto(contact, avatar, callingScreenBg,view.findViewById(R.id.bg_layer_view), displayNameView, phone, 0, false, remoteParty);
            UIUtils.setUITextDirection(displayNameView);
            // Posted so the font fit runs after layout has given the view its width. The isAdded
            // check skips it if the fragment was detached before the runnable ran.
            displayNameView.post(new Runnable() {
                @Override
                public void run() {
                    if (ScreenAnsweringFragment.this.isAdded()) {
                        setFontSizeByWidth(displayNameView, displayNameView.getTextSize());
                    }
                }
            });
            if (isPhoto) {
                displayNumberView.setVisibility(View.GONE);
            } else {
                displayNumberView.setVisibility(View.VISIBLE);
            }
            closeScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled before closing so a second tap cannot trigger the close again.
                    closeScreen.setEnabled(false);
                    closeCallingActivityBusyCase();
                }
            });
            retryCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryCall.setEnabled(false);
                    // Clears the "CALL_OUT_ACTION" configuration flag before redialing.
                    getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
                    // The button is enabled again only when _makeCall returns false. After a
                    // redial that starts, it stays disabled.
                    if (!CallHelper._makeCall(getActivity(), previousAvSession.getDialNumber(), previousAvSession.getContactEmail())) {
                        retryCall.setEnabled(true);
                    }
                }
            });
        } else {
            // Conference layout: the name, number and per-call buttons are hidden, and only the
            // close row stays visible.
            displayNameView.setVisibility(View.GONE);
            displayNumberView.setVisibility(View.GONE);
            closeScreen.setVisibility(View.GONE);
            linearRetryCall.setVisibility(View.GONE);
            retryCall.setVisibility(View.GONE);
            linearCloseCall.setVisibility(View.VISIBLE);

            linearCloseCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linearCloseCall.setEnabled(false);
                    closeCallingActivityBusyCase();
                }
            });
        }
        // Runs in both branches. In a conference the animated closeScreen view has already been
        // set to GONE.
        animateViewRightToLeft();
        return view;
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        switch (args.getEventType()) {
            // Only this event type is handled; every other event is ignored.
            case CLOSE_ANSWERING_INCOMING:
                linearRetryCall.setVisibility(View.GONE);
                break;
        }
    }

    public void setPreviousAvSession(ZangiAVSessionUI previousAvSession) {
        this.previousAvSession = previousAvSession;
    }
}
