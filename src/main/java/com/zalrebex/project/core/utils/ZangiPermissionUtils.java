/*
 * Maps request codes to groups of Android runtime permissions, checks whether they are held, and
 * when they are not, shows an explanation dialog, asks the system directly, or opens the app's
 * settings page. A caller's OnPermissionResult is kept in a shared static map keyed by request
 * code. It is called when the dialog's "not now" button is pressed or when
 * onPermissionActivityResult relays the system's answer. Never-ask-again refusals are stored per
 * permission in the engine's configuration service, and that flag turns later prompts toward the
 * settings page.
 */
package com.zalrebex.project.core.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.utils.contactutils.Utils;

import com.zalrebex.project.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;

public class ZangiPermissionUtils {

    /**
     * Log tag used when a result arrives for a request code with no listener registered.
     */
    public static final String TAG = ZangiPermissionUtils.class.getCanonicalName();

    private static final String PERM_STR_FIRST_TIME_DIALOG = "permissions_api23_firsttime_";
    /**
     * Prefix of the configuration key that marks one permission as refused with never-ask-again;
     * for example, the camera key is this prefix followed by android.permission.CAMERA.
     */
    private static final String PERM_STR = "permissions_api23_";

    /**
     * Request codes double as keys in mListeners and as the requestCode given to the system, which
     * hands it back to onPermissionActivityResult, so each must be unique.
     */
    public static final int Z_PERMISSIONS_REQUEST_ALL = 1000;
    public static final int Z_PERMISSIONS_REQUEST_RECORD_AUDIO = 1001;
    public static final int Z_PERMISSIONS_REQUEST_CAMERA = 1002;
    public static final int Z_PERMISSIONS_REQUEST_CALL_STATE = 1003;
    public static final int Z_PERMISSIONS_REQUEST_SMS_STATE = 1004;
    public static final int Z_PERMISSIONS_REQUEST_LOCATION = 1005;
    public static final int Z_PERMISSIONS_REQUEST_CONTACTS = 1006;
    public static final int Z_PERMISSIONS_REQUEST_STORAGE = 1007;

    public static final int Z_PERMISSIONS_REQUEST_CALL_STATE_SMS_STATE = 1008;
    public static final int Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO = 1009;
    public static final int Z_PERMISSIONS_REQUEST_STORAGE_CONTACTS = 1010;
    public static final int Z_PERMISSIONS_REQUEST_STORAGE_CAMERA = 1011;
    public static final int Z_PERMISSIONS_REQUEST_STORAGE_RECORD_AUDIO = 1012;
    public static final int Z_PERMISSIONS_REQUEST_WIFI_STATE_WIFI_STATE = 1013;
    public static final int Z_PERMISSIONS_REQUEST_SEND_SMS = 1014;
    public static final int Z_PERMISSIONS_REQUEST_STORAGE_DELETE_ACCOUNT = 1015;
    public static final int Z_PERMISSIONS_REQUEST_CONTACTS_IN_REGISTRATION = 1016;


    /**
     * Holds at most one pending listener per request code, so a second registration under the same
     * code replaces the first. Every access synchronizes on the map itself, because dialog clicks
     * and permission callbacks both reach it.
     */
    private static final HashMap<Integer, OnPermissionResult> mListeners = new HashMap();

    @FunctionalInterface
    public interface OnPermissionResult {

        /**
         * Each pair holds a permission name and whether it was granted; isSuccess is true when
         * every pair is granted, while the dialog's "not now" button sends an empty list with
         * false.
         */
        void onResult(ArrayList<Pair<String, Boolean>> permissionResult, boolean isSuccess);
    }

    /** Told only when the asked permission was granted. */
    public interface OnActivityResultPermissionListener {
        void onSuccesPermission();
    }

