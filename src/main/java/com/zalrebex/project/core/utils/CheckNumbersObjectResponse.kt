/*
 * Builds one result of a numbers check from a loosely typed map. Each key is read with a safe
 * cast, so a missing or wrongly typed value leaves the field null, or false for registered.
 */
package com.zalrebex.project.core.utils

class CheckNumbersObjectResponse(dict: HashMap<String, Any>) {
    var fullNumber: String? = null
    var email: String? = null
    var registered: Boolean = false
    var profileInfo: ProfileResponse? = null

    init {
        this.fullNumber = dict["username"] as? String
        this.email = dict["email"] as? String
        this.registered = (dict["registered"] as? Boolean) ?: false
        // A nested profile is built only when the map holds one under profileInfo.
        val profileInfoMap = dict["profileInfo"] as? HashMap<String, Any>
        if (profileInfoMap != null) {
            profileInfo = ProfileResponse(profileInfoMap)
        }
    }

    val isEmail: Boolean
        get() = email != null && email != ""

    val isFullNumber: Boolean
        get() = fullNumber != null && fullNumber != ""
}
