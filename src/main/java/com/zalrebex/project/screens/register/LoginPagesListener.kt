/*
 * Callback contract through which the login screens report to their host: moving between
 * ScreenEnum screens, back handling, passing collected user and registration data, password login,
 * and virtual network lists.
 */
package com.zalrebex.project.screens.register

import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.VirtualNetwork

import java.util.ArrayList

interface LoginPagesListener {
    fun gettingStartedEnded()
    fun showScreen(enum: LoginActivity.ScreenEnum)
    fun setEnum(enum: LoginActivity.ScreenEnum)
    fun backFromEmailOrNumberScreen()
    fun backFromPinScreen(screenEnum: LoginActivity.ScreenEnum)
    fun deleteData()
    fun setUserData(firstName: String, lastName: String, email: String, imageUrl: String, imagePath: String)
    /**
     * profile is nullable while number and email are not, so implementers must handle a missing
     * Profile.
     */
    fun setUserDataWithGoogleSignIn(profile: Profile?, number: String, email: String)
    fun setRegistrationObject(registrationObjact: RegistrationObjact?)
    fun loginByPassword(password: String)
    fun forgotButtonClickInPasswordScreen()
    fun goToInviteContactsScreen(contactName: String)
    fun setVirtualNetworkList(virtualNetworks: List<VirtualNetwork>?)
    fun changeNumberOrEmailInFromPinScreen(screenEnum: LoginActivity.ScreenEnum)
}
