/*
 * Shows the registration step reached after a PIN is set automatically: it sets the host's title,
 * toolbar and back icon, and its continue button moves the flow on. All navigation and title
 * changes go through the host activity returned by getScreenManager, so the fragment must be
 * attached to a RegistrationActivity. On API 23 and higher the next screen is the contacts
 * permission screen. On older versions that step is skipped and the profile screen is shown.
 */
package com.zalrebex.project.screens.register;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.UIUtils;

public class AutoPinSuccessScreen extends BaseScreen{
    private final String TAG = AutoPinSuccessScreen.class.getCanonicalName();
    private RegistrationManager mScreenManager;
    private TextView congratulationsText;
    private AppCompatButton continueBtn;

    public AutoPinSuccessScreen() {
        Log.i(TAG, "Constructor");
    }

    /**
     * Casts the host activity, so this throws ClassCastException under any other activity and
     * returns null while detached. Every caller in this class assumes an attached
     * RegistrationActivity.
     */
    public RegistrationManager getScreenManager() {
        return (RegistrationActivity) getActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the title and both strings after a configuration change such as a locale
        // switch. The two views are assigned in onCreateView, so this relies on that having
        // already run.
        super.onConfigurationChanged(newConfig);
        getScreenManager().setTitle(R.string.reg_congratulations_title);
        congratulationsText.setText(getString(R.string.reg_congratulations_text));
        continueBtn.setText(getString(R.string.continue_txt));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Inflated without attaching (false), because the fragment system adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.auto_pin_success_screen, container, false);
        getScreenManager().setTitle(R.string.reg_congratulations_title);
        getScreenManager().setToolbarVisibility(true);
        getScreenManager().setBackIconVisibility(true);
        congratulationsText = view.findViewById(R.id.congratulations_text);
        continueBtn = view.findViewById(R.id.continue_btn);
        UIUtils.setButtonTint(continueBtn, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from API 23 (M), so only there is a contacts
                // permission screen needed; earlier versions grant permissions at install time and
                // go straight to the profile screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getScreenManager().show(RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN);
                } else {
                    getScreenManager().show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN);
                }
            }
        });

        return view;
    }

    private void continueButtonFunctional(String pin) {
    }

}
