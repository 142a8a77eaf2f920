/*
 * Builds the app's general settings screen from a layout and persists each change as soon as it is
 * made. Rows open sub-screens through the screen service (low data usage, privacy, language), open
 * the chat-background chooser once storage permission is granted, or show a font dialog. The
 * quick-chat and left-hand switches are loaded from storage or OrientationManager before their
 * listeners are attached, so loading them writes nothing back. The VoIP-blocking value is read
 * from storage in the constructor, and the view setup either shows it or resets it to false.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.ScreenChooseBackground;

public class SettingsFragment extends BaseScreen {

    /**
     * Canonical class name, used as this screen's id in the constructor.
     */
    private static final String TAG = SettingsFragment.class.getCanonicalName();

    public SettingsFragment() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.MORE_T);
        isVoipBlockingEnable = false;
        // Read at construction, before any view exists, so the getter already has a value when
        // onCreateView checks it; a missing setting reads as false.
        mVoipBlockingSettings = getStorageService().getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false);
    }

    /**
     * Starts the background chooser as a separate activity; called from both the permission
     * callback and the immediate-grant path.
     */
    private void _openBackgroundChooseerScreen() {
        Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
        intent.putExtra(Constants.USER_INDIVIDUAL_BACKGROUND, "");
        startActivity(intent);
    }

    private boolean mLowBandwidthSettings;
    private boolean mVoipBlockingSettings;
    /**
     * Decides whether the bypass row is shown; the constructor sets it to false and nothing shown
     * here sets it to true.
     */
    private boolean isVoipBlockingEnable;
    private androidx.appcompat.widget.SwitchCompat checkBoxBypassVoipBlocking;
    private androidx.appcompat.widget.SwitchCompat showChatDialog;
    private androidx.appcompat.widget.SwitchCompat switchLeft;

    public boolean getLowBandwidthSettings() {
        return mLowBandwidthSettings;
    }

    public boolean getVoipBlockingSettings() {
        return mVoipBlockingSettings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        RelativeLayout privacySettingsLayout = (RelativeLayout) view.findViewById(R.id.privace_settings_layout);
        RelativeLayout lowBandwidchLayout = (RelativeLayout) view.findViewById(R.id.low_bandwidch_container);

        RelativeLayout bypassVoipBlockingLayout = (RelativeLayout) view.findViewById(R.id.bypass_voip_blocking_container);
        checkBoxBypassVoipBlocking = (androidx.appcompat.widget.SwitchCompat) view.findViewById(R.id.bypass_voip_blocking_switch);
        // When the row is hidden, a stored true is written back as false, so blocking cannot stay
        // on without a visible switch to turn it off.
        if (isVoipBlockingEnable) {
            checkBoxBypassVoipBlocking.setChecked(getVoipBlockingSettings());
            bypassVoipBlockingLayout.setVisibility(View.VISIBLE);
        } else {
            if (getVoipBlockingSettings()) {
                setVoipBlockingSettings(false);
            }
            bypassVoipBlockingLayout.setVisibility(View.GONE);
        }

        lowBandwidchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScreenService().showFragment(LowDataUsageFragment.class);
            }
        });
        privacySettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getScreenService().showFragment(PrivacySettingsFragment.class);
            }
        });

        RelativeLayout chatBackgroundLayout = (RelativeLayout) view.findViewById(R.id.chat_background);
        RelativeLayout showQuickChatDialog = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout switchLeftRight = (RelativeLayout) view.findViewById(R.id.switch_left_right);
        showChatDialog = (androidx.appcompat.widget.SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        switchLeft = (androidx.appcompat.widget.SwitchCompat) view.findViewById(R.id.check_switch_left_right);
        chatBackgroundLayout.setOnClickListener(v -> {
            // If hasPermission returns true, the screen opens straight away; otherwise the
            // callback opens it only when the later permission result grants access.
            boolean accepted = ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, (list, permissionGranted) -> {
                if (permissionGranted) {
                    _openBackgroundChooseerScreen();
                }
            });
            if (accepted) {
                _openBackgroundChooseerScreen();
            }
        });
        // Initial states are set here, before the change listeners below are attached, so loading
        // them does not trigger a storage write.
        switchLeft.setChecked(OrientationManager.INSTANCE.isLeftHande());

        // A value saved in storage takes precedence; if none is saved, the configuration value is
        // used, and false if that is missing too. For example, with nothing stored and a config
        // value of true, the switch starts checked.
        showChatDialog.setChecked(getStorageService().getBooleanSetting(Constants.QUICK_CHAT_ENABLE, getConfigurationService().getBoolean(Constants.QUICK_CHAT_ENABLE, false)));
        showQuickChatDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row flips the switch by hand; the setChecked call also fires the
                // checked-change listener below, which writes the same value, and the user status
                // is then sent so the new quick-chat state is published.
                if (showChatDialog.isChecked()) {
                    showChatDialog.setChecked(false);
                    getStorageService().setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(false));
                    Engine.getInstance().getMessagingService().sendUserStatus();
                } else {
                    showChatDialog.setChecked(true);
                    getStorageService().setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(true));
                    Engine.getInstance().getMessagingService().sendUserStatus();
                }
            }
        });
        switchLeftRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same row-toggle pattern as quick chat; setChecked also fires the listener at the
                // end, so the left-hand flag is set twice with the same value.
                if (switchLeft.isChecked()) {
                    switchLeft.setChecked(false);
                    OrientationManager.INSTANCE.setLeftHande(false);
                } else {
                    switchLeft.setChecked(true);
                    OrientationManager.INSTANCE.setLeftHande(true);
                }
            }
        });
        // Catches taps on the switch itself rather than the row; it saves the value as the string
        // "true" or "false", the same form used elsewhere in this file.
        showChatDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                getStorageService().setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
            }
        });
        switchLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                OrientationManager.INSTANCE.setLeftHande(isChecked);
            }
        });
        View languageLayout = view.findViewById(R.id.language_layout);
        // The language row exists in the layout either way; this compile-time flag only decides
        // whether it is shown and clickable.
        if (Constants.IS_LANGUAGE) {
            languageLayout.setVisibility(View.VISIBLE);
            languageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getScreenService().showFragment(ChooseLanguageFragment.class);
                }
            });
        } else languageLayout.setVisibility(View.GONE);

        view.findViewById(R.id.font_scale_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontAlertDialog();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the flag as a string first, then updates the cached field so getVoipBlockingSettings
     * matches what was saved.
     */
    public void setVoipBlockingSettings(boolean _voipBlockingSettings) {
        getStorageService().setSettings(Constants.TURN_ON_VOIP_BLOCKING, String.valueOf(_voipBlockingSettings));
        mVoipBlockingSettings = _voipBlockingSettings;
    }
}
