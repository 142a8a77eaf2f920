/*
 * Builds a plain-text ACTION_SEND intent with this app's Play Store link, opens it through the
 * system chooser and finishes at once, so only the chooser is ever seen.
 */
package com.zalrebex.project.screens.settings.free.minutes;

import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.project.screens.sms.AppModeNotifierActivity;

/**
 * Share-to-get-free-minutes: hands the app's store link to the system share sheet and closes.
 */
public class ShareFacebookActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // getPackageName() makes the link follow the installed application id.
        share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(share, null));
        finish();
    }
}
