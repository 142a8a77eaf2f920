/*
 * Runs the account session lifecycle. afterLogin writes the identity from a registration result
 * into configuration, sets the auto-login flag, refreshes HTTP services, stores virtual networks,
 * then stops registration and starts contact sync. afterLogout reads a set of device and display
 * preferences, clears all configuration, writes those preferences back, closes open screens and
 * relaunches MainActivity in a fresh task. It also unregisters push and stops the engines on a
 * background thread. The autoLogin property is not stored here but forwarded to
 * LoginManagerNative, so both flows change that shared flag.
 */
package com.zalrebex.project.managers

import android.content.Context
import android.content.Intent
import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.ContactsManagerChanges
import com.zalrebex.project.core.managers.LoginManagerNative
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.HomeActivity

object LoginManager {
    private val TAG = LoginManager::class.java.canonicalName
    /**
     * Set to true by afterLogout; nothing in this object reads it or resets it to false.
     */
    var firstLogin = false

    /**
     * Every argument except isFirstLogin may be null; a null info stores null for the username,
     * email, display name and, on the old-server path, the password.
     */
    fun afterLogin(
        info: RegistrationInfo?,
        phoneNumber: String?,
        zipCode: String?,
        countryName: String?,
        countryIso: String?,
        isFirstLogin: Boolean,
        password: String?,
        virtualNetworks: List<VirtualNetwork>?
    ) {
        Log.i(TAG, "Log in $phoneNumber")
        ZangiEngine.getInstance().configurationService.putString(
            "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b",
            phoneNumber, true
        )
        ZangiEngine.getInstance().configurationService.putString(
            "IDENTITY_USERNAME.com.beint.zangi.core.c.b",
            info?.userId, true
        )
        ZangiEngine.getInstance().configurationService.putString(
            "IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b",
            info?.getmUserEmail(), true
        )
        // The password comes from the argument when Constants.IS_NEW_SERVER_ENABLED is true,
        // otherwise from the registration info.
        ZangiEngine.getInstance().configurationService.putString(
            "IDENTITY_PASSWORD.com.beint.zangi.core.c.b",
            if (Constants.IS_NEW_SERVER_ENABLED) password else info?.password, true
        )
        // The display name is seeded with the user id, the same value stored as the username.
        ZangiEngine.getInstance().configurationService.putString(
            "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b",
            info?.userId, true
        )
        ZangiEngine.getInstance().configurationService.putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zipCode, true)
        ZangiEngine.getInstance().configurationService.putString(
            "IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b",
            countryName, true
        )
        ZangiEngine.getInstance().configurationService.putString(
            "IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b",
            countryIso, true
        )
        ZangiEngine.getInstance().configurationService.putBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)
        if (isFirstLogin) {
            // Only a first login clears IS_FROM_FIRST_LOGIN to false; other logins leave the
            // stored value unchanged.
            ZangiEngine.getInstance().configurationService.putBoolean("IS_FROM_FIRST_LOGIN", false, true)
        }
        AppUserManager.ressetUserInformation()
        autoLogin = true
        HTTPServices.refresh()
        // All networks are inserted, but only the first becomes the current one. With three
        // networks, all three are stored, and the first is posted and used to rename recent calls
        // carrying its networkId. A null or empty list skips this block.
        if (virtualNetworks != null && !virtualNetworks.isEmpty()) {
            VirtualNetworkManager.getVirtualNetworkData().postValue(virtualNetworks[0])
            ZangiEngine.getInstance().storageService.multiInsertVirtualNetwork(virtualNetworks)
            val virtualNetwork = virtualNetworks[0]
            ZangiEngine.getInstance().storageService
                .updateRecentCallNameByNetworkId(
                    virtualNetwork.networkId,
                    virtualNetwork.callName
                )
        }
        // Runs after the identity is saved, so the contacts manager starts with the new user's
        // settings in place.
        Engine.getInstance().registrationService.stop()
        Engine.getInstance().contactsManager.start()
        // commonStorageService is nullable, so the registration info is skipped silently when it
        // is absent.
        MainApplication.commonStorageService?.setRegistrationInfo(info)
    }

    /**
     * Every value that must survive logout is read before configuration is cleared and written
     * back afterwards. A new preference to keep needs both steps, placed around the clear.
     */
    fun afterLogout(context: Context) {
        Log.i(TAG, "Log out")
        ContactsManager.resetSettings()
        FacebookManager.callFacebookLogout(context)
        ZangiEngine.getInstance().cryptManager.deleteMyKeys()
        // The current user id is kept so it can be saved under the last-identity key once the rest
        // is wiped.
        val username = ZangiEngineUtils.getCurrentRegisteredUserId("")
        val currentDefaultLanguage = Engine.getInstance().configurationService.getString(
            Constants.LANGUAGE_CODE,
            "default"
        )
        val regId = Engine.getInstance().configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
        val deviceUdid = Engine.getInstance().configurationService.getString(
            "PHONE_UDID.com.beint.zangi.core.c.b", null
        )
        val isAutoSave = Engine.getInstance().configurationService.getBoolean(
            "AUSTOSAVE_SETTINGS",
            true
        )
        // Captured before the clear; its presence alone decides whether the localization language
        // is written below.
        val pushToken = Engine.getInstance().configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, null)
        // Shadows the method's context parameter; only the Facebook logout uses the caller's
        // context.
        val context = MainApplication.mainContext.applicationContext
        val systemLanguage = context.resources.configuration.fontScale
        // If no font scale was saved, the system font scale is used, so the value written back is
        // never missing.
        val fontSize = Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", systemLanguage)
        val missedCall = BadgeManager.getMissedCallsCount()
        val darkModeEnable = ZangiConfigurationService.getInstance().getBoolean("DARK_MODE_ENABLE", false)
        val systemDarkModeEnable = ZangiConfigurationService.getInstance()
            .getBoolean("SYSTEM_COLOR_ENABLE", true)
        val systemDarkModeValue =
            ZangiConfigurationService.getInstance().getInt("SYSTEM_COLOR_MODE", -1)
        Engine.getInstance().screenService.arguments.clear()
        // Everything in this configuration store not read above is lost from here on.
        Engine.getInstance().configurationService.clear()
        Engine.getInstance().configurationService.putFloat("FONT_SCALE_SIZE", fontSize)
        Engine.getInstance().configurationService
            .putString(
                "LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b",
                username, true
            )
        BadgeManager.setMissedCallsCount(missedCall)
        Engine.getInstance().configurationService.putString(
            Constants.LANGUAGE_CODE,
            currentDefaultLanguage
        )
        Engine.getInstance().configurationService.putBoolean(
            "AUSTOSAVE_SETTINGS",
            isAutoSave
        )
        Engine.getInstance().configurationService.putString(
            "PHONE_UDID.com.beint.zangi.core.c.b", deviceUdid,
            true
        )
        ZangiConfigurationService.getInstance().putBoolean("DARK_MODE_ENABLE", darkModeEnable, true)
        ZangiConfigurationService.getInstance().putBoolean(
            "SYSTEM_COLOR_ENABLE",
            systemDarkModeEnable, true
        )
        ZangiConfigurationService.getInstance().putInt(
            "SYSTEM_COLOR_MODE",
            systemDarkModeValue, true
        )
        // LOCALIZATION_LANGUAGE is reset to "en" only when a push token existed before the clear.
        if (null != pushToken) {
            Engine.getInstance().configurationService.putString("LOCALIZATION_LANGUAGE", "en")
        }
        Log.e(TAG, "AsyncTaskAsyncTask start")
        Engine.getInstance()
            .configurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
        // Auto-login is switched off in the native layer and firstLogin is raised for the next
        // session.
        autoLogin = false
        firstLogin = true
        Engine.getInstance().screenService.isActionHandled = false
        Engine.getInstance().screenService.arguments.putBoolean("com.voltamovement.org.voltasecurecommunications.fromLogin", false)
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish()
        }
        // The engine's activity reference is cleared after finishing, so later code does not reach
        // a finished activity.
        if (Engine.getInstance().mainActivity != null) {
            Engine.getInstance().mainActivity.finish()
            Engine.getInstance().setMainActivity(null)
        }
        Engine.getInstance().clearAllNotif()
        val intent = Intent(MainApplication.mainContext, MainActivity::class.java)
        // CLEAR_TASK needs NEW_TASK to take effect, and NEW_TASK is required when starting from
        // the application context; together they drop the old back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Runs off the calling thread with regId read before the clear. Push is unregistered
        // before the engines stop, so the HTTP service is still running for that request.
        Thread {
            ZangiHTTPServices.getInstance().unRegisterPushNotification(regId, false)
            Engine.getInstance().stop()
            ZangiHTTPServices.getInstance().stop()
        }.start()
        hangUpCallWhenSignOut()
        MainApplication.mainContext.startActivity(intent)
        ContactsManagerChanges.stop()
        AppUserManager.ressetUserInformation()
    }

    /**
     * Does nothing when no AV session exists. A session in fake-call state uses its own hang-up
     * path instead of the normal one.
     */
    private fun hangUpCallWhenSignOut() {
        Log.i(TAG, "!!!!!hangup call when sign ou")
        val avSession = AVSession.getCurrentAvSession()
        if (avSession != null) {
            val funcLongTime = System.currentTimeMillis()
            val sessionId = avSession.id
            Log.i(
                TAG, "hangUpCall Session Id = $sessionId" +
                        "getActivityArgs()=" + Engine.getInstance().screenService.arguments.toString()
            )
            Log.i(TAG, "!!!!!HangUp time" + (System.currentTimeMillis() - funcLongTime))
            if (avSession.isInFakeCallState) {
                avSession.hangUpFakeCall()
            } else {
                avSession.hangUpCall()
            }
        }
    }

    /**
     * Holds no state of its own; reads and writes go straight to LoginManagerNative.autoLogin.
     */
    var autoLogin: Boolean
        get() = LoginManagerNative.autoLogin
        set(autoLogin) {
            LoginManagerNative.autoLogin = autoLogin
        }
}
