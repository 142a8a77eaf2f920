/*
 * Drives the registration screen where the user enters a country code and phone number, or an
 * email, and submits it. The code field's watcher with CountrySearchTask, the country list screen
 * and the default-country fallback all feed setCountry, which updates the country state and the
 * continue button. confirmAndDone and continueButtonFunctional parse and check the input, call the
 * new or legacy check endpoint, then confirm the number or email before endWork stores values in
 * the hosting RegistrationActivity and shows the next screen. Phone or email mode is tracked both
 * in the activity's screen enum and by whether the code field is visible.
 */
package com.zalrebex.project.screens.register

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.getDp
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.register.RegistrationActivity.RegCurrentScreenEnum
import com.zalrebex.project.screens.register.RegistrationActivity.StackEnum
import com.zalrebex.project.screens.register.RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN
import com.zalrebex.project.screens.register.RegistrationActivity.StackEnum.GENERATE_PASSWORD
import com.zalrebex.project.screens.ui.EnterUserIdUI
import com.zalrebex.project.screens.ui.LinkClick
import com.zalrebex.project.screens.utils.ScreenCountryList
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.util.regex.Matcher
import org.jsoup.helper.StringUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class EnterUserIDFragment : BaseScreen(), View.OnClickListener, ZKeyboardHeightObserver, LinkClick {
    private val TAG = EnterUserIDFragment::class.java.canonicalName
    private var countryNameTxtV: TextView? = null
    private var countryCodeEditTxt: EditText? = null
    private var userIdEditTxt: EditText? = null
    var animation: AlphaAnimation? = null
    private var mCountryIso: String? = null
    private var mCountryCode: String? = null
    private var continueBtn: MenuItem? = null
    private var tvSubTitle: TextView? = null
    private var etTextEmail: EditText? = null
    private var switchScreenButton: TextView? = null
    /**
     * Set by setCountry: true when a country was resolved, or on the email screen even without
     * one.
     */
    private var is_country_selected = false
    /**
     * Set by userIdTextWatcher and read by setButtonState to enable the continue button.
     */
    private var is_user_id_filled = false
    private var clickTIme: Long = 0
    private var rootView: View? = null
    private var enterUiIDItem: EnterUserIdUI? = null
    /**
     * Reused when a mode is shown: put into the phone field if it has no '@', or into the email
     * field if it is not numeric.
     */
    var userPoneNumberOrEmail: String? = null
    /**
     * Read in onCreateView to reopen the screen directly in phone or email mode.
     */
    var isKillAppFromPhonePin = false
    var isKillAppFromEmailPin = false
    /**
     * Keyboard offsets kept across calls to changeFloatingActionButtonPosition; negativeHeight
     * holds the last negative height seen while the button sat low.
     */
    private var keypadMaxHeight = 0
    private var negativeHeight: Int? = null
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    /**
     * Hosting activity, cached in onCreateView.
     */
    private var activity: RegistrationActivity? = null

    /**
     * Opens the country list; request code 1915 is the one onActivityResult accepts.
     */
    internal var chooseCountryClickListener = View.OnClickListener {
        showCountryListFragment(ScreenCountryList::class.java, BaseFragmentActivity::class.java, Intent(Constants.COUNTRY_ITEM_CKICK).putExtra(Constants.AFTER_COUNTRY_ITEM_CKICK, 0), 1915)
    }

    /**
     * True until the user types a code or picks a country; while true, creation and configuration
     * changes reapply the default country. CountryCodeTextWatcher clears it on any code edit, and
     * a failed connection sets it again.
     */
    var is_autodetection_valid = true

    /**
     * One instance, so setCountry can detach and reattach the same watcher.
     */
    private val textWatcher = CountryCodeTextWatcher(this)

    val email: String
        get() = "${etTextEmail?.text}"

    /**
     * Binds the views from the built UI and wires listeners. The phone and email fields share one
     * text watcher and one editor-action listener, and the phone field gets initial focus.
     */
    private fun findWidget(ui: EnterUserIdUI) {
        countryNameTxtV = ui.countryName
        UIUtils.setUITextDirection(countryNameTxtV)
        countryNameTxtV?.setOnClickListener(chooseCountryClickListener)

        // Shows a country name already stored in the manager; an empty name keeps the layout's
        // default text.
        if (screenManager?.countryName != null) {
            if (!(screenManager?.countryName?.isEmpty() as Boolean)) {
                countryNameTxtV?.setText(screenManager?.countryName)
            }
        }

        countryCodeEditTxt = ui.countryCode
        countryCodeEditTxt?.addTextChangedListener(textWatcher)
        userIdEditTxt = ui.userId

        countryCodeEditTxt?.setOnEditorActionListener(editorActionListener)
        userIdEditTxt?.setOnEditorActionListener(editorActionListener)

        userIdEditTxt?.addTextChangedListener(userIdTextWatcher)
        userIdEditTxt?.requestFocus()
        tvSubTitle = ui.tvSubTitle
        etTextEmail = ui.enterUserEmail
        etTextEmail?.addTextChangedListener(userIdTextWatcher)
        etTextEmail?.setOnEditorActionListener(editorActionListener)

        switchScreenButton = ui.switchScreenButton
        createEnabletAndDisabletColorFunction()

        switchScreenButton?.setOnClickListener(this)
    }

    /**
     * Lifts the floating button above the keyboard for a positive height and drops it back
     * otherwise.
     */
    private fun changeFloatingActionButtonPosition(height: Int) {

        // Throws if the button is missing or its layout params are not FrameLayout params.
        val params = enterUiIDItem?.floatingActionButton?.layoutParams as? FrameLayout.LayoutParams ?: throw NullPointerException()

        // A negative height reported while the bottom margin is at most 90dp is remembered and
        // later folded into the lift: after -48 and then 800, keypadMaxHeight becomes 848 and the
        // button moves up by 848.
        if (params.bottomMargin <= getDp(90) && height < 0) {
            this.negativeHeight = height
        }
        if (height > 0) {
            this.keypadMaxHeight = height + ((Math.abs(negativeHeight ?: 0)))
        }
        // Zero or negative height, as sent by onPause, slides the button back to its resting place
        // over 310 ms.
        if (height <= 0) {
            val animator = enterUiIDItem?.floatingActionButton?.animate()?.translationY(0f)
            animator?.setDuration(310L)
            animator?.startDelay = 0L
            animator?.start()
        } else {
            val animator = enterUiIDItem?.floatingActionButton?.animate()?.translationY(-(height - ((negativeHeight ?: 0))).toFloat())
            animator?.setDuration(310L)
            animator?.startDelay = 0L
            animator?.start()
        }
        enterUiIDItem?.floatingActionButton?.layoutParams = params
    }

    private val userIdTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            // Filled if the edited field has text or the phone field has text, so on the email
            // field a leftover phone number also counts.
            is_user_id_filled = (s.isNotEmpty() || (userIdEditTxt?.text != null && (userIdEditTxt?.text?.isNotEmpty()) ?: throw NullPointerException()))
            setButtonState()
        }
    }

    /**
     * Only Next and Done are consumed; other actions return false so the default behaviour runs.
     */
    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            var handled = false
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    onNextPressed(v.id)
                    handled = true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    onDonePressed(v.id)
                    handled = true
                }
            }
            return handled
        }
    }

    /**
     * Applies the US country and rewrites the code field; confirmAndDone falls back to this when
     * no country is set, and the user must then submit again.
     */
    fun requestGetLocation() {
        screenManager?.countryIso = "US"
        setCountry(MainApplication.commonStorageService?.getCountryByISO("US"), false)
    }

    /**
     * Asks the server for the caller's location and, on success, applies the returned country and
     * immediately submits the current phone or email input. A failed or non-OK reply closes the
     * progress dialog and shows a server error.
     */
    fun requestGetLocationp() {
        HTTPServices.requestGetLocation(object : Callback<ServiceResult<Map<String, String>>> {
            override fun onResponse(call: Call<ServiceResult<Map<String, String>>>, response: Response<ServiceResult<Map<String, String>>>?) {
                val resServiceResult = response?.body()
                if (resServiceResult != null && resServiceResult.isOk) {
                    saveGetLocationResponse(resServiceResult)
                    // Email mode validates the address before submitting; every other mode submits
                    // the phone number.
                    if (activity?.getRegCurrentScreenEnum() == RegCurrentScreenEnum.EMAIL) {
                        if (emailValidate("${etTextEmail?.text}")) {
                            continueButtonFunctional("${countryCodeEditTxt?.text}", null, "${etTextEmail?.text}", "${countryNameTxtV?.text}", mCountryIso)
                        } else {
                            AlertDialogUtils.showAlertWithMessage(activity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
                        }
                    } else {
                        continueButtonFunctional("${countryCodeEditTxt?.text}", "${userIdEditTxt?.text}", null, "${countryNameTxtV?.text}", mCountryIso)
                    }
                } else {
                    if (getActivity() != null && !getActivity()?.isFinishing!!) {
                        ProgressDialogUtils.dismissCurrentDialog()
                    }
                    showAlertWithMessage(R.string.not_connected_server_error)
                }

            }

            override fun onFailure(call: Call<ServiceResult<Map<String, String>>>, t: Throwable) {
                if (getActivity() != null && !getActivity()?.isFinishing!!) {
                    ProgressDialogUtils.dismissCurrentDialog()
                }
                showAlertWithMessage(R.string.not_connected_server_error)
            }
        })
    }

    /**
     * Reads the ISO from the body's countryCode entry and applies it as if chosen, so the code
     * field is overwritten; nothing happens without a body, that entry or an attached activity.
     */
    private fun saveGetLocationResponse(result: ServiceResult<Map<String, String>>?) { if (result?.body != null) {
        val iso = result.body?.get("countryCode")
        if (iso != null) {
            if (screenManager != null) {
                screenManager?.countryIso = iso
                val country = MainApplication.commonStorageService?.getCountryByISO(iso)

                setCountry(country, false)
            }
        }
    } else {
    } }

    /**
     * A hidden code field means email mode, where only the user-id flag counts; phone mode also
     * needs a country.
     */
    private fun setButtonState() {
        if (countryCodeEditTxt?.visibility == View.GONE) {
            continueBtn?.isEnabled = is_user_id_filled
        } else {
            continueBtn?.isEnabled = is_country_selected && is_user_id_filled
        }
    }

    /**
     * The keyboard provider is tied to the view, so it is closed with it; nulling it makes
     * onDestroy skip a second close.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        keyboardHeightProvider?.close()
        keyboardHeightProvider = null
    }

    /**
     * Returns the hosting activity as a RegistrationManager, or null while detached or finishing,
     * so every call through it is then skipped.
     */
    val screenManager: RegistrationManager?
        get() {
            val activity = getActivity()
            return if (activity != null && !activity.isFinishing) activity as RegistrationActivity else null
        }

    /**
     * Central point for applying a country. With isTextChanging false the code field is rewritten
     * from the country's locale-formatted code and the keypad moves to the phone field; with true
     * the user's typed text is kept.
     */
    internal fun setCountry(country: Country?, isTextChanging: Boolean) {
        // Detached first so the setText calls below do not start another search and clear
        // is_autodetection_valid.
        countryCodeEditTxt?.removeTextChangedListener(textWatcher)

        if (country != null) {
            mCountryIso = country.iso

            countryNameTxtV?.text = country.title
            if (!isTextChanging) {
                mCountryCode = ProjectUtils.localeFormatNumber("${country.code}")
                countryCodeEditTxt?.setText(String.format("%s", mCountryCode))
                showKeyPad(userIdEditTxt)
            }
        } else {
            // No match, e.g. a typed 999: the name shows the choose-country prompt, and the typed
            // code survives only when the user is typing.
            countryNameTxtV?.setText(R.string.choose_country)
            if (!isTextChanging) {
                countryCodeEditTxt?.setText("")
            }
        }

        countryCodeEditTxt?.addTextChangedListener(textWatcher)
        // Without a country, selection counts only on the email screen, so phone mode keeps the
        // continue button disabled.
        is_country_selected = if (country != null) true else activity?.getRegCurrentScreenEnum() == RegCurrentScreenEnum.EMAIL
        setButtonState()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult")

        // 1915 matches chooseCountryClickListener; any other request or result code changes
        // nothing.
        if (requestCode == 1915 && resultCode == Activity.RESULT_OK) {

            // A manual choice stops later configuration changes from reapplying the default
            // country.
            is_autodetection_valid = false
            val country = data!!.getSerializableExtra("com.voltamovement.org.voltasecurecommunications.active_country_new") as Country
            if (country != null) {
                screenManager?.countryIso = country.iso
            }
            setCountry(country, false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        context?.let {
            enterUiIDItem = EnterUserIdUI(it)
        } ?: let {
            enterUiIDItem = EnterUserIdUI(MainApplication.mainContext)
        }

        // The UI holds the fragment through a weak reference, so it does not keep the fragment
        // alive.
        enterUiIDItem?.delegate = WeakReference(this)
        setHasOptionsMenu(true)
        screenManager?.setToolbarVisibility(true)
        screenManager?.setBackIconVisibility(false)
        // Cached and set to PHONE before getLocation runs, because setCountry reads the screen
        // enum to decide is_country_selected.
        activity = getActivity() as RegistrationActivity?
        animation = AlphaAnimation(0.2f, 1.0f)
        animation?.duration = 250
        animation?.interpolator = AccelerateInterpolator()
        animation?.repeatMode = Animation.REVERSE
        findWidget(enterUiIDItem ?: throw NullPointerException())
        activity?.setRegCurrentScreenEnum(RegCurrentScreenEnum.PHONE)
        // A configuration flag prefills the phone field from screen arguments; the argument is
        // then cleared so the prefill happens only once.
        if (getConfigurationService()?.getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false) as Boolean) {
            val dummyUserNumber = Engine.getInstance().screenService?.arguments?.getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            if (dummyUserNumber != null) {
                userIdEditTxt?.setText(dummyUserNumber)
                Engine.getInstance().screenService?.arguments?.putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            }

        }
        // Applies the default country unless the user already chose or typed one in this instance.
        if (is_autodetection_valid) {
            getLocation()
        }

        // Marks registration as not completed each time this screen is built.
        getConfigurationService()?.putBoolean("isPassedAllRegistrationPages", false, true)

        rootView = enterUiIDItem
        // When either flag is set, the matching mode is shown and the screen enum set to it; with
        // neither, the default layout stays.
        if (isKillAppFromPhonePin) {
            activity?.setRegCurrentScreenEnum(RegCurrentScreenEnum.PHONE)
            widgetsGoneWhenClickPhoneNumber()
        } else if (isKillAppFromEmailPin) {
            activity?.setRegCurrentScreenEnum(RegCurrentScreenEnum.EMAIL)
            widgetsGoneWhenClickEmailBtn()
        }

        registrNotivicationCenter()
        keyboardHeightProvider = ZKeyboardHeightProvider(activity, rootView)
        // Posted so it runs after onCreateView returns; the null check skips it if onDestroyView
        // already closed the provider.
        enterUiIDItem?.post(Runnable {
            if (keyboardHeightProvider != null) keyboardHeightProvider?.start()
        })

        enterUiIDItem?.floatingActionButton?.setOnClickListener {
            confirmAndDone()
        }
        return enterUiIDItem
    }

    /**
     * Uses find, so a match anywhere in the text passes unless the pattern itself is anchored.
     */
    fun emailValidate(emailStr: String): Boolean {
        val matcher: Matcher = Constants.VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr)
        return matcher.find()
    }

    /**
     * Entry point for submitting: offline shows a message, a missing country applies the default
     * instead, otherwise the email or phone input is submitted.
     */
    private fun confirmAndDone() {
        if (isOnline()) {
            // mCountryIso is set for any resolved country, but mCountryCode only when setCountry
            // rewrote the code field.
            if (!TextUtils.isEmpty(mCountryIso) && !TextUtils.isEmpty(mCountryCode)) {

                // BACK_TO_EMAIL counts as email mode here, unlike in requestGetLocationp.
                if (activity?.getRegCurrentScreenEnum() == RegCurrentScreenEnum.EMAIL || activity?.getRegCurrentScreenEnum() == RegCurrentScreenEnum.BACK_TO_EMAIL) {
                    if (emailValidate("${etTextEmail?.text}")) {
                        continueButtonFunctional("${countryCodeEditTxt?.text}", null, "${etTextEmail?.text}", "${countryNameTxtV?.text}", mCountryIso)
                    } else {
                        AlertDialogUtils.showAlertWithMessage(activity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
                    }
                } else {
                    continueButtonFunctional("${countryCodeEditTxt?.text}", "${userIdEditTxt?.text}", null, "${countryNameTxtV?.text}", mCountryIso)
                }
            } else {
                requestGetLocation()
            }
        } else {
            showInfoMessage(R.string.not_connected)
        }
    }

    /**
     * Shows a progress dialog, normalises and checks the input, then asks the registration service
     * whether the number or email is known and routes to the confirmation or next screen.
     */
    private fun continueButtonFunctional(countryCode: String, userNumber: String?, userEmail: String?, countryName: String, countryIso: String?) {
        ContactsManagerHelper.downloadBlockedContacts = true
        var progrgressTextStr = ""
        // resources throws IllegalStateException once the fragment is detached; the dialog then
        // shows an empty message.
        try {
            progrgressTextStr = resources.getString(R.string.progress_text_check_number)
        } catch (ex: IllegalStateException) {
            Log.e(TAG, ex.message)
        } catch (ex: Resources.NotFoundException) {
            Log.e(TAG, ex.message)
        }
        if (activity != null && !activity?.isFinishing!!) {
            ProgressDialogUtils.showDialog(activity, "", progrgressTextStr, true)
        }
        clickTIme = System.currentTimeMillis()
        var code: String? = null
        var number: String? = null
        // Parsing as Long drops leading zeros, e.g. '001' becomes '1'. code is assigned last, so
        // if the number fails to parse both stay null; in email mode number is null and only code
        // is set.
        try {
            val parsedCode = countryCode.toLong().toString()
            number = userNumber?.toLong()?.toString()
            code = parsedCode
        } catch (ex: NumberFormatException) {
            // non-numeric input leaves code and number unset
        }

        // Failed checks end with only the progress dialog closed; checkUserNumberOrEmail shows any
        // message.
        if (checkUserNumberOrEmail(number, code)) {
            if (isOnline()) {
                hideKeyPad(userIdEditTxt)
                // Chooses between the newer check endpoint, which also takes the email, and the
                // legacy number-only check.
                if (Constants.IS_NEW_SERVER_ENABLED) {
                    getRegistrationService().checkNumberV3(number, userEmail, code, object : IRegistrationRequestsCallBack {
                        override fun onPreExecute(): Any? {

                            if (getActivity() != null && !getActivity()?.isFinishing!!) {
                                ProgressDialogUtils.showDialog(getActivity(), "", progrgressTextStr, true)
                            }
                            Log.i(TAG, "REGISTRATION onPreExecute")
                            return null
                        }

                        override fun onPostExecute(resResult: ServiceResult<*>?): Any? {
                            val res = resResult as ServiceResult<String>?

                            if (res != null) {
                                if (res.isOk) {

                                    // The body is a string: INVALID rejects the input, true means
                                    // the account signs in with a password, and anything else
                                    // means it does not.
                                    if (res.body == "INVALID") {
                                        if (getActivity() != null && !getActivity()?.isFinishing!!) {
                                            ProgressDialogUtils.dismissCurrentDialog()
                                        }
                                        showInfoMessage(R.string.invalid_number_new)
                                    } else {
                                        val withPassword = res.body == "true"
                                        screenManager?.countryName = countryName
                                        screenManager?.signInWithPassword = withPassword
                                        // The email flow continues in confirmEmailAlertDialog,
                                        // which closes the progress dialog itself; the phone flow
                                        // closes it after showing the confirmation.
                                        if (activity?.getRegCurrentScreenEnum() == RegCurrentScreenEnum.BACK_TO_EMAIL) {
                                            screenManager?.signInWithPassword?.let { confirmEmailAlertDialog(userEmail, mCountryIso, mCountryCode, it) }
                                        } else {
                                            screenManager?.signInWithPassword?.let { confirmPhoneNumberAlertDialog(code, number, it) }

                                            if (getActivity()?.isFinishing != true) {
                                                ProgressDialogUtils.dismissCurrentDialog()
                                            }
                                        }
                                    }
                                } else {
                                    if (getActivity() != null && !getActivity()?.isFinishing!!) {
                                        ProgressDialogUtils.dismissCurrentDialog()
                                    }
                                    showInfoMessage(R.string.not_connected_server_error)
                                }
                            } else {
                                // A null result only closes the dialog, with no message.
                                if (activity != null && !activity?.isFinishing!!) {
                                    ProgressDialogUtils.dismissCurrentDialog()
                                }
                            }
                            return null
                        }
                    })
                } else {
                    getRegistrationService().checkNumber(number, code, object : IRegistrationRequestsCallBack {
                        override fun onPreExecute(): Any? {
                            var progrgressTextStr = ""
                            try {
                                progrgressTextStr = resources.getString(R.string.progress_text_check_number)
                            } catch (ex: IllegalStateException) {
                                Log.e(TAG, ex.message)
                            } catch (ex: Resources.NotFoundException) {
                                Log.e(TAG, ex.message)
                            }

                            if (getActivity() != null && !getActivity()?.isFinishing!!) {
                                ProgressDialogUtils.showDialog(getActivity(), "", progrgressTextStr, true)
                                Log.i(TAG, "REGISTRATION onPreExecute")
                            }
                            return null
                        }

                        override fun onPostExecute(resResult: ServiceResult<*>): Any? {
                            val res = resResult as ServiceResult<String>

                            if (res.isOk) {
                                if (res.body == "INVALID") {
                                    showInfoMessage(R.string.invalid_number_new)
                                } else {
                                    // NONE marks a new user. Password sign-in is inferred from
                                    // stored registration info keyed by code plus number, e.g. '1'
                                    // and '5551234' give '15551234', with isGeneratedPassword
                                    // equal to 0.
                                    val isNewUser = res.body == "NONE"
                                    screenManager?.setIsNewUser(isNewUser)
                                    screenManager?.countryName = countryName
                                    val registrationInfo = MainApplication.commonStorageService?.getRegistrationInfoByUserId(code + number)
                                    var isSignInWithPassword = false
                                    if (registrationInfo != null && registrationInfo.isGeneratedPassword == 0) {
                                        isSignInWithPassword = true
                                    }
                                    screenManager?.signInWithPassword = isSignInWithPassword
                                    // New users confirm the number first; known users go straight
                                    // to the password or password-generation screen.
                                    if (isNewUser) {
                                        confirmPhoneNumberAlertDialog(code, number, screenManager?.signInWithPassword ?: throw NullPointerException())
                                    } else {
                                        endWork(if (screenManager?.signInWithPassword == true) ENTER_PASSWORD_SCREEN else GENERATE_PASSWORD, code, number, "")
                                    }
                                }
                            } else {
                                showInfoMessage(R.string.not_connected_server_error)
                            }
                            // In this branch the dialog is closed after every outcome.
                            if (getActivity() != null && !getActivity()?.isFinishing!!) {
                                ProgressDialogUtils.dismissCurrentDialog()
                            }
                            Log.i(TAG, "REGISTRATION onPostExecute")
                            return null
                        }
                    })
                }
            } else {
                if (activity != null && !activity?.isFinishing!!) {
                    ProgressDialogUtils.dismissCurrentDialog()
                }
                showInfoMessage(R.string.not_connected)
            }
        } else {
            if (activity != null && !activity?.isFinishing!!) {
                ProgressDialogUtils.dismissCurrentDialog()
            }
        }
    }

    /**
     * Asks the user to approve the number, shown as code and number joined. Confirming sets
     * BACK_TO_PHONE and opens the password screen when a password is enabled, else the
     * no-credentials dialog; editing reopens the keypad.
     */
    private fun confirmPhoneNumberAlertDialog(countryCode: String?, userID: String?, isPasswordEnable: Boolean) {
        val textPhoneNumberMessage = resources.getString(R.string.send_pin_code)

        val dialogMessage = java.lang.String.format(textPhoneNumberMessage, countryCode + userID)

        val posClick = DialogInterface.OnClickListener { _, _ ->
            activity?.setRegCurrentScreenEnum(RegCurrentScreenEnum.BACK_TO_PHONE)
            if (isPasswordEnable) endWork(if (isPasswordEnable) ENTER_PASSWORD_SCREEN else GENERATE_PASSWORD, countryCode, userID, "")
            else openDontHaveCredentialsDialog()
        }
        val negClick = DialogInterface.OnClickListener { _, _ ->
            showKeyPad(userIdEditTxt)
        }

        val activity = getActivity()
        if (activity != null && !activity.isFinishing) {
            AlertDialogUtils.showAlertWithMessage(activity, R.string.approve_number, dialogMessage, R.string.confirm, R.string.edit_number, posClick, negClick, false)
        }
    }

    /**
     * Continues the email flow; a null or empty email does nothing. Without a password the email
     * is validated on the main executor first; with one, the password screen opens at once.
     */
    private fun confirmEmailAlertDialog(email: String?, regionCode: String?, countryCode: String?, isPasswordEnable: Boolean) {
        if (email != null && email.isNotEmpty()) {
            if (!isPasswordEnable) {
                object : AsyncTask<Void, Void, ServiceResult<String>>() {
                    override fun doInBackground(vararg params: Void?): ServiceResult<String> {
                        return ZangiHTTPServices.getInstance().requestValidateByEmail(email, regionCode, false)
                    }

                    override fun onPostExecute(result: ServiceResult<String>?) {
                        super.onPostExecute(result)
                        ProgressDialogUtils.dismissCurrentDialog()
                        // On success the current registration values are saved as JSON, the stored
                        // timer value is cleared, and the generate-password screen opens with an
                        // empty number.
                        if (result != null && result.isOk) {
                            activity?.forgotBtnClickToBack(false)
                            activity?.setRegCurrentScreenEnum(RegCurrentScreenEnum.BACK_TO_EMAIL)
                            val jajson = RegistrationObjact(screenManager?.userNumber, email, screenManager?.userID, countryCode, screenManager?.countryIso, screenManager?.isNewUser, screenManager?.countryName)
                            val gson = Gson()
                            val regObjActJson = gson.toJson(jajson)
                            Engine.getInstance().configurationService.putString("REGISTRATION_OBJACT", regObjActJson, true)
                            Engine.getInstance().configurationService.putString("KILL_TIMER_TIME", null, true)
                            endWork(if (isPasswordEnable) ENTER_PASSWORD_SCREEN else GENERATE_PASSWORD, countryCode, "", email)
                        } else if (result != null && !result.isOk) {
                            val activity = getActivity()
                            if (activity != null && !activity.isFinishing) {
                                AlertDialogUtils.showAlertWithMessage(activity, result.message, false)
                            }

                        } else {
                            showAlertWithMessage(R.string.not_connected_server_error)
                        }
                    }
                }.executeOnExecutor(MainApplication.mainExecutor, *arrayOfNulls<Void>(0))
            } else {
                activity?.setRegCurrentScreenEnum(RegCurrentScreenEnum.BACK_TO_EMAIL)
                endWork(if (isPasswordEnable) ENTER_PASSWORD_SCREEN else GENERATE_PASSWORD, countryCode, "", email)
                val activity = getActivity()
                if (activity != null && !activity.isFinishing) {
                    ProgressDialogUtils.dismissCurrentDialog()
                }
            }
        }
    }

    /**
     * Switches the views to phone mode and puts the keypad on the phone field; the pending value
     * is reused only if it contains no '@'.
     */
    fun widgetsGoneWhenClickPhoneNumber() {
        if (screenManager != null) {
            screenManager?.setBackIconVisibility(false)
            screenManager?.setTitle(R.string.your_phone)
        }
        userIdEditTxt?.visibility = View.VISIBLE
        showKeyPad(userIdEditTxt)
        if (!TextUtils.isEmpty(userPoneNumberOrEmail) && !(userPoneNumberOrEmail
                        ?: throw NullPointerException()).contains("@")) {
            userIdEditTxt?.setText(userPoneNumberOrEmail)
        }
        countryCodeEditTxt?.visibility = View.VISIBLE
        countryNameTxtV?.visibility = View.VISIBLE
        etTextEmail?.visibility = View.GONE
        switchScreenButton?.visibility = View.VISIBLE

        switchScreenButton?.text = context?.resources?.getString(R.string.registration_screen_swich_button_email)
    }

    /**
     * Switches to email mode: the phone and code fields are hidden while the country name stays
     * visible, and the pending value is reused only if it is not numeric.
     */
    fun widgetsGoneWhenClickEmailBtn() {
        if (screenManager != null) {
            screenManager?.setBackIconVisibility(false)
            screenManager?.setTitle(R.string.your_email)
        }
        userIdEditTxt?.visibility = View.GONE
        countryCodeEditTxt?.visibility = View.GONE
        countryNameTxtV?.visibility = View.VISIBLE
        etTextEmail?.visibility = View.VISIBLE
        if (!TextUtils.isEmpty(userPoneNumberOrEmail) && !StringUtil.isNumeric(userPoneNumberOrEmail)) {
            etTextEmail?.setText(userPoneNumberOrEmail)
        }
        showKeyPad(etTextEmail)
        switchScreenButton?.visibility = View.VISIBLE
        switchScreenButton?.text = context?.resources?.getString(R.string.registration_screen_swich_button_phone)
    }

    /**
     * Hides and clears every input and the mode switch, leaving no field to edit.
     */
    fun widgetsGoneWhenEmailRegTrue() {
        screenManager?.setBackIconVisibility(false)
        switchScreenButton?.visibility = View.GONE
        countryNameTxtV?.visibility = View.GONE
        userIdEditTxt?.setText("")
        userIdEditTxt?.visibility = View.GONE
        countryCodeEditTxt?.visibility = View.GONE
        etTextEmail?.setText("")
        etTextEmail?.visibility = View.GONE
        hideKeyPad(userIdEditTxt)
    }

    /**
     * Toggles mode, using the code field's visibility as the current mode; the pending value is
     * cleared first so the target field is not prefilled.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.switch_registration_email_or_phone_page) {
            if (countryCodeEditTxt?.visibility == View.GONE) {
                activity?.setRegCurrentScreenEnum(RegCurrentScreenEnum.PHONE)
                // An empty code field marks the user id unfilled; the button state follows on the
                // next field edit or setCountry.
                if (countryCodeEditTxt?.text?.isEmpty() != null && countryCodeEditTxt?.text?.isEmpty() as Boolean) {
                    is_user_id_filled = false

                }
                userPoneNumberOrEmail = null
                widgetsGoneWhenClickPhoneNumber()
            } else {
                userPoneNumberOrEmail = null
                activity?.setRegCurrentScreenEnum(RegCurrentScreenEnum.EMAIL)
                widgetsGoneWhenClickEmailBtn()
            }
        }
    }

    private fun createEnabletAndDisabletColorFunction() {

    }

    /**
     * Each layout pass places the UI 80dp from the top of its parent.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        enterUiIDItem?.addOnLayoutChangeListener { _: View, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int -> enterUiIDItem?.y = getDp(80).toFloat() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebinds texts for the new configuration; the country name resets to the prompt and is
     * refilled with the default only while autodetection is valid.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        countryNameTxtV?.setText(R.string.choose_country)
        countryCodeEditTxt?.hint = getString(R.string.code)
        userIdEditTxt?.hint = getString(R.string.enter_phone_number)
        if (is_autodetection_valid) {
            getLocation()
        }
    }

    /**
     * Offers a web page for creating an account, with its URL taken from the configured
     * registration page type; the other button only dismisses.
     */
    private fun openDontHaveCredentialsDialog() {
        val posClick = DialogInterface.OnClickListener { _, _ ->
            val createAccountUrl = ProjectWrapper.getUrlByType(UrlConfigType.REG_WEB_PAGE_URL.ordinal)
            openWebPage(createAccountUrl)
        }
        val activity = getActivity()
        if (activity != null && !activity.isFinishing) {
            AlertDialogUtils.showAlertWithMessage(activity, R.string.invalid_number_title, R.string.dont_have_credentials, R.string.create_account, R.string.ok, posClick, NegativeButtonDismissListener, false)
        }
    }

    /**
     * Checks in order, stopping at the first failure: BACK_TO_EMAIL passes at once; an empty
     * number only refreshes the button; a non-numeric number, a missing code, or a number the
     * engine cannot turn into E.164 form shows a message.
     */
    private fun checkUserNumberOrEmail(number: String?, code: String?): Boolean {
        if (activity?.getRegCurrentScreenEnum() == RegCurrentScreenEnum.BACK_TO_EMAIL) {
            return true
        }

        if (TextUtils.isEmpty(number)) {
            setButtonState()
            return false
        } else if (!ProjectUtils.isNumeric(number)) {
            showInfoMessage(R.string.invalid_number_new)
            return false
        } else if (TextUtils.isEmpty(code)) {
            showInfoMessage(R.string.choose_country_to_join)
            return false
        } else if (TextUtils.isEmpty(ZangiEngineUtils.getE164WithoutPlus(number, code, false))) {
            showInfoMessage(R.string.invalid_number_new)
            return false
        }
        return true
    }

    /**
     * Applies the US country as the default and rewrites the code field, the same as
     * requestGetLocation.
     */
    private fun getLocation() {
        screenManager?.countryIso = "US"
        setCountry(MainApplication.commonStorageService?.getCountryByISO("US"), false)
    }

    /**
     * Regaining connectivity reapplies the default only if no country ISO is set; losing it
     * re-enables autodetection. Both observers are removed in onDestroy.
     */
    private fun registrNotivicationCenter() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.INTERNET_CONECTED) {
            if (mCountryIso == null) {
                getLocation()
            }
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.INTERNET_CONECTION_FAILED) {
            is_autodetection_valid = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserver(this)
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider?.close()
        }
    }

    /**
     * Done on the code field is ignored; from the phone or email field it submits.
     */
    private fun onDonePressed(viewId: Int) {
        if (viewId == R.id.country_code) {
            return
        }
        confirmAndDone()
    }

    /**
     * Next on the code field moves the keypad to the phone field; other fields do nothing.
     */
    private fun onNextPressed(viewId: Int?) {
        if (viewId != null) {
            if (viewId == R.id.country_code)
                showKeyPad(userIdEditTxt)
        }
    }

    /**
     * Stores the entered values in the registration manager and shows the next screen, only when
     * an activity is cached. A null code leaves the stored code unchanged, while number and email
     * are always overwritten, possibly with an empty string or null.
     */
    private fun endWork(nextScreen: StackEnum, countryCode: String?, userNumber: String?, userEmail: String?) {
        if (activity != null) {
            if (countryCode != null) {
                screenManager?.countryCode = countryCode
            }
            screenManager?.userNumber = userNumber
            screenManager?.userEmail = userEmail
            screenManager?.show(nextScreen)
        }
    }

    /**
     * PHONE puts the keypad on the phone field, and every other state uses the email field. The
     * keyboard observer is attached only while resumed.
     */
    override fun onResume() {
        super.onResume()
        if (activity?.getRegCurrentScreenEnum() == RegCurrentScreenEnum.PHONE) {
            showKeyPad(userIdEditTxt)
        } else {
            showKeyPad(etTextEmail)
        }
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
    }

    /**
     * Resets the button position and stops keyboard callbacks while paused.
     */
    override fun onPause() {
        super.onPause()
        changeFloatingActionButtonPosition(0)
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
    }

    override fun onKeyboardHeightChanged(height: Int, keyboardOrientation: Int) {
        changeFloatingActionButtonPosition(height)
    }

    override fun onLinkClick(url: String) {
        openWebPage(url)
    }

    /**
     * Offline shows a toast instead; exceptions, such as no app handling the link, are only
     * logged.
     */
    private fun openWebPage(url: String) {
        try {
            if (Engine.getInstance().networkService.isOnline) {
                val webpage = Uri.parse(url)
                val myIntent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(myIntent)
            } else {
                activity?.let { BaseScreen.showCustomToast(it, R.string.not_connected) }
            }
        } catch (e: Exception) {
            Log.i(TAG, "openWebPage error = ${e.message}")
        }

    }

}
