/*
 * Runs the PIN-entry step of sign-up, in phone or email mode depending on the fragment arguments.
 * Typing exactly four characters sends the code to the registration service. The service callbacks
 * lock the field and show a progress dialog, then either store the returned access token and ask
 * loginPagesListener for REGISTER_OK, or show an error. A countdown started by startTimer changes
 * the info area, through setPinInfoState, from a waiting message to a resend button when it runs
 * out. onStop saves the pending registration data and the remaining seconds to the configuration
 * service, onCreateView restores them, and deleteKillAppData wipes them when the user backs out or
 * succeeds.
 */
package com.zalrebex.project.screens.register

import android.content.DialogInterface
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiCountDownTimerVerifyPage
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.model.http.EmailRegistrationResponse
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.SignInResponse
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.register.LoginActivity.ScreenEnum
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils
import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

class EnterPinScreen : BaseScreen() {
    private lateinit var rootView: EnterPinScreenView
    private var regionCode = ""
    private var countryCode = ""
    internal var countryName = ""
    private var userNumber = ""
    internal var userEmail = ""
    private var password = ""
    private var infoTextSMS = ""
    private var infoTextSubTitle = ""
    private var deviceToken: String? = null
    private var deviceName: String? = null
    private var platformVersion: String? = null
    private var appVersion: String? = null
    private var engineVersion: String? = null
    private var language: String? = null
    private var platform: String? = null
    private var osVersion: String? = null
    private var pushToken: String? = null
    private var validationCode: String? = null
    /**
     * Starts true and is replaced by the saved registration object when one is restored. It is
     * copied into every RegistrationObjact this screen builds.
     */
    internal var isNewUser = true
    /**
     * Set once a code request succeeds and cleared when the user backs out or verifies. onStop
     * serializes it to the REGISTRATION_OBJACT configuration key.
     */
    var registrationObj: RegistrationObjact? = null
    private var registrationObjJson: String? = null
    var loginPagesListener: LoginPagesListener? = null

    private lateinit var screenEnum: ScreenEnum
    private var verifyCountDownTimer: ZangiCountDownTimerVerifyPage? = null

    /**
     * Milliseconds left on the countdown, rebuilt from the saved seconds value. A null value makes
     * startTimer fall back to 90 seconds for PIN_SMS.
     */
    private var killDestroyTime: Long? = null

    /**
     * States of the info area under the PIN field. setPinInfoState uses each one to choose which
     * texts, the timer and the resend button are shown.
     */
    enum class Waiting {
        PIN_SMS,
        RESENDCODE,
        PIN_LIMIT_REACHED
    }

    companion object {
        val TAG = "EnterPinScreen"
    }

