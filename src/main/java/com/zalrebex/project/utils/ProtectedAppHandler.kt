/*
 * Helps the app keep running in the background on vendor builds that restrict it, by showing
 * dialogs that send the user to vendor or system settings screens. ProtectedAppHandler is a lazily
 * created singleton; isPopupRequired combines DeviceManager vendor flags with a stored ask-again
 * flag, and showAutostartOption shows its dialog only when that check passes. Each
 * goToMiuiPermissionActivity variant builds one MIUI settings intent, starts it only when some
 * activity resolves it and returns whether it did, so callers chain them from V8 down to V5. The
 * top-level functions reuse this for the MIUI pop-up permission and Data Saver dialogs.
 */
package com.zalrebex.project.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Log
import java.lang.reflect.InvocationTargetException

class ProtectedAppHandler private constructor() {

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, which lets the goTo methods
     * return false instead of calling startActivity on an intent nothing handles.
     */
    private fun isIntentAvailable(intent: Intent, context: Context): Boolean {
        val packageManager = context.packageManager
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    /**
     * True only on Asus, Ulefone, Xiaomi, Huawei or Meizu devices whose AUTOSTART_ASK_AGAIN
     * setting is true; the setting defaults to true, so the popup keeps appearing until the user
     * ticks the checkbox.
     */
    private val isPopupRequired: Boolean
        get() = run {
            val deviceManager = DeviceManager
            (deviceManager.isAsus || deviceManager.isUlefone || deviceManager.isXiaomi || deviceManager.isHuawei || deviceManager.isMeizu) &&
                    ZangiConfigurationService.getInstance().getBoolean("com.voltamovement.org.voltasecurecommunications.AUTOSTART_ASK_AGAIN", true)
        }

    /**
     * Public accessor for the private property; each call re-reads the stored setting.
     */
    fun getIsPopupRequired() = isPopupRequired

    // Reads ro.miui.ui.version.name through the hidden SystemProperties API
    fun getMiuiVersion(): Int {
        // Every failure of the reflective lookup, and a null result, returns -1, which isMIUI
        // reads as not MIUI.
        val props: String = try {
            val propertyClass = Class.forName("android.os.SystemProperties")
            val get = propertyClass.getMethod("get", String::class.java)
            get.invoke(propertyClass, "ro.miui.ui.version.name") as String? ?: return -1
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            return -1
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            return -1
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            return -1
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            return -1
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }

        try {
            // Drops the first character and parses the rest, e.g. "V12" gives 12; an empty value
            // throws in substring and, like any unparsable value, is logged and returns -1.
            return props.substring(1).toInt()
        } catch (e: Exception) {
            Log.e(TAG, "get miui version code error, version : $props")
            return -1
        }

    }

    /**
     * Opens the system app details screen for this package, the most generic target and the last
     * one the callers try.
     */
    fun goToMiuiPermissionActivity_V5(context: Context): Boolean {
        val packageName = context.packageName
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return if (isIntentAvailable(intent, context)) {
            context.startActivity(intent)
            true
        } else {
            Log.e(TAG, "intent is not available!")
            false
        }
    }

    /**
     * Opens the security center permission editor with this package in extra_pkgname; V7 builds
     * the same intent.
     */
    fun goToMiuiPermissionActivity_V6(context: Context): Boolean {
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
        intent.setClassName(
            "com.miui.securitycenter",
            "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
        )
        intent.putExtra("extra_pkgname", context.packageName)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return if (isIntentAvailable(intent, context)) {
            context.startActivity(intent)
            true
        } else {
            Log.e(TAG, "Intent is not available!")
            false
        }
    }

    fun goToMiuiPermissionActivity_V7(context: Context): Boolean {
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
        intent.setClassName(
            "com.miui.securitycenter",
            "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
        )
        intent.putExtra("extra_pkgname", context.packageName)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return if (isIntentAvailable(intent, context)) {
            context.startActivity(intent)
            true
        } else {
            Log.e(TAG, "Intent is not available!")
            false
        }
    }

    /**
     * Targets the MIUI autostart management screen directly, with no action, no package extra and
     * no FLAG_ACTIVITY_NEW_TASK; the callers here pass an Activity.
     */
    fun goToMiuiPermissionActivity_V8(context: Context): Boolean {
        val intent = Intent()
        intent.setClassName(
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )
        return if (isIntentAvailable(intent, context)) {
            context.startActivity(intent)
            true
        } else {
            Log.e(TAG, "Intent is not available!")
            false
        }
    }

    /**
     * True only on API 24 and above when the active network is metered and background data is
     * restricted for this app; a missing ConnectivityManager or any exception gives false.
     */
    fun isDataSaverModeTurnOn(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false
        }
        try {
            val cm = MainApplication.getMainContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null && cm.isActiveNetworkMetered
                    && cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                return true
            }
        } catch (e: Exception) {
        }

