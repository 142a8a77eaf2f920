/*
 * Builds the notification settings screen: a set of switches and rows that read stored preferences
 * when the view is created and write each change back through SoundVibrateHelperUtils. Each switch
 * has two ways in: tapping its row flips it via a click listener, and the switch's own
 * checked-change listener persists the value. For message, group and call sound or vibrate
 * changes, that listener also raises a per-category flag in the private "NOTIFICATION"
 * SharedPreferences. Three sound rows open a two-choice dialog that stores a boolean where true
 * means the phone's default sound. A reset row restores defaults after confirmation.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils;
import com.zalrebex.project.items.MultiStringListItem;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProtectedAppHandler;
import com.zalrebex.project.utils.ProtectedAppHandlerKt;
import com.zalrebex.project.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Initial switch values come from BaseScreen's static storage and configuration services; every
 * view field below is assigned in onCreateView and must not be touched before it runs.
 */
public class NotificationSettingsFragment extends BaseScreen {

    /**
     * Cached sound-type choices, where true means the phone default sound and false means the
     * app's own sound. They are refreshed by the checkXRingType methods, the choice dialogs and
     * reset, and are passed to chooseSelectedItem when a sound row is tapped.
     */
    private boolean isActiveCallRingType = true;
    private boolean isActiveGroupRingType;
    private boolean isActiveMessageRingType;

    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();
    private boolean dontAskChecked = false;
    /**
     * Copied from a build constant; if false, the join-notification row is hidden and its switch
     * never gets a listener.
     */
    private boolean isNotifyJoins = Constants.IS_NOTIFY_WHO_JOINS;

