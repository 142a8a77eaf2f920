/*
 * Runs the registration step where the user types a password, inside a host activity that
 * getScreenManager casts to RegistrationActivity. onCreateView builds EnterPasswordScreenUI and
 * wires its views. Both the continue button and the keyboard's Done action send the typed text to
 * continueButtonFunctional. That method checks connectivity, emptiness, minimum length and
 * character content, then stores the password on the RegistrationManager and shows
 * LOGIN_BY_PASSWORD. The change-number and forgot-password actions first clear two persisted
 * configuration keys through deleteKillAppData, then navigate away.
 */
package com.zalrebex.project.screens.register

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.EnterPasswordScreenUI
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.UIUtils
import java.util.regex.Pattern

class EnterPasswordScreen : BaseScreen() {

    /**
     * Stays null when the fragment has no arguments bundle; onViewCreated only offsets the view in
     * that case.
     */
    private var screenEnum: LoginActivity.ScreenEnum? = null

    var loginPagesListener: LoginPagesListener? = null

    private val screenEnumKey = "SCREENENUM"

    private var activity: RegistrationActivity? = null
    private var mScreenManager: RegistrationManager? = null
    private var passwordEditText: EditText? = null
    private var continueBtn: TextView? = null
    private var changeNumberText: TextView? = null
    private var animation: Animation? = null
    private var forgotPasswordBtn: View? = null
    private var createView: EnterPasswordScreenUI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val bundle = arguments
        if (bundle != null)
            // An int of 1 selects Phone; any other value, including 0 when the key is absent,
            // selects Email.
            screenEnum = if (bundle.getInt(screenEnumKey) == 1) LoginActivity.ScreenEnum.Phone else LoginActivity.ScreenEnum.Email

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView")
        var context = MainApplication.mainContext
        // Null when the fragment is not attached, so every later use goes through a safe call.
        activity = this.getActivity() as RegistrationActivity?
        val isRtl = OrientationManager.isRtl()
        var ui: EnterPasswordScreenUI? = null
        // Falls back to the application context when the fragment has no context of its own.
        if (getContext() == null) {
           ui = EnterPasswordScreenUI(context!!, isRtl, screenEnum)
        } else {
            context = getContext()!!
            ui = EnterPasswordScreenUI(context!!, isRtl, screenEnum)
        }
        createView = ui
        // getScreenManager returns null when the activity is missing or finishing, and these calls
        // are then skipped.
        getScreenManager()?.setTitle(R.string.title_enter_password)
        getScreenManager()?.setToolbarVisibility(true)
        getScreenManager()?.setBackIconVisibility(true)
        // Fades the continue button from 20% to full opacity over 250 ms when started below.
        animation = AlphaAnimation(0.2f, 1.0f)
        animation!!.duration = 250
        animation!!.interpolator = AccelerateInterpolator()
        animation!!.repeatMode = Animation.REVERSE
        passwordEditText = ui.passwordEditText
        UIUtils.setUITextDirection(passwordEditText)
        UIUtils.setUITextAlignment(passwordEditText)
        passwordEditText?.setOnEditorActionListener(editorActionListener)

        continueBtn = ui.continueBtn
        changeNumberText = ui.changeNumber
        // The label chosen here is what changeNumberClickListener later reads to pick the email or
        // phone route.
        if (activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL || activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL) {
            changeNumberText?.text = getContext()?.resources?.getString(R.string.change_email)
        } else {
            changeNumberText?.text = getContext()?.resources?.getString(R.string.change_number)
        }
        changeNumberText?.setOnClickListener(changeNumberClickListener)

