/*
 * Builds the chat settings screen, where each setting is shown as a row layout paired with a
 * switch. onCreateView first loads every switch's state from its backing store: configuration
 * service, storage service, OrientationManager or a private SharedPreferences file. It then
 * attaches row click handlers that flip the switch and write the new value. Checked-change
 * listeners on the switches are attached last, so the initial loading does not write anything
 * back. The GIF row and the personal-messages row exist only when their Constants flags are on.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.ScreenChooseBackground;

public class ChatSettingsFragment extends BaseScreen {

    /**
     * Doubles as the screen id passed to setScreenId in the constructor.
     */
    private static final String TAG = ChatSettingsFragment.class.getCanonicalName();
    private SwitchCompat switchChatSoundCheckBox;
    private SwitchCompat showChatDialog;
    private SwitchCompat switchLeft;
    private SwitchCompat switchAutoSave;
    private SwitchCompat checkBoxForGifs;
    /**
     * Both GIF preference fields are assigned only when Constants.IS_GIF_ENABLED is true, so they
     * stay null otherwise.
     */
    private SharedPreferences gifSharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;

    public ChatSettingsFragment() {
        super();
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.MORE_T);
    }

    /**
     * Starts ScreenChooseBackground with an empty USER_INDIVIDUAL_BACKGROUND extra, as opposed to
     * a per-user background value.
     */
    private void openScreenChooseBackground() {
        Intent screen = new Intent(getActivity(), ScreenChooseBackground.class);
        screen.putExtra(Constants.USER_INDIVIDUAL_BACKGROUND, "");
        this.startActivity(screen);
    }

    /**
     * Called by the GIF switch and its row. The switch uses a click listener rather than a
     * checked-change listener, so this setChecked does not call back into this method. Requires
     * sharedPreferencesEditor to be set, which only the IS_GIF_ENABLED branch of onCreateView
     * does.
     */
    private void autoPlayGif(Boolean isChaked) {
        checkBoxForGifs.setChecked(isChaked);
        sharedPreferencesEditor.putBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", isChaked);
        sharedPreferencesEditor.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_settings_fragment, container, false);
