/*
 * Runs the password step of registration: it checks the entered password, saves it on the
 * registration manager and moves to the next screen. The hosting RegistrationActivity is used as
 * the RegistrationManager through screenManager, so regActivity must be set in onCreateView before
 * any manager call. Both fields share one text watcher that enables the continue button only when
 * each field holds at least six characters. The continue button and the keyboard Done action on
 * the confirm field both run the same checks in continueButtonFunctional. The title changes to
 * change-password when the stored registration record has isGeneratedPassword set.
 */
package com.zalrebex.project.screens.register

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.CreatePasswordScreenUI
import com.zalrebex.project.utils.UIUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

class CreatePasswordScreen : BaseScreen() {

    private val TAG: String = CreatePasswordScreen::class.java.canonicalName

    /**
     * View references stay null until onCreateView assigns them from CreatePasswordScreenUI, so
     * listeners that use !! depend on that setup having run.
     */
    private var passwordEditText: EditText? = null
    private var passwordConfirmEditText: EditText? = null
    private var continueBtn: TextView? = null
    private var createView: CreatePasswordScreenUI? = null
    private var screenTitle: TextView? = null
    private var regActivity: RegistrationActivity? = null
    private var mScreenManager: RegistrationManager? = null

    fun CreatePasswordScreen() {
        Log.i(TAG, "Constructor")
    }


    /**
     * Checks run in a fixed order and only the first failure is shown: connectivity, empty
     * password, length under 6, empty confirmation, mismatch, then content. For example "abcdef"
     * twice passes the length and match checks but fails validatePassword, while "abc1" stops at
     * password_not_correct. The keyboard Done action calls this even while the button is disabled,
     * so the length checks are still needed here.
     */
    private fun continueButtonFunctional(password: String, confirmedPassword: String) {
        // Set before any check, so it is true even when validation fails.
        ContactsManagerHelper.downloadBlockedContacts = true
        if (!isOnline()) {
            showAlertWithMessage(R.string.not_connected)
        } else if (password.length == 0) {
            showInfoMessage(R.string.please_enter_password)
        } else if (password.length < 6) {
            showInfoMessage(R.string.password_not_correct)
        } else if (confirmedPassword.length == 0) {
            showInfoMessage(R.string.confirm_password)
        } else if (password != confirmedPassword) {
            showInfoMessage(R.string.password_do_not_match)
        } else if (!validatePassword(password)) {
            showAlertWithMessage(R.string.invalid_passweord)
        } else {
            screenManager.password = password
            screenManager.setIsGeneratedPassword(true)
            // In the forgot-password flow the flag is cleared first, then a new user goes to
            // REGISTER_USER and an existing user goes to PIN_CODE.
            if (screenManager.isForgetPassword) {
                screenManager.isForgetPassword = false
                val newUser = screenManager.isNewUser
                screenManager.show(if(newUser)RegistrationActivity.StackEnum.REGISTER_USER else RegistrationActivity.StackEnum.PIN_CODE)
            } else {
                screenManager.show(RegistrationActivity.StackEnum.SET_PASSWORD)
            }
        }
    }

    /**
     * Only the confirm field submits; Done on any other field does nothing.
     */
    private fun onDonePressed(id: Int) {
        if (id == R.id.password_confirm_edit_text) {
            val password = passwordEditText!!.text.toString()
            val confirmedPassword = passwordConfirmEditText!!.text.toString()
            continueButtonFunctional(password, confirmedPassword)
        }
    }

    private fun onNextPressed(id: Int) {
        if (id == R.id.password_edit_text) {
            showKeyPad(passwordConfirmEditText)
        }
    }