    /**
     * The arguments are read before super.onCreate. An argument value of 1 for SCREENENUM selects
     * phone mode, and any other value or missing arguments select email mode. Absent strings
     * become empty strings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (arguments != null) {
            regionCode = arguments!!.getString("regionCode") ?: ""
            countryCode = arguments!!.getString("countryCode") ?: ""
            countryName = arguments!!.getString("countryName") ?: ""
            userNumber = arguments!!.getString("userNumber") ?: ""
            userEmail = arguments!!.getString("userEmail") ?: ""
            password = arguments!!.getString("password") ?: ""
            screenEnum = if (arguments!!.getInt("SCREENENUM") == 1) ScreenEnum.Phone else ScreenEnum.Email
        } else {
            screenEnum = ScreenEnum.Email
        }
        // Device fields must be filled here, before any view exists, because checkPin and
        // checkPinFromEmail read them when the fourth character is typed.
        initDeviceData()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = EnterPinScreenView(context)

        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(rootView.toolBar)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_arrow_back_blue))
        } else {
            activity.supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back_blue))
        }

        rootView.enterPinCode.addTextChangedListener(textWatcher)

        // Called before the mode branch because, when saved data exists, it overwrites the email,
        // codes and killDestroyTime that the following startTimer call relies on.
        val isRegistrationObjectFromCharedShared = checkRegistrationObjectFromCharedShared()
        if (screenEnum == ScreenEnum.Email) {
            rootView.changeNumber.text = context?.getString(R.string.change_email)
            // A true result means nothing was saved, so a fresh email code is requested. After a
            // restore, the screen continues the old countdown without sending again.
            if (isRegistrationObjectFromCharedShared) {
                resendEmail(userEmail, regionCode!!)
            }

            startTimer(Waiting.PIN_SMS)
        } else {
            // Phone mode asks for a code straight away and does not start the countdown here.
            getPinFromPhoneNumber(userNumber, countryCode, regionCode)
            rootView.changeNumber.text = context?.getString(R.string.change_number)
        }

        // The registration object is cleared here and in the listener, and the saved keys are
        // wiped before navigating. Without that, the next visit to this screen would restore the
        // abandoned attempt.
        rootView.changeNumber.setOnClickListener {
            registrationObj = null
            loginPagesListener?.setRegistrationObject(null)
            deleteKillAppData()
            loginPagesListener?.changeNumberOrEmailInFromPinScreen(screenEnum)
        }

        rootView.infoText.setOnClickListener {
            // The support mail body embeds the full number, country code first, so the request can
            // be matched to the user.
            val email = String.format(MainApplication.mainContext.getString(R.string.email_supported_body, countryCode + userNumber))
            val body = email + "\n" + MainApplication.mainContext.getString(R.string.thanks)
            inviteByEmail(context, ProjectWrapper.getUrlByType(UrlConfigType.SUPPORT_EMAIL.ordinal), body, context?.getString(R.string.need_pin))
        }

        // Puts the waiting texts back and hides the resend button before a new email is requested.
        // The countdown restarts only when the request succeeds in ResendEmailAsync.
        rootView.recentButton.setOnClickListener {
            rootView.infoText.text = ""
            rootView.timerText.visibility = View.VISIBLE
            rootView.infoText.text = context?.getString(R.string.send_pin_code_reg_when_email_true_sub_title)
            rootView.recentButton.visibility = View.GONE
            resendEmail(userEmail, regionCode!!)
        }

        setHasOptionsMenu(true)
        return rootView
    }

    /**
     * The progress dialog is shown only while the activity is alive.
     * ResendEmailAsync.onPostExecute dismisses it. When the email or region is null, no task
     * starts and the dialog stays open.
     */
    private fun resendEmail(userEmail: String?, regionCode: String?) {
        if (activity != null && !activity!!.isFinishing) {
            ProgressDialogUtils.showDialog(activity, "", resources.getString(R.string.progress_text_set_verify), true)
        }

        if (userEmail != null && regionCode != null) {
            ResendEmailAsync(this, userEmail, regionCode).executeOnExecutor(MainApplication.mainExecutor)
        }
    }

    /**
     * Runs the email code request off the main thread on MainApplication.mainExecutor. It keeps
     * the screen only through a weak reference, so a screen that has been discarded is not held
     * alive while the request runs.
     */
    class ResendEmailAsync : AsyncTask<Void, Void, ServiceResult<String>> {
        constructor()
        private var parentRef: WeakReference<EnterPinScreen?>? = null
        private var email: String? = null
        private var regionCode: String? = null

        constructor(parent: EnterPinScreen, email: String?, regionCode: String) {
            parentRef = WeakReference(parent)
            this.email = email
            this.regionCode = regionCode
        }

        /**
         * Runs on the background thread. The false argument is passed through to
         * requestValidateByEmail unchanged.
         */
        override fun doInBackground(vararg params: Void?): ServiceResult<String>? {
            return ZangiHTTPServices.getInstance().requestValidateByEmail(email, regionCode, false)
        }

        override fun onPostExecute(result: ServiceResult<String>?) {
            super.onPostExecute(result)
            ProgressDialogUtils.dismissCurrentDialog()
            // On success, the countdown is restarted from killDestroyTime, or 90 s if that is
            // null, and a registration object is built so onStop can save this attempt. The email
            // fills two slots, and the first slot is null.
            if (result != null && result.isOk) {
                parentRef?.let {
                    if (it.get() != null) {
                        it.get()!!.startTimer(Waiting.PIN_SMS)
                        it.get()!!.registrationObj = RegistrationObjact(null, email, email, it.get()!!.countryCode, regionCode, it.get()!!.isNewUser, it.get()!!.countryName)
                    }
                }
            } else {
                parentRef?.let {
                    if (it.get() != null) {
                        // A server-supplied message is shown as it is. Without one, a generic
                        // connection error is shown and the countdown is stopped, so the user is
                        // not left waiting for a code.
                        if (result?.message != null) {
                            AlertDialogUtils.showAlertWithMessage(it.get()?.context, result.message, false)
                        } else {
                            it.get()!!.showAlertWithMessage(R.string.not_connected_server_error)
                            it.get()!!.stopVerifyTimer()
                        }
                    } else {
                        it.get()?.showAlertWithMessage(R.string.not_connected_server_error)
                    }
                }
            }
        }
    }

