/*
 * Runs the PIN step of registration. getPin asks the registration service to send a code.
 * startTimer then runs a countdown whose ticks redraw the prompt through setPinInfoState, moving
 * between the SMS wait, the audio-call offer, email resend and the limit-reached layouts. A
 * four-digit code typed by the user goes to checkPin for phone sign-up, or to checkPinFromEmail in
 * the email modes. For auto-call requests, two broadcast receivers and a call-log poller feed
 * candidate codes into checkPin, and checkPin tears them down again first. onStop writes a
 * RegistrationObjact snapshot and the remaining seconds to the configuration service, and
 * onCreateView reads them back to resume the screen.
 */
package com.zalrebex.project.screens.register

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.model.http.EmailRegistrationResponse
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.ResultCode
import com.zalrebex.project.core.model.http.SignInResponse
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.EnterPinUI
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils
import com.google.gson.Gson
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

public class EnterPinFragment : BaseScreen() {
    /**
     * Picks both the layout drawn by setPinInfoState and the countdown length used by startTimer:
     * PIN_SMS runs for 90 seconds or the restored time, and every other value runs for 20 seconds.
     */
    public enum class Waiting {
        PIN_SMS,
        PIN_AUDIO_INFO,
        PIN_LIMIT_REACHED,
        PIN_AUDIO_TIME,
        PIN_AUDIO_CALL
    }

    private var mView: EnterPinUI? = null
    private var mScreenManager: RegistrationManager? = null
    private var verifyCountDownTimer: CountDownTimer? = null
    private var userId: String? = null
    /**
     * onCreateView unwraps this with !! when no saved registration exists, so the screen manager
     * must supply a non-null value on that path.
     */
    private var isNewUser: Boolean? = false
    private var email: String? = null
    private var countryCode: String? = null
    private var countryIso: String? = null
    /**
     * A persistent random UUID stored in configuration; initPinFragmentUI also copies it into
     * deviceId, so both request parameters carry the same value.
     */
    private var deviceToken: String? = null
    private var deviceName: String? = null
    private var platformVersion: String? = null
    private var appVersion: String? = null
    private var engineVersion: String? = null
    private var language: String? = null
    private var platform: String? = null
    private var osVersion: String? = null
    private var pushToken: String? = null
    private var deviceId: String? = null
    /**
     * The last four-character code typed by hand. Only typed codes land here, so only they are
     * replayed when connectivity returns.
     */
    private var validationCode: String? = null
    /**
     * Set when a check found the device offline or a connection-failed notification arrived.
     * Together with validationCode, it makes the INTERNET_CONECTED observer resubmit the code
     * once.
     */
    private var sendAgainPinCode = false

    /**
     * A non-null receiver field means it is registered. The register and unregister methods use
     * null as the not-registered marker, which prevents registering twice.
     */
    private var incomingSmsListener: BroadcastReceiver? = null
    private var audioCallPinReceiver: BroadcastReceiver? = null

    private var enterPinCode: EditText? = null
    private var infoTextTitle: TextView? = null
    private var infoTextSubTitle: TextView? = null
    private var timerText: TextView? = null
    private var changeNumberText: TextView? = null
    private var sendEmailButton: TextView? = null
    private var sendAudioPinButton: TextView? = null
    internal var tooManyAttempsTextView: TextView? = null
    private var infoTextSMS: String? = null
    private var infoTextAUDIO: String? = null
    private var infoTextCheckPhoneNumber: String? = null
    /**
     * Cached in onCreate by casting the host, so the host must be a RegistrationActivity or null.
     */
    internal var activity: RegistrationActivity? = null
    /**
     * The restored remaining countdown in milliseconds. While non-null it replaces the 90 second
     * default for every PIN_SMS start in this fragment.
     */
    private var killDestroyTime: Long? = null
    /**
     * Non-null only while the call-log poller is running. The synchronized start and stop methods
     * rely on this.
     */
    private var callLogReaderTimer: CountDownTimer? = null


    /**
     * A snapshot of the screen manager's registration fields, taken after a successful email
     * resend. onStop serializes it and deleteKillAppData clears it.
     */
    internal var registrationObj: RegistrationObjact? = null
    private var registrationObjJson: String? = null

