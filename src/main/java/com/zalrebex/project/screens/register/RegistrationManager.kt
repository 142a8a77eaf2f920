/*
 * Contract between the registration screens and their host activity. It holds the user's entered
 * data as mutable properties and declares getter/setter pairs for the flow's flags. It adds
 * step-based navigation over RegistrationActivity.StackEnum and toolbar control. Extension
 * properties at the end let Kotlin callers use those pairs with property syntax.
 */
package com.zalrebex.project.screens.register

import android.view.MenuItem
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.enums.ActivityNavigation

/**
 * What the registration screens ask of the activity that runs the flow: the data typed so far,
 * moving between the screens, and the toolbar.
 */
interface RegistrationManager {
    var userNumber: String?
    var password: String?
    var countryCode: String?
    var countryName: String?
    var countryIso: String?
    var userEmail: String?
    var virtualNetworkList: MutableList<VirtualNetwork>?
    var isPasswordManuallyMode: Boolean

    /**
     * Auto PIN success is a nullable Boolean, so null is accepted alongside true and false.
     */
    fun getIsAutoPinSuccessful(): Boolean?
    fun setIsAutoPinSuccessful(isAutoPinSuccessful: Boolean?)
    fun getSignInWithPassword(): Boolean?
    fun setSignInWithPassword(signInWithPassword: Boolean)
    fun isNewUser(): Boolean
    fun setIsNewUser(newUser: Boolean?)
    fun setIsGeneratedPassword(mIsGeneratedPassword: Boolean)
    fun getUserID(): String?
    fun getConfirmButton(): MenuItem?
    fun setConfirmButton(confirmItem: MenuItem)
    fun getIsForgetPassword(): Boolean
    fun setIsForgetPassword(isForgetPassword: Boolean)
    fun getForgotBtnClickToBack(): Boolean
    fun forgotBtnClickToBack(isBack: Boolean?)

    fun setTitle(titleId: Int)
    fun setToolbarVisibility(isShow: Boolean)
    fun setBackIconVisibility(isVisible: Boolean?)
    /**
     * Navigation is expressed in RegistrationActivity.StackEnum steps; goBackTo and back return a
     * Boolean to their caller.
     */
    fun show(stackEnum: RegistrationActivity.StackEnum)
    fun goBackTo(stackEnum: RegistrationActivity.StackEnum): Boolean
    fun back(): Boolean
    fun gettingStartedEnded()
    fun finishActivityWithResult(resultCode: Int?, navigation: ActivityNavigation?)
}

/**
 * Assigning null stores false, because only value == true passes on as true; for example,
 * signInWithPassword = null calls setSignInWithPassword(false).
 */
var RegistrationManager.signInWithPassword: Boolean?
    get() = getSignInWithPassword()
    set(value) = setSignInWithPassword(value == true)

/**
 * Read-only, since setIsNewUser takes a nullable Boolean while isNewUser() returns a plain one.
 */
val RegistrationManager.isNewUser: Boolean
    get() = isNewUser()

val RegistrationManager.userID: String?
    get() = getUserID()

var RegistrationManager.isForgetPassword: Boolean
    get() = getIsForgetPassword()
    set(value) = setIsForgetPassword(value)

/**
 * Read-only, because the matching setter forgotBtnClickToBack takes a nullable Boolean under
 * another name.
 */
val RegistrationManager.forgotBtnClickToBack: Boolean
    get() = getForgotBtnClickToBack()
