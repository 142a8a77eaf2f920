/*
 * Shows the credit information screen: it inflates its layout, applies the app's text direction to
 * its three text views, and hides the callback section and its postscript text when callback is
 * turned off in the constants.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.UIUtils;

public class AboutCreditFragment extends BaseScreen {

    TextView about;
    TextView aboutZangiOut;
    TextView aboutCallback;

    /**
     * Sets the screen type at construction, before any view is created.
     */
    public AboutCreditFragment() {
        this.setScreenType(SCREEN_TYPE.ABOUT_CREDIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_credit_layout,container,false);
        about = (TextView) view.findViewById(R.id.about_credit_text);
        aboutZangiOut = (TextView) view.findViewById(R.id.about_zangi_out_text);
        aboutCallback = (TextView) view.findViewById(R.id.about_callback_text);

        UIUtils.setUITextDirection(about);
        UIUtils.setUITextDirection(aboutZangiOut);
        UIUtils.setUITextDirection(aboutCallback);

        // With the callback flag off, both the callback layout and the p_s_text view are set to
        // GONE, so they take no space instead of leaving a blank gap.
        if (!Constants.IS_CALL_BACK_ENABLED) {
            view.findViewById(R.id.call_back_layout).setVisibility(View.GONE);
            view.findViewById(R.id.p_s_text).setVisibility(View.GONE);
        }

        return view;
    }
}
