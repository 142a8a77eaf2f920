/*
 * Runs the login and registration flow in one activity by swapping fragment screens inside a
 * single container, adding each screen to the back stack under a tag. The screens call back
 * through LoginPagesListener, which stores the user's region, country, number, email and profile
 * in the fields here; showScreen then picks the next fragment. Password login goes through the
 * registration service. On success it stores the returned token and number, then
 * RegistrationOkAsync runs LoginManager.afterLogin off the main thread and either finishes the
 * activity or moves on to the permission, profile or getting-started screens. A registration
 * object saved in configuration sends a restarted activity straight to PIN entry.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.SignInResponse
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.registr.RegistrationInfo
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
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.ArrayList
import java.util.UUID

class LoginActivity : AppModeNotifierActivity(), LoginPagesListener {

    /**
     * goToPinScreen hands this to the PIN screen and then clears it, and opening the password
     * screen also clears it, so the object reaches at most one PIN screen.
     */
    private var registrationObj: RegistrationObjact? = null
    /**
     * Passed to LoginManager.afterLogin as the new-user flag. It starts as true and no code in
     * this class assigns it.
     */
    private var isNewUser = true
    internal var virtualNetworkList: List<VirtualNetwork>? = null
    internal val TAG = "LoginActivity"
    /**
     * Evaluated once, when the instance is constructed. It is true only if the constant enables
     * the feature and GETTING_STARTED_IS_ENDED has not been stored. gettingStartedEnded stores
     * that flag, but this value does not change for the instance that is already running.
     */
    val mIsGettingStartedEnable: Boolean =
            Constants.IS_GETTING_STARTED_ENABLED && !Engine.getInstance().configurationService.getBoolean("GETTING_STARTED_IS_ENDED", false)
    /**
     * Created again each time SIGNIN is shown.
     */
    private var signInScreen: SignInScreen? = null
    /**
     * Created on first use and then reused for both Email and Phone modes. Only its SCREENENUM
     * argument changes between the two.
     */
    private var enterEmailScreen: EnterEmailOrNumberScreen? = null
    /**
     * The entry mode the user chose, normally Email or Phone. goToPinScreen, PASSWORD and
     * FIND_CONTACT read it, and several of them dereference it with !!, so it must not be set to
     * null.
     */
    private var screenEnum: ScreenEnum? = ScreenEnum.Email
    /**
     * Only the latest task is kept here. saveInfoAndStartEngine cancels the previous one before it
     * starts a new one.
     */
    private var regOkAsyncTask: AsyncTask<Void, Void, Void>? = null
    private var profile: Profile? = null
    /**
     * These fields are filled by setUserData or setUserDataWithGoogleSignIn. They are passed to
     * the PIN screen and to LoginManager.afterLogin.
     */
    private var regionCode:String = ""
    private var countryCode:String = ""
    private var countryName:String = ""
    internal var userNumber: String = ""
    internal var userEmail: String = ""
    private var password: String = ""

    override fun setEnum(screen: ScreenEnum) {
        screenEnum = screen
    }

    override fun setVirtualNetworkList(virtualNetworkList: List<VirtualNetwork>?) {
        this.virtualNetworkList = virtualNetworkList
    }

    /**
     * If the entry screen is the only back-stack entry, it is popped and sign-in is pushed, so
     * Back returns to sign-in instead of leaving. Otherwise this falls through to this class's
     * onBackPressed.
     */
    override fun backFromEmailOrNumberScreen() {
        if(supportFragmentManager != null && supportFragmentManager.backStackEntryCount == 1) {
            supportFragmentManager.popBackStack(EnterEmailOrNumberScreen.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            showScreen(ScreenEnum.SIGNIN)
        } else {
            onBackPressed()
        }
    }

    /**
     * The persisted registration object and kill-timer value are cleared before the new object is
     * held, so stale stored data cannot send a restart to PIN entry.
     */
    override fun setRegistrationObject(registrationObject: RegistrationObjact?) {
        deleteKillAppData()
        registrationObj = registrationObject
    }

    override fun backFromPinScreen(screen: ScreenEnum) {
        // Pops the PIN entry and returns to the Email or Phone screen, whichever screen names.
        if(supportFragmentManager != null && (supportFragmentManager.backStackEntryCount == 1)) {
            supportFragmentManager.popBackStack(ScreenEnum.PIN.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            if(screen == ScreenEnum.Email) {
                showScreen(ScreenEnum.Email)
            } else {
                showScreen(ScreenEnum.Phone)
            }
        } else {
            // With more than one back-stack entry, this falls back to this class's onBackPressed.
            onBackPressed()
        }
    }

    /**
     * The flag is persisted so that mIsGettingStartedEnable is false in later instances. The
     * activity is then finished with a result. Nothing happens if the activity is already
     * finishing.
     */
    override fun gettingStartedEnded() {
        if(supportFragmentManager != null) {
            if(!isFinishing) {
                val engine = Engine.getInstance()
                engine.configurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
                showScreen(ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
            }
        }
    }


    override fun changeNumberOrEmailInFromPinScreen(screen: ScreenEnum) {
        // When backStackEntryCount is 4, popping PIN and going back is enough. When it returns 1, the entry
        // screen is shown again in the requested mode.
        if(supportFragmentManager != null && (supportFragmentManager.backStackEntryCount == 4)) {
            supportFragmentManager.popBackStack(ScreenEnum.PIN.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            onBackPressed()
        } else if(supportFragmentManager != null && (supportFragmentManager.backStackEntryCount == 1)) {
            supportFragmentManager.popBackStack(ScreenEnum.PIN.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            if(screen == ScreenEnum.Email) {
                showScreen(ScreenEnum.Email)
            } else {
                showScreen(ScreenEnum.Phone)
            }
        } else {
            // Any other back-stack depth uses this class's normal back handling.
            onBackPressed()
        }
    }

    override fun setUserData(regionCode:String, countryCode:String, countryName:String, number:String, email:String) {
        this.regionCode = regionCode
        this.countryCode = countryCode
        this.countryName = countryName
        this.userNumber = number
        this.userEmail = email
    }

    /**
     * Region, country code and country name are left unchanged here. The profile is used later by
     * ADD_PROFILE.
     */
    override fun setUserDataWithGoogleSignIn(profile: Profile?, number:String, email:String) {
        this.userNumber = number
        this.userEmail = email
        this.profile = profile
    }

    /**
     * Clears both keys by writing null. onCreate looks for REGISTRATION_OBJACT, so after this call
     * a restarted activity opens sign-in instead of PIN entry.
     */
    private fun deleteKillAppData() {
        Engine.getInstance().configurationService.putString("REGISTRATION_OBJACT", null, true)
        Engine.getInstance().configurationService.putString("KILL_TIMER_TIME", null, true)
    }

    override fun deleteData() {
        deleteKillAppData()
    }

    /**
     * Clears the stored data, then opens the PIN screen with whatever registrationObj is currently
     * held.
     */
    override fun forgotButtonClickInPasswordScreen() {
        deleteKillAppData()
        goToPinScreen()
    }

    /**
     * Stores the password for RegistrationOkAsync and gathers the device id, model, OS release,
     * engine URL, language and push registration id. It then calls loginUserByPassword, whose
     * callback shows a progress dialog and later routes the result.
     */
    override fun loginByPassword(pass: String) {
        password = pass
        var uuid: String? = getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        // The first login on a device creates a random UUID and persists it, so later logins send
        // the same id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            getConfigurationService().putString("PHONE_UDID.com.beint.zangi.core.c.b", uuid, true)
        }
        // The manufacturer and device name joined by a space.
        var deviceModel: String = Build.MANUFACTURER + " " + Build.DEVICE
        var deviceVersion: String = Build.VERSION.RELEASE
        var url = ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal)
        var language: String
        try {
            // Falls back to "en" only when UTF-8 encoding is reported as unsupported.
            language = URLEncoder.encode(enterEmailScreen?.getCurrentLanguage(), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            language = "en"
            Log.e(TAG, e.toString())
        }

        // An empty string is sent when no registration id is stored.
        val regId = ZangiEngine.getInstance().configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")

        BaseScreen.getRegistrationService().loginUserByPassword(getUserID(), userEmail, password, uuid as String , deviceModel, deviceVersion, "1.6.9", url, language, "2", regId, object : IRegistrationRequestsCallBack {
            // If the text lookup fails, the dialog is still shown, just with empty text.
            override fun onPreExecute(): Any? {
                var text = ""
                try {
                    text = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Log.e(TAG, e.message)
                } catch (e: Resources.NotFoundException) {
                    Log.e(TAG, e.message)
                }
                ProgressDialogUtils.showDialog(this@LoginActivity, "", text, true)
                return null
            }

            // The progress dialog is dismissed unless the activity is finishing. A null result
            // shows a server error alert. An OK result either shows the wrong-password alert or
            // saves the session. A failed result shows an alert only for the messages listed
            // below.
            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                if (!isFinishing) {
                    ProgressDialogUtils.dismissCurrentDialog()
                }
                if (result != null) {
                    if (result.isOk) {
                        // A result marked OK can still carry this message. It is treated as a
                        // failed login, and the listener passed to the alert opens the PIN screen.
                        if (result.message != null && result.message.contains("Password is wrong")) {
                            val listener = DialogInterface.OnClickListener { v, whichButton ->
                                goToPinScreen()
                            }
                            AlertDialogUtils.showAlertWithMessage(this@LoginActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, listener, false)
                            return null
                        }
                        // The access token is stored as the identity password and the number as
                        // the identity username. RegistrationOkAsync later reads that password
                        // key.
                        val response = result.body as SignInResponse

                        ZangiEngine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", response.getAccessToken())
                        ZangiEngine.getInstance().configurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", response.getNumber())

                        // For an email login, the number returned by the server becomes
                        // userNumber, which getUserID then returns. A null number becomes an empty
                        // string.
                        if(!TextUtils.isEmpty(userEmail)) {
                            userNumber = response.getNumber() ?: ""
                        }
                        // Only a non-empty list replaces the list already held.
                        if (response.getVirtualNetworkList() != null) {
                            if(response.getVirtualNetworkList() != null && !response.getVirtualNetworkList()!!.isEmpty()){
                                virtualNetworkList = response.getVirtualNetworkList()
                            }
                        }
                        val isReadContactsPermissionGranted = ZangiPermissionUtils.hasPermission(this@LoginActivity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, false, null)
                        val isReadExternalStoragePermissionGranted = ZangiPermissionUtils.hasPermission(this@LoginActivity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, false, null)

                        // When both permissions are granted, the activity finishes after
                        // afterLogin. Otherwise isCreatePasswordScreen is set so that the missing
                        // permission screens are shown afterwards.
                        if(isReadContactsPermissionGranted && isReadExternalStoragePermissionGranted){
                            saveInfoAndStartEngine(true, false)
                        } else {
                            saveInfoAndStartEngine(false, true)
                        }
                    } else {
                        // Any other failure message produces no alert.
                        if (result.message == "User does not exist." || result.message == "Invalid ID or password." || result.message?.contains("Password is wrong") == true) {
                            val listener = DialogInterface.OnClickListener { v, whichButton ->
                                goToPinScreen()
                            }
                            AlertDialogUtils.showAlertWithMessage(this@LoginActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, listener, false)
                        }
                    }
                } else {
                    AlertDialogUtils.showAlertWithMessage(this@LoginActivity, R.string.not_connected_server_error, true)
                }

                return null
            }
        })
    }

    /**
     * For a phone login, the country code is prefixed to the number: countryCode "374" and
     * userNumber "91123456" give "37491123456". For an email login, userNumber is returned as it
     * is.
     */
    private fun getUserID() : String {
        return if(userEmail.isEmpty()) "${countryCode}${userNumber}" else userNumber
    }

    /**
     * True for the large and xlarge screen-size classes.
     */
    private fun isTablet(context: Context): Boolean {
        return ((context.resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || (context.resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("LoginActivity", "LoginActivity ONCREATE")
        val tablet = isTablet(this@LoginActivity)
        // Only devices that are not tablets are locked to portrait.
        if(!tablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(LoginActivityView(this))

        // getColor(int) on Context exists from API 23, so the status bar is tinted only from that
        // level up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.statusBarColor = getColor(R.color.status_bar_color);
        }

        // Auto-login takes the number from the stored identity phone number and the country code
        // from getZipCode, then goes straight to the profile screen.
        if (LoginManager.autoLogin) {
            val code = ZangiEngineUtils.getZipCode()
            val engine = Engine.getInstance()
            userNumber = engine.configurationService.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
            countryCode = code
            showScreen(ScreenEnum.ADD_PROFILE)
        } else {
            val engine = Engine.getInstance()
            // A saved JSON object means an earlier registration stopped before PIN entry. Only the
            // mode is taken from it: a non-empty email selects Email, otherwise Phone.
            // registrationObj is not set from it.
            val json = engine.configurationService.getString("REGISTRATION_OBJACT", null)
            if (json != null && !json.isEmpty()) {
                val gson = Gson()
                val registrationObject = gson.fromJson(json, RegistrationObjact::class.java)
                screenEnum = if (!(registrationObject.userEmail == null) && !(registrationObject.userEmail!!.isEmpty())) {
                    ScreenEnum.Email
                } else {
                    ScreenEnum.Phone
                }
                showScreen(ScreenEnum.PIN)
            } else {
                // With no saved object, the flow starts at sign-in.
                showScreen(ScreenEnum.SIGNIN)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.i("LoginActivity", "LoginActivity onNewIntent")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the invite-by-email request finishes the activity whatever resultCode is.
        if (requestCode == Constants.INVITE_BY_EMAIL_REQUEST_CODE) {
            showScreen(ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
        }
    }

    override fun onBackPressed() {
        // When backStackEntryCount is 1, the app is sent to the background and super.onBackPressed() is
        // skipped, so this activity is not closed.
        if(supportFragmentManager != null && supportFragmentManager.backStackEntryCount  == 1) {
            AbstractZangiActivity.goToBackground()
            return
        } else if(supportFragmentManager != null && supportFragmentManager.backStackEntryCount  == 2) {
            enterEmailScreen?.invalidateEtTex()
        }
        super.onBackPressed()
    }

    /**
     * For the Back key with a single back-stack entry, the entry screen goes back to sign-in and
     * the PIN screen goes back to the mode in screenEnum. While the account screen is in the
     * fragment manager with a deeper stack, Back is consumed and ignored. Every other Back returns
     * false. Other keys go to the superclass.
     */
    override fun processKeyDown(i: Int, keyEvent: KeyEvent?): Boolean {
        if (i == KeyEvent.KEYCODE_BACK) {
            if (supportFragmentManager != null && supportFragmentManager.backStackEntryCount == 1) {
                if (supportFragmentManager?.findFragmentByTag(EnterEmailOrNumberScreen.TAG) != null) {
                    backFromEmailOrNumberScreen()
                    return true
                } else if (supportFragmentManager?.findFragmentByTag(ScreenEnum.PIN.name) != null) {
                    backFromPinScreen(screenEnum!!)
                    return true
                }
            } else if (supportFragmentManager?.findFragmentByTag("screenMyAccount") != null) {
                return true
            }
            return false
        }
        return super.processKeyDown(i, keyEvent)
    }

    /**
     * The held registration object is moved into the fragment and the field is cleared. The mode
     * ordinal and the user data travel in the argument bundle.
     */
    internal fun goToPinScreen() {
        val fragment = EnterPinScreen()
        fragment.registrationObj = registrationObj
        registrationObj = null
        // Email gives 0 and Phone gives 1, the same values showScreen passes to
        // EnterEmailOrNumberScreen.
        val currentScreen = screenEnum!!.ordinal
        val bundle = Bundle()
        bundle.putInt("SCREENENUM", currentScreen)
        bundle.putString("regionCode", regionCode)
        bundle.putString("countryCode", countryCode)
        bundle.putString("countryName", countryName)
        bundle.putString("userNumber", userNumber)
        bundle.putString("userEmail", userEmail)

        fragment.setArguments(bundle)
        fragment.loginPagesListener = this
        replaceFragment(fragment, ScreenEnum.PIN.name)
    }

    /**
     * Every screen is added to the back stack under its tag. The same tags are used by the findFragmentByTag()
     * lookups and popBackStack() calls in this class, so they must stay consistent.
     */
    private fun replaceFragment(fragment: Fragment, tag: String) {
        // commitAllowingStateLoss lets the transaction run even after the state has been saved,
        // for example from async callbacks, but the change is not kept if the activity is later
        // restored from that state.
        supportFragmentManager?.beginTransaction()
                ?.replace(R.id.fragment_container, fragment, tag)
                ?.addToBackStack(tag)
                ?.commitAllowingStateLoss()
    }

    /**
     * cancel(false) does not interrupt a doInBackground that is already running. The new task runs
     * on MainApplication's executor. comingBackToTheActivity becomes the task's finishRegActivity
     * flag.
     */
    internal fun saveInfoAndStartEngine(comingBackToTheActivity: Boolean, isCreatePasswordScreen: Boolean) {
        if (regOkAsyncTask != null) {
            if (!regOkAsyncTask!!.isCancelled) {
                regOkAsyncTask!!.cancel(false)
            }
        }

        regOkAsyncTask = RegistrationOkAsync(this, comingBackToTheActivity, isCreatePasswordScreen)
        regOkAsyncTask!!.executeOnExecutor(MainApplication.getMainExecutor())
    }

    /**
     * The ordinals of Email and Phone are sent to fragments as SCREENENUM, so reordering the
     * constants changes those values.
     */
    enum class ScreenEnum {
        Email,
        Phone,
        PASSWORD,
        CONTACTS_PERMISSION,
        STORAGE_PERMISSION,
        ADD_PROFILE,
        REGISTER_OK,
        FINISH_ACTIVITY_WITH_RESULT,
        PIN,
        GETTING_STARTED,
        SIGNIN,
        FIND_CONTACT,
        INVITE_CONTACT
    }

    /**
     * Holds the activity through a weak reference and calls get() on each access. If the activity
     * is collected while the task runs, the values read from it become null.
     */
    class RegistrationOkAsync() : AsyncTask<Void, Void, Void>() {
        private var parentRef: WeakReference<LoginActivity>? = null
        private var finishRegActivity: Boolean = false
        private var isCreatePasswordScreen: Boolean = false

        /**
         * Instantiates a new registration ok async.
         *
         * @param parent              the parent
         * @param finishRegActivity   the finish reg activity
         * @param isCreatePasswordScreen the isCreatePasswordScreen
         */
        constructor(parent: LoginActivity, finishRegActivity: Boolean, isCreatePasswordScreen: Boolean) : this() {
            this.parentRef = WeakReference(parent)
            this.finishRegActivity = finishRegActivity
            this.isCreatePasswordScreen = isCreatePasswordScreen
        }

        /**
         * Builds RegistrationInfo from the activity's fields. The generated-password flag is 1
         * when the stored password is non-empty and 0 otherwise. The password passed separately to
         * afterLogin is the access token saved on a successful login.
         */
        override fun doInBackground(vararg param: Void): Void? {
            val password = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
            val info = RegistrationInfo()
            info.userId = parentRef?.get()?.getUserID()
            info.setmUserEmail(parentRef?.get()?.userEmail)
            info.password = parentRef?.get()?.password
            info.setIsGeneratedPassword(if (parentRef?.get()?.password != null && parentRef?.get()?.password?.length != 0) 1 else 0)
            LoginManager.afterLogin(info, parentRef?.get()?.userNumber, parentRef?.get()?.countryCode, parentRef?.get()?.countryName, parentRef?.get()?.regionCode, parentRef?.get()?.isNewUser ?: false, password, parentRef?.get()?.virtualNetworkList)
            return null
        }

        /**
         * Runs on the main thread. In the shown calls exactly one of the two flags is set.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            if (finishRegActivity) {
                if (parentRef?.get()?.isFinishing == true) {
                    ProgressDialogUtils.dismissCurrentDialog()
                }
                parentRef?.get()?.finishActivityWithResult(Activity.RESULT_OK, ActivityNavigation.SHOW_HOME_SCREEN)
            }

            // Permissions are checked in order: contacts, then storage. For example, if contacts
            // is granted and storage is not, STORAGE_PERMISSION is shown. With both granted, the
            // next step is the profile screen or finishing, depending on the getting-started
            // setting.
            if(isCreatePasswordScreen){
                val isReadContactsPermissionGranted = ZangiPermissionUtils.hasPermission(parentRef?.get(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, false, null)
                val isReadExternalStoragePermissionGranted = ZangiPermissionUtils.hasPermission(parentRef?.get(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, false, null)

                if(!isReadContactsPermissionGranted) {
                    parentRef?.get()?.showScreen(ScreenEnum.CONTACTS_PERMISSION)
                } else if(!isReadExternalStoragePermissionGranted) {
                    parentRef?.get()?.showScreen(ScreenEnum.STORAGE_PERMISSION)
                } else {
                    if(parentRef?.get()?.mIsGettingStartedEnable == true) {
                        parentRef?.get()?.showScreen(ScreenEnum.ADD_PROFILE)
                    } else {
                        parentRef?.get()?.showScreen(ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
                    }
                }
            }
        }
    }

    /**
     * Starts the engine if it is not running; otherwise it restarts the signalling service. The
     * navigation extra is set on the result of the parent activity when this one is embedded, and
     * on this activity's result otherwise.
     */
    private fun finishActivityWithResult(resultCode: Int, navigation: ActivityNavigation) {
        val engine = Engine.getInstance()
        if (engine != null && !engine.isStarted) {
            Log.d(TAG, "Starts the engine from the splash screen")
            engine.start()
        } else {
            Engine.getInstance().signallingService.stop()
            Engine.getInstance().signallingService.start()
        }
        val data = Intent()
        data.putExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY", navigation)
        Log.d(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (parent == null))
        if (parent == null) {
            setResult(resultCode, data)
        } else {
            parent.setResult(resultCode, data)
        }
        finish()
    }

    /**
     * INVITE_CONTACT falls into the empty else branch. That screen is opened by
     * goToInviteContactsScreen instead.
     */
    override fun showScreen(nextFragment: ScreenEnum) {
        when (nextFragment) {
            ScreenEnum.Email -> {
                if (enterEmailScreen == null) {
                    enterEmailScreen = EnterEmailOrNumberScreen()
                    enterEmailScreen?.loginPagesListener = this
                }
                val bundle = Bundle()
                // SCREENENUM 0 selects email entry on the reused screen.
                bundle.putInt("SCREENENUM", 0)
                enterEmailScreen!!.setArguments(bundle)
                replaceFragment(enterEmailScreen!!, EnterEmailOrNumberScreen.TAG)
            }
            ScreenEnum.Phone -> {
                if (enterEmailScreen == null) {
                    enterEmailScreen = EnterEmailOrNumberScreen()
                    enterEmailScreen?.loginPagesListener = this
                }
                val bundle = Bundle()
                bundle.putInt("SCREENENUM", 1)
                enterEmailScreen!!.setArguments(bundle)
                replaceFragment(enterEmailScreen!!, EnterEmailOrNumberScreen.TAG)
            }
            // Both permission screens use the same tag. The serialized argument selects which
            // permission is asked for.
            ScreenEnum.CONTACTS_PERMISSION ->  {
                val permissionFragment = RegistrationPermissionsFragment()
                permissionFragment.loginPagesListener = this
                val bundle = Bundle()
                bundle.putSerializable("reg_permisison_id", ScreenEnum.CONTACTS_PERMISSION)
                permissionFragment.setArguments(bundle)
                replaceFragment(permissionFragment, RegistrationPermissionsFragment.TAG)
            }

            ScreenEnum.STORAGE_PERMISSION ->  {
                val permissionFragment = RegistrationPermissionsFragment()
                permissionFragment.loginPagesListener = this
                val bundle = Bundle()
                bundle.putSerializable("reg_permisison_id", ScreenEnum.STORAGE_PERMISSION)
                permissionFragment.setArguments(bundle)
                replaceFragment(permissionFragment, RegistrationPermissionsFragment.TAG)
            }

            ScreenEnum.PASSWORD -> {
                registrationObj = null
                val temp = EnterPasswordScreen()
                temp.loginPagesListener = this
                val currentScreen = screenEnum!!.ordinal
                val bundle = Bundle()
                bundle.putInt("SCREENENUM", currentScreen)
                temp.setArguments(bundle)
                replaceFragment(temp, EnterPasswordScreen.TAG)
            }
            ScreenEnum.PIN -> {
                goToPinScreen()
            }

            // Clears the persisted data so that a restart does not reopen PIN entry, then runs
            // afterLogin and goes on to the permission or profile screens.
            ScreenEnum.REGISTER_OK -> {
                deleteKillAppData()
                saveInfoAndStartEngine(false, true)
            }

            ScreenEnum.FINISH_ACTIVITY_WITH_RESULT -> {
                // The keys are added to the server after finish() has been requested.
                finishActivityWithResult(RESULT_OK, ActivityNavigation.SHOW_HOME_SCREEN)
                CryptManager.addKeysToServer()
            }

            ScreenEnum.GETTING_STARTED -> {
                val gettingStartedScreen = GettingStartedScreen()
                gettingStartedScreen.setLoginPagesListener(this)
                // clear the app icon badge
                ShortcutBadger.applyCount(this, 0)
                replaceFragment(gettingStartedScreen, ScreenEnum.GETTING_STARTED.name)
            }

            ScreenEnum.SIGNIN -> {
                signInScreen = SignInScreen()
                signInScreen?.setLoginPagesListener(this)
                val bundle = Bundle()
                bundle.putString("regionCode", regionCode)
                signInScreen?.setArguments(bundle)
                replaceFragment(signInScreen!!, SignInScreen.TAG)
            }

            ScreenEnum.FIND_CONTACT -> {
                // Only the Email mode shows the find-contacts screen. The Phone mode goes to
                // getting started or finishes straight away.
                if(screenEnum == ScreenEnum.Email) {
                    val profileScreen = FindContactsScreen()
                    profileScreen.loginPagesListener = this
                    replaceFragment(profileScreen, ScreenEnum.FIND_CONTACT.name)
                } else {
                    if(mIsGettingStartedEnable) {
                        showScreen(ScreenEnum.GETTING_STARTED)
                    } else {
                        finishActivityWithResult(RESULT_OK, ActivityNavigation.SHOW_HOME_SCREEN)
                        CryptManager.addKeysToServer()
                    }
                }
            }

            ScreenEnum.ADD_PROFILE -> {
                // A profile from an external sign-in has its image cleared and is keyed by
                // userNumber before it is saved. If it had an image URL, that image is downloaded;
                // otherwise the names are saved through editOrAddProfile.
                if(profile != null) {
                    val imageUrl = profile?.img
                    profile?.setImg("")
                    profile?.setKey(userNumber)
                    ZangiEngine.getInstance().zangiProfileService.setMyProfile(profile)
                    if(imageUrl != null && imageUrl.isNotEmpty()) {
                        ZangiEngine.getInstance().zangiProfileService.downloadImageFromGoogle(profile, userNumber, imageUrl)
                    } else {
                        ZangiEngine.getInstance().zangiProfileService.editOrAddProfile(profile?.firstName, profile?.lastName, profile?.img, false)
                    }
                }

                val bundle = Bundle()
                bundle.putBoolean("is_from_registration", true)
                val myAccountFragment = ScreenMyAccount()
                myAccountFragment.setArguments(bundle)
                // The tag "screenMyAccount" matches the processKeyDown lookup, so Back is ignored
                // while this screen is present.
                replaceFragment(myAccountFragment, "screenMyAccount")

            }

            else -> {
            }
        }
    }

    override fun goToInviteContactsScreen(deepLink: String) {
        // The deep link reaches the invite screen as a fragment argument.
        val inviteContactsFragment = InviteContactsFragment()
        val bundle = Bundle()
        bundle.putString("deepLink", deepLink)
        inviteContactsFragment.arguments = bundle
        replaceFragment(inviteContactsFragment, ScreenEnum.INVITE_CONTACT.name)
    }
}
