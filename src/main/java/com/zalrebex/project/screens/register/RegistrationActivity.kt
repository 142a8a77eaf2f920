/*
 * Drives the sign-up and sign-in flow as a single-activity state machine: each StackEnum value
 * names a step, and show() turns a step into a fragment transaction, an HTTP request or a redirect
 * to another step. Request callbacks from the registration service read the shared user fields
 * (ID, email, password, country data, virtual networks) and the flags held here, then call show()
 * again to pick the next step. Finished logins go through saveInfoAndStartEngine, which saves the
 * account on a background executor and then either finishes with a result or walks through the
 * permission screens. Back navigation relies on every fragment being tagged and back-stacked under
 * its StackEnum name. onCreate must run first, because it starts the registration service and
 * chooses the entry step.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager

import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.SignInResponse
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.IHttpRegistrationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils
import com.google.gson.Gson
import me.leolin.shortcutbadger.ShortcutBadger

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Arrays
import java.util.Locale
import java.util.UUID

/**
 * Implements RegistrationManager, so its fragments can read and write the shared registration
 * state and ask for the next step through show(), goBackTo() and back().
 */
class RegistrationActivity : AppModeNotifierActivity(), RegistrationManager {
    val TAG = RegistrationActivity::class.java.canonicalName

    private var mContext: Context? = null
    /**
     * Starts empty so the userEmail getter falls back to the email stored in AppUserManager until
     * a value is set.
     */
    private var mUserEmail: String? = ""

    private var isForgetPassword = false
    /**
     * Read by the PIN_CODE step together with regCurrentScreenEnum to decide whether the PIN is
     * entered for an email account.
     */
    private var isBackForgotPage = false
    /**
     * Sent to LoginManager as 1 or 0 when the account is saved; GENERATE_PASSWORD and a successful
     * password login both set it to true.
     */
    private var mIsGeneratedPassword = false
    /**
     * True only while getting-started is enabled and the config flag "GETTING_STARTED_IS_ENDED" is
     * not yet set; it routes the first screen and the step that follows the permission checks.
     */
    private var mIsGettingStartedEnable = false
    /**
     * In manual mode a back press on the last screen finishes the activity instead of sending the
     * app to the background.
     */
    private var mIsPasswordManuallyMode = false
    private var mIsAutoPinSuccessful = false
    private var mIsNewUser = false
    private var mIsSignInWithPassword = false

    private var pinFragment: EnterPinFragment? = null

    private var enterUserIDFragment: EnterUserIDFragment? = null
    /**
     * Records which kind of ID screen the user came from; onEmailSignIn sets it before going back,
     * and PIN_CODE may promote BACK_TO_EMAIL to ENTER_PIN_FOR_EMAIL.
     */
    internal var regCurrentScreenEnum: RegCurrentScreenEnum = RegCurrentScreenEnum.NONE
    private var confirmMenuItem: MenuItem? = null

    /**
     * Holds the last save task so that a new call to saveInfoAndStartEngine can cancel one that
     * has not yet delivered its result.
     */
    private var regOkAsyncTask: AsyncTask<Void, Void, Void>? = null
    private var toolbar: Toolbar? = null

    /**
     * Steps of the flow. Some values show a fragment, others (GENERATE_PASSWORD, RESET_PASSWORD,
     * LOGIN_USER, REGISTER_USER, CHECK_ID_AND_PASSWORD, SET_PASSWORD, LOGIN_BY_PASSWORD,
     * CONFIRM_FORGOTTEN_PASSWORD, HTTP_REGISTRATION_OK) only start a request or forward to another
     * step. Their names double as fragment tags and back-stack entry names.
     */
    enum class StackEnum {
        GETTING_STARTED_SCREEN,
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        CONFIRM_FORGOTTEN_PASSWORD,
        CREATE_PASSWORD_SCREEN,
        GENERATE_PASSWORD,
        RESET_PASSWORD,
        LOGIN_USER,
        CHECK_ID_AND_PASSWORD,
        REGISTER_USER,
        PIN_CODE,
        HTTP_REGISTRATION_OK,
        STORAGE_PERMISSION_SCREEN,
        CONTACTS_PERMISSION_SCREEN,
        AUTO_PIN_SUCCESS_SCREEN,
        ADD_PROFILE_SCREEN,
        FINISH_ACTIVITY_WITH_RESULT,
        SET_PASSWORD,
        LOGIN_BY_PASSWORD
    }

    /**
     * Tracks the ID screen context across back navigation; only show(PIN_CODE), onEmailSignIn and
     * the setter change it.
     */
    enum class RegCurrentScreenEnum {
        NONE, EMAIL, PHONE, BACK_TO_EMAIL, BACK_TO_PHONE, ENTER_PIN_FOR_EMAIL
    }

    /**
     * Runs at construction, before onCreate, so Engine.getInstance() and its configuration service
     * must already be available; a stored "GETTING_STARTED_IS_ENDED" of true switches
     * getting-started off for good.
     */
    init {
        mIsGettingStartedEnable = Constants.IS_GETTING_STARTED_ENABLED && !Engine.getInstance().configurationService.getBoolean("GETTING_STARTED_IS_ENDED", false)
        regCurrentScreenEnum = RegCurrentScreenEnum.NONE
    }