    /**
     * Returning true consumes Next and Done so the default IME handling does not run; any other
     * action returns false and keeps the default behaviour.
     */
    private val editorActionListener: TextView.OnEditorActionListener =
        TextView.OnEditorActionListener { view, actionId, keyEvent ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    onNextPressed(view.id)
                    return@OnEditorActionListener true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    onDonePressed(view.id)
                    return@OnEditorActionListener true
                }
                else -> {}
            }
            return@OnEditorActionListener false
        }

    /**
     * Looks up the stored registration record to choose between the change-password and
     * set-password titles.
     */
    private fun updatePasswordManually() {
        val zipCode = ZangiEngineUtils.getZipCode()
        val phoneNum = BaseScreen.getConfigurationService().getString(
            "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", ""
        )
        // With an email the key is the phone number alone; otherwise the zip code is prefixed, so
        // zip "374" and phone "91234567" give "37491234567".
        var registrationInfo = if(AppUserManager.isHaveEmail) MainApplication.commonStorageService?.getRegistrationInfoByUserId(
            phoneNum
        )  else MainApplication.commonStorageService?.getRegistrationInfoByUserId(
            zipCode + phoneNum
        )
        // A missing record or isGeneratedPassword of 0 falls through to the set-password title,
        // and in that case the toolbar title is left as the caller set it.
        if (registrationInfo != null && registrationInfo.isGeneratedPassword != 0) {
            if (screenTitle != null) {
                screenTitle?.setText(R.string.my_account_change_password_title)
            }
            screenManager.setTitle(R.string.my_account_change_password_title)
        } else {
            if (screenTitle != null) {
                screenTitle?.setText(R.string.my_account_set_password_title)
            }
        }
    }

    // Valid when the password contains a digit or, failing that, a special character
    private fun validatePassword(password: String): Boolean {
        var pattern: Pattern
        var matcher: Matcher

        val DIGIT_PATTERN = "^(?=.*\\d).+$"

        pattern = Pattern.compile(DIGIT_PATTERN)
        matcher = pattern.matcher(password)
        return if (!matcher.matches()) {
            val chars: String = "[-+_!@#\$%^&*., ?]"
            val SPECIAL_CHARACTER_PATTERN = "^(?=.*$chars).+$"
            pattern = Pattern.compile(SPECIAL_CHARACTER_PATTERN)
            matcher = pattern.matcher(password)
            matcher.matches()
        } else {
            matcher.matches()
        }
    }

    /**
     * Throws if read before onCreateView has assigned regActivity.
     */
    val screenManager: RegistrationManager
        get() = regActivity!!

    /**
     * Attached to both fields, so each edit in either field re-reads both texts and recomputes the
     * button state.
     */
    internal var textwatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            val password = passwordEditText!!.text.toString()
            val confirmedPassword = passwordConfirmEditText!!.text.toString()
            continueBtn!!.isEnabled = password.length >= 6 && confirmedPassword.length >= 6
        }
    }

    /**
     * Sets the toolbar title to create-password first, so updatePasswordManually can override it.
     * It then reloads the hints and button text from resources so they follow the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        screenManager.setTitle(R.string.title_create_password)
        updatePasswordManually()
        if (passwordEditText != null) {
            passwordEditText?.hint = getString(R.string.enter_your_password)
        }
        if (passwordConfirmEditText != null) {
            passwordConfirmEditText?.hint = getString(R.string.confirm_password_text_fild)
        }
        if (continueBtn != null) {
            continueBtn?.text = getString(R.string.continue_txt)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView")
        // Falls back to the application's main context when the fragment has no context yet.
        createView = if (context != null) CreatePasswordScreenUI(context!!) else CreatePasswordScreenUI(MainApplication.mainContext!!)
        // Must come before the screenManager calls below, because screenManager dereferences
        // regActivity with !!.
        regActivity = activity as RegistrationActivity?

        screenManager.setTitle(R.string.title_create_password)
        screenManager.setToolbarVisibility(true)
        screenManager.setBackIconVisibility(true)

        screenTitle = createView!!.titleText

        updatePasswordManually()

        passwordEditText = createView!!.passwordEditText
        passwordConfirmEditText = createView!!.confirmPassword

        UIUtils.setUITextDirection(passwordEditText)
        UIUtils.setUITextDirection(passwordConfirmEditText)
        UIUtils.setUITextAlignment(passwordEditText)
        UIUtils.setUITextAlignment(passwordConfirmEditText)
        UIUtils.setTransformationMethod(passwordEditText, false)
        UIUtils.setTransformationMethod(passwordConfirmEditText, false)

        passwordEditText?.setOnEditorActionListener(editorActionListener)
        passwordConfirmEditText?.setOnEditorActionListener(editorActionListener)

        continueBtn = createView!!.continueBtn
        UIUtils.setTextViewTint(continueBtn, regActivity, R.color.app_main_color_dark, R.color.app_main_color_transparent_50)
        // The current-screen marker is reset only while the activity is not finishing.
        if (regActivity?.isFinishing == false) {
            regActivity?.regCurrentScreenEnum =  RegistrationActivity.RegCurrentScreenEnum.NONE
        }
        continueBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                continueButtonFunctional(
                    passwordEditText?.text.toString(), passwordConfirmEditText?.text.toString()
                )
            }
        })
        // Watchers are attached only after both fields and continueBtn are assigned, because
        // afterTextChanged dereferences all three.
        passwordEditText!!.addTextChangedListener(textwatcher)
        if (passwordConfirmEditText != null) {
            passwordConfirmEditText?.addTextChangedListener(textwatcher)
        }
        return createView
    }

    override fun onResume(){
        super.onResume()
        // Opens the keyboard on the first field each time the screen resumes, not only on first
        // creation.
        showKeyPad(passwordEditText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After every layout pass the view's y is reset to getDp(60f), which overrides whatever
        // vertical position the layout gave it.
        createView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener{
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                createView?.y = getDp(60f)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
