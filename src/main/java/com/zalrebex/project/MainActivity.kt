/*
 * Acts as the launch and re-entry point that decides which screen to show. It turns view-intent
 * deep links and notification extras into an "action" bundle and dispatches that action to the
 * screen service, or falls back to home or registration depending on engine and login state.
 * getDeepLinkFromIntent feeds handleAction from both onCreate and onNewIntent, and handleAction
 * can set the fromPush flag that onResume reads later. The activity registers itself as Engine's
 * main activity in onCreate and clears that in onDestroy only if it is still the registered one. A
 * ringer-mode receiver and a login observer are attached in onCreate and released in onDestroy.
 */
package com.zalrebex.project

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.media.AudioManager
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.model.sms.MsgNotification
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.enums.ActivityAction
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.managers.CrashLiticsManager
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.register.RegistrationActivity
import com.zalrebex.project.screens.settings.more.settings.ChooseLanguageFragment
import com.zalrebex.project.screens.utils.ImageLoader

class MainActivity : AppCompatActivity() {

    private val TAG = MainActivity::class.java.canonicalName
    /**
     * Request code matched in onActivityResult; a RESULT_OK with this code is only logged.
     */
    private var RC_SPLASH = 0
    private var fragmentLayout: FrameLayout? = null
    /**
     * Set by handleAction when a missed-call or default action finds a call activity already open;
     * onResume uses it to show home once that call activity is gone, then clears it.
     */
    private var fromPush: Boolean = false
    /**
     * Set when getDeepLinkFromIntent recognises a network or services link; despite its name it is
     * checked at the end of onCreate, which then finishes this activity after the action has been
     * dispatched.
     */
    private var isFinishActivityOnResum = false
    /**
     * Held so onDestroy can unregister the exact receiver registered in onCreate; null before
     * registration and after unregistering.
     */
    private var mRingToneStateReceiver: BroadcastReceiver? = null

    init {
        Log.i(TAG, "MainAppActivity Constructor!!!!!")
    }

    /**
     * Returns the incoming bundle unchanged unless the intent is ACTION_VIEW. For a matching link
     * it puts an action ordinal and an "id" into the bundle, creating one when null. The id is the
     * URI's last path segment, or else the text after the first "=" in the link: a link ending
     * "?networks=abc" has no path segment and yields "abc", while a link with no "=" yields the
     * whole link, because indexOf returns -1 and substring(0) is taken.
     */
    private fun getDeepLinkFromIntent(intent: Intent?, bundle: Bundle?): Bundle? {
        if (intent == null || intent.action == null || intent.action != Intent.ACTION_VIEW) {
            return bundle
        }
        val data = intent.data
        var bundle = bundle
        if (data != null && (data.toString().startsWith(Constants.APP_DEEP_LINK) || data.toString()
                .contains("zangi://resolve?networks"))
        ) {
            if (bundle == null) {
                bundle = Bundle()
            }
            bundle.putInt("action", ActivityAction.ACTION_SHOW_VIRTUAL_NETWORK_SCREEN.ordinal)
            var hash = data.lastPathSegment
            if (hash == null) {
                val link = data.toString()
                hash = link.substring(link.indexOf("=") + 1)
            }
            bundle.putString("id", hash)
            isFinishActivityOnResum = true
        }

        // A VIEW intent without data falls out here with whatever bundle it came with.
        if (data == null) {
            return bundle
        }
        val link = data.toString()
        // Checked after the network case, so for a link matching both, the services action and its
        // own id overwrite the earlier values.
        if (link.contains("zangi://resolve?services") || link.contains(Constants.APP_DEEP_LINK_SERVICES_BRAWSER)) {
            if (bundle == null) {
                bundle = Bundle()
            }

            bundle.putInt("action", ActivityAction.ACTION_SHOW_SERVICES_SCREEN.ordinal)

            var hash = data.lastPathSegment
            if (hash == null) {
                hash = link.substring(link.indexOf("=") + 1)
            }
            bundle.putString("id", hash)
            isFinishActivityOnResum = true
        }

        return bundle
    }

