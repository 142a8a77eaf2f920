package com.zalrebex.project.screens;

import android.app.Activity;
import android.os.Bundle;

import com.zalrebex.project.Engine;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.utils.Constants;

/**
 * The "call back" action of a message or missed-call notification: takes that notification away,
 * calls the number (or e-mail) in the intent and closes; the call screen opens over it.
 */
public class CallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(Constants.HIDE_MSG_NOTIFICATION, false)) {
            Engine.getInstance().hideMSGNotification();
        }
        if (getIntent().getBooleanExtra(Constants.HIDE_MSG_NOTIFICATION_FROM_MISSED, false)) {
            Engine.getInstance().hideRecentNotif();
        }
        String number = getIntent().getStringExtra(Constants.CALLING_ACTION);
        String email = getIntent().getStringExtra(Constants.CALLING_ACTION_DISPLAY_EMAIL);
        if (number != null || email != null) {
            CallHelper._makeCall(this, number, email);
        }
        finish();
    }
}