    override fun getIsAutoPinSuccessful(): Boolean? {
        return mIsAutoPinSuccessful
    }

    /**
     * A null argument leaves the current value unchanged.
     */
    override fun setIsAutoPinSuccessful(isAutoPinSuccessful: Boolean?) {
        if (isAutoPinSuccessful != null) {
            mIsAutoPinSuccessful = isAutoPinSuccessful
        }
    }

    override fun getSignInWithPassword(): Boolean? {
        return mIsSignInWithPassword
    }

    /**
     * When Constants.IS_PASSWORD_ENABLE_IN_REGISTRATION is true the flag stays true whatever is
     * passed, so RESET_PASSWORD then leads to CREATE_PASSWORD_SCREEN rather than
     * GENERATE_PASSWORD.
     */
    override fun setSignInWithPassword(signInWithPassword: Boolean) {
        mIsSignInWithPassword = signInWithPassword || Constants.IS_PASSWORD_ENABLE_IN_REGISTRATION
    }

    /**
     * Shared user input and server data; the request builders and saveInfoAndStartEngine read
     * these fields when they build calls and the stored account.
     */
    override var userNumber: String? = null
    override var password: String? = null
    override var countryCode: String? = null
    override var countryName: String? = null
    override var countryIso: String? = null
    override var virtualNetworkList: MutableList<VirtualNetwork>? = null

    override fun isNewUser(): Boolean {
        return mIsNewUser
    }

    override fun setIsNewUser(newUser: Boolean?) {
        mIsNewUser = newUser!!
    }

    fun getIsGeneratedPassword(): Boolean {
        return mIsGeneratedPassword
    }

    override fun setIsGeneratedPassword(mIsGeneratedPassword: Boolean) {
        this.mIsGeneratedPassword = mIsGeneratedPassword
    }

    /**
     * Fills itself lazily from AppUserManager.userEmail whenever the cached value is null or
     * empty; the setter ignores null, so the cached email can be replaced but not cleared through
     * this property.
     */
    override var userEmail: String?
        get() {
            if (TextUtils.isEmpty(mUserEmail)) {
                mUserEmail = AppUserManager.userEmail
            }
            return mUserEmail
        }
        set(value) {
            if (value != null) {
                mUserEmail = value
            }
        }

    /**
     * Phone sign-in concatenates country code and number, so countryCode "374" with userNumber
     * "91234567" gives "37491234567"; with an email present, userNumber is returned unchanged.
     */
    override fun getUserID(): String? {
        return if (userEmail!!.isEmpty()) "$countryCode$userNumber"
                                    else  userNumber
    }

    override fun getConfirmButton(): MenuItem? {
        return confirmMenuItem
    }

    fun getRegCurrentScreenEnum(): RegCurrentScreenEnum {
        return regCurrentScreenEnum
    }

    /**
     * Null is ignored, keeping the current screen context.
     */
    fun setRegCurrentScreenEnum(regCurrentScreenEnum: RegCurrentScreenEnum?) {
        if (regCurrentScreenEnum != null) {
            this.regCurrentScreenEnum = regCurrentScreenEnum
        }
    }

    override fun getIsForgetPassword(): Boolean {
        return isForgetPassword
    }

    override fun setIsForgetPassword(isForgetPassword: Boolean) {
        this.isForgetPassword = isForgetPassword
    }

    override var isPasswordManuallyMode: Boolean
        get() {
            return mIsPasswordManuallyMode
        }
        set(value) {
            mIsPasswordManuallyMode = value
        }

    override fun getForgotBtnClickToBack(): Boolean {
        return isBackForgotPage
    }

    override fun forgotBtnClickToBack(isBack: Boolean?) {
        this.isBackForgotPage = isBack!!
    }

    override fun setConfirmButton(confirmItem: MenuItem) {
        this.confirmMenuItem = confirmItem
    }

