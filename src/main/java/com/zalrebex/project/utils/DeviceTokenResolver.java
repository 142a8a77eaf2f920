/*
 * Gets a Firebase Cloud Messaging token on a background thread, registers it with the server, and
 * caches the result in the configuration service. checkAndRegisterDeviceToken starts the thread.
 * The thread fetches a token with getNewDeviceToken and, while LoginManager reports auto-login,
 * hands it to saveNewDeviceToken, waiting longer after each failed try. A successful save writes
 * the token, app version code, SDK level and a 24-hour expiry into shared configuration entries.
 * getExistingDeviceToken and isRegistrationExpired read those entries back and treat a version
 * change or a passed expiry as no token.
 */
package com.zalrebex.project.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.zalrebex.project.Engine;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.managers.DeviceManager;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.IZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiConfigurationEntry;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.managers.LoginManager;
import com.zalrebex.project.screens.BaseScreen;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class DeviceTokenResolver {
    private static final String TAG = DeviceTokenResolver.class.getName();

    public DeviceTokenResolver() {
    }

    public static void checkAndRegisterDeviceToken(final Context context) {

        try {
            // The Play services check runs only below Android M and only logs; registration goes
            // ahead either way.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (status != ConnectionResult.SUCCESS) {
                    Log.e(TAG, "GOOGLE PLAY SERVICES CONNECTION FAILURE");
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "GOOGLE PLAY SERVICES CONNECTION FAILURE " + exception.getMessage());
        }

        Thread registerGCMThread = new Thread("FCM Register Push") {
            // Each wait lasts retryDelay times repeatTimes: 10 s, 20 s, up to 100 s on the tenth
            // pass, about 9 minutes in all if nothing succeeds.
            long retryDelay = 10000;
            int repeatTimes = 0;

            @Override
            public void run() {
                // A null first fetch is retried at once, before any waiting.
                String regId = getNewDeviceToken();
                if (regId == null) {
                    regId = getNewDeviceToken();
                }

                ServiceResult<String> result = null;
                Log.i(TAG, "FCM Register Push Thread start");
                // At most ten passes, and only a successful save skips the wait. Without a token a
                // pass just fetches again. With a token but auto-login off it only waits. A failed
                // save fetches a fresh token for the next pass.
                for (int i = 0; i < 10; i++) {
                    // Read on every pass, so a change to the auto-login flag during a wait takes
                    // effect on the next attempt.
                    boolean isAutoLogin = LoginManager.INSTANCE.getAutoLogin();
                    repeatTimes++;
                    if (regId != null) {
                        if (isAutoLogin) {
                            result = saveNewDeviceToken(context, regId);
                            if (result != null && result.isOk()) {
                                Log.i(TAG, "FCM device ID Successfully registered");
                                break;
                            } else {
                                regId = getNewDeviceToken();
                                Log.i(TAG, "FCM device ID NOT registered!!!!!");
                            }
                        }
                    } else {
                        regId = getNewDeviceToken();
                    }
                    // wait needs this Thread's monitor; an interrupt is printed and the loop moves
                    // on to the next pass.
                    synchronized (this) {
                        try {
                            wait(retryDelay * repeatTimes);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.i(TAG, "FCM Register Push Thread stop");
            }
        };

        // Start registering push thread
        registerGCMThread.start();
    }

    /**
     * 86,400,000 ms (24 hours), which fits in an int; it is the lifetime given to a saved
     * registration.
     */
    public final static long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24;

    /**
     * Returns null when the call throws or yields no token; the value is logged either way.
     */
    private static String getNewDeviceToken() {
        String regId = null;
        try {
            regId = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception exception) {
            Log.e(TAG, "FCM.getToken failed\n" + exception.getMessage());
        }
        Log.i(TAG, "Device registered, reg ID from FCM=" + regId);
        return regId;
    }

    /**
     * Registers the token with the server and, on success, stores it together
     * with the app version, the SDK version and an expiration time.
     *
     * @param context    application's context.
     * @param regId      registration ID
     */
    private static ServiceResult<String> saveNewDeviceToken(Context context, String regId) {

        IZangiConfigurationService configurationService = Engine.getInstance().getConfigurationService();

        int appVersion = getAppVersion(context);

        ServiceResult<String> result = null;

        try {
            Log.i(TAG, "AppHTTPServices.getInstance().registerPushNotification(regId)");
            String udid = BaseScreen.getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null);
            result = ZangiHTTPServices.getInstance().registerPushNotification(regId, ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal()), DeviceManager.INSTANCE.getModelSDKString(), "1.6.9", udid);
        } catch (IOException e) {
            Log.i(TAG, "Unable register GCM ID to App");
        }

        // result stays null on an IOException, and nothing is stored unless the server answers OK,
        // so a failure leaves earlier saved values as they were.
        if (result != null) {
            if (result.isOk()) {
                Log.i(TAG, "GCM Saving regId= on app version " + appVersion);
                configurationService.putString(ZangiConfigurationEntry.PROPERTY_REG_ID, regId, true);

                // -1 means the package lookup failed, and that value is not stored.
                if (appVersion != -1) {
                    configurationService.putInt(ZangiConfigurationEntry.PROPERTY_APP_VERSION, appVersion, true);
                }

                int sdkVersion = Build.VERSION.SDK_INT;
                configurationService.putInt(ZangiConfigurationEntry.PROPERTY_LAST_SDK_VERSION, sdkVersion, true);

                // A wall-clock deadline that isRegistrationExpired later compares with
                // System.currentTimeMillis.
                long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

                Log.i(TAG, "GCM Saved regId=" + configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, null));
                configurationService.putLong(ZangiConfigurationEntry.PROPERTY_ON_SERVER_EXPIRATION_TIME,
                        expirationTime, true);
            }
        }

        return result;
    }


    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the cached token only if it was saved under the current app version code and SDK
     * level and has not expired; otherwise null.
     */
    private static String getExistingDeviceToken(Context context) {
        IZangiConfigurationService configurationService = Engine.getInstance().getConfigurationService();
        String regId = configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, null);

        if (regId == null) {
            Log.i(TAG, "Registration not found.");

        } else {
            int registeredVersion = configurationService.getInt(
                    ZangiConfigurationEntry.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int registeredSdk = configurationService.getInt(ZangiConfigurationEntry.PROPERTY_LAST_SDK_VERSION,
                    Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            // Missing entries default to Integer.MIN_VALUE, which never equals the SDK level, so
            // an incomplete record counts as stale.
            if (registeredVersion != currentVersion || registeredSdk != Build.VERSION.SDK_INT || isRegistrationExpired()) {
                Log.i(TAG, "App version changed or registration expired.");
                regId = null;
            }
        }
        Log.i(TAG, "FCM reg ID from config service=" + regId);
        return regId;
    }

    /**
     * A missing expiry defaults to -1, which is always in the past, so such a token counts as
     * expired.
     */
    private static boolean isRegistrationExpired() {
        long expirationTime = Engine.getInstance().getConfigurationService()
                .getLong(ZangiConfigurationEntry.PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }
}
