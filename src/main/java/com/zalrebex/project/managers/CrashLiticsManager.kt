/*
 * Attaches the current user's name and identifier to crash reports. Because this is a Kotlin
 * object, its initializer registers Crashlytics with Fabric on first access, so the first call to
 * setInfoToCrashLitics also starts crash reporting. The own profile is read only when auto-login
 * is set. Without it, fixed fallback labels are reported instead.
 */
package com.zalrebex.project.managers

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

object CrashLiticsManager {

    init {
        Fabric.with(MainApplication.getMainContext(), Crashlytics())
    }

    fun setInfoToCrashLitics() {
        try {
            if (Crashlytics.getInstance() != null) {
                var myProfile: Profile? = null
                // Without auto-login, myProfile stays null, so the user is reported as
                // "unregistered user" with key "unknown number".
                if (LoginManager.autoLogin) {
                    val engine = Engine.getInstance()
                    val accountService = engine.zangiProfileService
                    myProfile = accountService.myProfile
                }
                var userName = "unregistered user"
                if (myProfile != null) {
                    var defoultName = "unknown user"
                    // When the profile key is present, it becomes the fallback name handed to
                    // setNameByProfile.
                    if (myProfile.key != null) {
                        defoultName = myProfile.key
                    }
                    userName = ZangiProfileServiceImpl.setNameByProfile(myProfile, defoultName)
                }
                var key: String
                try {
                    // The thrown exception sends a missing profile into the same fallback path as
                    // any failure reading the key.
                    if (myProfile == null) throw NullPointerException()
                    key = myProfile.key
                } catch (exp: Exception) {
                    exp.printStackTrace()
                    key = "unknown number"
                }

                Crashlytics.setUserName(userName)
                Crashlytics.setUserIdentifier(key)
            }
        } catch (exp: Exception) {
            // Failures are only printed, so crash-report setup never throws to the caller.
            exp.printStackTrace()
        }
    }
}
