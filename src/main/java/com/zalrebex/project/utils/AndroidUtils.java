package com.zalrebex.project.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.zalrebex.project.R;

/**
 * Device-level prompts.
 */
public class AndroidUtils {

    /** Tells that the storage is full and offers the device's storage settings. */
    public static void showMemoryFullAlert(Activity activity) {
        if (activity == null) {
            return;
        }
        AlertDialogUtils.showAlertWithMessage(activity, R.string.titel_zangi, R.string.full_memory_text, R.string.close,
                R.string.storage_settings_text, null,
                (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)), true);
    }
}