    /**
     * Dispatches on the ordinal stored under "action"; a bundle without it reads as ACTION_NONE
     * and takes the final branch, which behaves exactly like the missed-call branch. Ordinals tie
     * this to the ActivityAction declaration order, so reordering that enum changes which branch a
     * stored value reaches.
     */
    private fun handleAction(bundle: Bundle) {
        Log.i(TAG, "!!!!!Bundle" + bundle)
        val action = bundle.getInt(
            "action",
            ActivityAction.ACTION_NONE.ordinal
        )
        if (action == ActivityAction.ACTION_RESTORE_LAST_STATE.ordinal) {
            bundle.getString("screen-id")
            // Prefers an ongoing call: if a call activity exists the call screen is shown,
            // otherwise the screen at index 0 of the screen service is reopened; nothing happens
            // when that is null.
            val currentFragment = Engine.getInstance().getScreenService().getCurrentScreen(0)
            Log.d(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + currentFragment)
            if (CallingFragmentActivity.getInstance() != null) {
                BaseScreen.getScreenService().showCallScreen()
            } else if (currentFragment != null) {
                BaseScreen.getScreenService().showFragment(currentFragment)
            }
        } else if (action == ActivityAction.ACTION_SHOW_SMS.ordinal) {
            // Opens the conversation described by the notification's parcelable, then marks the
            // action handled on the screen service.
            val msgNotification = bundle.getParcelable<Parcelable>(Constants.NOTIFY_UNREAD_MSG) as MsgNotification
            ConversationManager.openConversationWithJid(msgNotification.getJid(), msgNotification.getDisplayEmail(),
                null, msgNotification.isGroup(), msgNotification.getDisplayNumber(),
                msgNotification.getDisplayName(), null, false
            )
            Log.i(TAG, "Run from notification!!!!!")
            Engine.getInstance().getScreenService().setActionHandled(true)
        } else if (action == ActivityAction.ACTION_SHOW_MISSED_CALL.ordinal) {
            Log.i(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance())
            // With a call activity alive, the call screen wins and fromPush is set. Otherwise a
            // badge broadcast goes out and tab position 1 is written into the screen service
            // arguments before home is requested.
            if (CallingFragmentActivity.getInstance() != null) {
                BaseScreen.getScreenService().showCallScreen()
                fromPush = true
            } else {
                MainApplication.getMainContext().sendBroadcast(Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge"))
                Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 1)
                Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
            }
        } else if (action == ActivityAction.ACTION_SHOW_AVSCREEN.ordinal) {
            Log.d(TAG, "Main.ACTION_SHOW_AVSCREEN")
            BaseScreen.getScreenService().showCallScreen()
            Engine.getInstance().getScreenService().setActionHandled(true)
        } else if (action == ActivityAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal) {
            // Same pattern with tab position 2: the argument is written first, then home is
            // requested.
            Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 2)
            Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
        } else if (action == ActivityAction.ACTION_SHOW_VIRTUAL_NETWORK_SCREEN.ordinal) {
            // Both deep-link actions select tab 0 and pass the link id plus a flag naming which
            // view to show; only the flag key differs between this branch and the next.
            Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0)
            Engine.getInstance().getScreenService().getArguments().putString("id", bundle.getString("id"))
            Engine.getInstance().getScreenService().getArguments().putBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", true)
            Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
        } else if (action == ActivityAction.ACTION_SHOW_SERVICES_SCREEN.ordinal) {
            Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0)
            Engine.getInstance().getScreenService().getArguments().putString("id", bundle.getString("id"))
            Engine.getInstance().getScreenService().getArguments().putBoolean("IS_SHOW_SERVICES_VIEW", true)
            Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
        } else {
            // Reached for ACTION_NONE and any other unlisted action, including bundles from
            // onNewIntent that carry extras but no action.
            Log.i(TAG, "MainActivity handleAction default: case")
            Log.i(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance())
            if (CallingFragmentActivity.getInstance() != null) {
                BaseScreen.getScreenService().showCallScreen()
                fromPush = true
            } else {
                MainApplication.getMainContext().sendBroadcast(Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge"))
                Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 1)
                Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
            }
        }
    }

    /**
     * Builds a dialog that cannot be cancelled by touch. Its key listener returns true, consuming
     * every key including back, so the positive button, which logs out through
     * signOutClickHandler, is the only way to close it.
     */
    private fun showAlertWithMessage(messageId: Int) {
        val alertDialog = AlertDialog.Builder(this, R.style.AppDialogTheme).apply {
            setTitle(R.string.titel_zangi)
            setMessage(messageId)
            setCancelable(false)
            setPositiveButton(R.string.verify_txt) { _, _ -> signOutClickHandler() }
        }.create()

        alertDialog.setOnKeyListener { dialog: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            Log.d(TAG, "DUMMY AlertDialog onKey keyCode = $keyCode")
            true
        }
        alertDialog.show()
    }

    private fun signOutClickHandler() {
        LoginManager.afterLogout(this)
    }

    /**
     * Runs before onCreate, so the language is read from the configuration service at that point.
     * The stored value "default" means follow the system: the system Resources locale's language
     * and locale are passed instead of a saved code.
     */
    override fun attachBaseContext(newBase: Context) {
        val language = Engine.getInstance().getConfigurationService().getString(Constants.LANGUAGE_CODE, "default")
        val newContext = if (language != "default") {
            SystemServiceManager.setLocale(newBase, language)
        } else {
            val resources = Resources.getSystem()
            SystemServiceManager.setLocale(
                newBase,
                resources.getConfiguration().locale.language,
                resources.getConfiguration().locale
            )
        }
        super.attachBaseContext(newContext)
    }

    /**
     * Acts only on RESULT_OK; from registration, only the SHOW_HOME_SCREEN navigation leads
     * anywhere, and other values or a missing extra leave the activity as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult($requestCode,$resultCode)")
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_SPLASH) {
                Log.d(TAG, "Result from splash screen")
            } else if (requestCode == RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE) {
                if (data != null && data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                    val navigation = data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as ActivityNavigation
                    Log.d(TAG, "onActivityResult() ActivityNavigation = " + navigation.name)
                    when (navigation) {
                        ActivityNavigation.SHOW_HOME_SCREEN -> Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
                        else -> {
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the theme is in place when the activity is set up.
        setTheme(R.style.Transparent)
        super.onCreate(savedInstanceState)
        Log.i(TAG, "MainActivity onCreate!!!!!")
        // Stores the application context with MainApplication before any handler here uses
        // MainApplication.getMainContext.
        MainApplication.setMainContext(applicationContext)
        if (Engine.getInstance().getConfigurationService().getBoolean(Constants.IS_LANGUAGE_CHANGE, false)) {
            Engine.getInstance().getConfigurationService().putBoolean(
                    Constants.IS_LANGUAGE_CHANGE,
                    false,
                    true
                )
        }

        if (Engine.getInstance().getConfigurationService().getBoolean(Constants.IS_LANGUAGE_CHANGE, false)) {
            Engine.getInstance().getConfigurationService().putBoolean(Constants.IS_LANGUAGE_CHANGE, false, true)
            Engine.getInstance().getScreenService().showFragment(ChooseLanguageFragment::class.java)
        }
        val myIntent = intent
        // A non-null bundle here means either a recognised deep link or any extras on the launch
        // intent, even ones without an action.
        val bundle = getDeepLinkFromIntent(myIntent, myIntent.extras)
        // A second launch without extras, while home or another main activity is already
        // registered, just closes this instance rather than replacing it.
        if ((HomeActivity.getInstance() != null || Engine.getInstance().getMainActivity() != null) && bundle == null) {
            finish()
            return
        }
        // Registered only after that early exit, so a duplicate never overwrites the main activity
        // reference.
        Engine.getInstance().setMainActivity(this)
        // Only bundles that actually hold an action are dispatched. Otherwise the choice falls to
        // engine and login state: a started engine goes straight to home, and an unstarted one is
        // initialised from the assets and then either auto-logs in to home or opens registration
        // at the user-id step and marks this as a first login.
        if (bundle != null && bundle.get("action") != null) {
            handleAction(bundle)
        } else if (Engine.getInstance().isStarted()) {
            Log.v(TAG, "!!!!!!!!!!!!ENGINE STARTED")
            Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
        } else {
            Engine.getInstance().init(applicationContext.assets)
            if (LoginManager.autoLogin) {
                Log.v(TAG, "!!!!!!!!!!!!AUTOLOGIN STATE")
                Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
            } else {
                Log.v(TAG, "!!!!!!!!!!!!CONTINUE STATE" +   Engine.getInstance().getConfigurationService().getString(ZangiConfigurationEntry.PROPERTY_REG_ID,"!!!!!NO GCM REG ID"))
                Engine.getInstance().getScreenService().startRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
                LoginManager.firstLogin = true
            }
        }

        // finish() does not end onCreate, so the receiver, background setup and observer below are
        // still set up, and onDestroy releases them again.
        if (isFinishActivityOnResum) {
            finish()
        }

        // The ringer-mode broadcast only posts work; setStreamVolume(-1) and then
        // reproduceRingTone run on MainApplication's main executor, in that order.
        mRingToneStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                MainApplication.getMainExecutor().execute {
                    Engine.getInstance().getSoundService().setStreamVolume(-1)
                    Engine.getInstance().getSoundService().reproduceRingTone()

                }

            }
        }
        registerReceiver(
            mRingToneStateReceiver,
            IntentFilter("android.media.RINGER_MODE_CHANGED")
        )

        // One-off setup on a new thread, in this order: the image cache with the 0.05f factor,
        // ConversationManager's incomplete-file check, hardware volume keys routed to the ring
        // stream, crash info, and the default background.
        Thread {

            ImageLoader.addImageCache(supportFragmentManager, 0.05f)

            ConversationManager.checkIncompleteFilesChangeToFaild()
            volumeControlStream = AudioManager.STREAM_RING
            CrashLiticsManager.setInfoToCrashLitics()
            ConversationManager.loadDefaultBackgroundRunnable()

        }.start()

        // Each SEND_LOGIN_ACTION notification calls Engine.start2 for as long as this activity
        // stays registered; onDestroy removes the observer.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.SEND_LOGIN_ACTION) {
            Engine.getInstance().start2()
        }
    }

    /**
     * Unregisters the receiver first and nulls the field, so a second pass finds null and skips
     * unregistering.
     */
    override fun onDestroy() {
        val receiver = mRingToneStateReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            mRingToneStateReceiver = null
        }
        super.onDestroy()
        Log.i(TAG, "!!!!! onDestroy")
        // Clears Engine's main activity only when it still points at this instance, so a newer
        // MainActivity that already registered itself is left in place.
        if (this === Engine.getInstance().getMainActivity()) {
            Engine.getInstance().setMainActivity(null)
        }
        NotificationCenter.removeObserver(this)
    }

    /**
     * Priority: a bundle from a link or extras is dispatched, except that a FragmentName extra
     * equal to HomeActivity goes straight to home. A plain launcher intent reopens the screen at
     * index 0 unless it is missing or is HomeActivity, in which case home is shown. Every other
     * intent shows home. An engine that is not started is only logged and does not change this
     * path.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.i(TAG, "MAIN NEW INTENT!!!!!$intent")
        if (!Engine.getInstance().isStarted()) {
            Log.i(TAG, "Engine was stopped!!!!!")
        }
        val bundle = getDeepLinkFromIntent(intent, intent?.extras)
        if (bundle != null) {
            val cls = intent?.getSerializableExtra("com.voltamovement.org.voltasecurecommunications.FragmentName") as Class<*>?
            if (cls != null && cls == HomeActivity::class.java) {
                Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
                Log.v(TAG, "FROM BUNDLE !!!!!")
                return
            }
            handleAction(bundle)
        } else if (intent?.categories?.contains(Intent.CATEGORY_LAUNCHER) == true) {
            val fragmentName = BaseScreen.getScreenService().getCurrentScreen(0)
            if (fragmentName != null && HomeActivity::class.java.canonicalName != fragmentName) {
                BaseScreen.getScreenService().showFragment(fragmentName)
            } else {
                Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
                Log.v(TAG, "FROM BUNDLE 2222222!!!!!")
            }
        } else {
            Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
            Log.v(TAG, "FROM BUNDLE 3333333333!!!!!")
        }
    }

    override fun onResume() {
        super.onResume()
        // Registers this as Engine's current activity on every resume.
        Engine.getInstance().setCurrentActivity(this)

        // Completes a missed-call action that found a call in progress: once no call activity
        // remains, home is shown and the flag is reset so this happens only once.
        if (fromPush && CallingFragmentActivity.getInstance() == null) {
            Engine.getInstance().getScreenService().checkEmailIsSuccessAndShowHomeScreen()
            fromPush = false
        }
    }
}