    /**
     * Sets up the toolbar, starts the registration service, then chooses the first step from the
     * intent extras, the getting-started flag and any saved registration object, in that order of
     * priority from lowest to highest.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        // Phones are held in portrait; tablets (large or xlarge screen layouts, see isTablet) keep
        // free rotation.
        if(!isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.registration_activity)
        // From API 21 the separate shadow view is hidden; below API 19 the window resizes for the
        // soft keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val view = findViewById<View>(R.id.toolbar_shadow)
            view?.visibility = View.GONE
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back))
        }
        // Started before show() is called, because several steps reached from show() send requests
        // through this service at once.
        registrationService.start()
        var stackEnum: StackEnum? = null
        val intent = intent
        if (intent != null) {
            // A missing extra leaves stackEnum null, which falls back to ENTER_USER_ID below.
            stackEnum = intent.getSerializableExtra(BUNDLE_REGISTRATION_ENUM_KEY) as StackEnum?
            val isPasswordManuallyMode = intent.getBooleanExtra(BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false)
            // Manual password mode rebuilds the user ID from the stored zip code and phone number
            // and forces password sign-in, so getUserID returns the stored phone ID.
            if (isPasswordManuallyMode) {
                val countryCode = ZangiEngineUtils.getZipCode()
                val phoneNumber = Engine.getInstance().configurationService.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
                this.countryCode = countryCode
                this.userNumber = phoneNumber
                setSignInWithPassword(true)
            }
            this.isPasswordManuallyMode = isPasswordManuallyMode
        }
        // A reset entry clears the saved registration object first, so the PIN_CODE override below
        // cannot trigger from stale data.
        if (stackEnum == StackEnum.RESET_PASSWORD) deleteKillAppData()
        if (stackEnum == null) stackEnum = StackEnum.ENTER_USER_ID
        // Getting-started replaces any requested step, including ENTER_USER_ID.
        stackEnum = if (mIsGettingStartedEnable) StackEnum.GETTING_STARTED_SCREEN else stackEnum

        val registrationObjactString = Engine.getInstance().configurationService
                .getString("REGISTRATION_OBJACT", null)
        // Applied last, so a saved registration object (neither empty nor the text "null") wins
        // over every other choice and reopens the PIN screen.
        stackEnum = if (!TextUtils.isEmpty(registrationObjactString) && registrationObjactString != "null") StackEnum.PIN_CODE else stackEnum
        show(stackEnum)
    }

    override fun onDestroy() {
        super.onDestroy()
        mIsGettingStartedEnable = false
    }

    /**
     * Saves the account through LoginManager.afterLogin off the main thread, then, on the main
     * thread, finishes with RESULT_OK when finishRegActivity is set and runs the permission chain
     * when isCreatePasswordScreen is set. The callers here pass (false, true) after HTTP
     * registration, (false, false) after auto-PIN success and (true, false) after a password
     * login.
     */
    fun saveInfoAndStartEngine(finishRegActivity: Boolean, isCreatePasswordScreen: Boolean) {
        // cancel(false) does not interrupt a running doInBackground, but AsyncTask then skips the
        // old task's onPostExecute, so only the newest task navigates.
        if (regOkAsyncTask != null && !regOkAsyncTask!!.isCancelled) {
            regOkAsyncTask!!.cancel(false)
        }
        regOkAsyncTask = object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void): Void? {
                // The password read from config is passed to afterLogin in every case; it is also
                // stored in RegistrationInfo only when Constants.IS_NEW_SERVER_ENABLED is true,
                // otherwise the in-memory password field is stored there.
                val password = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
                val regInfoObj = RegistrationInfo()
                regInfoObj.setUserId(this@RegistrationActivity.getUserID())
                regInfoObj.setmUserEmail(this@RegistrationActivity.userEmail)
                regInfoObj.setPassword(if (Constants.IS_NEW_SERVER_ENABLED) password else this@RegistrationActivity.password)
                regInfoObj.setIsGeneratedPassword(if (this@RegistrationActivity.getIsGeneratedPassword()) 1 else 0)
                LoginManager.afterLogin(regInfoObj, this@RegistrationActivity.userNumber, this@RegistrationActivity.countryCode, this@RegistrationActivity.countryName, this@RegistrationActivity.countryIso, this@RegistrationActivity.isNewUser(), password, this@RegistrationActivity.virtualNetworkList)
                return null
            }