    /**
     * Each switch mirrors one boolean setting; the matching row's click listener and the switch's
     * checked-change listener both write that same setting.
     */
    private SwitchCompat showPreviewsCheckBox;
    private SwitchCompat callInappSoundCheckBox;
    private SwitchCompat callInappVibrateCheckBox;
    private SwitchCompat chatInappSoundCheckBox;
    private SwitchCompat messageInappSoundCheckBox;
    private SwitchCompat messageInappVibrateCheckBox;
    private SwitchCompat groupInappSoundCheckBox;
    private SwitchCompat groupInappVibrateCheckBox;
    private SwitchCompat joinNotifyCheckBox;
    /**
     * Labels showing the chosen sound type for messages, groups and calls; they read either the
     * phone-default text or the app-sound text.
     */
    private TextView choosenMessageSoundText;
    private TextView choosenGroupSoundText;
    private TextView choosenCallSoundText;
    private SwitchCompat showQuickChatCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        View inflatedView = inflater.inflate(R.layout.notification_settings_layout, container, false);
        ((RelativeLayout) inflatedView.findViewById(R.id.show_preview_layout)).setOnClickListener(showPreviewClickListener);
        showPreviewsCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_show_preview_status);
        // The stored value is applied before the listener is attached, so loading the screen does
        // not write the setting back or raise any change flag.
        showPreviewsCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW", true));
        showPreviewsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW", String.valueOf(isChecked));
                // Keeps the rule that quick chat needs previews: turning previews off also turns
                // quick chat off. The setChecked call fires quickChatCheckBoxCheckedChanged with
                // false, which does not touch previews again, so the two listeners cannot loop.
                if (!isChecked) {
                    showQuickChatCheckBox.setChecked(isChecked);
                    SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
                }
            }
        });

        ((RelativeLayout) inflatedView.findViewById(R.id.message_inapp_sound_layout)).setOnClickListener(messageInAppSoundClickListener);
        chatInappSoundCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_chat_in_app_sounds);
        chatInappSoundCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", true));
        chatInappSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", String.valueOf(isChecked));
            }
        });

        ((RelativeLayout) inflatedView.findViewById(R.id.chat_in_app_sounds)).setOnClickListener(chatInAppSoundClickListener);

        messageInappSoundCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_message_inapp_sound_status);
        messageInappSoundCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND", true));
        messageInappSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Raises the message change flag before storing the new value; the same pattern is
                // used for the group and call switches below with their own flags.
                saveSmsSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });

        ((RelativeLayout) inflatedView.findViewById(R.id.message_inapp_vibrate_layout)).setOnClickListener(messageInAppVibrateClickListener);

        messageInappVibrateCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageInappVibrateCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.MESSAGE_VIBRATE", true));
        messageInappVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSmsSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });

        ((RelativeLayout) inflatedView.findViewById(R.id.message_sound_layout)).setOnClickListener(messageSoundClickListener);
        // Only the label is kept; the message sound row opens a choice dialog instead of toggling
        // a switch.
        choosenMessageSoundText = (TextView) inflatedView.findViewById(R.id.choosen_message_sound_text);

        ((RelativeLayout) inflatedView.findViewById(R.id.group_inapp_sound_layout)).setOnClickListener(groupInAppSoundClickListener);
        groupInappSoundCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_group_inapp_sound_status);
        groupInappSoundCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND", true));
        groupInappSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveGroupSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND", String.valueOf(isChecked));
            }
        });

        ((RelativeLayout) inflatedView.findViewById(R.id.group_inapp_vibrate_layout)).setOnClickListener(groupInAppVibrateClickListener);

        groupInappVibrateCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupInappVibrateCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.GROUP_VIBRATE", true));
        groupInappVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveGroupSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });

        ((RelativeLayout) inflatedView.findViewById(R.id.group_sound_layout)).setOnClickListener(groupSoundClickListener);
        choosenGroupSoundText = (TextView) inflatedView.findViewById(R.id.choosen_groupsound_text);
        ((RelativeLayout) inflatedView.findViewById(R.id.call_inapp_sound_layout)).setOnClickListener(callInAppSoundClickListener);
        callInappSoundCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_call_inapp_sound_status);
        callInappSoundCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.CALL_SOUND", true));
        callInappSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveCallInAppSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND", String.valueOf(isChecked));
            }
        });

        ((RelativeLayout) inflatedView.findViewById(R.id.call_inapp_vibrate_layout)).setOnClickListener(callInAppVibrateClickListener);
        callInappVibrateCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callInappVibrateCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.CALL_VIBRATE", true));
        callInappVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveCallInAppSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });

        ((RelativeLayout) inflatedView.findViewById(R.id.call_sound_layout)).setOnClickListener(callSoundClickListener);
        choosenCallSoundText = (TextView) inflatedView.findViewById(R.id.choosen_callsound_text);

        ((RelativeLayout) inflatedView.findViewById(R.id.show_quick_chat_dialog)).setOnClickListener(quickChatClickListener);
        showQuickChatCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_quick_dialog);
        // The stored quick-chat value wins; if none is stored, the configuration value is used,
        // and if that is also missing the default is false.
        showQuickChatCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting(Constants.QUICK_CHAT_ENABLE, BaseScreen.getConfigurationService().getBoolean(Constants.QUICK_CHAT_ENABLE, false)));
        showQuickChatCheckBox.setOnCheckedChangeListener(quickChatCheckBoxCheckedChanged);
        RelativeLayout showNotification = (RelativeLayout) inflatedView.findViewById(R.id.show_join_notification);
        joinNotifyCheckBox = (SwitchCompat) inflatedView.findViewById(R.id.check_box_join_notification);
        TextView joinNotificationText = (TextView) inflatedView.findViewById(R.id.juin_notification_textview);
        UIUtils.setUITextDirection(joinNotificationText);
        // When join notifications are enabled in the build, the stored value defaults to true,
        // which is the same constant that made the row visible.
        if (isNotifyJoins){
            showNotification.setVisibility(View.VISIBLE);
            joinNotifyCheckBox.setChecked(BaseScreen.getStorageService().getBooleanSetting(Constants.JOIN_PUSH, isNotifyJoins));
            showNotification.setOnClickListener(joinNotificationClickListener);
            joinNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // Each change stores the value locally and then sends it to the server in the
                    // background.
                    showJoinPush(isChecked);
                }
            });
        }else {
            showNotification.setVisibility(View.GONE);
        }
        ((RelativeLayout) inflatedView.findViewById(R.id.reset_notification_layout)).setOnClickListener(resetClickListener);

        // These must run after the three label views are found, since each one writes its label
        // from the stored sound type.
        checkCallRingType();
        checkMessageRingType();
        checkGroupRingType();

        // Passes the host activity to the ProtectedAppHandler helpers; whether anything is shown
        // is decided inside those helpers.
        ProtectedAppHandler.Companion.getInstance().showAutostartOption(getActivity());

        ProtectedAppHandlerKt.showXiaomiPermissionDialog(getActivity());

        return inflatedView;
    }

    /**
     * Reads the call sound type, defaulting to true (phone default) when unset, caches it, and
     * sets the call label to match. This one reads through SoundVibrateHelperUtils, while the
     * group and message versions read the storage service directly.
     */
    private void checkCallRingType() {
        isActiveCallRingType = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE", true);
        if (isActiveCallRingType) {
            choosenCallSoundText.setText(getString(R.string.phone_default_text));
        } else {
            choosenCallSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Same as the call version for groups: an unset value counts as the phone default.
     */
    private void checkGroupRingType() {
        isActiveGroupRingType = ZangiEngine.getInstance().getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE", true);
        if (isActiveGroupRingType) {
            choosenGroupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            choosenGroupSoundText.setText(getString(R.string.titel_zangi));

        }
    }

    /**
     * Same as the call version for messages: an unset value counts as the phone default.
     */
    private void checkMessageRingType() {
        isActiveMessageRingType = ZangiEngine.getInstance().getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE", true);
        if (isActiveMessageRingType) {
            choosenMessageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            choosenMessageSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Builds a two-item list marking which option is current, then opens the dialog for the
     * category named by callType; value is the string resource used as the dialog title. The
     * dialogs work out their preselected row from storage themselves, not from this list. A
     * callType that matches none of the three keys opens nothing.
     */
    private void chooseSelectedItem(boolean isCheck, int value, String callType) {
        String zangiSoundName = getString(R.string.zangi_sound_text);
        String phoneSoundName = getString(R.string.phone_default_sound_text);
        final List<MultiStringListItem> result = new ArrayList<>();
        // For example, isCheck true (phone default current) gives [app sound: false, phone
        // default: true].
        if (isCheck) {
            result.add(new MultiStringListItem(zangiSoundName, false));
            result.add(new MultiStringListItem(phoneSoundName, true));
        } else {
            result.add(new MultiStringListItem(zangiSoundName, true));
            result.add(new MultiStringListItem(phoneSoundName, false));
        }

        // Switching on a String compares with equals, so callers must pass exactly one of the
        // three sound-type keys.
        switch (callType) {
            case "com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE":
                showAlertCall(result, value);
                break;

            case "com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE":
                showAlertGroup(result, value);
                break;

            case "com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE":
                showAlertMessage(result, value);
                break;
        }
    }

    /**
     * Restores defaults. Every switch is set on, except quick chat, which is set off. Message and
     * group sounds go to the app's own sound, and the call sound goes to the phone default. Each
     * setChecked that actually changes a switch also fires that switch's listener, which stores
     * the same value again and raises the matching change flag.
     */
    private void resetFunctionality() {
        chatInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", String.valueOf(true));
        showPreviewsCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW", String.valueOf(true));
        messageInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND", String.valueOf(true));
        messageInappVibrateCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_VIBRATE", String.valueOf(true));
        // Sound types have no switch, so the stored value, cached flag and label are all updated
        // by hand here.
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE", String.valueOf(false));
        isActiveMessageRingType = false;
        choosenMessageSoundText.setText(R.string.titel_zangi);
        groupInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND", String.valueOf(true));
        groupInappVibrateCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_VIBRATE", String.valueOf(true));
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE", String.valueOf(false));
        isActiveGroupRingType = false;
        choosenGroupSoundText.setText(R.string.titel_zangi);
        callInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND", String.valueOf(true));
        callInappVibrateCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_VIBRATE", String.valueOf(true));
        // Unlike messages and groups, the call sound type resets to true, the phone default.
        SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE", String.valueOf(true));
        isActiveCallRingType = true;
        choosenCallSoundText.setText(R.string.phone_default_text);

        // Setting quick chat off fires its listener only if the switch was on. The explicit store
        // that follows covers the case where it was already off.
        showQuickChatCheckBox.setChecked(false);

        SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(false));
        // Tells the messaging service the user's status after the quick-chat setting has changed.
        Engine.getInstance().getMessagingService().sendUserStatus();
        // If the join listener is registered and the switch was off, this setChecked already
        // triggers showJoinPush(true), so the request may go out twice. The explicit call still
        // runs when the row is hidden and has no listener.
        joinNotifyCheckBox.setChecked(true);

        showJoinPush(true);
    }

    /**
     * Raises a flag meaning call sound or vibrate settings were changed on this screen. Only true
     * is ever written here; clearing it happens elsewhere.
     */
    private void saveCallInAppSoundAndVibrateChange() {
        Context context = getContext();
        // Throws NullPointerException if the fragment is no longer attached to a context.
        Objects.requireNonNull(context);
        SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit();
        sharedPreferences.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        // apply() writes asynchronously, so the in-memory preferences update at once but the disk
        // write may finish later.
        sharedPreferences.apply();
    }

    private void saveGroupSoundAndVibrateChange() {
        Context context = getContext();
        Objects.requireNonNull(context);
        SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit();
        sharedPreferences.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        sharedPreferences.apply();
    }

    private void saveSmsSoundAndVibrateChange() {
        Context context = getContext();
        Objects.requireNonNull(context);
        SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit();
        sharedPreferences.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        sharedPreferences.apply();
    }

    /**
     * Shows a single-choice dialog where row 0 is the app's own sound (stored false) and row 1 is
     * the phone default (stored true). The result list is not read here. Picking a row stores the
     * type, updates the cached flag and label, and closes the dialog.
     */
    private void showAlertCall(final List<MultiStringListItem> result, int titel) {
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());

        builder.setTitle(titel);
        builder.setCancelable(true);


        CharSequence[] charSequence = {getString(R.string.titel_zangi), getString(R.string.phone_default_text)};

        // Turns the stored boolean into a row index: a stored true, or no value at all, preselects
        // row 1 (phone default).
        int whichone = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE", true) ? 1 : 0;
        // Picking the already-selected row still rewrites the same value and dismisses the dialog.
        builder.setSingleChoiceItems(charSequence, whichone, (dialog, which) -> {
            if (which == 0) {
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE", String.valueOf(false));
                isActiveCallRingType = false;
                choosenCallSoundText.setText(getString(R.string.titel_zangi));
            } else {
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE", String.valueOf(true));
                isActiveCallRingType = true;
                choosenCallSoundText.setText(getString(R.string.phone_default_text));
            }
            // Closing the dialog on the first tap means the choice takes effect without an OK
            // button.
            dialog.dismiss();
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Sets the dialog window width from the shared alert size while keeping its height wrapped
        // to the content.
        int width = AlertDialogUtils.getAlertSize();
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Group version of the sound-type dialog, with the same row mapping. It also raises the group
     * change flag on every pick, which the call dialog does not do.
     */
    private void showAlertGroup(final List<MultiStringListItem> result, int titel) {
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());

        builder.setTitle(titel);
        builder.setCancelable(true);

        CharSequence[] charSequence = {getString(R.string.titel_zangi), getString(R.string.phone_default_text)};

        int whichone = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE", true) ? 1 : 0;

        builder.setSingleChoiceItems(charSequence, whichone, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    // The flag is raised whichever row is picked, even when the choice is
                    // unchanged.
                    saveGroupSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE", String.valueOf(false));
                    isActiveGroupRingType = false;
                    choosenGroupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    saveGroupSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE", String.valueOf(true));
                    isActiveGroupRingType = true;
                    choosenGroupSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Message version of the sound-type dialog, with the same row mapping. It raises the message
     * (SMS) change flag on every pick and sizes the window like the call dialog.
     */
    private void showAlertMessage(final List<MultiStringListItem> result, int titel) {
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());

        builder.setTitle(titel);
        builder.setCancelable(true);

        CharSequence[] charSequence = {getString(R.string.titel_zangi), getString(R.string.phone_default_text)};

        int whichone = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE", true) ? 1 : 0;
        builder.setSingleChoiceItems(charSequence, whichone, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    saveSmsSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE", String.valueOf(false));

                    isActiveMessageRingType = false;
                    choosenMessageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    saveSmsSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE", String.valueOf(true));

                    isActiveMessageRingType = true;
                    choosenMessageSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        int width = AlertDialogUtils.getAlertSize();

        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stores the join-notification choice first, so the local value holds even if the network call
     * fails.
     */
    private void showJoinPush(final boolean isChecked) {
        SoundVibrateHelperUtils.setSettings(Constants.JOIN_PUSH, String.valueOf(isChecked));
        // Sends the setting off the main thread on the application's shared executor. The value is
        // captured as a final local so the background task sees the same value that was stored.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ZangiHTTPServices.getInstance().setJoinSettings(isChecked);
                } catch (Exception e) {
                    // Failures are only logged. Nothing is retried, and the local setting is not
                    // rolled back.
                    Log.e(TAG, "Error" + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * Row tap for previews: flips the switch and stores the new value. The flip also fires the
     * switch's listener, which stores it again and, when turning off, also turns quick chat off.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The same read-flip-store pattern is used by every toggle row below. Since each
            // switch's change listener also runs, some settings are written twice and change flags
            // are raised in the process.
            if (showPreviewsCheckBox.isChecked()) {
                showPreviewsCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewsCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };
    View.OnClickListener messageInAppSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (messageInappSoundCheckBox.isChecked()) {
                messageInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };
    View.OnClickListener chatInAppSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (chatInappSoundCheckBox.isChecked()) {
                chatInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", String.valueOf(false));
            } else {
                chatInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", String.valueOf(true));
            }
        }
    };
    View.OnClickListener messageInAppVibrateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (messageInappVibrateCheckBox.isChecked()) {
                messageInappVibrateCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageInappVibrateCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };
    /**
     * Opens the message sound dialog, passing the cached type and the message-sound title; the
     * cache must be current, which the check methods, dialogs and reset make sure of.
     */
    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            chooseSelectedItem(isActiveMessageRingType, R.string.message_sound_text, "com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE");
        }
    };
    View.OnClickListener groupInAppSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (groupInappSoundCheckBox.isChecked()) {
                groupInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND", String.valueOf(false));
            } else {
                groupInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND", String.valueOf(true));
            }
        }
    };
    View.OnClickListener groupInAppVibrateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (groupInappVibrateCheckBox.isChecked()) {
                groupInappVibrateCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupInappVibrateCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };
    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            chooseSelectedItem(isActiveGroupRingType, R.string.group_sound_text, "com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE");
        }
    };
    View.OnClickListener callInAppSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (callInappSoundCheckBox.isChecked()) {
                callInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND", String.valueOf(false));
            } else {
                callInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND", String.valueOf(true));
            }
        }
    };
    View.OnClickListener callInAppVibrateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (callInappVibrateCheckBox.isChecked()) {
                callInappVibrateCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_VIBRATE", String.valueOf(false));
            } else {
                callInappVibrateCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.voltamovement.org.voltasecurecommunications.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };
    View.OnClickListener callSoundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            chooseSelectedItem(isActiveCallRingType, R.string.call_sound_text, "com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE");
        }
    };
    /**
     * Row tap for quick chat: flips the switch, stores the value and sends the user status. The
     * switch's own listener does not send status, so only a row tap or a reset publishes it.
     */
    View.OnClickListener quickChatClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (showQuickChatCheckBox.isChecked()) {
                showQuickChatCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(false));
                Engine.getInstance().getMessagingService().sendUserStatus();
            } else {
                showQuickChatCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(true));
                Engine.getInstance().getMessagingService().sendUserStatus();
            }
        }
    };

    /**
     * Row tap for join notifications. The flip fires the switch listener, which also calls
     * showJoinPush, so each tap sends the same value twice.
     */
    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (joinNotifyCheckBox.isChecked()){
                joinNotifyCheckBox.setChecked(false);
                showJoinPush(false);
            }else {
                joinNotifyCheckBox.setChecked(true);
                showJoinPush(true);
            }
        }
    };

    /**
     * Checked-change listener for the quick-chat switch, shared by direct toggles, row taps, reset
     * and the previews listener.
     */
    SwitchCompat.OnCheckedChangeListener quickChatCheckBoxCheckedChanged = new SwitchCompat.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning quick chat on forces previews on. That fires the previews listener with
            // true, which does not touch quick chat, so there is no loop.
            if (isChecked) {
                showPreviewsCheckBox.setChecked(isChecked);
            }
            // Quick chat changes raise the message change flag, both when turning on and when
            // turning off.
            saveSmsSoundAndVibrateChange();
            SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
        }
    };

    /**
     * Asks for confirmation before resetting. The string resources give the title, message and the
     * reset and cancel buttons, and the last argument is passed through to the helper.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AlertDialogUtils.showAlertWithMessage(getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text, R.string.reset_button_text, R.string.cancel, positiveClickListener, negativeClickListener, true);
        }
    };
    /**
     * Cancel does nothing here, so a cancelled reset leaves every setting untouched.
     */
    DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    /**
     * Runs the reset only after the user confirms.
     */
    DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetFunctionality();
        }
    };
}
