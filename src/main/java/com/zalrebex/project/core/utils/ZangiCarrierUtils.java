/*
 * Reads the SIM operator name and operator code for a given slot by calling TelephonyManager
 * getters through reflection. getSim1String and getSim2String check the SDK level through
 * DeviceManager, then call getOutput twice, once for the name and once for the code. getOutput
 * scans the manager's public methods for a single-int getter whose name contains the requested
 * text, then hands that name to getOpByReflection, which invokes it with the slot and returns the
 * value's toString. A failure at any step becomes null, and the public methods join the two
 * results with a dash.
 */
package com.zalrebex.project.core.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.zalrebex.project.core.managers.DeviceManager;

import java.lang.reflect.Method;
import java.util.List;

public class ZangiCarrierUtils {

    private static final String TAG = "ZangiCarrierUtils";

    /**
     * Tests each cell entry against GSM, WCDMA, LTE and CDMA in that order and calls the matching
     * subtype's getCellIdentity; the method returns nothing.
     */
    @TargetApi(18)
    private static void cellInfoNameForApi18(Context c) {
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
        for (CellInfo info : cellInfo) {
            if (info instanceof CellInfoGsm) {
                ((CellInfoGsm) info).getCellIdentity();
            } else if (info instanceof CellInfoWcdma) {
                ((CellInfoWcdma) info).getCellIdentity();
            } else if (info instanceof CellInfoLte) {
                ((CellInfoLte) info).getCellIdentity();
            } else if (info instanceof CellInfoCdma) {
                ((CellInfoCdma) info).getCellIdentity();
            }
        }
    }

    /**
     * Looks up predictedMethodName on the runtime class of telephonyManager and invokes it. A
     * slotID of -1 selects the no-argument form; any other value selects the one-int form, called
     * with slotID. isPrivate switches from getMethod (public, inherited included) to
     * getDeclaredMethod (any access, declared on that class only).
     */
    private static String getOpByReflection(TelephonyManager telephonyManager, String predictedMethodName, int slotID, boolean isPrivate) {

        String result = null;

        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID;
            if (slotID != -1) {
                if (isPrivate) {
                    getSimID = telephonyClass.getDeclaredMethod(predictedMethodName, parameter);
                } else {
                    getSimID = telephonyClass.getMethod(predictedMethodName, parameter);
                }
            } else {
                if (isPrivate) {
                    getSimID = telephonyClass.getDeclaredMethod(predictedMethodName);
                } else {
                    getSimID = telephonyClass.getMethod(predictedMethodName);
                }
            }

            // slotID is boxed into an Integer so invoke can pass it to the int parameter; only the
            // one-int branch uses this array.
            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            if (getSimID != null) {
                Object ob_phone;
                if (slotID != -1) {
                    ob_phone = getSimID.invoke(telephonyManager, obParameter);
                } else {
                    ob_phone = getSimID.invoke(telephonyManager);
                }

                if (ob_phone != null) {
                    result = ob_phone.toString();

                }
            }
        } catch (Exception e) {
            // A failed lookup, an access error and an exception thrown by the getter all end here,
            // so callers see the same null as for a getter that returned null.
            e.printStackTrace();
            return null;
        }
        // Reached on success, and also when the getter returned null, which logs "Result: null".
        Log.i(TAG, "Result: " + result);
        return result;

    }

    /**
     * Returns null when no public one-int method name contains methodName, or when the call fails.
     */
    private static String getOutput(Context c, String methodName, int slot) {

        TelephonyManager tmgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

        String getterName = null;
        try {
            Class<?> tmgrClass = Class.forName(tmgr.getClass().getName());
            // getMethods includes inherited public methods and returns them in no particular
            // order, so when several names match, which one wins is not fixed.
            Method methods[] = tmgrClass.getMethods();

            // The last matching method taking a single int argument wins
            for (Method method : methods) {
                String name = method.getName();
                // This is a substring match; names that add "Name" right after methodName are skipped, so
                // "getSimOperator" does not pick the name getter "getSimOperatorName".
                if (name.contains(methodName) && !name.contains(methodName + "Name")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // Only one-int signatures qualify, matching how getOpByReflection invokes a
                    // slot other than -1.
                    if (parameterTypes.length == 1 && parameterTypes[0].getName().equals("int")) {
                        getterName = name;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // A ClassNotFoundException leaves getterName null, so the method returns null.
            e.printStackTrace();
        }

        if (getterName != null) {
            try {
                // isPrivate is false so the lookup stays within the same public method set that
                // was scanned above.
                String result = getOpByReflection(tmgr, getterName, slot, false);
                return result;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getSim1String(Context c) {

        String result = "";

        // LOLLIPOP_MR1 is API 22; below it the result stays "". String concatenation turns a null
        // from getOutput into "null", so if both lookups fail the result is "null-null", and a
        // name "Carrier" with code "12345" gives "Carrier-12345".
        if (DeviceManager.INSTANCE.getSDKVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            String operatorName = getOutput(c, "getSimOperatorName", 1);
            String operator = getOutput(c, "getSimOperator", 1);

            result = operatorName + "-" + operator;
        }

        return result;
    }

    public static String getSim2String(Context c) {
        String result = "";
        // Same flow as getSim1String with slot 2, but it returns the empty string early below API
        // 22.
        if (DeviceManager.INSTANCE.getSDKVersion() < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return result;
        }

        String operatorName = getOutput(c, "getSimOperatorName", 2);
        String operator = getOutput(c, "getSimOperator", 2);
        result = operatorName + "-" + operator;
        return result;
    }

}