    /**
     * Source-only marker for int parameters that carry one of the request codes above; it declares
     * no members and does no checking itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface PermissionType {}

    /**
     * Returns true for an empty list, because there is no pair to fail.
     */
    private static boolean areAllGranted(ArrayList<Pair<String, Boolean>> permissionResult) {
        for (Pair<String, Boolean> pair : permissionResult) {
            if (!pair.second) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the main application context; showPermissionDialog acts only on an Activity, so any
     * prompt depends on what that context is.
     */
    public static boolean hasPermission(@PermissionType int perm, boolean ask_permission, OnPermissionResult listener) {
        return hasPermission(MainApplication.Companion.getMainContext(), perm, ask_permission, listener);
    }

    /**
     * Registration flow: never shows the explanation dialog, and on a missing permission either
     * requests it from the system or opens settings, so the context must be an Activity for the
     * direct request.
     */
    public static boolean hasPermissionForRegistration(Context context, @PermissionType int perm, ZangiPermissionUtils.OnPermissionResult listener) {
        return hasPermission(context, perm, false, true, listener);
    }

    public static boolean hasPermission(Context context, @PermissionType int perm, boolean ask_permission, ZangiPermissionUtils.OnPermissionResult listener) {
        return hasPermission(context, perm, ask_permission, false, listener);
    }


    /**
     * A null context falls back to the main application context. Below API 23, permissions are
     * granted at install time, so it returns true without storing or calling the listener.
     */
    private static boolean hasPermission(Context context, @PermissionType int perm, boolean ask_permission, boolean registration, OnPermissionResult listener) {
        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }
        // Codes without a case here (ALL, SMS_STATE, CALL_STATE_SMS_STATE, SEND_SMS) leave this
        // array empty, so the check finds nothing missing and returns true.
        String[] permArr = new String[]{};
        switch (perm) {

            case Z_PERMISSIONS_REQUEST_ALL:
                break;
            case Z_PERMISSIONS_REQUEST_RECORD_AUDIO:
                permArr = new String[]{Manifest.permission.RECORD_AUDIO};
                break;
            case Z_PERMISSIONS_REQUEST_CAMERA:
                permArr = new String[]{Manifest.permission.CAMERA};
                break;
            case Z_PERMISSIONS_REQUEST_CALL_STATE:
                permArr = new String[]{Manifest.permission.READ_PHONE_STATE};
                break;
            case Z_PERMISSIONS_REQUEST_LOCATION:
                permArr = new String[]{Manifest.permission.ACCESS_FINE_LOCATION };
                break;
            case Z_PERMISSIONS_REQUEST_CONTACTS_IN_REGISTRATION:
                permArr = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                break;
            case Z_PERMISSIONS_REQUEST_CONTACTS:
                // On Android 10 (Q) and later only READ_CONTACTS is checked; below it, for example
                // on API 28, WRITE_EXTERNAL_STORAGE must also be granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permArr = new String[]{Manifest.permission.READ_CONTACTS};
                } else {
                    permArr = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                break;
            case Z_PERMISSIONS_REQUEST_STORAGE:
            // The delete-account code checks the same storage set but gets its own dialog message.
            case Z_PERMISSIONS_REQUEST_STORAGE_DELETE_ACCOUNT:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permArr = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                } else {
                    permArr = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                break;
            case Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO:
                permArr = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                break;
            case Z_PERMISSIONS_REQUEST_STORAGE_CONTACTS:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permArr = new String[]{Manifest.permission.WRITE_CONTACTS};
                } else {
                    permArr = new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                break;
            case Z_PERMISSIONS_REQUEST_STORAGE_CAMERA:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permArr = new String[]{Manifest.permission.CAMERA};
                } else {
                    permArr = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                break;
            case Z_PERMISSIONS_REQUEST_STORAGE_RECORD_AUDIO:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permArr = new String[]{Manifest.permission.RECORD_AUDIO};
                } else {
                    permArr = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

                }
                break;
            case Z_PERMISSIONS_REQUEST_WIFI_STATE_WIFI_STATE:
                // All of these are normal permissions granted at install, so this check passes
                // without a prompt.
                permArr = new String[]{Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The listener is stored only when a prompt may follow; for a plain check it is never
            // stored or called, and the caller relies on the return value.
            if ((listener != null && ask_permission) || (listener != null && registration)) {
                synchronized (mListeners) {
                    mListeners.put(perm, listener);
                }
            }
            // The returned boolean is only the current state; an answer from a prompt arrives
            // later through the listener.
            return havePermissionFromAPI23(context, permArr, perm, ask_permission, registration);
        } else {
            return true;
        }
    }

    /**
     * ORs the stored flags, with missing keys reading as false; with READ_CONTACTS marked and
     * WRITE_EXTERNAL_STORAGE not, the result is true, so one refusal sends the whole group to
     * settings.
     */
    private static boolean getPermissionDenied(String[] perms) {
        boolean isAlreadyDenied = false;
        for (String perm : perms) {
            isAlreadyDenied |= ZangiEngine.getInstance().getConfigurationService().getBoolean(PERM_STR + perm, false);
        }
        return isAlreadyDenied;
    }

    /**
     * Stops at the first permission not granted. A SecurityException from the check returns false
     * at once, without prompting or touching the listener map.
     */
    private static boolean havePermissionFromAPI23(Context context, final String[] perms, final int reqKey, boolean ask_permission, boolean registration) {

        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }

        boolean haveAllPermission = true;
        for (String permString : perms) {
            try {
                int rv = ContextCompat.checkSelfPermission(context, permString);
                if (rv != PackageManager.PERMISSION_GRANTED) {
                    haveAllPermission = false;
                    break;
                }
            } catch (SecurityException e) {
                return false;
            }
        }
        if (!haveAllPermission) {
            if (ask_permission) {
                // The dialog buttons later choose between the system prompt and the settings page,
                // and the listener stays registered until a result is sent.
                showPermissionDialog(context, null, null, null, reqKey, perms);
            } else {

                if(registration) {
                    // After a never-ask-again refusal the system would not show its prompt, so
                    // settings is opened instead; otherwise the system prompt is requested with
                    // reqKey, which comes back through onPermissionActivityResult.
                    if (getPermissionDenied(perms)) {
                        startAppPermissionActivity(context);
                    } else {
                        ActivityCompat.requestPermissions((Activity) context, perms, reqKey);
                    }
                } else {
                    // Nothing will be asked, so any listener stored earlier under this code is
                    // dropped without being called.
                    synchronized (mListeners) {
                        mListeners.remove(reqKey);
                    }
                }
            }
        } else {
            // Everything is held, so the denied marks are cleared, and a later revocation is
            // prompted normally rather than sent to settings. The listener is dropped without
            // being called.
            setPermissionDenied(perms, false);
            synchronized (mListeners) {
                mListeners.remove(reqKey);
            }
        }
        return haveAllPermission;
    }