    /**
     * The device identifier is created once as a random UUID and stored with putString. Later
     * calls reuse the stored value, so the device sends the same token on every attempt.
     */
    private fun initDeviceData() {
        deviceToken = getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (deviceToken == null) {
            val tmp = UUID.randomUUID().toString()
            getConfigurationService().putString("PHONE_UDID.com.beint.zangi.core.c.b", tmp, true)
            deviceToken = tmp
        }

        deviceName = Build.MANUFACTURER + " " + Build.DEVICE
        platformVersion = Build.VERSION.RELEASE
        appVersion = "1.6.9"
        engineVersion = ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal)
        platform = "2"
        osVersion = DeviceManager.getModelSDKString()
        pushToken = ZangiEngine.getInstance().configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
        // The language is URL-encoded as UTF-8 because it is sent to the server as a request
        // parameter.
        language = URLEncoder.encode(getCurrentLanguage(), "UTF-8")
    }

    /**
     * Only afterTextChanged does any work, so every edit, including a deletion, re-checks the
     * current text.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable) {
            seadVerificationCode(editable.toString())
        }
    }

    private fun seadVerificationCode(pinCode: String) {
        // Exactly four characters start a check. For example, typing the fourth digit of 1234
        // sends it, and a fifth character or a deletion sends nothing. The mode chooses the phone
        // or email endpoint.
        if (pinCode.length == 4) {
            if (screenEnum == ScreenEnum.Email) {
                checkPinFromEmail(pinCode)
            } else {
                checkPin(pinCode)
            }
        }
    }

    private fun checkPin(pinCode: String) {
        val regionCode = regionCode
        val pincode = pinCode
        // In phone mode the country code is put in front of the number. For example, country code
        // 374 and number 91123456 give 37491123456.
        val userNumber = if (screenEnum === ScreenEnum.Phone) countryCode + userNumber else userNumber
        val deviceToken = deviceToken
        val deviceName = deviceName
        val osVersion = osVersion
        val appVersion = appVersion
        val engineVersion = engineVersion
        val language = language
        val platform = platform
        val platformVersion = platformVersion
        val pushToken = pushToken
        val countryCodeStr = this.countryCode
        val regionCodeStr = regionCode

        // If any required value is null, only an error message is shown and no request is sent.
        // pushToken defaults to an empty string, so it is never the cause.
        if (userNumber == null || pincode == null || deviceToken == null || deviceName == null || platformVersion == null || appVersion == null || engineVersion == null || language == null || platform == null || osVersion == null || pushToken == null || countryCodeStr == null || regionCodeStr == null) {
            showInfoMessage(R.string.not_connected_server_error)
        } else {
            getRegistrationService().checkPinCode(
                userNumber,
                pincode,
                deviceToken,
                deviceName,
                platformVersion,
                appVersion,
                engineVersion,
                language,
                platform,
                osVersion,
                pushToken,
                false,
                "",
                countryCodeStr,
                regionCodeStr,
                Constants.IS_DEBUG,
                object : IRegistrationRequestsCallBack{
                    override fun onPostExecute(result: ServiceResult<*>?): Any? {
                        // Re-enables the field that onPreExecute disabled, whatever the outcome,
                        // so the user can try another code.
                        rootView.enterPinCode.isEnabled = true
                        ProgressDialogUtils.dismissCurrentDialog()
                        // Connectivity is checked first. When offline, only a toast is shown, even
                        // if a result arrived.
                        if (Engine.getInstance().networkService.isOnline) {
                            if (result != null) {
                                if (result.isOk) {
                                    run {
                                        // A successful reply can still carry this exact message,
                                        // which is treated as a wrong code. Anything else counts
                                        // as a real sign-in.
                                        if (result.message == "ERROR: invalide verifycode") {
                                            if (activity != null) {
                                                AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                                            }
                                        } else {
                                            // The body is read as a SignInResponse only when the
                                            // new-server flag is set. Without the flag, a
                                            // successful result changes nothing on screen.
                                            if (Constants.IS_NEW_SERVER_ENABLED) {
                                                val registrationResponse = result.body as SignInResponse
                                                Log.i(TAG, "x_access_token received")
                                                // Stores the returned access token under this
                                                // configuration key. checkPinFromEmail writes its
                                                // token to the same key.
                                                ZangiEngine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", registrationResponse.accessToken)
                                                if (registrationResponse.virtualNetworkList != null && !registrationResponse.virtualNetworkList!!.isEmpty()) {
                                                    loginPagesListener?.setVirtualNetworkList(registrationResponse.virtualNetworkList)
                                                }
                                                if (activity != null && !activity!!.isFinishing) {
                                                    // The saved attempt is wiped only while the activity
                                                    // is alive, just before moving to REGISTER_OK.
                                                    deleteKillAppData()
                                                    loginPagesListener?.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Only this exact failure message gets the try-again dialog.
                                    // Every other failure, or a null result, is reported as a
                                    // server error.
                                    if (result.message == "Pin code is not valid") {
                                        if (activity != null) {
                                            AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                                        }
                                    } else {
                                        showInfoMessage(R.string.not_connected_server_error)
                                    }
                                }
                            } else {
                                showInfoMessage(R.string.not_connected_server_error)
                            }
                        } else {
                            showCustomToast(activity, R.string.not_connected)
                        }
                        return null
                    }

                    override fun onPreExecute(): Any? {
                        // Locks the field so a second four-character value cannot start a parallel
                        // request while this one runs.
                        rootView.enterPinCode.isEnabled = false
                        var progressText = ""
                        // Looking up resources throws IllegalStateException once the fragment is
                        // detached. The error is logged and the dialog falls back to an empty
                        // text.
                        try {
                            progressText = resources.getString(R.string.progress_text_set_verify)
                        } catch (e: IllegalStateException) {
                            Log.e(TAG, e.message)
                        } catch (e: Resources.NotFoundException) {
                            Log.e(TAG, e.message)
                        }

                        if (activity != null && !activity!!.isFinishing) {
                            ProgressDialogUtils.showDialog(activity, "", progressText, true)
                        }
                        return null
                    }

                }
            )
        }
    }

    private fun checkPinFromEmail(pincode: String) {
        val regionCode = regionCode
        val deviceName = deviceName
        val platformVersion = platformVersion
        val appVersion = appVersion
        val engineVersion = engineVersion
        val language = language
        val platform = platform
        val deviceToken = deviceToken
        val email = userEmail
        if (regionCode == null || platformVersion == null || appVersion == null || platform == null || deviceToken == null || email == null || engineVersion == null || language == null || deviceName == null) {
            if (activity != null) {
                AlertDialogUtils.showAlertWithMessage(activity, R.string.not_connected_server_error, true)
            }
        } else {


            getRegistrationService().requestSignInByEmail(
                regionCode,
                deviceName,
                platformVersion,
                appVersion,
                platform,
                deviceToken,
                pincode,
                email,
                engineVersion,
                language,
                object : IRegistrationRequestsCallBack {
                    override fun onPostExecute(result: ServiceResult<*>?): Any? {
                        rootView.enterPinCode.isEnabled = true
                        // A null result means no reply arrived. The dialog is dismissed and a
                        // generic error is shown before returning.
                        if (result == null) {
                            ProgressDialogUtils.dismissCurrentDialog()
                            showAlertWithMessage(R.string.not_connected_server_error)
                            return null
                        }
                        ProgressDialogUtils.dismissCurrentDialog()
                        // A non-empty body with an OK status is a sign-in. The deviceToken field
                        // of EmailRegistrationResponse is stored as the access token.
                        if (result.body != null) {
                            if (result.isOk) {
                                val username = (result.body as EmailRegistrationResponse).username
                                val accessToken = (result.body as EmailRegistrationResponse).deviceToken
                                Log.i(TAG, "x_access_token received")
                                ZangiEngine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", accessToken)
                                deleteKillAppData()
                                if (loginPagesListener != null) {
                                    // The server-returned username goes into the number slot of
                                    // setUserData, next to the email.
                                    loginPagesListener!!.setUserData(this@EnterPinScreen.regionCode, countryCode, countryName, username!!, email)
                                }
                                if (activity != null && !activity!!.isFinishing) {
                                    loginPagesListener?.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
                                }
                            } else {
                                if (activity != null) {
                                    AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                                }
                            }
                        } else {
                            // With no body, the exact message "Pin code is not valid" separates a
                            // wrong code from any other failure.
                            if (result.message == "Pin code is not valid") {
                                showAlertWithMessage(R.string.verification_failed_message)
                            } else {
                                showAlertWithMessage(R.string.not_connected_server_error)
                            }
                        }
                        return null

                    }

                    override fun onPreExecute(): Any? {
                        rootView.enterPinCode.isEnabled = false
                        var progressText = ""
                        try {
                            progressText = resources.getString(R.string.progress_text_set_verify)
                        } catch (e: IllegalStateException) {
                            Log.e(TAG, e.message)
                        } catch (e: Resources.NotFoundException) {
                            Log.e(TAG, e.message)
                        }

                        if (activity != null && !activity!!.isFinishing) {
                            ProgressDialogUtils.showDialog(activity, "", progressText, true)

                        }
                        return null

                    }

                }
            )

        }
    }

    /**
     * A null object resets every field to its default: empty strings and isNewUser set to true.
     * The restored values are also pushed to the listener.
     */
    private fun setDataByRegistrationObj(registrationObject: RegistrationObjact?) {
        userEmail = registrationObject?.userEmail ?: ""
        countryCode = registrationObject?.countryCode ?: ""
        regionCode = registrationObject?.countryIso ?: ""
        isNewUser = registrationObject?.isNewUser ?: true
        userNumber = registrationObject?.userNumber ?: ""
        countryName = registrationObject?.countryName ?: ""
        loginPagesListener?.setUserData(regionCode, countryCode, countryName, userNumber, userEmail)

        // The saved timer value is in seconds; the countdown works in milliseconds
        val killTimerTimeStr = Engine.getInstance().configurationService.getString("KILL_TIMER_TIME", null)
        // When the saved value is missing or empty, killDestroyTime stays null and startTimer uses
        // 90 s. For example, a saved "45" becomes 45000 ms.
        var killTimerTime: Long? = null
        if (!TextUtils.isEmpty(killTimerTimeStr)) {
            killTimerTime = killTimerTimeStr!!.toLong() * 1000
        }
        killDestroyTime = killTimerTime
    }

    // Returns true when no saved registration data exists
    private fun checkRegistrationObjectFromCharedShared(): Boolean {
        // Saved JSON takes priority. registrationObj, set by the listener before the view is
        // built, is used only when nothing is stored.
        val objStr = Engine.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
        if (objStr == null || TextUtils.isEmpty(objStr)) {
            if (registrationObj != null) {
                setDataByRegistrationObj(registrationObj)
                return false
            }
            return true
        }
        // Gson maps the saved JSON straight onto RegistrationObjact, the same form that onStop
        // writes.
        val registrationObject = Gson().fromJson(objStr, RegistrationObjact::class.java)
        setDataByRegistrationObj(registrationObject)
        return false
    }

    /**
     * Clears the in-memory object and both saved keys. Because the stored object is now null, the
     * fallback in onStop writes null again instead of a stale attempt.
     */
    fun deleteKillAppData() {
        registrationObj = null
        Engine.getInstance().configurationService.putString("REGISTRATION_OBJACT", null, true)
        Engine.getInstance().configurationService.putString("KILL_TIMER_TIME", null, true)
    }

    internal fun startTimer(waiting: EnterPinScreen.Waiting) {
        // Any running countdown is cancelled first, so only one timer updates timerText at a time.
        stopVerifyTimer()

        // The default is 20 s. PIN_SMS uses the restored remaining time, or 90 s when there is
        // none.
        var startTime: Long = 20 * 1000
        if (waiting == EnterPinScreen.Waiting.PIN_SMS) {
            startTime = killDestroyTime ?: 90 * 1000L
        }

        setPinInfoState(waiting, startTime)

        // Ticks every 1000 ms into timerText. When it finishes, finalDialog receives the Waiting
        // value it was created with.
        verifyCountDownTimer = object : ZangiCountDownTimerVerifyPage(waiting, startTime, 1000, rootView.timerText, "") {
            override fun finalDialog(obj: Any) {
                this.cancel()
                if (obj is Waiting) {
                    when (obj) {
                        // Only a finished PIN_SMS wait switches to RESENDCODE, which shows the
                        // resend button. Other states just stop.
                        Waiting.PIN_SMS -> setPinInfoState(EnterPinScreen.Waiting.RESENDCODE, 0)
                        else -> Unit
                    }
                }
                Log.i(TAG, "REGISTRATION verifyCountDownTimer finalDialog()")
            }
        }
        verifyCountDownTimer!!.start()
        // Opens the keyboard on the PIN field each time a countdown starts.
        showKeyPad(rootView.enterPinCode)
    }

    internal fun stopVerifyTimer() {
        verifyCountDownTimer?.cancel()
    }

    internal fun setPinInfoState(waiting: EnterPinScreen.Waiting, time: Long) {
        // The time is given in milliseconds and shown as whole seconds. For example, 90000 shows
        // as 90.
        val seconds = time / 1000

        // Nothing changes once the activity is gone or finishing, which protects callbacks that
        // arrive late.
        if (activity != null && !activity!!.isFinishing) {
            when (waiting) {
                EnterPinScreen.Waiting.PIN_SMS -> {
                    infoTextSMS = java.lang.String.format(MainApplication.mainContext.getString(R.string.send_pin_code_reg_when_email_true_title) ?: "", userEmail)
                    rootView.infoText.text = MainApplication.mainContext.getString(R.string.send_pin_code_reg_when_email_true_sub_title)
                    rootView.changeNumber.setText(R.string.change_email)

                    // The formatted title marks where the email starts with a '+'. Every '+' is
                    // removed, and the span covers the email length from that index. For example,
                    // a '+' at 10 and a 7-character email give the span 10 to 17.
                    val startIndex = infoTextSMS.indexOf('+')
                    infoTextSMS = infoTextSMS.replace("+", "")
                    val endIndex = startIndex + userEmail.length
                    rootView.infoTextTitleText.text = getSpannableString(infoTextSMS, startIndex, endIndex)

                    rootView.timerText.text = seconds.toString()
                    rootView.infoTextTitleText.visibility = View.VISIBLE
                    rootView.infoText.visibility = View.VISIBLE
                    rootView.timerText.visibility = View.VISIBLE
                }
                // Hides the timer without removing its space, then offers the resend button with
                // its explanation.
                EnterPinScreen.Waiting.RESENDCODE -> {
                    rootView.timerText.visibility = View.INVISIBLE
                    rootView.infoText.text = context?.getString(R.string.resend_code_text_sub_title)
                    rootView.recentButton.visibility = View.VISIBLE
                }
                // At the limit, the title, the timer and the change button are removed entirely.
                EnterPinScreen.Waiting.PIN_LIMIT_REACHED -> {
                    rootView.infoTextTitleText.visibility = View.GONE
                    rootView.timerText.visibility = View.GONE
                    rootView.changeNumber.visibility = View.GONE
                }
                else -> {}
            }
        }
    }

    private fun getSpannableString(text: String, start: Int?, end: Int?): SpannableString {
        val spannable = SpannableString(text)
        // Styling is applied only when both bounds are given and the end fits inside the text.
        // Otherwise the text is returned plain.
        if (start != null && end != null && end <= spannable.length) {
            spannable.setSpan(RelativeSizeSpan(1.1f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.mainContext, R.color.app_main_blue_color)), start, end, 0)
        }
        return spannable
    }

    /**
     * Only a successful reply whose body is not the string INVALID records a registration object.
     * This path shows no dialog and starts no timer.
     */
    private fun getPinFromPhoneNumber(userNumber: String, countryCode: String, regionCode: String) {
        getRegistrationService().getVerify(userNumber, countryCode, Locale.getDefault().language, regionCode, false, object : IRegistrationRequestsCallBack {
            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                if (result != null && result.isOk && result.body != "INVALID") {
                    registrationObj = RegistrationObjact(userNumber, userEmail, userEmail, countryCode, regionCode, isNewUser, countryName)
                }
                return null
            }

            override fun onPreExecute(): Any? {
                return null
            }

        })
    }

    /**
     * Requests an email code. showNotifyDialog controls the progress dialog at both ends, and a
     * null result offers a retry that shows the dialog.
     */
    private fun getPin(waiting: EnterPinScreen.Waiting, showNotifyDialog: Boolean, countryCode: String, regionCode: String) {
        getRegistrationService().getVerify(userEmail, countryCode, Locale.getDefault().language, regionCode, false, object : IRegistrationRequestsCallBack {
            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                Log.i(TAG, "REGISTRATION getVerify() onPostExecute")
                if (showNotifyDialog)
                    ProgressDialogUtils.dismissCurrentDialog()
                if (result != null) {
                    if (result.isOk) {
                        // An INVALID body means the server rejected the address. The not-valid
                        // alert is shown and the countdown does not restart.
                        if (result.body != null && result.body == "INVALID") {
                            if (activity != null && !activity!!.isFinishing) {
                                showNumberNotValidAlert()
                            }
                            return null
                        }

                        registrationObj = RegistrationObjact(null, userEmail, userEmail, countryCode, regionCode, isNewUser, countryName)
                        startTimer(waiting)
                    } else {
                        // The two limit messages are compared ignoring case and lead to
                        // PIN_LIMIT_REACHED. Other failures leave the screen as it is.
                        if (result.message.equals("daily limit reached", true) || result.message.equals("Attempt limit reached", true)) {
                            setPinInfoState(EnterPinScreen.Waiting.PIN_LIMIT_REACHED, 0)
                        }
                    }
                } else {
                    // The retry runs the same request with the same codes and waiting state, this
                    // time with a progress dialog.
                    val listener = DialogInterface.OnClickListener { _, _ -> getPin(waiting, true, countryCode, regionCode) }
                    if (activity != null) {
                        AlertDialogUtils.showAlertWithMessage(activity, R.string.titel_zangi, R.string.not_connected, R.string.button_try_again, listener, true)
                    }
                }
                return null
            }

            override fun onPreExecute(): Any? {
                var progressText = ""
                try {
                    progressText = resources.getString(R.string.progress_text_get_verify)
                } catch (e: IllegalStateException) {
                    Log.e(TAG, e.message)
                } catch (e: Resources.NotFoundException) {
                    Log.e(TAG, e.message)
                }
                if (showNotifyDialog)
                    if (activity != null && !activity!!.isFinishing) {
                        ProgressDialogUtils.showDialog(activity, "", progressText, true)
                    }
                // The current countdown stops as soon as a new code is requested. It restarts only
                // when the reply succeeds.
                stopVerifyTimer()
                Log.i(TAG, "REGISTRATION getVerify() onPreExecute")
                return null
            }

        })
    }

    /**
     * Shows a dialog that cannot be cancelled, whose only button returns through back(). Without a
     * context, a toast shows the same message.
     */
    internal fun showNumberNotValidAlert() {
        val context = context
        if (context != null) {
            val builder = AlertDialogUtils.getAlertDialog(context)
            builder.setTitle(context.resources.getString(R.string.titel_zangi))
            builder.setMessage(context.resources.getString(R.string.not_valid_number_message))
            builder.setCancelable(false)
            var positiveText = context.resources.getString(R.string.ok)
            positiveText = positiveText.uppercase()
            builder.setPositiveButton(positiveText) { dialog: DialogInterface?, which: Int -> back() }
            val alert = builder.create()
            // The alert is registered as the current dialog before being shown. It is shown and
            // sized only while the activity is alive.
            AlertDialogUtils.setCurrentDialog(alert)
            if (activity != null && !activity!!.isFinishing) {
                alert.show()
                alert.window!!.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
        } else {
            Toast.makeText(MainApplication.mainContext, MainApplication.mainContext.resources.getString(R.string.not_valid_number_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The Up arrow does the same cleanup as the change-number link before calling
     * backFromPinScreen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            registrationObj = null
            loginPagesListener?.setRegistrationObject(null)
            deleteKillAppData()
            loginPagesListener?.backFromPinScreen(screenEnum)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
        // A null registrationObj serializes to the text null. Any JSON containing "null" triggers
        // the fallback below, which writes back the stored string instead.
        registrationObjJson = Gson().toJson(registrationObj)
        if (!TextUtils.isEmpty(registrationObjJson) && registrationObjJson!!.contains("null")) {
            registrationObjJson = Engine.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
        }
        Engine.getInstance().configurationService.putString("REGISTRATION_OBJACT", registrationObjJson, true)
        // Saves the timer's visible text, in seconds, so setDataByRegistrationObj can turn it back
        // into milliseconds on the next visit.
        Engine.getInstance().configurationService.putString("KILL_TIMER_TIME", rootView.timerText.text.toString(), true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
