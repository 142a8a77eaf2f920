/*
 * Privacy settings screen that binds three switches to the stored boolean settings SHOW_TYPING,
 * SHOW_SEEN and SHOW_ONLINE_STATUS, and opens either the block list or an account-deletion
 * confirmation. onCreateView reads each stored value into its switch, falling back to a
 * configuration value or to true when nothing is stored. It then wires both the row taps and the
 * switches to write the new state back as text. Changing the online status also calls
 * sendUserStatus() on the messaging service, and changing SHOW_SEEN calls ressetSeenOnBool() on
 * the MessagingService singleton. Deletion goes through a non-cancelable dialog whose confirm path
 * ends in hangUpCallWhenSignOut().
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.services.impl.MessagingService;
import com.zalrebex.project.interfaces.DeleteAccountCallBack;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;

public class PrivacySettingsFragment extends BaseScreen {

    /**
     * The screen id set in the constructor is this value, the class's canonical name.
     */
    private static final String TAG = PrivacySettingsFragment.class.getCanonicalName();
    /**
     * The three switches are assigned in onCreateView and stay null until then; the listeners
     * reach them through PrivacySettingsFragment.this.
     */
    private SwitchCompat showSeen;
    private SwitchCompat showTyping;
    private SwitchCompat showOnLineStatus;

    public PrivacySettingsFragment() {
        super();
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.MORE_T);
    }

    /**
     * Builds, shows and registers the deletion confirmation. Because setCancelable(false) is set,
     * a back press or an outside tap does not close the dialog; only its two buttons do. Confirm
     * passes true to ProjectUtils.deleteUserData along with a callback, and that callback runs
     * hangUpCallWhenSignOut(). Both button labels are upper-cased with the default locale when the
     * dialog is built.
     */
    private void showDeleteAccountDialog() {
        AlertDialog.Builder alertDialog = AlertDialogUtils.getAlertDialog(getContext());

        alertDialog.setTitle(R.string.are_you_sure);
        alertDialog.setMessage(R.string.delete_account_alert_msg).setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(), (dialog, which) ->
                        ProjectUtils.deleteUserData(getActivity(), true, new DeleteAccountCallBack() {
                            @Override
                            public void onDeleteAccount() {
                                hangUpCallWhenSignOut();
                            }
                        }))
                .setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), (dialog, which) ->
                        dialog.cancel());

        AlertDialog dialog = alertDialog.create();

        dialog.show();

        // The window is read after show(); it gets the width from AlertDialogUtils.getAlertSize()
        // and a height that wraps its content.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT);

        // The dialog is registered as AlertDialogUtils' current dialog only after it is shown and
        // sized.
        AlertDialogUtils.setCurrentDialog(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privicy_settings_fragment, container, false);

        RelativeLayout onLineStatusLayout = (RelativeLayout) view.findViewById(R.id.on_line_status);

        RelativeLayout typingLayout = (RelativeLayout) view.findViewById(R.id.typing_layout);
        RelativeLayout seenLayout = (RelativeLayout) view.findViewById(R.id.seen_layout);

        showTyping = (SwitchCompat) view.findViewById(R.id.check_box_typing);
        showSeen = (SwitchCompat) view.findViewById(R.id.check_box_seen);

        // A stored SHOW_TYPING value wins. If none is stored, the configuration value is used, and
        // true is used when the configuration has none either.
        boolean showTypingOption = getStorageService().getBooleanSetting("SHOW_TYPING", getConfigurationService().getBoolean("SHOW_TYPING", true));
        showTyping.setChecked(showTypingOption);
        // SHOW_SEEN has no configuration fallback, so while nothing is stored the switch starts
        // checked.
        boolean showSeenOption = getStorageService().getBooleanSetting("SHOW_SEEN", true);
        showSeen.setChecked(showSeenOption);

        // Tapping anywhere on the row inverts the switch's current state and stores the result, so
        // the row acts like the switch itself.
        typingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrivacySettingsFragment.this.showTyping.isChecked()) {
                    PrivacySettingsFragment.this.showTyping.setChecked(false);
                    // Settings are written as the text "true" or "false" produced by
                    // String.valueOf.
                    getStorageService().setSettings("SHOW_TYPING", String.valueOf(false));
                } else {
                    PrivacySettingsFragment.this.showTyping.setChecked(true);
                    getStorageService().setSettings("SHOW_TYPING", String.valueOf(true));
                }
            }
        });

        seenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrivacySettingsFragment.this.showSeen.isChecked()) {
                    PrivacySettingsFragment.this.showSeen.setChecked(false);
                    getStorageService().setSettings("SHOW_SEEN", String.valueOf(false));
                } else {
                    PrivacySettingsFragment.this.showSeen.setChecked(true);
                    getStorageService().setSettings("SHOW_SEEN", String.valueOf(true));
                }
            }
        });

        showTyping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getStorageService().setSettings("SHOW_TYPING", String.valueOf(isChecked));
            }
        });

        showSeen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getStorageService().setSettings("SHOW_SEEN", String.valueOf(isChecked));
            }
        });


        RelativeLayout blockListLayout = (RelativeLayout) view.findViewById(R.id.block_list);
        RelativeLayout deleteAccountLayout = (RelativeLayout) view.findViewById(R.id.delete_account_list);

        showOnLineStatus = (SwitchCompat) view.findViewById(R.id.check_box_on_line_status);

        // Online status uses the same fallback chain as typing: stored value, then configuration,
        // then true.
        boolean showOnLineStatusOption = getStorageService().getBooleanSetting("SHOW_ONLINE_STATUS", getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true));
        showOnLineStatus.setChecked(showOnLineStatusOption);

        // The online-status row tap both inverts and stores the state, and it also tells the
        // messaging service to send the user's status.
        onLineStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrivacySettingsFragment.this.showOnLineStatus.isChecked()) {
                    PrivacySettingsFragment.this.showOnLineStatus.setChecked(false);
                    getStorageService().setSettings("SHOW_ONLINE_STATUS", String.valueOf(false));
                    // sendUserStatus() is called only after the new value has been written.
                    Engine.getInstance().getMessagingService().sendUserStatus();
                } else {
                    PrivacySettingsFragment.this.showOnLineStatus.setChecked(true);
                    getStorageService().setSettings("SHOW_ONLINE_STATUS", String.valueOf(true));
                    Engine.getInstance().getMessagingService().sendUserStatus();
                }
            }
        });

        // This handles direct toggles of the online-status switch: it stores the state, then sends
        // the status.
        showOnLineStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getStorageService().setSettings("SHOW_ONLINE_STATUS", String.valueOf(isChecked));
                Engine.getInstance().getMessagingService().sendUserStatus();
            }
        });

        showTyping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getStorageService().setSettings("SHOW_TYPING", String.valueOf(isChecked));
            }
        });

        // For SHOW_SEEN, the new state is stored first and ressetSeenOnBool() is called on the
        // MessagingService singleton afterwards.
        showSeen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getStorageService().setSettings("SHOW_SEEN", String.valueOf(isChecked));
                MessagingService.INSTANCE.ressetSeenOnBool();
            }
        });

        // Opens BlockListFragment through the screen service.
        blockListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScreenService().showFragment(BlockListFragment.class);
            }
        });

        // The delete row only opens the confirmation; nothing is deleted until its positive button
        // is pressed.
        deleteAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAccountDialog();
            }
        });

        return view;
    }
}