            override fun onPostExecute(`object`: Void?) {
                super.onPostExecute(`object`)
                // The progress dialog is dismissed here only if the activity is already finishing;
                // finishActivityWithResult then ends the activity in any case.
                if (finishRegActivity) {
                    if (isFinishing) ProgressDialogUtils.dismissCurrentDialog()
                    finishActivityWithResult(Activity.RESULT_OK, ActivityNavigation.SHOW_HOME_SCREEN)
                }
                // Permissions are asked in a fixed order: contacts first, then storage, then the
                // profile screen if getting-started is on, otherwise the activity finishes. For
                // example, with contacts granted and storage denied the next screen is
                // STORAGE_PERMISSION_SCREEN.
                if (isCreatePasswordScreen) {
                    val hasContactPerm = ZangiPermissionUtils.hasPermission(this@RegistrationActivity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, false, null)
                    val hasWriteStoragePerm = ZangiPermissionUtils.hasPermission(this@RegistrationActivity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, false, null)
                    if (!hasContactPerm) {
                        this@RegistrationActivity.show(StackEnum.CONTACTS_PERMISSION_SCREEN)
                    } else if (!hasWriteStoragePerm) {
                        this@RegistrationActivity.show(StackEnum.STORAGE_PERMISSION_SCREEN)
                    } else if (mIsGettingStartedEnable) {
                        show(StackEnum.ADD_PROFILE_SCREEN)
                    } else {
                        this@RegistrationActivity.show(StackEnum.FINISH_ACTIVITY_WITH_RESULT)
                    }
                }
            }
        }
        regOkAsyncTask!!.executeOnExecutor(MainApplication.mainExecutor)
    }

    /**
     * Starts the engine if it has not started yet, otherwise restarts signalling, so the caller
     * gets a running engine with the new credentials; then returns the navigation target as an
     * extra and finishes.
     */
    override fun finishActivityWithResult(resultCode: Int?, navigation: ActivityNavigation?) {
        if (Engine.getInstance() != null && !Engine.getInstance().isStarted) {
            Log.d(TAG, "Starts the engine from the splash screen")
            Engine.getInstance().start()
        } else {
            Engine.getInstance().signallingService.stop()
            Engine.getInstance().signallingService.start()
        }
        val returnIntent = Intent()
        returnIntent.putExtra(BUNDLE_REGISTRATION_FINISH_RESULT_KEY, navigation)
        Log.d(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (parent == null))
        // When this activity is embedded in a parent, the parent receives the result. resultCode must
        // be non-null.
        if (parent == null) {
            setResult(resultCode!!, returnIntent)
        } else {
            parent.setResult(resultCode!!, returnIntent)
        }
        finish()
    }

    /**
     * RegistrationPermissionsFragment reads the step from the "reg_permisison_id" argument to
     * decide which screen it shows.
     */
    private fun getBundle(stackEnum: StackEnum): Bundle {
        val bundle = Bundle()
        bundle.putSerializable("reg_permisison_id", stackEnum)
        return bundle
    }

    /**
     * A stored language code is returned as is; with "default" the device language is used only if
     * it appears in R.array.language_cod, so a device language missing from that array gives "en".
     */
    val currentLanguage: String
        get() {
            var language: String = configurationService.getString(Constants.LANGUAGE_CODE, "default")
            val languageList = ArrayList(Arrays.asList(*resources.getStringArray(R.array.language_cod)))
            if (language == "default") {
                language = Locale.getDefault().getLanguage()
                if (!languageList.contains(language)) {
                    language = "en"
                }
            }
            return language
        }

    override fun setTitle(titleId: Int) {
        if (supportActionBar != null) {
            supportActionBar!!.setTitle(titleId)
        }
    }

    /**
     * Masks screenLayout with SCREENLAYOUT_SIZE_MASK and treats LARGE or XLARGE as a tablet;
     * NORMAL and SMALL are phones.
     */
    fun isTablet(context: Context): Boolean {
        val xlarge = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE
        val large = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE
        return xlarge || large
    }

    /**
     * True while more than one back-stack entry exists, meaning a back press can pop a step
     * without leaving the first screen.
     */
    override fun back(): Boolean {
        return supportFragmentManager.getBackStackEntryCount() > 1
    }

    /**
     * Persists "GETTING_STARTED_IS_ENDED" so later launches skip it, pops the getting-started
     * entry inclusively and opens the ID screen. It does nothing once the activity is finishing.
     */
    override fun gettingStartedEnded() {
        if (supportFragmentManager != null && !isFinishing) {
            Engine.getInstance().configurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
            supportFragmentManager.popBackStack(StackEnum.GETTING_STARTED_SCREEN.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            show(StackEnum.ENTER_USER_ID)
        }
    }

    /**
     * Pops down to, but keeps, the entry named by stackEnum; if no entry has that name, the
     * framework leaves the stack unchanged. The check after the pop request runs before the
     * asynchronous pop is carried out, so the count can still include the popped entries.
     */
    override fun goBackTo(stackEnum: StackEnum): Boolean {
        supportFragmentManager.popBackStack(stackEnum.name, 0)
        return supportFragmentManager.backStackEntryCount > 1
    }

    /**
     * Central dispatcher: fragment steps replace the single container, and request steps start a
     * call whose callback returns here with the next step. Recursive calls chain steps; for
     * example RESET_PASSWORD can lead to GENERATE_PASSWORD, which leads to REGISTER_USER or
     * PIN_CODE.
     */
    override fun show(stackEnum: StackEnum) {
        when (stackEnum) {
            StackEnum.ENTER_PASSWORD_SCREEN -> {
                val fragment = EnterPasswordScreen()
                // Tag and back-stack name both equal the enum name, which lets goBackTo,
                // popBackStack and findFragmentByTag locate the step.
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name).commit()
            }
            StackEnum.GENERATE_PASSWORD -> {
                // Generates a password on the device and marks it as generated; a new user is then
                // registered and an existing user goes straight to PIN entry.
                password = this.registrationService.generateCharNumericPassword()
                setIsGeneratedPassword(true)
                show(if (isNewUser()) StackEnum.REGISTER_USER else StackEnum.PIN_CODE)
            }
            // Clears saved registration data, then picks the user-chosen password screen when
            // sign-in with password is on, otherwise a generated password.
            StackEnum.RESET_PASSWORD -> {
                deleteKillAppData()
                val navigationStackEnum = if (getSignInWithPassword() == true) {
                    StackEnum.CREATE_PASSWORD_SCREEN
                } else {
                    StackEnum.GENERATE_PASSWORD
                }
                show(navigationStackEnum)
            }
            StackEnum.CREATE_PASSWORD_SCREEN -> {
                // Stores the user ID as the display name before the screen opens. This fragment is
                // not added to the back stack, which is why onBackPressed removes it explicitly.
                ZangiEngine.getInstance().configurationService.putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", getUserID(), true)
                val fragment = CreatePasswordScreen()
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, fragment, stackEnum.name).commit()
            }
            // Clears saved registration data and saves the account without finishing, so the
            // permission chain in saveInfoAndStartEngine picks the next screen.
            StackEnum.HTTP_REGISTRATION_OK -> {
                deleteKillAppData()
                saveInfoAndStartEngine(false, true)
            }
            StackEnum.LOGIN_BY_PASSWORD -> {
                loginByPassword()
            }
            StackEnum.GETTING_STARTED_SCREEN -> {
                val fragment = GettingStartedScreen()
                // Clears the launcher icon badge count when the welcome screen opens.
                ShortcutBadger.applyCount(this, 0);
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
            }
            StackEnum.CONFIRM_FORGOTTEN_PASSWORD -> {
                approveNumberForgotPassword()
            }
            StackEnum.CHECK_ID_AND_PASSWORD -> {
                registerLogin(true)
            }
            StackEnum.REGISTER_USER, StackEnum.LOGIN_USER -> {
                registerLogin(false)
            }
            StackEnum.SET_PASSWORD -> {
                setPasswordV3()
            }
            StackEnum.PIN_CODE -> {
                // Returning from the forgot-password flow to the email screen means this PIN
                // belongs to an email account.
                if (regCurrentScreenEnum == RegCurrentScreenEnum.BACK_TO_EMAIL && getForgotBtnClickToBack()) {
                    regCurrentScreenEnum = RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL
                }
                pinFragment = EnterPinFragment()
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, pinFragment!!, stackEnum.name)
                        .addToBackStack(stackEnum.name).commit()
            }
            StackEnum.ENTER_USER_ID -> {
                enterUserIDFragment = EnterUserIDFragment()
                val tag = StackEnum.ENTER_USER_ID.name
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, enterUserIDFragment!!, tag)
                        .addToBackStack(tag).commit()
            }
            // The contacts, storage and auto-PIN screens share one fragment class and differ only
            // in the step passed through getBundle.
            StackEnum.STORAGE_PERMISSION_SCREEN -> {
                val screenRegistrationPermissions = RegistrationPermissionsFragment()
                screenRegistrationPermissions.arguments = getBundle(StackEnum.STORAGE_PERMISSION_SCREEN)
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, screenRegistrationPermissions, stackEnum.name)
                        .addToBackStack(stackEnum.name).commit()
            }
            StackEnum.CONTACTS_PERMISSION_SCREEN -> {
                val screenRegistrationPermissions = RegistrationPermissionsFragment()
                screenRegistrationPermissions.arguments = getBundle(StackEnum.CONTACTS_PERMISSION_SCREEN)
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, screenRegistrationPermissions, stackEnum.name)
                        .addToBackStack(stackEnum.name).commit()
            }
            StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                val autoPinSuccessScreen = RegistrationPermissionsFragment()
                autoPinSuccessScreen.arguments = getBundle(StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container,
                        autoPinSuccessScreen, stackEnum.name).addToBackStack(stackEnum.name).commit()
                // The auto-PIN screen is committed before the save starts; the save does not
                // finish the activity or run the permission chain.
                saveInfoAndStartEngine(false, false)
            }
            StackEnum.ADD_PROFILE_SCREEN -> {
                val bundle = Bundle()
                bundle.putBoolean("is_from_registration", true)
                // The profile screen uses no activity toolbar; "is_from_registration" tells
                // ScreenMyAccount it runs inside this flow.
                setToolbarVisibility(false)
                var fragment = ScreenMyAccount();
                fragment.arguments = bundle
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name).commit()
            }
            // The activity result is set and finish() requested before the encryption keys are
            // sent with CryptManager.addKeysToServer.
            StackEnum.FINISH_ACTIVITY_WITH_RESULT -> {
                finishActivityWithResult(Activity.RESULT_OK, ActivityNavigation.SHOW_HOME_SCREEN)
                CryptManager.addKeysToServer();
            }
            else -> {
            }
        }
    }

    /**
     * Signs in with ID or email plus password, sending device details with the request. A token
     * response stores the credentials and saves the account; password errors offer the
     * forgot-password page.
     */
    private fun loginByPassword() {
        // The device UDID is created once as a random UUID and persisted, so later logins send the
        // same value.
        var udid: String? = configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }
        // Device model is manufacturer and device code joined by a space.
        val deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.DEVICE)
        val deviceOsVersion = Build.VERSION.RELEASE
        val engineVersion = ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal)
        // Falls back to "en" if URL encoding of the language throws.
        var deviceLanguage = "en"
        try {
            deviceLanguage = URLEncoder.encode(currentLanguage, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, e.toString())
        }
        val regId = ZangiEngine.getInstance().configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
        // Sends getUserID() and userEmail together; either may be the relevant identifier
        // depending on how the user signed in.
        this.registrationService.loginUserByPassword(
                getUserID(),
                userEmail,
                password,
                udid, deviceModel, deviceOsVersion, "1.6.9",
                engineVersion, deviceLanguage, "2", regId, object : IRegistrationRequestsCallBack {
            // Shows a progress dialog with a localized text; if the resource lookup throws, the
            // dialog is shown with empty text.
            override fun onPreExecute(): Any? {
                var progressText = ""
                try {
                    progressText = this@RegistrationActivity.resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Log.e(this@RegistrationActivity.TAG, e.message)

                } catch (e: Resources.NotFoundException) {
                    Log.e(this@RegistrationActivity.TAG, e.message)
                }

                ProgressDialogUtils.showDialog(this@RegistrationActivity, "", progressText, true)
                return null
            }

            // A null result means no server reply and shows the connection error. An ok result can
            // still carry a "Password is wrong" message, which is handled before the body is read.
            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                if (!this@RegistrationActivity.isFinishing) {
                    ProgressDialogUtils.dismissCurrentDialog()
                }
                if (result != null) {
                    if (result.isOk) {
                        if (result.getMessage() != null) {

                            // Same alert as for failed results; the negative button opens the
                            // forgot-password page through openWebPage.
                            if (result.getMessage().contains("Password is wrong")) {
                                val negativeBtnListener = DialogInterface.OnClickListener { dialog, which -> openWebPage() }
                                AlertDialogUtils.showAlertWithMessage(
                                        this@RegistrationActivity,
                                        R.string.invalid_passweord, R.string.password_not_correct_invalid,
                                        R.string.button_try_again,
                                        R.string.forgot_pass_btn,
                                        null,
                                        negativeBtnListener, false
                                )
                                return null
                            }
                        }
                        // On success the body is expected to be a SignInResponse.
                        val tokenObj = result.body as SignInResponse

                        // The access token is stored under the password key, which
                        // saveInfoAndStartEngine and registerLogin read later when the new server
                        // mode is on.
                        ZangiEngine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", tokenObj.getAccessToken())
                        ZangiEngine.getInstance().configurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", tokenObj.getNumber())
                        // After an email sign-in the server's number replaces userNumber, so
                        // getUserID, which returns userNumber when an email is present, now
                        // returns the account number.
                        if (!TextUtils.isEmpty(this@RegistrationActivity.userEmail)) {
                            this@RegistrationActivity.userNumber = tokenObj.getNumber()
                        }

                        // The previous virtualNetworkList is kept when the response has none or an
                        // empty list.
                        if (tokenObj.getVirtualNetworkList() != null && tokenObj.getVirtualNetworkList()?.isNotEmpty()!!) {
                            this@RegistrationActivity.virtualNetworkList = tokenObj.getVirtualNetworkList()
                        }

                        // With both permissions granted the account is saved and the activity
                        // finishes at once; otherwise HTTP_REGISTRATION_OK saves it and opens the
                        // missing permission screens.
                        val hasContactPerm = ZangiPermissionUtils.hasPermission(this@RegistrationActivity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, false, null)
                        val hasReadStoragePerm = ZangiPermissionUtils.hasPermission(this@RegistrationActivity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, false, null)
                        // Marks the password as generated for the stored account.
                        this@RegistrationActivity.setIsGeneratedPassword(true)
                        if (hasContactPerm && hasReadStoragePerm) {
                            this@RegistrationActivity.saveInfoAndStartEngine(true, false)
                        } else {
                            this@RegistrationActivity.show(StackEnum.HTTP_REGISTRATION_OK)
                        }

                    } else {
                        // Only these three server messages show the password alert; any other
                        // failure closes the progress dialog and shows nothing.
                        if (result.getMessage() ==  "User does not exist." || result.getMessage() ==  "Invalid ID or password." ||
                                result.getMessage()?.contains("Password is wrong") == true) {
                            val negativeBtnListener = DialogInterface.OnClickListener { dialog, which -> openWebPage() }
                            AlertDialogUtils.showAlertWithMessage(
                                    this@RegistrationActivity,
                                    R.string.invalid_passweord, R.string.password_not_correct_invalid,
                                    R.string.button_try_again,
                                    R.string.forgot_pass_btn,
                                    null,
                                    negativeBtnListener, false
                            )
                        }
                    }
                } else {
                    // A null result here means the request got no usable reply.
                    AlertDialogUtils.showAlertWithMessage(
                            this@RegistrationActivity,
                            R.string.not_connected_server_error, true
                    )
                }
                result?.isOk
                return null
            }
        }
        )
    }

    /**
     * Opens the forgot-password link in a browser only when the network service reports being
     * online; otherwise it shows a toast. Any exception is logged with EnterPasswordScreen's tag
     * and swallowed.
     */
    fun openWebPage() {
        try {
            val netWorkServiceT = Engine.getInstance().networkService
            if (netWorkServiceT.isOnline) {
                val uri = Uri.parse(ProjectWrapper.getUrlByType(UrlConfigType.FORGOT_PASSWORD_LINK.ordinal))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                this.startActivity(intent)

            } else {
                BaseScreen.showCustomToast(this, R.string.not_connected)
            }
        } catch (ex: Exception) {
            Log.i(EnterPasswordScreen.TAG, "openWebPage error = ${ex.message}")
        }
    }

    /**
     * Registers a new user or logs in an existing one. isCheckOnly decides where a verified,
     * non-dummy account goes next: RESET_PASSWORD for the ID-and-password check,
     * HTTP_REGISTRATION_OK for register or login.
     */
    private fun registerLogin(isCheckOnly: Boolean) {
        val pas = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        // With the new server enabled the stored password is sent instead of the in-memory one.
        this.registrationService.registerLoginUser(this.getUserID(), if (Constants.IS_NEW_SERVER_ENABLED) pas else password, object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
                var progressText = ""
                try {
                    progressText = this@RegistrationActivity.resources.getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Log.e(this@RegistrationActivity.TAG, e.message)
                } catch (e: Resources.NotFoundException) {
                    Log.e(this@RegistrationActivity.TAG, e.message)
                }

                ProgressDialogUtils.showDialog(this@RegistrationActivity, "", progressText, true)
                return null
            }

            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (!this@RegistrationActivity.isFinishing) {
                        ProgressDialogUtils.dismissCurrentDialog()
                    }

                    if (result.isOk) {
                        if (result.getMessage() != null) {
                            // The server asks for verification by message, compared ignoring case;
                            // the PIN screen follows. Any other message on an ok result leaves the
                            // screen unchanged.
                            if (result.getMessage().equals("Please verify user.", true)) {
                                this@RegistrationActivity.show(StackEnum.PIN_CODE)
                            }
                        } else {
                            val tokenObj = result.body as SignInResponse
                            // A dummy account also needs PIN verification before it can be used.
                            if (tokenObj.isDummy()) {
                                this@RegistrationActivity.show(StackEnum.PIN_CODE)
                            } else {
                                this@RegistrationActivity.show(if (isCheckOnly) StackEnum.RESET_PASSWORD else StackEnum.HTTP_REGISTRATION_OK)
                            }
                        }


                    } else {

                        // Only exact matches of these two messages show the alert; other failures
                        // only close the progress dialog.
                        if (result.getMessage() ==  "Invalid ID or password." || result.getMessage() ==  "Password is wrong") {
                            val negativeBtnListener = DialogInterface.OnClickListener { dialog, which ->
                                openWebPage()
                            }
                            AlertDialogUtils.showAlertWithMessage(
                                    this@RegistrationActivity,
                                    R.string.invalid_passweord, R.string.password_not_correct_invalid,
                                    R.string.button_try_again,
                                    R.string.forgot_pass_btn,
                                    null,
                                    negativeBtnListener, false
                            )
                        }
                    }
                } else {
                    // Null means no reply, so the dialog is closed and the connection error shown.
                    ProgressDialogUtils.dismissCurrentDialog()
                    AlertDialogUtils.showAlertWithMessage(this@RegistrationActivity, R.string.not_connected_server_error, true)
                }
                return null
            }
        })
    }

    /**
     * Does nothing when there is no support action bar.
     */
    override fun setToolbarVisibility(isShow: Boolean) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            if (isShow) {
                actionBar.show()
            } else {
                actionBar.hide()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /** No PIN could be sent to the number while an email is known: goes back to the email sign-in. */
    fun checkPhoneNumber(email: String) {
        onEmailSignIn(RegCurrentScreenEnum.BACK_TO_EMAIL)
    }

    /**
     * Sets the screen context first, so the screen shown after the back press can read it.
     */
    fun onEmailSignIn(regCurrentScreenEnum: RegCurrentScreenEnum?) {
        if (regCurrentScreenEnum != null) {
            this.regCurrentScreenEnum = regCurrentScreenEnum
        }
        onBackPressed()
    }

    /**
     * The toolbar home arrow behaves like the system back button; the super call still runs for
     * every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Appends "/support" to the configured application link; NEW_TASK lets the browser open in its
     * own task, and a device without a handler only logs the exception.
     */
    fun openWebSite() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${ProjectWrapper.getUrlByType(UrlConfigType.APPLICATION_LINK.ordinal)}/support"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            this.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Log.i(TAG, "" + ex)
        }
    }

    /**
     * With more than one entry it pops a step, except that a hidden PIN screen deeper in the stack
     * sends the app to the background instead of popping. With one entry or none, manual mode
     * finishes and normal mode goes to the background. Saved registration data is cleared on every
     * press.
     */
    override fun onBackPressed() {
        if (back()) {

            // Example: stack ENTER_USER_ID, PIN_CODE, STORAGE_PERMISSION_SCREEN has 3 entries; the
            // PIN fragment exists but is not visible, so the app is sent to the background and the
            // permission screen stays.
            if (supportFragmentManager.getBackStackEntryCount() > 2) {
                val fragment = supportFragmentManager.findFragmentByTag(StackEnum.PIN_CODE.name)
                if (fragment != null) {
                    if (fragment.isVisible) {
                        super.onBackPressed()
                    } else {
                        AbstractZangiActivity.goToBackground()
                    }
                } else {
                    super.onBackPressed()
                }
            } else {
                // CREATE_PASSWORD_SCREEN is never on the back stack, so popping alone would leave
                // it over the previous step; it is removed before the pop.
                val fragment = supportFragmentManager.findFragmentByTag(StackEnum.CREATE_PASSWORD_SCREEN.name)
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                }
                super.onBackPressed()
            }
        } else {
            // Reached when at most one entry remains, so there is no earlier step to return to.
            if (isPasswordManuallyMode) {
                finish()
            } else {
                AbstractZangiActivity.goToBackground()
            }
        }
        // Clearing here means a later launch does not reopen the PIN screen from a saved
        // registration object.
        deleteKillAppData()
    }

    /**
     * Sets "REGISTRATION_OBJACT" and "KILL_TIMER_TIME" to null; onCreate treats an empty or "null"
     * registration object as no pending registration.
     */
    private fun deleteKillAppData() {
        Engine.getInstance().configurationService.putString("REGISTRATION_OBJACT", null, true)
        Engine.getInstance().configurationService.putString("KILL_TIMER_TIME", null, true)
    }


    /**
     * Forgot-password confirmation goes straight to the reset step.
     */
    private fun approveNumberForgotPassword() {
        show(StackEnum.RESET_PASSWORD)
    }

    /**
     * Null leaves the toolbar unchanged. Showing the arrow uses the left_margin_from_screen_edge
     * inset and hiding it uses registartion_screen_margin_left; without a context the inset is 0.
     */
    override fun setBackIconVisibility(isVisible: Boolean?) {
        val actionBar = supportActionBar
        if (isVisible != null) {
            actionBar?.setDisplayHomeAsUpEnabled(isVisible)
            if (isVisible) {
                if (toolbar != null) {
                    val paddingLeft: Int = mContext?.resources?.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge) ?: 0
                    toolbar!!.setContentInsetsAbsolute(paddingLeft, 0)
                }
            } else {
                if (toolbar != null) {
                    val paddingLeft: Int = mContext?.resources?.getDimensionPixelOffset(R.dimen.registartion_screen_margin_left) ?: 0
                    toolbar!!.setContentInsetsAbsolute(paddingLeft, 0)
                }
            }
        }
    }

    /**
     * Sends the in-memory password to the server; a progress dialog is shown while the request
     * runs.
     */
    private fun setPasswordV3() {
        this.registrationService.setPassword(password, object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
                var progressText = ""
                try {
                    progressText = this@RegistrationActivity.resources.getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Log.e(this@RegistrationActivity.TAG, e.message)

                } catch (e: Resources.NotFoundException) {
                    Log.e(this@RegistrationActivity.TAG, e.message)
                }

                ProgressDialogUtils.showDialog(this@RegistrationActivity, "", progressText, true)
                return null
            }

            // Only an ok result continues to HTTP_REGISTRATION_OK. A failed or null result shows
            // the server error and stays on the password screen.
            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                if (result != null && result.isOk) {
                    if (!this@RegistrationActivity.isFinishing) {
                        ProgressDialogUtils.dismissCurrentDialog()
                    }
                    this@RegistrationActivity.show(StackEnum.HTTP_REGISTRATION_OK)
                } else {
                    ProgressDialogUtils.dismissCurrentDialog()
                    AlertDialogUtils.showAlertWithMessage(this@RegistrationActivity, R.string.not_connected_server_error, true)
                }
                return null
            }
        })
    }

    /**
     * Builds the ID screen with the given prefilled value and flags, and pushes it with the same
     * tag and back-stack name as show(ENTER_USER_ID).
     */
    private fun showEnterUserIDFragment(killAppFromPhonePin: Boolean, killAppFromEmailPin: Boolean, userPoneNumberOrEmail: String) {
        enterUserIDFragment = EnterUserIDFragment()
        enterUserIDFragment!!.isKillAppFromPhonePin = killAppFromPhonePin
        enterUserIDFragment!!.isKillAppFromEmailPin = killAppFromEmailPin
        enterUserIDFragment!!.userPoneNumberOrEmail = userPoneNumberOrEmail
        val tag = StackEnum.ENTER_USER_ID.name
        supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, enterUserIDFragment!!, tag)
                .addToBackStack(tag).commit()
    }


    /**
     * Reads the saved registration JSON and parses it with Gson; an empty value or the text "null"
     * gives null.
     */
    private fun getRegistrationObjact(): RegistrationObjact? {
        val registrationObjactStr = Engine.getInstance().configurationService
                .getString("REGISTRATION_OBJACT", null)
        return if (TextUtils.isEmpty(registrationObjactStr) || registrationObjactStr == "null") {
            null
        } else Gson().fromJson(registrationObjactStr, RegistrationObjact::class.java)

    }

    /**
     * Looked up on the engine at each access rather than cached.
     */
    private val registrationService: IHttpRegistrationService
        get() = Engine.getInstance().registrationService

    /**
     * Extra keys and the request code shared with activities that start this screen and read its
     * result.
     */
    companion object {
        const val HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE = 4854
        const val BUNDLE_REGISTRATION_ENUM_KEY = "BUNDLE_REGISTRATION_ENUM_KEY"
        const val BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE = "BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE"
        const val BUNDLE_REGISTRATION_FINISH_RESULT_KEY = "BUNDLE_REGISTRATION_FINISH_RESULT_KEY"
    }
}
