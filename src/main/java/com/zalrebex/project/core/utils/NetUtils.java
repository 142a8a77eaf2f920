/*
 * Decides whether low-bandwidth handling applies to the current connection and which NetworkType
 * tier to report for it. Both methods read the same stored low-bandwidth flags and the engine's
 * active network type. A set master flag is consumed on first read: it turns both the Wi-Fi and
 * the cellular flag on and is then cleared, so later calls see only those two flags.
 * getNetworkType reports any connection whose flag is on as 2G. Otherwise it separates Wi-Fi and
 * Ethernet from 2G-class mobile and from other mobile connections.
 */
package com.zalrebex.project.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;

public class NetUtils {
    /**
     * Each constant carries an integer code, returned by getValue, from 0 to 4 in declaration
     * order.
     */
    public enum NetworkType {
        TBINotReachable(0),
        TBIReachableViaWWAN(1),
        TBIReachableViaWiFi(2),
        TBIReachableVia2G(3),
        TBIReachableVia3G(4);

        private int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Returns true when low-bandwidth mode covers the active connection. For example, with the
     * Wi-Fi flag on and the cellular flag off: type 1 gives true, type 0 gives false, and any
     * other type, such as 7, gives false.
     */
    public static boolean isLowDataEnabled() {
        boolean mWiFiEnabled = false;
        boolean mCellularEnabled = false;
        boolean status = ZangiEngine.getInstance().getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false);
        // The master flag is migrated into both per-network flags.
        if (status) {
            mWiFiEnabled = true;
            mCellularEnabled = true;
            ZangiEngine.getInstance().getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, String.valueOf(true));
            ZangiEngine.getInstance().getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, String.valueOf(true));
            // Clearing the master flag means this branch runs at most once per setting of the
            // flag; the per-network flags then keep the state.
            ZangiEngine.getInstance().getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, String.valueOf(false));
        } else {
            mWiFiEnabled = ZangiEngine.getInstance().getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false);
            mCellularEnabled = ZangiEngine.getInstance().getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false);
        }
        // With both flags on, every connection counts, so the network type is not queried.
        if (mWiFiEnabled && mCellularEnabled) {
            return true;
        }
        int type = ZangiEngine.getInstance().getNetworkService().getActiveNetworkType();
        // 0: mobile, 1: Wi-Fi, 9: ethernet
        switch (type) {
            case 0:
                return mCellularEnabled;
            case 1:
            case 9:
                return mWiFiEnabled;
            default:
                return false;
        }
    }

    /**
     * A connection whose low-bandwidth flag is on is reported as TBIReachableVia2G, whatever its
     * real speed.
     */
    public static NetworkType getNetworkType() {
        boolean mWiFiEnabled = false;
        boolean mCellularEnabled = false;
        boolean status = ZangiEngine.getInstance().getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false);
        // This is the same migration as in isLowDataEnabled, so whichever method runs first
        // consumes the master flag.
        if (status) {
            mWiFiEnabled = true;
            mCellularEnabled = true;
            ZangiEngine.getInstance().getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, String.valueOf(true));
            ZangiEngine.getInstance().getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, String.valueOf(true));
            ZangiEngine.getInstance().getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, String.valueOf(false));
        } else {
            mWiFiEnabled = ZangiEngine.getInstance().getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false);
            mCellularEnabled = ZangiEngine.getInstance().getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false);
        }
        int type = ZangiEngine.getInstance().getNetworkService().getActiveNetworkType();
        // 0: mobile, 1: Wi-Fi, 9: ethernet
        switch (type) {
            case 0:
                if (mCellularEnabled) {
                    return NetworkType.TBIReachableVia2G;
                }
                TelephonyManager tm = (TelephonyManager) MainApplication.Companion.getMainContext().getSystemService(Context.TELEPHONY_SERVICE);
                // tm.getNetworkType below is reached only when READ_PHONE_STATE is already
                // granted.
                if (ContextCompat.checkSelfPermission(MainApplication.Companion.getMainContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Without the permission the exact mobile type is unknown, so assume 3G
                    try {
                        // The request works only if the main context is an Activity; otherwise the
                        // cast throws and the exception is swallowed. Either way the request is
                        // asynchronous, so this call still returns 3G.
                        ActivityCompat.requestPermissions((Activity) MainApplication.Companion.getMainContext(),
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                0);
                    } catch (Exception e) {

                    }

                    return NetworkType.TBIReachableVia3G;
                }
                int networkType = tm.getNetworkType();
                // Only EDGE and GPRS map to 2G; every other radio type, including an unknown one,
                // is reported as 3G.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return NetworkType.TBIReachableVia2G;
                    default:
                        return NetworkType.TBIReachableVia3G;
                }
            case 1:
            case 9:
                if (mWiFiEnabled) {
                    return NetworkType.TBIReachableVia2G;
                }
                return NetworkType.TBIReachableViaWiFi;
        }

        // Reached for any active type other than 0, 1 or 9.
        return NetworkType.TBINotReachable;
    }
}