        return false
    }

    fun showAutostartOption(activity: Activity?) {
        // Nothing is shown for a null activity or when isPopupRequired is false.
        if (activity == null || !isPopupRequired) {
            return
        }
        val inflater = LayoutInflater.from(MainApplication.getMainContext())
        val view = inflater.inflate(R.layout.alert_dialog_view, null)
        val ok_button = view.findViewById(R.id.ok) as Button
        val settings_button = view.findViewById(R.id.settings) as Button
        val dont_show_again_checkbox = view.findViewById(R.id.dont_show_again) as CheckBox
        dont_show_again_checkbox.setTextColor(ContextCompat.getColor(activity, R.color.color_black))
        // OK only closes the dialog; the ask-again setting changes only through the checkbox.
        ok_button.setOnClickListener {
            AlertDialogUtils.dismissCurrentDialog()
        }
        // The dialog is closed first, then a vendor screen opens; an exception from startActivity,
        // such as an activity not found for a fixed class name, is caught and logged, so the tap
        // just closes the dialog.
        settings_button.setOnClickListener { AlertDialogUtils.dismissCurrentDialog()
            try {
                val deviceManager = DeviceManager
                // Tries the MIUI screens from V8 down to V5 and stops at the first whose intent
                // resolves; if none resolves, nothing opens.
                if (deviceManager.isXiaomi) {
                    var succes = goToMiuiPermissionActivity_V8(activity)
                    if (!succes) {
                        succes = goToMiuiPermissionActivity_V7(activity)
                    }
                    if (!succes) {
                        succes = goToMiuiPermissionActivity_V6(activity)
                    }
                    if (!succes) {
                        succes = goToMiuiPermissionActivity_V5(activity)
                    }
                } else if (deviceManager.isHuawei) {
                    val intent = Intent()
                    // Huawei gets app notification settings: API 26 and above use the documented
                    // package extra, API 21 to 25 the app_package and app_uid extras, and older
                    // versions the app details screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                        intent.putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                        intent.putExtra("app_package", activity.packageName)
                        intent.putExtra("app_uid", activity.applicationInfo.uid)
                    } else {
                        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:" + activity.packageName)
                    }
                    activity.startActivity(intent)
                } else if (deviceManager.isMeizu) {
                    val intent = Intent()
                    intent.setClassName(
                        "com.meizu.safe",
                        "com.meizu.safe.powerui.PowerAppPermissionActivity"
                    )
                    activity.startActivity(intent)
                } else if (deviceManager.isAsus) {
                    val intent = Intent()
                    intent.setClassName(
                        "com.asus.mobilemanager",
                        "com.asus.mobilemanager.MainActivity"
                    )
                    activity.startActivity(intent)
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Couldnt open autostart permission Activity" + ex.toString())
            }
        }
        // Ticking stores false for AUTOSTART_ASK_AGAIN and unticking stores true, so the saved
        // value follows the box while the dialog is open.
        dont_show_again_checkbox.setOnCheckedChangeListener { _, isChecked -> ZangiConfigurationService.getInstance().putBoolean("com.voltamovement.org.voltasecurecommunications.AUTOSTART_ASK_AGAIN", !isChecked, true) }
        val message = activity.resources.getString(R.string.autostart_perm_message)
        // The inflated view supplies the dialog body; its buttons close the dialog through
        // dismissCurrentDialog, which needs this dialog to be the current one.
        AlertDialogUtils.showAlertWithMessageView(activity, R.string.autostart_perm_title, message, view, true)
    }

    companion object {

        private val TAG = ProtectedAppHandler::class.java.canonicalName

        /**
         * The single shared instance, created through the holder object.
         */
        val instance: ProtectedAppHandler
            get() = InstanceHolder.instance
    }

    /**
     * A Kotlin object is initialized on first access, so the instance is built once and only when
     * first requested.
     */
    private object InstanceHolder {
        val instance = ProtectedAppHandler()
    }

}

/**
 * Read with a default of true, so the dialog stays hidden until something stores false.
 */
private const val XIAOMI_PERMISSION_CHECK = "com.voltamovement.org.voltasecurecommunications.XIA0MI_PERMISSION_CHECK"

/** True on MIUI builds, which report their version in ro.miui.ui.version.name. */
fun isMIUI(): Boolean = ProtectedAppHandler.instance.getMiuiVersion() != -1

/**
 * On MIUI an incoming call screen cannot open from the background without the "pop-up windows"
 * permission. ScreenService clears XIA0MI_PERMISSION_CHECK when a call screen failed to appear;
 * this then asks once to open the MIUI permission editor, and sets the flag again.
 */
fun showXiaomiPermissionDialog(activity: Activity?) {
    // Returns early for a null activity, on non-MIUI builds, and while the flag is still true.
    if (activity == null || !isMIUI()) return
    val configuration = ZangiConfigurationService.getInstance()
    if (configuration.getBoolean(XIAOMI_PERMISSION_CHECK, true)) return
    // Set before the dialog appears, so dismissing or cancelling it still counts as the one ask.
    configuration.putBoolean(XIAOMI_PERMISSION_CHECK, true)
    val handler = ProtectedAppHandler.instance
    AlertDialogUtils.showAlertWithMessage(activity,
        "Show calls from the background",
        "Allow \"Display pop-up windows while running in the background\" so that incoming calls can open.",
        R.string.ok, R.string.cancel,
        { _, _ ->
            if (!handler.goToMiuiPermissionActivity_V8(activity) && !handler.goToMiuiPermissionActivity_V7(activity)
                && !handler.goToMiuiPermissionActivity_V6(activity)) handler.goToMiuiPermissionActivity_V5(activity)
        },
        null, true)
}

/** Data Saver stops background data for the app: offers its exemption settings. */
fun showDataSaverDialog(activity: Activity?) {
    // Below API 24 nothing is shown; the function does not itself check whether Data Saver is on.
    if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
    AlertDialogUtils.showAlertWithMessage(activity,
        "Data Saver is on",
        "Messages and calls may not arrive while the app is in the background. Allow unrestricted data for it.",
        R.string.ok, R.string.cancel,
        { _, _ ->
            try {
                // Opens the per-app background data exemption screen for this package; if no
                // activity handles it, the exception is logged and nothing else happens.
                activity.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                    Uri.parse("package:" + activity.packageName)))
            } catch (e: Exception) {
                Log.e("ProtectedAppHandler", "no data saver settings: " + e.message)
            }
        },
        null, true)
}