    /**
     * The label text chooses the route. setPinInfoState sets the change-email label in the email
     * modes, and that leads back to email entry. Any other label flags forgotBtnClickToBack and
     * leads back to phone entry. Saved state is deleted first so a relaunch does not resume this
     * screen.
     */
    private val changeNumberClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            deleteKillAppData()
            if (changeNumberText!!.getText() == getString(R.string.change_email)) {
                activity?.onEmailSignIn(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL)
            } else {
                getScreenManager()?.forgotBtnClickToBack(true)
                activity?.onEmailSignIn(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_PHONE)
            }
        }

    }

    /**
     * The button's current label decides the action. setPinInfoState sets resend_code in the email
     * modes, which maps to resendEmail. A label matching none of the three strings only clears the
     * saved state.
     */
    private val sendAutoEmailBtnListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            deleteKillAppData()
            if (sendEmailButton?.text == getString(R.string.resend_code)) {
                resendEmail(getScreenManager()?.userEmail, getScreenManager()?.countryIso)
            } else if (sendEmailButton?.text == getString(R.string.email_sign_in)) {
                activity?.onEmailSignIn(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL)
            } else if (sendEmailButton?.text == getString(R.string.send_email)) {
                sendAutomaticEmail()
            }
        }
    }


    /**
     * Requests a new code in audio mode with isAutoCall true. When the response arrives, this also
     * starts the broadcast receivers and the call-log poller.
     */
    private val sendAudioPinBtnListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            getPin(EnterPinFragment.Waiting.PIN_AUDIO_TIME, true)
        }
    }


    /**
     * Every edit forwards the whole field text. seadVerificationCode ignores it until the length
     * is exactly four.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            seadVerificationCode(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Drawn without an underline. A tap returns the registration stack to the user-id entry
     * screen.
     */
    internal var spanCallback: ClickableSpan = object : ClickableSpan() {
        override fun onClick(textView: View) {
            Log.i(TAG, "REGISTRATION spanCallback onClick()")
            getScreenManager()?.goBackTo(RegistrationActivity.StackEnum.ENTER_USER_ID)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    /**
     * Puts the email into the arguments under the same key that onCreate reads. onCreateView later
     * overwrites email from the screen manager or from the saved registration.
     */
    fun instance(email: String): EnterPinFragment {
        val emailFragment = EnterPinFragment()
        val bundle = Bundle()
        bundle.putString("email", email)
        emailFragment.setArguments(bundle)
        return emailFragment
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same cast as in getScreenManager, kept in a field so that callbacks can test for
        // null and isFinishing.
        activity = getActivity() as RegistrationActivity?
        val bundle = getArguments()
        if (bundle != null) {
            email = bundle.getString("email")
        }
    }

    /**
     * Works without a fragment context by falling back to the application context. Identity fields
     * are read before initPinFragmentUI because it formats prompt text with userId. A saved
     * registration is then restored, or else the path is chosen from the current mode. Observers
     * are registered last, and onDestroy removes them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = if (getContext() != null) EnterPinUI(getContext()!!) else EnterPinUI(MainApplication.mainContext)
        userId = getScreenManager()?.userID
        email = getScreenManager()?.userEmail
        countryCode = getScreenManager()?.countryCode
        countryIso = getScreenManager()?.countryIso

        initPinFragmentUI()

        isNewUser = getScreenManager()?.isNewUser
        // Written by onStop under the same key, and cleared by deleteKillAppData.
        val registrationObjString = Engine.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
        // Gson writes the literal text null for a null object, so that text counts as no saved
        // registration, just like an empty value.
        if (!TextUtils.isEmpty(registrationObjString) && registrationObjString != "null") {

            val registrationObjact = Gson().fromJson(registrationObjString, RegistrationObjact::class.java)
            userId = registrationObjact.userID
            email = registrationObjact.userEmail
            countryCode = registrationObjact.countryCode
            countryIso = registrationObjact.countryIso
            isNewUser = registrationObjact.isNewUser
            val userNumber = registrationObjact.userNumber
            val countryNAm = registrationObjact.countryName
            // Pushes the restored values back into the screen manager so later requests and
            // navigation see the same identity.
            getScreenManager()?.userNumber = userNumber
            getScreenManager()?.userEmail = email
            getScreenManager()?.countryCode = countryCode
            getScreenManager()?.countryIso = countryIso
            getScreenManager()?.setIsNewUser(isNewUser)
            getScreenManager()?.countryName = countryNAm
            // A restored session with an email returns to email entry on back navigation. One
            // without an email returns to phone entry.
            if (!TextUtils.isEmpty(email)) {
                activity?.regCurrentScreenEnum = RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL
            } else {
                activity?.regCurrentScreenEnum = RegistrationActivity.RegCurrentScreenEnum.BACK_TO_PHONE
            }
            // This holds the remaining seconds that onStop took from the timer label. For example,
            // a stored value of 42 gives 42 * 1000 = 42000 ms, so the PIN_SMS countdown resumes at
            // 42 seconds instead of 90.
            val killTimerTime = Engine.getInstance().configurationService.getString("KILL_TIMER_TIME", null)
            if (!TextUtils.isEmpty(killTimerTime)) {
                killDestroyTime = killTimerTime?.toLong()!! * 1000L
            } else {
                killDestroyTime = null
            }
            startTimer(Waiting.PIN_SMS)
        } else {
            // The email modes and new users skip requesting an SMS PIN and only start the
            // countdown. Only an existing phone user reaches getPin.
            if (activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL || activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL || isNewUser!!) {
                // The change-number listener sets this flag when it sends the user back. On
                // return, the email code is resent before the user waits.
                if (getScreenManager()?.forgotBtnClickToBack!!) {
                    startTimer(Waiting.PIN_SMS)
                    resendEmail(getScreenManager()?.userEmail!!, getScreenManager()?.countryIso!!)

                } else {
                    startTimer(Waiting.PIN_SMS)
                }
            } else {
                // PIN_SMS makes getPin send showTimer false. GetPinCallback then starts whichever
                // countdown the response calls for.
                getPin(Waiting.PIN_SMS, false)
            }
        }
        registrNotivicationCenter()
        return mView
    }

    /**
     * Clears the retry state so a late connectivity notification cannot resubmit a code. It then
     * cancels the countdown and the auto-verify receivers and poller.
     */
    override fun onDestroy() {
        super.onDestroy()

        NotificationCenter.removeObserver(this)
        sendAgainPinCode = false
        validationCode = null

        stopVerifyTimer()
        stopAutoVerifySystem()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Gson turns a null registrationObj into the text null. In that case the value already
        // stored is written back unchanged, so a snapshot saved earlier survives a stop in which
        // no new one was built.
        registrationObjJson = Gson().toJson(registrationObj)
        if (!TextUtils.isEmpty(registrationObjJson) && registrationObjJson.equals("null")) {
            registrationObjJson = Engine.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
        }
        Engine.getInstance().configurationService.putString("REGISTRATION_OBJACT", registrationObjJson, true)
        // Saves the label as shown. In PIN_AUDIO_CALL the label is blank, and onCreateView then
        // treats it as no saved time.
        Engine.getInstance().configurationService.putString("KILL_TIMER_TIME", timerText?.text.toString(), true)
    }

    /**
     * Called before leaving this screen on purpose and after a successful verification, so that
     * the next launch starts fresh instead of restoring here.
     */
    fun deleteKillAppData() {
        registrationObj = null
        Engine.getInstance().configurationService.putString("REGISTRATION_OBJACT", null, true)
        Engine.getInstance().configurationService.putString("KILL_TIMER_TIME", null, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reapplies the 80dp vertical offset after every layout pass, because a relayout would
        // otherwise reset the position.
        mView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                mView?.setY(getDp(80f))
            }
        })
    }

    /**
     * Runs the blocking email validation request on the shared executor through an AsyncTask, and
     * handles the result on the main thread. On success it restarts the PIN_SMS countdown and
     * snapshots the manager fields into registrationObj for onStop. A rejected result shows the
     * server's message, and a null result shows the generic connection error.
     */
    protected fun resendEmail(email: String?, regionIso: String?) {
        if (activity != null && !activity!!.isFinishing) {
            ProgressDialogUtils.showDialog(activity, "", resources.getString(R.string.progress_text_set_verify), true)
        }
        if (email == null || regionIso == null) {
            return
        }

        // The progress dialog shown above is dismissed only in onPostExecute, so it stays up for
        // the whole request.
        object : AsyncTask<Void, Void, ServiceResult<String>?>() {
            override fun doInBackground(vararg params: Void?): ServiceResult<String>? {
                val result = ZangiHTTPServices.getInstance().requestValidateByEmail(email, regionIso,false)
                return result
            }

            override fun onPostExecute(result: ServiceResult<String>?) {
                super.onPostExecute(result)
                ProgressDialogUtils.dismissCurrentDialog()
                if (result != null && result.isOk) {
                    startTimer(Waiting.PIN_SMS)

                    registrationObj = RegistrationObjact(
                            getScreenManager()?.userNumber,
                            getScreenManager()?.userEmail,
                            getScreenManager()?.userID,
                            getScreenManager()?.countryCode,
                            getScreenManager()?.countryIso,
                            getScreenManager()?.isNewUser,
                            getScreenManager()?.countryName
                    )
                } else if (result != null && !result.isOk) {
                    if (activity != null) {
                        AlertDialogUtils.showAlertWithMessage(activity, result.message, false)
                    }
                } else {
                    showAlertWithMessage(R.string.not_connected_server_error)
                }
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }

    /**
     * Gives the same outcomes as resendEmail but uses an asynchronous Retrofit callback. A
     * transport failure dismisses the dialog and shows the generic connection error.
     */
    protected fun resendEmaill(email: String?, regionIso: String?) {
        if (activity != null && !activity!!.isFinishing) {
            ProgressDialogUtils.showDialog(activity, "", resources.getString(R.string.progress_text_set_verify), true)
        }
        if (email == null || regionIso == null) {
            return
        }
        HTTPServices.requestValidateByEmail(email, regionIso, object : Callback<ServiceResult<String>> {
            override fun onFailure(call: Call<ServiceResult<String>>?, t: Throwable?) {
                ProgressDialogUtils.dismissCurrentDialog()
                showAlertWithMessage(R.string.not_connected_server_error)
            }

            override fun onResponse(call: Call<ServiceResult<String>>?, response: Response<ServiceResult<String>>?) {
                ProgressDialogUtils.dismissCurrentDialog()
                val result = response?.body()
                if (result != null && result.isOk) {
                    startTimer(Waiting.PIN_SMS)

                    registrationObj = RegistrationObjact(
                            getScreenManager()?.userNumber,
                            getScreenManager()?.userEmail,
                            getScreenManager()?.userID,
                            getScreenManager()?.countryCode,
                            getScreenManager()?.countryIso,
                            getScreenManager()?.isNewUser,
                            getScreenManager()?.countryName
                    )
                } else if (result != null && !result.isOk) {
                    if (activity != null) {
                        AlertDialogUtils.showAlertWithMessage(activity, result.message, false)
                    }
                } else {
                    showAlertWithMessage(R.string.not_connected_server_error)
                }
            }
        })
    }

    /**
     * Opens a mail composer addressed to the configured support address, with the draft subject
     * and a body that embeds the user id. When no installed app can handle the mailto intent, a
     * dialog is shown instead.
     */
    private fun sendAutomaticEmail() {
        if (activity == null) {
            return
        }
        val packageManager = activity?.packageManager
        val emailMessage = String.format(resources.getString(R.string.zangi_draft_email_text), String.format(resources.getString(R.string.user_id_with_plus), userId))

        val intent = Intent(Intent.ACTION_VIEW)
        val data = Uri.parse("mailto:" + ProjectWrapper.getUrlByType(UrlConfigType.SUPPORT_EMAIL.ordinal) +
                "?subject=" + resources.getString(R.string.zangi_draft_email_subject) + "&body=" + emailMessage)
        intent.data = data
        if (!(packageManager != null && intent.resolveActivity(packageManager) != null)) {
            Log.i(TAG, "No Intent available to handle action")
            openNoEmailAppFoundDialog(R.string.no_email_account_title, R.string.no_email_account_text)
            return
        }
        startActivity(intent)
    }

    private fun openNoEmailAppFoundDialog(titel: Int, text: Int) {
        val positiveClickListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        if (activity != null) {
            AlertDialogUtils.showAlertWithMessage(activity, titel, text, R.string.ok, positiveClickListener, true)
        }
    }

    /**
     * Submits only when exactly four characters are present. For example, "123" and a pasted
     * "12345" are ignored, and "1234" is submitted. The email modes verify against email sign-in,
     * and other modes use checkPin with errors shown and auto flags off.
     */
    private fun seadVerificationCode(text: String) {
        if (text.length == 4) {
            validationCode = text
            if (activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL || activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
                checkPinFromEmail(text)
            } else {
                checkPin(text, true, false, false)
            }
        }
    }

    /**
     * Performs the second step of the legacy flow, reached from checkPin when the new-server flag
     * is off. Missing country fields are filled from the manager. Every device field must be
     * present, deviceId included. The request is then sent with the manager's password, and
     * otherwise the generic error is shown.
     */
    private fun applyPin(pinCode: String?, isAutoPin: Boolean, isVoice: Boolean) {
        if (countryCode == null) {
            countryCode = getScreenManager()?.countryCode
        }

        if (countryIso == null) {
            countryIso = getScreenManager()?.countryIso
        }

        if (userId != null && pinCode != null && deviceToken != null && deviceName != null && platformVersion != null && appVersion != null && engineVersion != null && language != null && pushToken != null && platform != null && osVersion != null && pushToken != null && countryCode != null && countryIso != null && deviceId != null) {
            BaseScreen.getRegistrationService().setVerify(userId!!, getScreenManager()?.password,pinCode, deviceToken!!, deviceName!!, platformVersion!!, appVersion!!, engineVersion!!, language!!, platform!!, osVersion!!, pushToken!!, isVoice, deviceId!!, countryCode!!, countryIso, Constants.IS_DEBUG, object : IRegistrationRequestsCallBack {
                override fun onPreExecute(): Any? {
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

                override fun onPostExecute(result: ServiceResult<*>?): Any? {
                    ProgressDialogUtils.dismissCurrentDialog()
                    if (result != null && result.isOk) {
                        // The server can reject a code inside a successful result by using this
                        // exact message, so the message is compared as a string.
                        if (result.message != null && result.message == "ERROR: invalide verifycode") {
                            if (activity != null) {
                                AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                            }
                        } else {
                            // An accepted code clears the saved state. An auto-detected code in
                            // non-manual password mode leads to the auto-success screen, and
                            // anything else leads to the registration-complete screen.
                            activity?.setIsAutoPinSuccessful(isAutoPin)
                            deleteKillAppData()
                            if (isAutoPin && !getScreenManager()!!.isPasswordManuallyMode) {
                                activity?.show(RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                                return null
                            }
                            activity?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                        }
                    } else if (result != null && !result.isOk) {
                        // Among rejected results, only this exact message produces the retry
                        // dialog. Other rejection messages show nothing here.
                        if (result.message == "Pin code is not valid") {
                            if (activity != null) {
                                AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                            }
                        }
                    } else {
                        showAlertWithMessage(R.string.not_connected_server_error)
                    }
                    return null
                }

            })
        } else {
            showInfoMessage(R.string.not_connected_server_error)
        }
    }

    /**
     * Every submission, typed or automatic, first stops the receivers and the poller. They come
     * back only through getPin with isAutoCall or after a failed email check. Unlike applyPin, the
     * null guard does not include deviceId, which is passed on as a possibly null value.
     */
    private fun checkPin(pinCode: String?, showErrorMessage: Boolean, isAutoPin: Boolean, isAutoAudio: Boolean) {
        stopAutoVerifySystem()
        Log.i(TAG, "Checking pin isAutoPin " + isAutoPin + " isAutoAudio " + isAutoAudio)
        if (countryCode == null) {
            countryCode = getScreenManager()?.countryCode
        }

        if (countryIso == null) {
            countryIso = getScreenManager()?.countryIso
        }

        if (userId != null && pinCode != null && deviceToken != null && deviceName != null && platformVersion != null && appVersion != null && engineVersion != null && language != null && pushToken != null && platform != null && osVersion != null && pushToken != null && countryCode != null && countryIso != null) {
            BaseScreen.getRegistrationService().checkPinCode(userId!!, pinCode, deviceToken!!, deviceName!!, platformVersion!!, appVersion!!, engineVersion!!, language!!, platform!!, osVersion!!, pushToken!!, isAutoAudio, deviceId, countryCode!!, countryIso, Constants.IS_DEBUG, object : IRegistrationRequestsCallBack {
                override fun onPreExecute(): Any? {
                    enterPinCode!!.isEnabled = false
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

                override fun onPostExecute(result: ServiceResult<*>?): Any? {
                    enterPinCode!!.isEnabled = true
                    ProgressDialogUtils.dismissCurrentDialog()
                    // Connectivity is checked before the result is inspected. Being offline sets
                    // sendAgainPinCode, so the INTERNET_CONECTED observer replays validationCode
                    // once the network returns.
                    if (!Engine.getInstance().networkService.isOnline) {
                        BaseScreen.showCustomToast(activity, R.string.not_connected)
                        sendAgainPinCode = true
                        return null
                    }

                    if (result != null && result.isOk) {
                        run {
                            if (result.message == "ERROR: invalide verifycode") {
                                if (showErrorMessage && activity != null) {
                                    AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                                }
                            } else {
                                // With the new server, the body is read as a SignInResponse. Its
                                // access token is stored under the identity key, and a non-empty
                                // virtual network list is copied to the manager. Navigation then
                                // goes to the auto-success screen or to password creation. The
                                // legacy server instead needs applyPin to make a second request.
                                if (Constants.IS_NEW_SERVER_ENABLED) {
                                    val singInResponse = result!!.body as SignInResponse
                                    Log.i(TAG, "x_access_token received")
                                    ZangiEngine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", singInResponse.accessToken)
                                    if (singInResponse.virtualNetworkList != null && !singInResponse.virtualNetworkList.isEmpty()) {
                                        getScreenManager()?.virtualNetworkList = singInResponse.virtualNetworkList
                                    }
                                    if (activity != null && !activity!!.isFinishing) {
                                        getScreenManager()?.setIsAutoPinSuccessful(isAutoPin)

                                        deleteKillAppData()
                                        if (isAutoPin && getScreenManager() != null && !getScreenManager()!!.isPasswordManuallyMode) {
                                            getScreenManager()?.show(RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                                            return null
                                        }
                                        getScreenManager()?.show(RegistrationActivity.StackEnum.CREATE_PASSWORD_SCREEN)
                                    }
                                } else {
                                    applyPin(pinCode, isAutoPin,isAutoAudio)
                                }
                            }
                        }
                    } else if (result != null && result.message == "Pin code is not valid") {
                        if (showErrorMessage && activity != null) {
                            AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                        }
                    } else {
                        showInfoMessage(R.string.not_connected_server_error)
                    }
                    // A code the server answered but did not accept is recorded in checkedNumbers,
                    // so the call-log poller never submits that number again. A null result, for
                    // example a transport error, is not recorded, and such a number may be
                    // retried.
                    if (result == null || !result.isOk) {
                        if (result != null && pinCode != null) {
                            checkedNumbers.add(pinCode)
                        }
                    }
                    return null
                }

            })
        } else {
            showInfoMessage(R.string.not_connected_server_error)
        }
    }

    /**
     * Verifies the code through email sign-in using the manager's country and email. On success,
     * the response's device token is stored as the access token and its username becomes the
     * manager's user number. Saved state is cleared and the complete screen is shown. Any failure,
     * including a missing body, restarts the auto-verify system.
     */
    private fun checkPinFromEmail(pinCode: String) {
        val isoCountry = getScreenManager()?.countryIso
        val emailString = getScreenManager()?.userEmail
        if (isoCountry != null && platformVersion != null && appVersion != null && platform != null && deviceToken != null && emailString != null && engineVersion != null && language != null && deviceName != null) {
            getRegistrationService().requestSignInByEmail(isoCountry, deviceName!!, platformVersion!!, appVersion!!, platform!!, deviceToken!!, pinCode, emailString, engineVersion!!, language!!, object : IRegistrationRequestsCallBack {
                override fun onPreExecute(): Any? {
                    enterPinCode!!.isEnabled = false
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

                override fun onPostExecute(result: ServiceResult<*>?): Any? {
                    val emailRegistrationResponse = result?.body as EmailRegistrationResponse?
                    enterPinCode!!.isEnabled = true
                    ProgressDialogUtils.dismissCurrentDialog()
                    if (emailRegistrationResponse != null) {
                        if (result != null && result.isOk) {
                            val username = emailRegistrationResponse.username
                            val accessToken = emailRegistrationResponse.deviceToken
                            Log.i(TAG, "x_access_token received")
                            ZangiEngine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", accessToken)
                            getScreenManager()!!.userNumber = username
                            deleteKillAppData()
                            if (activity != null && !activity!!.isFinishing) {
                                activity!!.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                            }
                        } else if (activity != null) {
                            AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                        }
                    } else {
                        showAlertWithMessage(R.string.not_connected_server_error)
                    }

                    // Covers both a missing body and a rejected result. When the auto-call flag is
                    // on, this rearms the listeners that checkPin had torn down.
                    if (emailRegistrationResponse == null || result?.isOk != true) {
                        startAutoVerifySystem()
                    }
                    return null
                }

            })
        } else {
            if (activity != null) {
                AlertDialogUtils.showAlertWithMessage(activity, R.string.not_connected_server_error, true)
            }
        }
    }

    /**
     * Enlarges the range to 1.1 times its size and colours it in the app's main colour. Nothing is
     * styled when a bound is null or end passes the text length. For example, in "Sent to +123"
     * with userId "123", '+' sits at 8 and end is 8 + 3 + 1 = 12, which highlights "+123".
     */
    private fun getSpannableString(text: String?, start: Int?, end: Int?): SpannableString {
        val spannableString = SpannableString(text)
        if (start != null && end != null && end <= spannableString.length) {
            spannableString.setSpan(RelativeSizeSpan(1.1f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.mainContext, R.color.app_main_color)), start, end, 0)
        }
        return spannableString
    }

    /**
     * Configures the toolbar and resolves the device identity sent with every verification
     * request. The UUID is created once and persisted, so later launches reuse it. The views are
     * then bound and the click listeners wired.
     */
    private fun initPinFragmentUI() {
        getScreenManager()!!.setTitle(R.string.title_enter_pin)
        getScreenManager()!!.setToolbarVisibility(true)
        getScreenManager()!!.setBackIconVisibility(true)

        deviceToken = BaseScreen.getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString()
            BaseScreen.getConfigurationService().putString("PHONE_UDID.com.beint.zangi.core.c.b", deviceToken!!, true)
        }
        deviceId = deviceToken
        // If URL encoding throws, language stays null. The null guards in checkPin, applyPin and
        // checkPinFromEmail then show an error instead of sending a request.
        try {
            deviceName = Build.MANUFACTURER + " " + Build.DEVICE
            platformVersion = Build.VERSION.RELEASE
            appVersion = "1.6.9"
            engineVersion = ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal)
            platform = "2"
            osVersion = DeviceManager.getModelSDKString()
            // The empty-string default keeps this field non-null when no push registration id is
            // stored, so the null guards still pass.
            pushToken = ZangiEngine.getInstance().configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
            language = URLEncoder.encode(currentLanguage, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, e.toString())
        }

        // These initial texts are replaced by setPinInfoState as soon as startTimer draws the
        // first state.
        val smsFormater = resources.getString(R.string.send_pin_code_reg_title)
        infoTextSMS = String.format(smsFormater, userId)

        val checkPhoneNumberFormatter = resources.getString(R.string.check_phone_number_title)
        infoTextCheckPhoneNumber = String.format(checkPhoneNumberFormatter, userId)

        enterPinCode = mView!!.findViewById<View>(R.id.pin_code) as EditText
        enterPinCode!!.addTextChangedListener(textWatcher)
        // letterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterPinCode!!.letterSpacing = 0.5f
        }
        // Four dashes mirror the four-character length that seadVerificationCode waits for.
        enterPinCode!!.hint = "----"
        infoTextTitle = mView!!.findViewById<View>(R.id.info_text) as TextView
        infoTextSubTitle = mView!!.findViewById<View>(R.id.registration_pin_sub_title) as TextView
        timerText = mView!!.findViewById<View>(R.id.timer_text) as TextView
        timerText?.setVisibility(View.VISIBLE)
        changeNumberText = mView!!.findViewById<View>(R.id.change_number_textview) as TextView
        sendEmailButton = mView!!.findViewById(R.id.send_email_btn)
        sendAudioPinButton = mView!!.findViewById(R.id.send_audio_pin_btn)
        tooManyAttempsTextView = mView!!.findViewById<View>(R.id.to_manyAttemps_textView) as TextView

        sendEmailButton!!.setOnClickListener(sendAutoEmailBtnListener)
        sendAudioPinButton!!.setOnClickListener(sendAudioPinBtnListener)
        changeNumberText!!.setOnClickListener(changeNumberClickListener)
    }

    /**
     * Draws the layout for one Waiting state and does nothing while the activity is missing or
     * finishing. The seconds shown use integer division, so 89999 ms displays as 89. A null state
     * hides the prompt, the timer and both buttons.
     */
    internal fun setPinInfoState(waiting: EnterPinFragment.Waiting?, millisUntilFinished: Long) {
        val sec = millisUntilFinished / 1000
        if (activity != null && !activity!!.isFinishing) {
            if (waiting != null) {
                when (waiting) {
                    Waiting.PIN_SMS -> {
                        val formatedText = resources.getString(R.string.send_pin_code_reg_call_title)
                        infoTextSMS = String.format(formatedText, userId)
                        val adressStartIndex = infoTextSMS!!.indexOf('+')
                        // Highlights the '+' and the user id: the span starts at the '+' and
                        // covers userId length plus one.
                        infoTextTitle!!.text = getSpannableString(infoTextSMS, adressStartIndex, adressStartIndex + (userId?.length ?: 0) + 1)

                        if(infoTextSubTitle != null) {
                            infoTextSubTitle!!.text = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_call_subtitle) ?: ""
                        }
                        timerText!!.text = sec.toString()
                        timerText!!.visibility = View.VISIBLE
                        sendEmailButton!!.visibility = View.GONE
                        sendAudioPinButton!!.visibility = View.GONE
                    }

                    EnterPinFragment.Waiting.PIN_AUDIO_INFO -> {
                        var formatedText = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_call_title) ?: ""
                        infoTextSMS = String.format(formatedText, userId)

                        var adressStartIndex = infoTextSMS!!.indexOf('+')
                        infoTextTitle?.text = getSpannableString(infoTextSMS, adressStartIndex, adressStartIndex + (userId?.length ?: 0) + 1)
                        if(infoTextSubTitle != null) {
                            infoTextSubTitle!!.text = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_call_subtitle) ?: ""
                        }

                        if (activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL && activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
                           formatedText = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_title) ?: ""
                            infoTextSMS = String.format(formatedText, userId)
                            infoTextSubTitle!!.text = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_sub_title)
                            adressStartIndex = infoTextSMS!!.indexOf('+')
                        } else {
                            formatedText = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_when_email_true_title) ?: ""
                            infoTextSMS = String.format(formatedText, email)
                            infoTextSubTitle!!.text = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_when_email_true_sub_title)

                            changeNumberText!!.setText(R.string.change_email)
                            adressStartIndex = infoTextSMS!!.indexOf('+')
                            infoTextSMS = infoTextSMS!!.replace("+", "")
                        }

                        // Phone text keeps the '+', so the length is the id plus one. Email text
                        // had its '+' removed, so the length is the email alone.
                        val lastIndex =
                        if (activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL && activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL)
                                (userId?.length ?: 0) + 1
                        else {
                                 email?.length ?: 0
                        }

                        infoTextTitle!!.text = getSpannableString(infoTextSMS, adressStartIndex, adressStartIndex + lastIndex)

                        timerText!!.text = sec.toString()
                        infoTextTitle!!.visibility = View.VISIBLE
                        infoTextSubTitle!!.visibility = View.VISIBLE
                        timerText!!.visibility = View.VISIBLE
                        sendEmailButton!!.visibility = View.GONE
                        sendAudioPinButton!!.visibility = View.GONE
                    }

                    // Only updates the countdown. When onFinish passes 0, this redraws directly as
                    // PIN_AUDIO_CALL without starting another timer.
                    EnterPinFragment.Waiting.PIN_AUDIO_TIME -> {
                        timerText!!.text = sec.toString()
                        timerText!!.visibility = View.VISIBLE
                        sendEmailButton!!.visibility = View.GONE

                        if (millisUntilFinished == 0L) {
                            setPinInfoState(Waiting.PIN_AUDIO_CALL, 0)
                        }
                    }

                    // Hides the countdown and offers the audio-call button in the phone modes. In
                    // the email modes that button is hidden and the email button, labelled
                    // resend_code, is shown, which sendAutoEmailBtnListener maps to resendEmail.
                    EnterPinFragment.Waiting.PIN_AUDIO_CALL -> {
                        timerText!!.text = ""
                        infoTextTitle!!.visibility = View.VISIBLE
                        timerText!!.visibility = View.GONE
                        sendAudioPinButton!!.visibility = View.VISIBLE
                        sendEmailButton!!.visibility = View.GONE

                        val call = String.format(resources.getString(R.string.check_phone_number_auto_call_title), userId)
                        infoTextCheckPhoneNumber = call

                        val adressStartIndex = infoTextCheckPhoneNumber!!.indexOf('+')
                        // This check skips highlighting when the id or email came from formatting
                        // a null value into text.
                        if(userId != null && !userId!!.contains("null")) {
                            infoTextTitle?.text = getSpannableString(infoTextCheckPhoneNumber, adressStartIndex, adressStartIndex + userId!!.length + 1)
                        } else if(email != null && !email!!.contains("null")) {
                            infoTextTitle?.text = getSpannableString(infoTextCheckPhoneNumber, adressStartIndex, adressStartIndex + email!!.length)
                        }
                        infoTextSubTitle?.text = resources.getString(R.string.check_phone_number_auto_call_sub_title)

                        var lastIndex = 0
                        val textStartIndex: Int
                        if (activity!!.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL || activity!!.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {

                            sendAudioPinButton!!.visibility = View.GONE
                            sendEmailButton!!.visibility = View.VISIBLE
                            sendEmailButton!!.setText(R.string.resend_code)

                            infoTextCheckPhoneNumber = String.format(resources.getString(R.string.resend_code_text_title), email)
                            infoTextSubTitle?.text = resources.getString(R.string.resend_code_text_sub_title)

                            changeNumberText!!.setText(R.string.change_email)
                            textStartIndex = infoTextCheckPhoneNumber!!.indexOf('+')
                            infoTextCheckPhoneNumber = infoTextCheckPhoneNumber!!.replace("+", "")
                        } else {
                            textStartIndex = infoTextCheckPhoneNumber!!.indexOf('+')
                        }

                        // Same length rule as the audio-info state: the id plus one for the kept
                        // '+', and the bare email length once the '+' has been removed. A null id
                        // still spans the single '+'.
                        lastIndex = if (activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL && activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
                            if(userId != null) userId!!.length + 1 else 1
                        } else {
                            if(email != null) email!!.length else 0
                        }
                        infoTextTitle!!.text = getSpannableString(infoTextCheckPhoneNumber!!, textStartIndex, textStartIndex + lastIndex)
                    }

                    // Hides every control, including the change-number link, which leaves the user
                    // only with the subtitle and back navigation.
                    EnterPinFragment.Waiting.PIN_LIMIT_REACHED -> {
                        infoTextTitle!!.visibility = View.GONE
                        timerText!!.visibility = View.GONE
                        sendEmailButton!!.visibility = View.GONE
                        sendAudioPinButton!!.visibility = View.GONE
                        changeNumberText!!.visibility = View.GONE
                    }
                }
            } else {
                infoTextTitle!!.visibility = View.GONE
                infoTextSubTitle?.visibility = View.GONE
                timerText!!.visibility = View.GONE
                sendEmailButton!!.visibility = View.GONE
                sendAudioPinButton!!.visibility = View.GONE
            }
            Log.i(TAG, "TIMER_TEXT = " + timerText!!.text.toString())
        }
    }


    /**
     * Connectivity regained replays a pending typed code once and then forgets it. Connectivity
     * lost marks that a replay is due.
     */
    private fun registrNotivicationCenter() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.INTERNET_CONECTED) {
            if (sendAgainPinCode && validationCode != null) {
                seadVerificationCode(validationCode!!)
                validationCode = null
            }
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.INTERNET_CONECTION_FAILED) {
            sendAgainPinCode = true
        }
    }

    /**
     * The alert cannot be cancelled, and its OK button runs back(). It is registered as the
     * current dialog and shown only while the activity is alive. Without a context, only a toast
     * appears.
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
            builder.setPositiveButton(positiveText) { dialog, which -> back() }

            val alert = builder.create()
            AlertDialogUtils.setCurrentDialog(alert)
            if (activity != null && !activity!!.isFinishing) {
                alert.show()
                val width = AlertDialogUtils.getAlertSize()
                alert.window!!.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        } else {
            Toast.makeText(MainApplication.mainContext, MainApplication.mainContext.resources.getString(R.string.not_valid_number_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * PIN_SMS requests without the timer flag, and other modes request with it. The new server
     * identifies the user by number, and the legacy server by id. Without a screen manager, no
     * request is made. The callback keeps the fragment only weakly.
     */
    internal fun getPin(timer: Waiting, isAutoCall: Boolean) {
        val showTimer = timer != Waiting.PIN_SMS
        val userNumberOrId = if (Constants.IS_NEW_SERVER_ENABLED) getScreenManager()?.userNumber else userId
        val sm = getScreenManager()

        if (sm != null) {
            BaseScreen.getRegistrationService().getVerify(userNumberOrId, sm.countryCode, Locale.getDefault().language, sm.countryIso, showTimer, com.zalrebex.project.screens.register.GetPinCallback(this, isAutoCall, timer))
        }
    }

    /**
     * The weak reference lets a late network reply be dropped after the fragment is gone.
     * onFailure still dismisses the progress dialog in that case.
     */
    class GetPinCallback(enterPinFragment: EnterPinFragment, isAutoCall: Boolean, onFinishTimer: Waiting) : Callback<ServiceResult<*>> {
        private val wrFragment: WeakReference<EnterPinFragment>
        private val isAutoCall: Boolean
        private val onFinishTimer: Waiting

        init {
            wrFragment = WeakReference(enterPinFragment)
            this.isAutoCall = isAutoCall
            this.onFinishTimer = onFinishTimer
        }

        override fun onFailure(call: retrofit2.Call<ServiceResult<*>>?, t: Throwable?) {
            ProgressDialogUtils.dismissCurrentDialog()
            if (wrFragment.get() == null) {
                return
            }
            wrFragment.get()?.showInfoMessage(R.string.not_connected_server_error)
        }

        /**
         * The progress dialog is dismissed only when the fragment is still alive. A rejected
         * result with an email goes to the phone check. Otherwise it triggers back navigation, and
         * the SMS limit code additionally shows the limit layout. Other rejection codes carry on
         * to the timer choice below.
         */
        override fun onResponse(call: retrofit2.Call<ServiceResult<*>>?, response: Response<ServiceResult<*>>?) {
            val fragment = wrFragment.get() ?: return

            ProgressDialogUtils.dismissCurrentDialog()

            if (fragment.activity != null && !fragment.activity!!.isFinishing) {
                val result = response!!.body()
                if (result != null) {
                    if (!result.isOk) {

                        if (!fragment.email.isNullOrEmpty()) {
                            fragment.activity!!.checkPhoneNumber(fragment.email!!)
                            return
                        }
                        fragment.activity!!.onBackPressed()

                        if (result.code == ResultCode.SMS_LIMIT_REACHED) {
                            fragment.showInfoMessage(R.string.verification_sms_limit_reached)
                            fragment.setPinInfoState(Waiting.PIN_LIMIT_REACHED, 0)
                            return
                        }
                    }
                } else {
                    fragment.showInfoMessage(R.string.not_connected_server_error)
                    return
                }

                // With the background view flag off, the body is read as a time string. "00:00:00"
                // triggers the invalid-number alert, and the literal null becomes null. With the
                // flag on, time stays empty and is never null.
                var time: String? = ""
                if (!Constants.IS_BACKGROUND_VIEW_ENABLED) {
                    time = result!!.body as String
                    if (time == "00:00:00") {
                        fragment.showNumberNotValidAlert()
                    }
                    if (time == "null") {
                        time = null
                    }
                }

                // Auto-verify starts only for requests made with isAutoCall, and this does not
                // check the auto-call flag that startAutoVerifySystem checks.
                if(isAutoCall) {
                    fragment.registerCallReceiver()
                    fragment.registerSmsReceiver()
                    fragment.startCallLogReader()
                }

                // A null time in a non-audio mode goes straight to the audio-call offer. An audio
                // request always runs the 20 second audio countdown, and anything else runs the
                // SMS countdown.
                if (time == null && onFinishTimer != Waiting.PIN_AUDIO_TIME) {
                    fragment.startTimer(Waiting.PIN_AUDIO_CALL)
                } else {
                    if (onFinishTimer == Waiting.PIN_AUDIO_TIME) {
                        fragment.startTimer(Waiting.PIN_AUDIO_TIME)
                    } else {
                        fragment.startTimer(Waiting.PIN_SMS)
                    }
                }
            }
        }
    }

    /**
     * Keeps the fragment weakly and remembers the Waiting state. Each one-second tick redraws with
     * the remaining time. onFinish redraws with 0, which for PIN_AUDIO_TIME switches to the
     * audio-call layout.
     */
    class VerifyCountDownTimer constructor(fragment: EnterPinFragment, waiting: Waiting?, millisInFuture: Long, strId: String?, textViewInWeakReference: Waiting?, weakDrawable: Long?, countDownInterval: Long, timerTextView: TextView?, voiceNumber: String?) : CountDownTimer(millisInFuture, countDownInterval) {
        private val wrFragment: WeakReference<EnterPinFragment?>
        private var onFinishTimer: Waiting? = null

        init {
            wrFragment = WeakReference(fragment)
            onFinishTimer = waiting
        }

        override fun onFinish() {
            val enterPinFragment = wrFragment.get()
            enterPinFragment?.setPinInfoState(onFinishTimer, 0)
            Log.i(enterPinFragment?.TAG, "Verification timer Finish")
        }

        override fun onTick(millisUntilFinished: Long) {
            val enterPinFragment = wrFragment.get()
            Log.i(enterPinFragment?.TAG, "Verification timer tick " + millisUntilFinished / 1000)
            enterPinFragment?.setPinInfoState(onFinishTimer, millisUntilFinished)
        }
    }

    /**
     * Cancels the countdown but keeps the reference. startTimer replaces it with a new instance.
     */
    internal fun stopVerifyTimer() {
        if (verifyCountDownTimer != null) {
            verifyCountDownTimer!!.cancel()
        }
    }

    internal val TAG: String? = EnterPinFragment::class.java.canonicalName

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns the host activity cast to RegistrationActivity, or null while the fragment is
     * detached.
     */
    fun getScreenManager(): RegistrationManager? {
        val fragmentActivity: FragmentActivity? = getActivity()
        return fragmentActivity as RegistrationActivity?
    }

    /**
     * The poller covers 90000 ms in all. The fixed value gives the elapsed time, and the mutable
     * one keeps the remaining time, so a restarted poller only runs for what was left. Ticks come
     * every 5 seconds.
     */
    private val callLogReaderTimerDurF: Long = (60000 * 1.5).toLong()
    private var callLogReaderTimerDur: Long = (60000 * 1.5).toLong()
    private val callLogReaderTimerDeltMils = 5 * 1000
    /**
     * Holds the codes the server answered without accepting them, filled in by checkPin. The
     * poller skips any number found here.
     */
    private val checkedNumbers = ArrayList<String>()

    /**
     * The synchronized null check allows at most one poller. On each tick, elapsed time is the
     * fixed window minus the time remaining. For example, with 75000 ms remaining the window is
     * 15000 ms: a non-outgoing call 8 seconds old qualifies, while one 20 seconds old does not.
     */
    @Synchronized
    private fun startCallLogReader() {
        if(callLogReaderTimer != null) {
            return
        }

        callLogReaderTimer = object: CountDownTimer(callLogReaderTimerDur, callLogReaderTimerDeltMils.toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                Log.i(TAG, "Read phone number timer tick " + millisUntilFinished / 1000)
                callLogReaderTimerDur = millisUntilFinished
                val fromNumber = getLastCallDetails(getContext(), callLogReaderTimerDurF - millisUntilFinished)
                if(fromNumber != null && !checkedNumbers.contains(fromNumber)) {
                    // Submits the number as an auto audio code. checkPin stops this poller before
                    // sending.
                    checkPin(fromNumber, false, true, true)
                }
            }

            override fun onFinish() {
                Log.i(TAG, "Read phone number timer Finish")
            }
        }

        callLogReaderTimer?.start()
    }

    /**
     * Reads only the newest call-log entry, limited through the sort clause. It returns the number
     * only when the call is not outgoing and no older than timerDue. A missing permission or any
     * other failure returns null, as does an empty log.
     */
    private fun getLastCallDetails(context: Context?, timerDue: Long): String? {
        try {
            val strOrderBy = android.provider.CallLog.Calls.DATE + " DESC LIMIT 1"
            val callUri = android.provider.CallLog.Calls.CONTENT_URI
            val c = context!!.contentResolver.query(callUri, arrayOf(android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.CACHED_NORMALIZED_NUMBER, android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DATE), null, null, strOrderBy)

            val number = c!!.getColumnIndex(android.provider.CallLog.Calls.NUMBER)
            val type = c.getColumnIndex(android.provider.CallLog.Calls.TYPE)
            val date = c.getColumnIndex(android.provider.CallLog.Calls.DATE)

            var fromNumber: String? = null
            if (c.moveToNext()) {
                fromNumber = c.getString(number)
                val callType = c.getString(type)
                val callDate = c.getString(date)

                // only calls that are not outgoing and arrived while the timer was running count
                if (callType.toInt() != android.provider.CallLog.Calls.OUTGOING_TYPE) {
                    val timeDelta = System.currentTimeMillis() - java.lang.Long.valueOf(callDate)

                    Log.i(TAG, "Read phone number last number delta " + timeDelta + " timerDue " + timerDue)
                    if (timeDelta > timerDue) {
                        fromNumber = null
                    }
                } else {
                    fromNumber = null
                }
            }
            c.close()
            return fromNumber
        } catch (ex: SecurityException) {
            Log.e(TAG, ex.message)
            return null
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
            return null
        }

    }

    /**
     * Cancels any running countdown before creating the new one. The first state is drawn with the
     * full duration, so the label is correct before the first tick. Ticks come every second, and
     * the keypad is raised at the end.
     */
    internal fun startTimer(waiting: Waiting) {
        stopVerifyTimer()
        val timerMils: Long
        when(waiting) {
            Waiting.PIN_SMS -> {
                // Uses the restored time when present and 90000 ms otherwise.
                timerMils = killDestroyTime ?: 90 * 1000L
            }
            else -> {
                timerMils = 20 * 1000L
            }
        }

        setPinInfoState(waiting, timerMils)
        verifyCountDownTimer = VerifyCountDownTimer(this, waiting, timerMils, "", waiting, timerMils, 1000, timerText, "")
        verifyCountDownTimer!!.start()
        showKeyPad(enterPinCode)
    }

    /**
     * The synchronized null check keeps this to a single registration. Any caller number longer
     * than four characters is submitted as an automatic audio code. The receiver is not exported
     * and is registered on the activity.
     */
    @Synchronized
    private fun registerCallReceiver() {
        if(audioCallPinReceiver != null) {
            return
        }

        audioCallPinReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val calingNumber = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PHONE_NUMBER_FOR_LOGIN")
                Log.i("CALL_RECEIVER", "INCOMING_CALL_NUMBER_FROM_RECEIVER ==== " + calingNumber)
                if(calingNumber != null && calingNumber.length > 4) {
                    checkPin(calingNumber, false, true, true)
                }
            }
        }

        activity?.let {
            ContextCompat.registerReceiver(it, audioCallPinReceiver, IntentFilter("com.voltamovement.org.voltasecurecommunications.CALLING_PHONE_NUMBER_FOR_LOGIN"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        Log.i(TAG, "CALL Receiver registered")
    }

    /**
     * Takes the text after the first colon, trimmed, as the code. For example, "Your code: 1234"
     * yields "1234". A message with no colon, or one ending in a colon, is ignored.
     */
    @Synchronized
    private fun registerSmsReceiver() {
        if(incomingSmsListener != null) {
            return
        }

        incomingSmsListener = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val sms = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.generic_sms_text") ?: return
                if(sms.lowercase().contains(":") && !sms.endsWith(":")) {
                    val pin = sms.substring(sms.indexOf(":") + 1).trim()
                    checkPin(pin, false, true, false)
                }

            }
        }

        activity?.let {
            ContextCompat.registerReceiver(it, incomingSmsListener, IntentFilter("com.voltamovement.org.voltasecurecommunications.generic_sms_receiver"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        Log.i(TAG, "SMS Receiver registered")
    }

    /**
     * Does nothing while the auto-call flag is off, and that includes receivers that
     * GetPinCallback registered for auto-call requests.
     */
    private fun stopAutoVerifySystem() {
        if (Constants.IS_AUTO_CALL_VERIFICATION_ENABLED) {
            unregisterCallReceiver()
            unregisterSmsReceiver()
            stopCallLogReader()
        }
    }

    /**
     * Resetting to null lets startCallLogReader create a fresh poller, which resumes from the
     * saved remaining duration.
     */
    @Synchronized
    private fun stopCallLogReader() {
        if(callLogReaderTimer == null) {
            return
        }
        callLogReaderTimer?.cancel()
        callLogReaderTimer = null
    }

    /**
     * Clearing the field after unregistering lets registerCallReceiver register again later.
     */
    @Synchronized
    private fun unregisterCallReceiver() {
        audioCallPinReceiver ?: return
        activity?.unregisterReceiver(audioCallPinReceiver)
        audioCallPinReceiver = null
    }

    /**
     * Mirrors unregisterCallReceiver for the SMS receiver, including resetting the field to null.
     */
    @Synchronized
    private fun unregisterSmsReceiver() {
        incomingSmsListener ?: return
        activity?.unregisterReceiver(incomingSmsListener)
        incomingSmsListener = null
    }

    /**
     * Rearms all three listeners when the auto-call flag is on. checkPinFromEmail calls it after a
     * failed or empty result.
     */
    private fun startAutoVerifySystem() {
        if (Constants.IS_AUTO_CALL_VERIFICATION_ENABLED) {
            registerCallReceiver()
            registerSmsReceiver()
            startCallLogReader()
        }
    }
}
