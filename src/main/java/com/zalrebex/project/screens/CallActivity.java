package com.zalrebex.project.screens;

import android.app.Activity;
import android.os.Bundle;

import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.utils.Constants;

/**
 * The "call back" action of a message notification: calls the number (or e-mail) in the intent
 * and closes; the call screen opens over it.
 */
public class CallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String number = getIntent().getStringExtra(Constants.CALLING_ACTION);
        String email = getIntent().getStringExtra(Constants.CALLING_ACTION_DISPLAY_EMAIL);
        if (number != null || email != null) {
            CallHelper._makeCall(this, number, email);
        }
        finish();
    }
}
