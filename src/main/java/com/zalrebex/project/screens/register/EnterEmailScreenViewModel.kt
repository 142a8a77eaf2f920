/*
 * Backs the registration step where the user identifies by email or phone number. It resolves the
 * user's country, watches the country-code field, validates the input and asks the server whether
 * the account exists. loadModel must run first, since it stores the context and delegate and
 * creates the text watcher. Country results from the background location call and from
 * AsyncTextWatcher both end in setCountry on the main thread, and confirmEndDone leads through
 * confirmLogic to confirm. confirm branches on the server reply to the password screen, a dialog,
 * or ConfirmEmailAsync, which requests an email code and opens the password or PIN screen.
 */
package com.zalrebex.project.screens.register

import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Build
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import androidx.lifecycle.ViewModel
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.regex.Matcher

/**
 * Shared state is regionCode, countryCode and countryName, written by setCountry and read by both
 * nested tasks through weak references; every UI change goes through the delegate.
 */
class EnterEmailScreenViewModel : ViewModel(), EnterEmailScreenViewDelegate {
    /**
     * A weak reference lets the screen be collected; getCurrentLanguage dereferences it with !!,
     * so it needs loadModel to have stored a live context.
     */
    private var context: WeakReference<Context>? = null
    private var textWatcher: TextWatcher? = null
    /**
     * ISO code of the chosen country; empty means no country is known, which makes confirmEndDone
     * fetch the location before confirming.
     */
    internal var regionCode: String = ""
    /**
     * Dialing code as text; codes from the location call or the country list are passed through
     * ProjectUtils.localeFormatNumber, while a typed code keeps the form Country.code gives it.
     */
    private var countryCode: String = ""
    internal var countryName: String = ""
    /**
     * Set only by setCountry when it gets a non-null country; any edit of the code field clears it
     * in beforeTextChanged, so loadModel and checkData repeat the lookup unless the typed code
     * resolves again.
     */
    private var locationRequestSuccess = false
    /**
     * The fields down to language are filled by initDeviceData.
     */
    private var deviceToken: String? = null
    private var deviceName: String? = null
    private var platformVersion: String? = null
    private var appVersion: String? = null
    private var engineVersion: String? = null
    private var platform: String? = null
    private var osVersion: String? = null
    private var pushToken: String? = null
    private var language: String? = null
    /**
     * Holds the last email that passed emailValidate in confirmLogic; empty until then.
     */
    private var userEmail = ""

    internal var delegate: EnterEmailScreenViewModelDelegate? = null
    /**
     * Must run before the others. On a first load it collects device data and starts the location
     * request; once a country is resolved it only repaints the stored name and code.
     */
    fun loadModel(context: Context?, delegate: EnterEmailScreenViewModelDelegate?) {
        this.context = WeakReference(context)
        this.delegate = delegate
        createTextWatcher()
        if (!locationRequestSuccess) {
            initDeviceData()
            getLocation()
        } else {
            delegate?.setCountryNameAndCountryCode(countryName, countryCode)
        }
    }

    /**
     * Runs the blocking HTTP call on a new thread; a non-null screen means a confirmation was
     * waiting for the country and is resumed afterwards.
     */
    private fun getLocation(screen: LoginActivity.ScreenEnum? = null) {
        Thread(Runnable {
            val locationResponse = ZangiHTTPServices.getInstance().getLocation(false)
            saveGetLocationResponse(locationResponse, screen)
        }).start()
    }

    /**
     * Runs on the background thread: only regionCode is written here, while setCountry and
     * confirmLogic are posted to the main handler, setCountry first.
     */
    private fun saveGetLocationResponse(
        response: ServiceResult<Map<String, String>>?,
        screen: LoginActivity.ScreenEnum? = null
    ) {
        if (response != null && response.body != null) {
            // Example: a body holding countryCode DE sets regionCode to DE and looks up the
            // country by that ISO code; a missing key or a null body changes nothing.
            val countryCodeSt: String? = response.body!!["countryCode"]
            countryCodeSt?.let { code ->
                this.regionCode = code
                val country: Country? = MainApplication.commonStorageService?.getCountryByISO(code)
                // isInputCode false makes setCountry format the dialing code and write both name
                // and code; a null country shows the choose-country prompt instead.
                MainApplication.mainHandler.post { setCountry(country, false) }
            }
        }
        // Runs even if the response failed; confirmLogic then does nothing while the region or
        // country code is still empty.
        screen?.let {
            MainApplication.mainHandler.post { confirmLogic(it) }
        }
    }