    /**
     * Writes one flag per permission, keyed by PERM_STR plus the permission name.
     */
    private static void setPermissionDenied(String[] perms, boolean denied) {
        for (String perm : perms) {
            ZangiEngine.getInstance().getConfigurationService().putBoolean(PERM_STR + perm, denied, true);
        }
    }

    /**
     * Must be forwarded from the activity's permission-result callback. A context that is not an
     * Activity returns early, leaving the listener neither called nor removed.
     */
    public static void onPermissionActivityResult(final Context current, final int reqestCode, final String[] permissions, final int[] grantResults) {
        if ((current == null) || !(current instanceof Activity)) {
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            // After a refusal, a false rationale answer is read as never-ask-again, and the
            // permission is marked so later prompts go to settings. A grant here does not clear
            // the mark; the next successful check does.
            boolean userChoseNeverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale((Activity) current, permissions[i]);
            boolean ok = (grantResults[i] == PackageManager.PERMISSION_GRANTED);

            if (userChoseNeverAskAgain && !ok) {
                setPermissionDenied(new String[]{permissions[i]}, true);
            }
        }
        sendResult(permissions, grantResults, reqestCode);
    }

    private static void sendResult(final String[] permissions, final int[] grantResults, final int reqestCode) {
        sendResult(permissions, grantResults, reqestCode, null);
    }

