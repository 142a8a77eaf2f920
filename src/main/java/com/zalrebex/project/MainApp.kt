/*
 * Sets up the application process at start-up and reacts to configuration changes. onCreate picks
 * the night mode, prepares paths and, only for an auto-logged-in user, loads the database and
 * conversations. It then starts the network, contacts and engine services on a new thread, apart
 * from the main thread. onConfigurationChanged kills the process when the screen density differs
 * from the stored one. On Android P and later it also reapplies night mode when the system color
 * mode changes. Both methods share the stored SYSTEM_COLOR_MODE and SYSTEM_COLOR_ENABLE values,
 * which decide whether cached contact images are deleted.
 */
package com.zalrebex.project

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Process
import androidx.appcompat.app.AppCompatDelegate
import com.zalrebex.project.core.dataaccess.DBLoader
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.managers.PrepareManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.utils.ProjectUtils
import com.bumptech.glide.Glide
import java.io.File

class MainApp : MainApplication() {
    /**
     * When the screen density changes, the process is killed; when the system color mode
     * changes, the night mode is applied again
     *
     * @param newConfig the new device configuration
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // The last density is kept in the shared configuration under screen_resolution; 0 means
        // none has been stored yet, so the first call only records the current value.
        val sharedConfiguration = Engine.getInstance().configurationService
        val prevDpi = sharedConfiguration.getInt("screen_resolution", 0)
        if (prevDpi == 0) {
            sharedConfiguration.putInt("screen_resolution", newConfig.densityDpi, true)
        } else if (prevDpi != newConfig.densityDpi) {
            // Example: a stored 440 and a new 480 stores 480, finishes the home and base
            // activities if they are open and ends the app's own process, so the next launch finds
            // the new density already stored.
            val instance = Engine.getInstance()
            instance.configurationService.putInt("screen_resolution", newConfig.densityDpi, true)
            if (HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().finish()
            }
            BaseFragmentActivity.sInstance?.finish()
            Process.killProcess(Process.myPid())
        }
        // Color mode handling runs only on API 28 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val nightModeFlags = newConfig.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK
            // The previous mode is read before the new one is written, so the check below compares
            // against the last stored value; -1 means none was stored and differs from every
            // masked flag value, so the first call with the setting enabled always refreshes.
            val systemMode = ZangiConfigurationService.getInstance().getInt("SYSTEM_COLOR_MODE", -1)
            ZangiConfigurationService.getInstance().putInt("SYSTEM_COLOR_MODE", nightModeFlags, true)
            // SYSTEM_COLOR_ENABLE defaults to true; when it is false the stored mode is still
            // updated above but nothing is refreshed.
            if (ZangiConfigurationService.getInstance().getBoolean("SYSTEM_COLOR_ENABLE", true)) {
                // Example: stored UI_MODE_NIGHT_NO and new UI_MODE_NIGHT_YES deletes the cached
                // contact images under the profile image directory, reloads the default
                // conversation background, posts CONTACT_LIST_CHANGED with an empty intent and
                // sets the default night mode to yes.
                if (nightModeFlags != systemMode) {
                    ZangiFileUtils.deleteDirectory(File("${PathManager.PROFILE_IMAGE_DIR}/Contacts"))
                    ConversationManager.loadDefaultBackground()
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
                    // Any value other than UI_MODE_NIGHT_YES, including undefined, selects night
                    // mode off.
                    if (Configuration.UI_MODE_NIGHT_YES == nightModeFlags) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()

        val resources = this.resources
        val configuration = resources.configuration
        // Only the night bits of uiMode are kept; the value is null only if the configuration is
        // null, and then UI_MODE_NIGHT_NO is stored below.
        val darkModeFlag = configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)

        // Read before the write below so the background thread can compare the previous launch's
        // mode with the current one.
        val oldDarkMode = ZangiConfigurationService.getInstance().getInt("SYSTEM_COLOR_MODE", -1)
        val enable = ZangiConfigurationService.getInstance().getBoolean("SYSTEM_COLOR_ENABLE", true)
        ZangiConfigurationService.getInstance().putInt("SYSTEM_COLOR_MODE", darkModeFlag ?: Configuration.UI_MODE_NIGHT_NO)
        // When following the system colors is off, the app's own DARK_MODE_ENABLE choice, false by
        // default, fixes the night mode; when it is on, no mode is set here.
        if (!enable) {
            if (ZangiConfigurationService.getInstance().getBoolean("DARK_MODE_ENABLE", false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        // init paths and directories
        val externalFilesDir = getExternalFilesDir(Constants.APP_STR)
        // getExternalFilesDir returns null when shared storage is unavailable, and that null path
        // is passed on as is.
        PathManager.initPaths(externalFilesDir?.path)
        ZangiFileUtils.checkBin()
        PrepareManager.prepareApp()
        // init DB
        if (LoginManager.autoLogin) {
            // The database is opened only for an automatically logged-in user, and always before
            // prepareAppAfterLoadDb runs.
            DBLoader.loadDb()
        }
        PrepareManager.prepareAppAfterLoadDb()
        // The result is discarded, so the call runs only for its side effects on a fixed sample
        // text at a 25 dp size.
        Emoji.replaceEmoji("some text", null, ProjectUtils.dpToPx(25), false)
        if (LoginManager.autoLogin) {
            // Conversations are read only under the same autoLogin check that loaded the database
            // above.
            StorageService.setConversationManager(ConversationManager)
            StorageService.getConversations()
        }

        // The steps in this thread run in the order shown, concurrently with the rest of start-up
        // on the main thread.
        val thread = Thread({
            // touch ContactList so that its object gets initialized
            ContactList
            Log.i(TAG, "MainApplication want to start engine")
            ZangiNetworkService.start()
            Engine.getInstance().getContactsManager().start()
            Engine.registerConversationManager()

            ContactsManagerHelper.initalisate()
            Log.i(TAG, "Z_ENGINE TRY TO START")
            // Without auto-login only the network service, contacts manager and conversation
            // registration started above are running; both engine start calls are skipped.
            if (LoginManager.autoLogin) {
                Log.i(TAG, "Z_ENGINE USER WAS LOGGED IN STARTING FULL ENGINE")
                Engine.getInstance().start()
                Engine.getInstance().start2()
            } else {
                Log.i(TAG, "Z_ENGINE USER WAS NOT LOGGED IN, PARTIAL START")
            }
            // These property reads discard their values and run only for the side effects of the
            // getters.
            DrawableManager.editedMessageBitmap
            DrawableManager.seenBitmap
            DrawableManager.serverDeliveredBitmap
            DrawableManager.serverDeliveredWhiteBitmap
            DrawableManager.userDeliveredBitmap
            DrawableManager.statusEmptyBitmap
            // Glide.with initializes the Glide singleton on first use; the returned request
            // manager is not used.
            Glide.with(MainApplication.getMainContext())
            // Pending messages are resent whether or not the user is logged in.
            Engine.getInstance().getMessagingService().resendPendingMessages()
            Log.deleteBigLogs()
            Log.deleteTomorrowLog()

            if(enable){
                // oldDarkMode is the mode stored before this launch; if it differs, for example -1
                // on a first launch against a current 32, the cached contact images are deleted,
                // and only while following the system colors is enabled.
                if (oldDarkMode != darkModeFlag) {
                    ZangiFileUtils.deleteDirectory(File("${PathManager.PROFILE_IMAGE_DIR}/Contacts"))
                }
            }

        })
        thread.start()
    }

}
