/*
 * Callbacks through which the sign-in model drives its screen: moving on to the password or PIN
 * step, showing and hiding the keyboard and dialogs, filling the country fields, and reporting
 * invalid input or unknown users. The screen implements it, and the model calls it without knowing
 * the concrete screen class.
 */
package com.zalrebex.project.screens.register

import android.text.TextWatcher

/** What the e-mail-or-number model asks of its screen. */
interface EnterEmailScreenViewModelDelegate {
    val userId: String
    fun goToPasswordScreen()
    fun goToPinScreen()
    fun hideCurrentDialog()
    fun hideKeyPad()
    fun showKeyPad()
    fun invalidateScreen(screenEnum: LoginActivity.ScreenEnum)
    /**
     * Both watcher methods accept null, so the model may pass a missing watcher without checking
     * first.
     */
    fun removeCountryCodeListener(textWatcher: TextWatcher?)
    fun setCountryCodeListener(textWatcher: TextWatcher?)
    fun setCountryName(countryName: String)
    fun setCountryNameAndCountryCode(countryName: String, countryCode: String)
    fun setRegistrationObject(registrationObj: RegistrationObjact)
    fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String)
    fun showCountryLis()
    fun showInfoDialog(message: Int)
    fun showInvalidEmailPopap()
    fun showNoLongerDialog(registrationObj: RegistrationObjact)
    fun showNoUserDialog()
    fun showNumberInvalidMessage(message: Int)
}