    /**
     * When grant is not null it overrides every entry; the overload above passes null, so
     * grantResults decide.
     */
    private static void sendResult(final String[] permissions, final int[] grantResults, final int reqestCode, final Boolean grant) {
        ArrayList<Pair<String, Boolean>> res = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {

            String perm = permissions[i];
            boolean ok;

            if (grant != null) {
                ok = grant;
            } else {
                // Each answer comes from the matching index of grantResults; for example, [CAMERA,
                // RECORD_AUDIO] with [GRANTED, DENIED] yields (CAMERA, true), (RECORD_AUDIO,
                // false) and isSuccess false.
                ok = (grantResults != null && grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }

            Pair<String, Boolean> pair = new Pair<>(perm, ok);
            res.add(pair);
        }

        // The listener runs while the map lock is held. An exception from it is printed and
        // swallowed so the entry is still removed, which means each registration fires at most
        // once.
        synchronized (mListeners) {
            if (mListeners.containsKey(reqestCode)) {
                try {
                    mListeners.get(reqestCode).onResult(res, areAllGranted(res));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mListeners.remove(reqestCode);
            } else {
                Log.e(TAG, "didnt registered listener");
            }
        }
    }

    /**
     * Builds a non-cancelable explanation dialog whose title and message come from the switch on
     * reqestCode; codes without a case show only the buttons.
     */
    private static void showPermissionDialog(final Context current, final DialogInterface.OnDismissListener dissmissListener, final DialogInterface.OnCancelListener cancelListener,
                                             final DialogInterface.OnKeyListener keyListener, final int reqestCode, final String[] permissions) {
        if (current == null || !(current instanceof Activity)) {
            return;
        }
        // A finishing Activity cannot host a new dialog, so nothing is shown.
        if (((Activity) current).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(current, R.style.CustomAlertDialog);
        switch (reqestCode) {
            case Z_PERMISSIONS_REQUEST_RECORD_AUDIO:
                builder.setTitle(R.string.permission_microphone_title);
                builder.setMessage(R.string.permission_microphone);
                break;
            case Z_PERMISSIONS_REQUEST_CAMERA:
                builder.setTitle(R.string.permission_camera_title);
                builder.setMessage(R.string.permission_camera);
                break;
            case Z_PERMISSIONS_REQUEST_CALL_STATE:
                builder.setMessage("Zangi needs the call permission");
                break;
            case Z_PERMISSIONS_REQUEST_LOCATION:
                builder.setTitle(R.string.permission_location_title);
                builder.setMessage(R.string.permission_location);
                break;
            case Z_PERMISSIONS_REQUEST_CONTACTS:
            case Z_PERMISSIONS_REQUEST_CONTACTS_IN_REGISTRATION:
                builder.setMessage(R.string.permission_contacts_message);
                break;
            case Z_PERMISSIONS_REQUEST_STORAGE:
                builder.setTitle(R.string.permission_storage_title);
                builder.setMessage(R.string.permission_storage);
                break;
            case Z_PERMISSIONS_REQUEST_CALL_STATE_SMS_STATE:
                builder.setTitle(R.string.permission_call_sms_ask_title);
                builder.setMessage(R.string.permission_call_sms_ask);
                break;
            case Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO:
                builder.setTitle(R.string.permission_camera_microphone_title);
                builder.setMessage(R.string.permission_camera_microphone);
                break;
            case Z_PERMISSIONS_REQUEST_STORAGE_CONTACTS:
                builder.setTitle(R.string.permission_storage_contacts_title);
                builder.setMessage(R.string.permission_storage_contacts);
                break;
            case Z_PERMISSIONS_REQUEST_STORAGE_CAMERA:
                builder.setTitle(R.string.permission_storage_camera_title);
                builder.setMessage(R.string.permission_storage_camera);
                break;
            case Z_PERMISSIONS_REQUEST_STORAGE_RECORD_AUDIO:
                builder.setTitle(R.string.permission_storage_microphone_title);
                builder.setMessage(R.string.permission_storage_microphone);
                break;
            case Z_PERMISSIONS_REQUEST_STORAGE_DELETE_ACCOUNT:
                builder.setTitle(R.string.permission_storage_title);
                builder.setMessage(R.string.permission_storage_delete_account);
                break;
        }
        // If any permission in the group was stored as never-ask-again, the positive button opens
        // settings instead of requesting. That path neither calls nor removes the listener, and
        // the new state only shows on a later check.
        if(getPermissionDenied(permissions)) {
            builder.setPositiveButton(R.string.permission_settings_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startAppPermissionActivity(current);
                }
            });
            // "Not now" reports failure with an empty list, removes the listener, and then closes
            // the dialog.
            builder.setNegativeButton(R.string.permission_not_now_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    synchronized (mListeners) {
                        if (mListeners.containsKey(reqestCode)) {
                            try {
                                mListeners.get(reqestCode).onResult(new ArrayList<>(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mListeners.remove(reqestCode);
                        } else {
                            Log.e(TAG, "didnt registered listener");
                        }
                    }

                    dialog.cancel();
                }
            });
        } else {
            // Continue passes the group to the system prompt under reqestCode, and the answer
            // returns through onPermissionActivityResult and sendResult.
            builder.setPositiveButton(R.string.permission_continue_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (permissions != null) {
                        ActivityCompat.requestPermissions((Activity) current, permissions, reqestCode);
                    }
                }
            });

            builder.setNegativeButton(R.string.permission_not_now_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    synchronized (mListeners) {
                        if (mListeners.containsKey(reqestCode)) {
                            try {
                                mListeners.get(reqestCode).onResult(new ArrayList<>(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mListeners.remove(reqestCode);
                        } else {
                            Log.e(TAG, "didnt registered listener");
                        }
                    }

                    dialog.cancel();
                }
            });
        }

        // Dialogs must be created and shown on the UI thread, so a call from another thread posts
        // the work with runOnUiThread. The finishing check is repeated there because the activity
        // may finish before the post runs.
        if (Thread.currentThread().getId() != current.getMainLooper().getThread().getId()) {
            ((Activity) current).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final AlertDialog dialog = builder.create();
                    if (cancelListener != null) {
                        dialog.setOnCancelListener(cancelListener);
                    }

                    if (keyListener != null) {
                        dialog.setOnKeyListener(keyListener);
                    }

                    if (dissmissListener != null) {
                        dialog.setOnDismissListener(dissmissListener);
                    }

                    // With cancel disabled, back press and outside touches do not dismiss the
                    // dialog, so the user has to choose a button.
                    dialog.setCancelable(false);
                    if (!((Activity) current).isFinishing() && !dialog.isShowing()) {
                        try {
                            // show can throw if the activity's window is already gone; the
                            // exception is ignored, so no dialog appears.
                            dialog.show();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } else {
            AlertDialog dialog = builder.create();
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }

            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }

            if (dissmissListener != null) {
                dialog.setOnDismissListener(dissmissListener);
            }

            // Same setup as the posted branch, except this one also sets the window width
            // afterwards.
            dialog.setCancelable(false);
            if (((Activity) current).isFinishing() || dialog.isShowing()) {
                return;
            }
            dialog.show();
            // The width from Utils.getAlertSize is set once the dialog is shown, with the height
            // wrapping its content.
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(Utils.getAlertSize((Activity) current), WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Opens this app's details page in system settings, where the user can grant permissions by
     * hand. The data URI is "package:" plus the package name, and a null context falls back to the
     * main application context.
     */
    private static void startAppPermissionActivity(Context current) {
        if (current == null) {
            current = MainApplication.Companion.getMainContext();
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package" + ":" + current.getPackageName()));
        // NEW_TASK lets a context that is not an Activity start the settings page; NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep that page out of the back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        current.startActivity(intent);
    }
}