    /**
     * Handles the confirm action. Without both codes it fetches the location and lets
     * saveGetLocationResponse continue the confirmation; otherwise it confirms at once.
     */
    fun confirmEndDone(screen: LoginActivity.ScreenEnum) {
        delegate?.hideKeyPad()
        if (TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(countryCode)) {
            getLocation(screen)

        } else {
            confirmLogic(screen)
        }

    }

    /**
     * Returns the stored language code; when the stored value is default, the device locale's
     * language is used if it is in R.array.language_cod, and en otherwise. Example: a device
     * locale of fr that is missing from the list yields en.
     */
    private fun getCurrentLanguage(): String {
        val config = Engine.getInstance().configurationService
        var language: String = config.getString(Constants.LANGUAGE_CODE, "default")
        val languageList: MutableList<String> =
            ArrayList(listOf(*context!!.get()!!.resources.getStringArray(R.array.language_cod)))
        if (language == "default") {
            val locale =
                Locale.getDefault()
            language = locale.language
            if (!languageList.contains(language)) {
                language = "en"
            }
        }
        return language
    }

    /**
     * Reuses the device identifier stored under the configuration key or, when none is stored,
     * saves a new random UUID, so later runs send the same value. It also records device,
     * platform, push-token and URL-encoded language details, then pushes the current country
     * fields and email to the delegate.
     */
    private fun initDeviceData() {
        deviceToken =
            BaseScreen.getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString()
            BaseScreen.getConfigurationService().putString("PHONE_UDID.com.beint.zangi.core.c.b", deviceToken, true)
        }
        deviceName = Build.MANUFACTURER + " " + Build.DEVICE
        platformVersion = Build.VERSION.RELEASE
        appVersion = "1.6.9"
        engineVersion = ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal)
        platform = "2"
        osVersion = DeviceManager.getModelSDKString()
        val engine = ZangiEngine.getInstance()
        val config = engine.configurationService
        pushToken = config.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
        language = URLEncoder.encode(getCurrentLanguage(), "UTF-8")
        delegate?.setUserData(regionCode, countryCode, countryName, "", userEmail)
    }

    /**
     * Builds the watcher attached to the country-code field: each edit clears
     * locationRequestSuccess and starts a lookup of the typed code.
     */
    private fun createTextWatcher() {
        textWatcher = object : TextWatcher {
            private var searchAsyncTask: AsyncTask<*, *, *>? = null
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                locationRequestSuccess = false
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                searchCountry(s)
            }

            private fun searchCountry(editable: Editable) {
                // A lookup still pending from the previous edit is cancelled; AsyncTask then calls
                // onCancelled instead of onPostExecute, so its stale country never reaches
                // setCountry.
                if (this.searchAsyncTask != null && this.searchAsyncTask != null && !searchAsyncTask!!.isCancelled()) {
                    searchAsyncTask!!.cancel(false)
                }
                // The SpannableStringBuilder copy gives the background task a snapshot instead of
                // the live Editable that keeps changing.
                searchAsyncTask = AsyncTextWatcher(this@EnterEmailScreenViewModel)
                (searchAsyncTask as AsyncTextWatcher).executeOnExecutor(MainApplication.mainExecutor, SpannableStringBuilder(editable))
            }


        }
    }

    /**
     * Does nothing unless both region and country code are set. toLong drops leading zeros:
     * countryCode 0049 becomes 49 and userId 01512345 becomes 1512345. A parse failure leaves that
     * value, and any not yet parsed, null.
     */
    private fun confirmLogic(screen: LoginActivity.ScreenEnum) {
        if (!TextUtils.isEmpty(regionCode) && !TextUtils.isEmpty(countryCode)) {
            var formattedCountryNumber: String? = null
            var formattedUserNumber: String? = null
            try {
                formattedCountryNumber = countryCode.toLong().toString()
                val userNumber = delegate?.userId
                userNumber?.let{
                    formattedUserNumber= userNumber.toLong().toString()
                }
            } catch (e: java.lang.NumberFormatException) {
            }
            // The email path uses the raw userId, so the numeric parse above failing on an email
            // address does not matter here.
            if (screen == LoginActivity.ScreenEnum.Email) {
                if (emailValidate(delegate?.userId)) {
                    delegate?.showInfoDialog(R.string.progress_text_check_number)
                    userEmail = delegate?.userId ?: ""
                    delegate?.setUserData(regionCode, countryCode, countryName, "", userEmail)
                    confirm(screen, null, userEmail, countryCode)
                } else {
                    delegate?.showInvalidEmailPopap()
                }
            } else if (screen == LoginActivity.ScreenEnum.Phone) {
                // checkUserNumber shows its own message for most failures. A null country number
                // is passed on as an empty string.
                if (checkUserNumber(formattedUserNumber, formattedCountryNumber)) {
                    delegate?.showInfoDialog(R.string.progress_text_check_number)
                    confirm(screen, formattedUserNumber, null, formattedCountryNumber.orEmpty())
                } else {
                    delegate?.showNumberInvalidMessage(R.string.invalid_number_new)
                }
            }
        }

    }

    /**
     * find accepts a match anywhere in the text; whether the whole input must be an address
     * depends on anchors in that pattern.
     */
    private fun emailValidate(email: String?): Boolean {
        val matcher: Matcher = Constants.VALID_EMAIL_ADDRESS_REGEX.matcher(email)
        return matcher.find()
    }

    /**
     * The first parameter receives the user's number and the second the country code. An empty
     * number fails with no message. A non-numeric number or a missing country code shows its own
     * message. Otherwise the pair must yield a non-empty E.164 form without the plus sign.
     */
    private fun checkUserNumber(email: String?, number: String?): Boolean {
        if (TextUtils.isEmpty(email)) return false
        if (!ProjectUtils.isNumeric(email)) {
            delegate?.showNumberInvalidMessage(R.string.invalid_number_new)
            return false
        } else if (TextUtils.isEmpty(number)) {
            delegate?.showNumberInvalidMessage(R.string.choose_country_to_join)
            return false
        } else {
            return if (!TextUtils.isEmpty(
                    ZangiEngineUtils.getE164WithoutPlus(
                        email,
                        number,
                        false
                    )
                )
            )
                true else {
                delegate?.showNumberInvalidMessage(R.string.invalid_number_new)
                return false
            }
        }
    }

    /**
     * Sends either number, the country code followed by the number (49 and 1512345 give
     * 491512345), or email to the registration-status call on a new thread, then handles the reply
     * on the main handler.
     */
    private fun confirm(
        screen: LoginActivity.ScreenEnum,
        userNumber: String?,
        email: String?,
        countryCode: String?
    ) {
        delegate?.showInfoDialog(R.string.progress_text_check_number)
        Thread(Runnable {
            val parametrs: MutableMap<String, String> = HashMap()
            if (screen == LoginActivity.ScreenEnum.Phone) {
                userNumber?.let {
                    parametrs["number"] = "$countryCode${userNumber}"
                }
            } else {
                email?.let {
                    parametrs["email"] = email
                }
            }
            val response = ZangiHTTPServices.getInstance()
                .getUserRegistrationStatus(parametrs, false)
            MainApplication.mainHandler.post {
                if (response != null) {
                    if (response.isOk && response.body != null) {
                        // Flags missing from the body count as false.
                        val isUserExist = response.body!!.userExist ?: false
                        val isPasswordEnabled = response.body!!.passwordExist ?: false
                        // A phone user must already exist to continue; on the email path both new
                        // and existing users go on.
                        if (isUserExist || (screen != LoginActivity.ScreenEnum.Phone)) {
                            delegate?.setUserData(
                                regionCode,
                                countryCode ?: "",
                                countryName,
                                userNumber ?: "",
                                email ?: ""
                            )
                            // With a password the phone path opens the password screen and the
                            // email path reaches it through confirmEmailAlertDialog.
                            if (isPasswordEnabled) {
                                if (screen == LoginActivity.ScreenEnum.Phone) {
                                    delegate?.goToPasswordScreen()
                                } else {
                                    confirmEmailAlertDialog(
                                        email,
                                        regionCode,
                                        countryCode,
                                        isPasswordEnabled,
                                        isUserExist
                                    )
                                }
                            } else {
                                if (screen == LoginActivity.ScreenEnum.Phone) {
                                    // Without a password a phone user gets the no-longer dialog
                                    // carrying the entered data, while an email user goes on to
                                    // request a code with isNewUser set to !isUserExist, so an
                                    // unknown email counts as new.
                                    val object_registr = RegistrationObjact(
                                        userNumber, email, delegate?.userId, countryCode,
                                        regionCode, false, countryName
                                    )
                                    delegate?.showNoLongerDialog(object_registr)
                                } else {
                                    confirmEmailAlertDialog(
                                        email,
                                        regionCode,
                                        countryCode,
                                        isPasswordEnabled,
                                        !isUserExist
                                    )
                                }
                            }
                            delegate?.hideCurrentDialog()
                        } else {
                            delegate?.hideCurrentDialog()
                            delegate?.showNoUserDialog()
                        }
                    } else delegate?.let {
                        delegate?.hideCurrentDialog()
                        delegate?.showNumberInvalidMessage(R.string.not_connected_server_error)
                    }
                } else delegate?.hideCurrentDialog()
            }
        }).start()
    }

    /**
     * For a non-empty email without a password it starts ConfirmEmailAsync, whose onPostExecute
     * decides the next screen; with a password it opens the password screen directly. A null or
     * empty email does nothing.
     */
    internal fun confirmEmailAlertDialog (
        email: String?,
        regionCode: String?,
        countryCode: String?,
        isPasswordEnable: Boolean,
        isNewUser: Boolean) {
        email?.let { mail ->
            if (mail.isNotEmpty()) {
                if (!isPasswordEnable) {
                    ConfirmEmailAsync (
                        mail,
                        "",
                        isNewUser,
                        isPasswordEnable,
                        this).executeOnExecutor(MainApplication.mainExecutor)
                } else {
                    delegate?.goToPasswordScreen()
                    delegate?.hideCurrentDialog()
                }
            }
        }
    }

    private fun confirmPhoneNumberAlertDialog(code: String?, phone: String?, isNew: Boolean) {
        val translatedStr: String =
            context?.get()?.resources?.getString(R.string.send_pin_code).orEmpty()
        val message = String.format(translatedStr, "$code$phone")
        val confirmListener =
            DialogInterface.OnClickListener { dialog, which -> delegate?.goToPasswordScreen() }
        val cancelListener =
            DialogInterface.OnClickListener { dialog, which -> delegate?.showKeyPad()}
        context?.get()?.let {
            AlertDialogUtils.showAlertWithMessage(
                it, R.string.approve_number, message,
                R.string.confirm, R.string.edit_number, confirmListener, cancelListener, false
            )
        }
    }


    /**
     * Switches the screen to email input.
     */
    override fun clickUseEmail() {
        delegate?.invalidateScreen(LoginActivity.ScreenEnum.Email)
    }

    override fun clickCountryName() {
        delegate?.showCountryLis()
    }

    /**
     * The watcher is detached while name and code are written back, so this update does not start
     * another lookup, and reattached at the end. isInputCode true means the code came from typing:
     * it is kept as Country.code gives it, and on a miss only the name is replaced, leaving the
     * typed digits. Otherwise the code is locale-formatted and a miss clears the code field.
     */
    fun setCountry(country: Country?, isInputCode: Boolean) {
        delegate?.removeCountryCodeListener(textWatcher)
        if (country != null) {
            locationRequestSuccess = true
            countryCode = country.code.toString()
            countryName = country.title
            regionCode = country.iso
            if (!isInputCode) {
                countryCode = ProjectUtils.localeFormatNumber(country.code.toString())
            }
            delegate?.setCountryNameAndCountryCode(countryName, countryCode)

        } else {
            if (isInputCode) {
                delegate?.setCountryName(MainApplication.mainContext.getString(R.string.choose_country))
            } else {
                delegate?.setCountryNameAndCountryCode(MainApplication.mainContext.getString(R.string.choose_country), "")
            }
        }
        delegate?.setCountryCodeListener(textWatcher)
    }

    /**
     * Called when the screen returns: reattaches the watcher and shows the stored country, or
     * repeats device setup and the location lookup if none was resolved.
     */
    fun checkData() {
        delegate?.setCountryCodeListener(textWatcher)
        if (locationRequestSuccess) {
            delegate?.setCountryNameAndCountryCode(countryName, countryCode)
        } else {
            initDeviceData()
            getLocation()
        }
    }

    //AsyncTask extension
    class AsyncTextWatcher : AsyncTask<Editable?, Void?, Country?> {

        /**
         * Weak so a pending lookup does not hold the view model; once the parent is collected,
         * onPostExecute does nothing.
         */
        private var parentRef: WeakReference<EnterEmailScreenViewModel>? = null

        constructor(parent: EnterEmailScreenViewModel) {
            parentRef = WeakReference(parent)
        }

        /**
         * Leaves parentRef null, so a task built this way computes a country but hands it to
         * nobody.
         */
        constructor()

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step and on the main thread.
         */
        private var isValidCode = false
        override fun doInBackground(vararg code: Editable?): Country? {
            var country: Country? = null
            if (code.isNotEmpty()) {
                // Only text that parses as an integer counts as a code: 49 looks up countries with
                // that code and takes the first, while 4a or empty text gives no country and
                // isValidCode false.
                if (ZangiStringUtils.parseInt(code[0].toString(), -1) != -1 && code[0]!!.length > 0) {
                    isValidCode = true
                    var countriesLis: List<Country>? = null
                    val storageService = com.zalrebex.project.MainApplication.commonStorageService
                    if (storageService != null) {
                        val cod = code[0].toString().toInt()
                        countriesLis = storageService.getCountriesByCode(cod)
                    }
                    if (countriesLis != null && !countriesLis.isEmpty()) {
                        country = countriesLis[0]
                    }
                } else {
                    isValidCode = false
                }
            } else {
                isValidCode = false
            }
            return country
        }

        override fun onPostExecute(country: Country?) {
            super.onPostExecute(country)
            parentRef?.get()?.setCountry(country, isValidCode)
        }

    }

    /**
     * Requests email validation in the background, then on the main thread builds a
     * RegistrationObjact from the view model's current fields and opens the password or PIN
     * screen.
     */
    class ConfirmEmailAsync : AsyncTask<Void?, Void?, ServiceResult<String>?> {

        private var email: String? = null
        private var userNumber: String? = null
        private var parentRef: WeakReference<EnterEmailScreenViewModel>? = null
        private var isNewUser: Boolean = false
        private var isPasswordEnable: Boolean = false

        constructor(
            email: String?,
            userNumber: String?,
            isNewUser: Boolean,
            isPasswordEnable: Boolean,
            parent: EnterEmailScreenViewModel
        ) : this() {
            this.email = email
            this.userNumber = userNumber
            this.isNewUser = isNewUser
            this.isPasswordEnable = isPasswordEnable
            parentRef = WeakReference(parent)
        }

        constructor()

        /**
         * regionCode is read from the parent when the task runs; if the parent was collected, null
         * is sent.
         */
        override fun doInBackground(vararg params: Void?): ServiceResult<String>? {
            return ZangiHTTPServices.getInstance()
                .requestValidateByEmail(email, parentRef?.get()?.regionCode, false)
        }

        override fun onPostExecute(result: ServiceResult<String>?) {
            super.onPostExecute(result)
            // The progress dialog is dismissed before any branch, failures included.
            ProgressDialogUtils.dismissCurrentDialog()
            if (result != null && result.isOk) {
                val object_registr = RegistrationObjact(
                    userNumber,
                    email,
                    parentRef?.get()?.delegate?.userId,
                    parentRef?.get()?.countryCode,
                    parentRef?.get()?.regionCode,
                    isNewUser,
                    parentRef?.get()?.countryName
                )


                parentRef?.get()?.delegate?.setRegistrationObject(object_registr)
                // confirmEmailAlertDialog starts this task only with isPasswordEnable false, so on
                // that path it opens the PIN screen.
                if (isPasswordEnable) {
                    parentRef?.get()?.delegate?.goToPasswordScreen()
                } else {
                    parentRef?.get()?.delegate?.goToPinScreen()
                }
            } else if (result != null && !result.isOk) {
                parentRef?.get()?.context?.get()?.let {
                    AlertDialogUtils.showAlertWithMessage(
                        parentRef?.get()?.context?.get(),
                        result.message,
                        false
                    )
                }
            } else {
                parentRef?.get()?.delegate?.showNumberInvalidMessage(R.string.not_connected_server_error)
            }
        }
    }
}
