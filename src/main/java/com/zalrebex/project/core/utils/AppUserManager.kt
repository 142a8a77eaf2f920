/*
 * Supplies the signed-in user's number, email and profile. Number and email come from the engine's
 * configuration service on first read and stay in private fields until ressetUserInformation()
 * clears them, so the next read fetches them again. The profile and the profile check always read
 * the engine's profile service fresh.
 */
package com.zalrebex.project.core.utils

import android.text.TextUtils

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.Profile

object AppUserManager {

    private var _userNumber: String? = null
    private var _userEmail: String? = null

    // Read lazily from the configuration service and cached until ressetUserInformation()
    val userNumber: String?
        get() {
            if (_userNumber == null || _userNumber == "") {
                _userNumber = ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
            }
            return this._userNumber
        }

    val userEmail: String
        get() {
            // An empty string is treated like null, so each access reads the configuration again
            // until a non-empty email is stored.
            if (_userEmail == null || _userEmail == "") {
                _userEmail = ZangiEngine.getInstance().configurationService.getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "")
            }
            return this._userEmail!!
        }

    val userProfile: Profile?
        get() = ZangiEngine.getInstance().zangiProfileService.myProfile

    val isHaveEmail: Boolean
        get() = userEmail.isNotEmpty()

    /**
     * True only when a profile exists and its first name is non-empty.
     */
    val isProfileSuccess: Boolean
        get() {
            val profile = userProfile
            if (profile != null) {
                return !TextUtils.isEmpty(profile.firstName)
            }
            return false
        }

    fun ressetUserInformation() {
        this._userNumber = null
        this._userEmail = null
    }
}