//        actions with chat fontsize
        RelativeLayout changeFontSize = (RelativeLayout) view.findViewById(R.id.change_font_size);
        changeFontSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontAlertDialog();
            }
        });
        RelativeLayout chatBackground = (RelativeLayout) view.findViewById(R.id.chat_background);
        RelativeLayout chatPersonal = (RelativeLayout) view.findViewById(R.id.chat_personal);
        RelativeLayout chatQuickDialog = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        // The quick chat row is hidden, but its switch is still loaded and wired below.
        chatQuickDialog.setVisibility(View.GONE);
        RelativeLayout switchLeftRight = (RelativeLayout) view.findViewById(R.id.switch_left_right);
        RelativeLayout autolaySaveToGallery = (RelativeLayout) view.findViewById(R.id.autosave_to_gallery_layout);
        RelativeLayout chatInAppsounds = (RelativeLayout) view.findViewById(R.id.chat_in_app_sounds_chat_settings);
        switchChatSoundCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_chat_in_app_sounds_chat_settings);
        showChatDialog = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        switchLeft = (SwitchCompat) view.findViewById(R.id.check_switch_left_right);
        switchAutoSave = (SwitchCompat) view.findViewById(R.id.check_switch_save_to_gallery);
        // Opens the picker right away when hasPermission returns true. Otherwise the callback
        // handles the outcome of the storage permission request and opens the picker only if it
        // was granted.
        chatBackground.setOnClickListener(v -> {
            if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE,true, (permissions, granted) -> {
                if (granted) {
                    openScreenChooseBackground();
                }
            })) {
                openScreenChooseBackground();
            }
        });

        if (Constants.IS_PERSONAL_MESSAGES_ENABLED) {
            chatPersonal.setVisibility(View.VISIBLE);
            chatPersonal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a conversation with the user's own profile key. Tapping does nothing
                    // if the profile is not loaded yet.
                    Profile myProfile = Engine.getInstance().getZangiProfileService().getMyProfile();
                    if (myProfile == null) {
                        return;
                    }
                    startConversation(myProfile.getKey(), false);
                    // Closes the hosting settings activity only when it is a BaseFragmentActivity,
                    // leaving the opened conversation in front.
                    if (getActivity() instanceof BaseFragmentActivity) {
                        getActivity().finish();
                    }
                }
            });
        } else {
            chatPersonal.setVisibility(View.GONE);
        }

        SoundVibrateHelperUtils.getSettings(Constants.QUICK_CHAT_ENABLE, false);

        switchAutoSave.setChecked(ZangiEngine.getInstance().getConfigurationService().getBoolean("AUSTOSAVE_SETTINGS",true));
        switchLeft.setChecked(OrientationManager.INSTANCE.isLeftHande());
        // The stored setting takes priority; the configuration value is only the default used when
        // nothing is stored.
        showChatDialog.setChecked(getStorageService().getBooleanSetting(Constants.QUICK_CHAT_ENABLE, getConfigurationService().getBoolean(Constants.QUICK_CHAT_ENABLE,false)));
        switchChatSoundCheckBox.setChecked(getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", getConfigurationService().getBoolean("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND",false)));

        RelativeLayout gifsAutoPlay = (RelativeLayout) view.findViewById(R.id.gifs_autoPlay);
        checkBoxForGifs = (SwitchCompat) view.findViewById(R.id.check_box_for_gifs);

        if (Constants.IS_GIF_ENABLED) {
            gifsAutoPlay.setVisibility(View.VISIBLE);
            // The editor and the reader both point to the same "GIF_SHARED_PREFERENCES_KEY" file.
            // Autoplay defaults to true when no value is stored.
            sharedPreferencesEditor = getActivity().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
            gifSharedPreferences = getActivity().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            checkBoxForGifs.setChecked(gifSharedPreferences.getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true));
            // By the time this click listener runs, the switch has already toggled itself, so
            // isChecked() returns the new state to persist.
            checkBoxForGifs.setOnClickListener(v -> autoPlayGif(checkBoxForGifs.isChecked()));
        } else {
            gifsAutoPlay.setVisibility(View.GONE);
        }

        // setChecked here also fires the checked-change listener attached at the end of
        // onCreateView, so the value is written once through SoundVibrateHelperUtils and again
        // through the storage service. sendUserStatus runs after both states.
        chatQuickDialog.setOnClickListener(v -> {
            if (showChatDialog.isChecked()) {
                showChatDialog.setChecked(false);
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(false));
                Engine.getInstance().getMessagingService().sendUserStatus();
            } else {
                showChatDialog.setChecked(true);
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(true));
                Engine.getInstance().getMessagingService().sendUserStatus();
            }
        });


        // Tapping the row flips the switch. That flip also triggers the switch's own listener,
        // which calls setLeftHande with the same value.
        switchLeftRight.setOnClickListener(v -> {
            if (switchLeft.isChecked()) {
                switchLeft.setChecked(false);
                OrientationManager.INSTANCE.setLeftHande(false);
            } else {
                switchLeft.setChecked(true);
                OrientationManager.INSTANCE.setLeftHande(true);
            }
        });

        autolaySaveToGallery.setOnClickListener(v -> {
            if (switchAutoSave.isChecked()) {
                switchAutoSave.setChecked(false);
                ZangiEngine.getInstance().getConfigurationService().putBoolean("AUSTOSAVE_SETTINGS",false);
            } else {
                switchAutoSave.setChecked(true);
                ZangiEngine.getInstance().getConfigurationService().putBoolean("AUSTOSAVE_SETTINGS",true);
            }
        });

        chatInAppsounds.setOnClickListener(v -> {
            if (switchChatSoundCheckBox.isChecked()) {
                switchChatSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", String.valueOf(false));
            } else {
                switchChatSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", String.valueOf(true));
            }
        });

        if (Constants.IS_GIF_ENABLED) {
            gifsAutoPlay.setOnClickListener(v -> {
                if (checkBoxForGifs.isChecked()) {
                    // Passes the opposite of the current state. For example, checked true leads to
                    // autoPlayGif(false), which unchecks the switch and stores false.
                    autoPlayGif(Boolean.FALSE);
                } else {
                    autoPlayGif(Boolean.TRUE);
                }
            });
        }

        // These listeners are attached only after every setChecked call above, so loading the
        // initial values does not store them again. From here on, a toggle from either the switch
        // or its row saves the value.
        switchChatSoundCheckBox.setOnCheckedChangeListener((compoundButton, b) -> SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", String.valueOf(b)));
        showChatDialog.setOnCheckedChangeListener((compoundButton, b) -> getStorageService().setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(b)));
        switchLeft.setOnCheckedChangeListener((compoundButton, b) -> OrientationManager.INSTANCE.setLeftHande(b));
        switchAutoSave.setOnCheckedChangeListener((compoundButton, b) -> ZangiEngine.getInstance().getConfigurationService().putBoolean("AUSTOSAVE_SETTINGS",b));
        return view;
    }
}