        UIUtils.setTextViewTint(continueBtn, MainApplication.mainContext, R.color.app_main_color_dark, R.color.app_main_color_transparent_50)
        // Starts with false, the same value the checkbox listener passes while the box is
        // unchecked.
        UIUtils.setTransformationMethod(passwordEditText, false)
        ui.showPasswordCheckBox?.setOnCheckedChangeListener { buttonView, isChecked -> UIUtils.setTransformationMethod(passwordEditText, isChecked) }
        passwordEditText?.addTextChangedListener(textwatcher)
        forgotPasswordBtn = ui.forgotPassword
        continueBtn?.setOnClickListener {
            val text = passwordEditText?.text.toString()
            continueButtonFunctional(text)
        }
        continueBtn?.startAnimation(animation)
        forgotPasswordBtn?.setOnClickListener {
            forgotPasswordClickFunctional()
        }
        return ui
    }

    override fun onResume() {
        super.onResume()
        // Reopens the keypad on every resume, not only the first time the screen is shown.
        showKeyPad(passwordEditText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on every layout change, so the offset is reapplied whenever the view is laid out
        // again.
        createView?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (screenEnum == null) {
                createView?.let {
                    it.y = createView?.heightView!!.toFloat()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Views keep their old text after a configuration change, so every visible string is set
        // again here.
        getScreenManager()?.setTitle(R.string.title_enter_password)
        passwordEditText?.hint = getString(R.string.enter_your_password)
        continueBtn?.text = getString(R.string.continue_txt)
        if (activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL || activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL) {
            changeNumberText?.text = getString(R.string.change_email)
        } else {
            changeNumberText?.text = getString(R.string.change_number)
        }
    }

    /**
     * Enables continue only from six characters: "abc12" leaves it disabled, "abc123" enables it.
     */
    internal var textwatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            continueBtn?.let {
                it.isEnabled = s.length >= 6
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Only IME_ACTION_DONE is consumed; other actions return false so the system handles them.
     */
    private val editorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return@OnEditorActionListener false
        }
        onDonePressed(v.id)

        return@OnEditorActionListener true
    }

    private val changeNumberClickListener = View.OnClickListener {
        // Persisted registration data is cleared before leaving this screen by either route.
        deleteKillAppData()
        getScreenManager()?.forgotBtnClickToBack(true)
        // The target is chosen from the label text, which onCreateView and onConfigurationChanged
        // set from regCurrentScreenEnum.
        if (changeNumberText?.text == getString(R.string.change_email)) {
            activity?.onEmailSignIn(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL)
        } else {
            activity?.onEmailSignIn(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_PHONE)
        }
    }

    private fun continueButtonFunctional(password: String) {
        // Set before any check, so it stays true even when the password is rejected.
        ContactsManagerHelper.downloadBlockedContacts = true

        // Checks run in this order: offline, empty, shorter than six characters, then character
        // content; the first failure shows its alert and stops.
        if (!isOnline()) {
            showAlertWithMessage(R.string.not_connected)
            return
        }

        val emptyPass = password.isEmpty()

        if (emptyPass) {
            showAlertWithMessage(R.string.please_enter_your_password)
            return
        }

        // Still needed because the Done key reaches this method without passing through the
        // disabled button.
        if (password.length < 6) {
            val positiveListener = DialogInterface.OnClickListener { _, _ -> forgotPasswordClickFunctional() }
            // Try again reopens the keypad; the other button starts the forgot-password flow.
            val negativeListener = DialogInterface.OnClickListener { _, _ -> showKeyPad(passwordEditText) }
            // The dialog is skipped when the activity is gone or finishing.
            if (getActivity() != null && !getActivity()!!.isFinishing) {
                AlertDialogUtils.showAlertWithMessage(getActivity()!!, R.string.invalid_passweord, R.string.password_not_correct, R.string.button_try_again, R.string.forgot_pass_btn, negativeListener, positiveListener, false)
            }
            return
        }

        hideKeyPad(passwordEditText)

        // "password" matches neither pattern and shows an alert; "password1" matches the digit
        // pattern and "pass word" matches the special-character pattern through the space.
        val matched = validatePassword(password)
        if (matched) {
                // The password is stored on the manager before show is called.
                getScreenManager()?.password = password
                getScreenManager()?.setIsGeneratedPassword(false)
                getScreenManager()?.show(RegistrationActivity.StackEnum.LOGIN_BY_PASSWORD)
        } else {
            showAlertWithMessage(R.string.invalid_passweord)
        }
    }

    private fun forgotPasswordClickFunctional() {
        // Same cleanup as the change-number action, followed by opening the forgot-password page.
        deleteKillAppData()
        onLinkClick()
    }

    private fun getLoginScreenManager(): LoginActivity? {
        var screenManager: LoginActivity? = null
        // Returns null when the activity is absent or finishing.
        if (getActivity() != null && !getActivity()!!.isFinishing) {
            screenManager = this.getActivity() as LoginActivity
        }
        return screenManager
    }

    private fun onDonePressed(viewId: Int) {
        // Only Done from the password field submits; any other view id does nothing.
        if (viewId == R.id.password_edit_text) {
            val text = passwordEditText?.text.toString()
            continueButtonFunctional(text)
        }
    }

    // A password is valid if it contains a digit or one of the listed special characters.
    private fun validatePassword(passwordhere: String): Boolean {
        var noError = false
        // The lookahead needs at least one digit anywhere in the text, and .+ makes an empty
        // string fail.
        val digitRegex = "^(?=.*\\d).+$"
        val pattern = Pattern.compile(digitRegex)
        val matcher = pattern.matcher(passwordhere)
        noError = matcher.matches()

        if (!noError) {
            // The character class includes a space, so a single space is enough to pass.
            val specialCharRegex = "^(?=.*[-+_!@#$%^&*., ?]).+$"
            val pattern1 = Pattern.compile(specialCharRegex)
            val matcher1 = pattern1.matcher(passwordhere)
            noError = matcher1.matches()
        }
        return noError
    }

    fun EnterPasswordScreen() {
        Log.i(TAG, "Constructor")
    }

    fun deleteKillAppData() {
        // Both keys are written as null, for the registration object and the kill timer time.
        Engine.getInstance().configurationService.putString("REGISTRATION_OBJACT", null, true)
        Engine.getInstance().configurationService.putString("KILL_TIMER_TIME", null, true)
    }

    fun getScreenManager(): RegistrationManager? {
        var screenManager: RegistrationManager? = null
        // Returns null when the activity is absent or finishing; otherwise the host is cast to
        // RegistrationActivity and returned as its RegistrationManager.
        if (getActivity() != null && !getActivity()!!.isFinishing) {
            screenManager = this.getActivity() as RegistrationActivity
        }
        return screenManager
    }

    fun onLinkClick() {
        try {
            // When offline, a toast is shown instead of opening the page, and only if the activity
            // is still set.
            if (Engine.getInstance().networkService.isOnline) {
                val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse(ProjectWrapper.getUrlByType(UrlConfigType.FORGOT_PASSWORD_LINK.ordinal)))
                // Opens the forgot-password URL with ACTION_VIEW; a failure such as no app able to
                // handle it is caught below and only logged.
                startActivity(intent)
            } else {
                val act = activity
                if (act != null) {
                    showCustomToast(act, R.string.not_connected)
                }
            }
        } catch (e: Exception) {
            Log.i(TAG, "openWebPage error = " + e.message)
        }
    }

    companion object {
        /**
         * canonicalName can be null, for example for local or anonymous classes, so a fixed name
         * is used as the fallback.
         */
        val TAG = EnterPasswordScreen::class.java.canonicalName ?: "EnterPasswordScreen"
    }
}
