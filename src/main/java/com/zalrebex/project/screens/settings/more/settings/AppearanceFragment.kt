/*
 * A fragment where the user chooses the app's appearance: classic (light), dark, or a switch that
 * follows a stored system colour mode. Every choice runs the same chain. Cached contact avatars
 * are cleared on a background thread, flags are written to ZangiConfigurationService, conversation
 * backgrounds are reset, and night mode is applied both globally and to the host activity. The
 * chain ends by reloading AppearanceActivity and posting a recreate notification. rootView is
 * built in onCreateView before the listeners that use it are attached.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.screens.AppearanceActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager

import java.io.File

class AppearanceFragment : BaseScreen() {

    private lateinit var rootView: AppearanceFragmentScreen
    /**
     * Set by the touch listener so that only switch changes that follow a touch apply a mode. A
     * checked change with no touch before it is ignored.
     */
    private var isTouched = false

    /**
     * Applies the stored SYSTEM_COLOR_MODE, which defaults to UI_MODE_NIGHT_NO. UNDEFINED or NO
     * selects light and YES selects dark. When the switch is turned off, DARK_MODE_ENABLE is saved
     * to match the mode in force, so the app stays in that mode. Any other stored value matches
     * neither branch, but backgrounds are still cleared and the activity is still reloaded.
     */
    private fun checkAndSetDeviceMode(isChecked: Boolean) {

        deleteAvatarsStorage()

        val configurationService = ZangiConfigurationService.getInstance()
        val currentMode = configurationService.getInt("SYSTEM_COLOR_MODE", Configuration.UI_MODE_NIGHT_NO)

        configurationService.putBoolean("SYSTEM_COLOR_ENABLE", isChecked, true)

        if (currentMode == Configuration.UI_MODE_NIGHT_UNDEFINED || currentMode == Configuration.UI_MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            (activity as AppCompatActivity?)?.delegate?.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
            rootView.tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_confirm_blue, 0)
            rootView.tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            if (!isChecked) {
                configurationService.putBoolean("DARK_MODE_ENABLE", false, false)
            }
        } else if (currentMode == Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            (activity as AppCompatActivity?)?.delegate?.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            rootView.tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            rootView.tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_confirm_blue, 0)
            if (!isChecked) {
                configurationService.putBoolean("DARK_MODE_ENABLE", true, false)
            }
        }

        clearBackgrounds()

        // The previous stored mode travels with the notification. The explicit classic and dark
        // choices pass null instead.
        postNotificationAndReloadActivity(currentMode)
    }

    private fun clearBackgrounds() {
        ConversationManager.clearBackgroundPair()
        ConversationManager.loadDefaultBackground()
    }

    private fun deleteAvatarsStorage() {
        // The deletion runs on a new thread that is never joined, so the reload that follows can
        // start before the folder and cache are gone.
        Thread {
            val folderPath = PathManager.PROFILE_IMAGE_DIR + "/Contacts"
            val folder = File(folderPath)
            ZangiFileUtils.deleteDirectory(folder)
            CacheManager.removeAllCache()
        }.start()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initListeners() {
        // Returning false leaves the touch unconsumed, so the switch still toggles as usual.
        rootView.switcher.setOnTouchListener { view, motionEvent ->
            isTouched = true
            return@setOnTouchListener false
        }

        rootView.switcher.setOnCheckedChangeListener { compoundButton, b ->
            if (isTouched) {
                checkAndSetDeviceMode(b)
                // Cleared so that the next change without a touch is ignored.
                isTouched = false
            }
        }

        rootView.tvClassic.setOnClickListener {
            setClassicMode()
        }

        rootView.tvDark.setOnClickListener {
            setDarkMode()
        }
    }

    private fun postNotificationAndReloadActivity(currentMode: Int?) {
        (activity as AppearanceActivity?)?.reload()
        NotificationCenter.postNotificationName(
            NotificationCenter.NotificationType.RECREATE_HOME_BY_DARK_LIGHT_MODE_CHANGE,
            currentMode
        )
    }

    /**
     * An explicit light choice turns off DARK_MODE_ENABLE and SYSTEM_COLOR_ENABLE before forcing
     * MODE_NIGHT_NO.
     */
    private fun setClassicMode() {
        deleteAvatarsStorage()
        ZangiConfigurationService.getInstance().putBoolean("DARK_MODE_ENABLE", false, false)
        ZangiConfigurationService.getInstance().putBoolean("SYSTEM_COLOR_ENABLE", false, true)

        clearBackgrounds()

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        (activity as AppCompatActivity?)?.delegate?.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        postNotificationAndReloadActivity(null)
    }

    /**
     * The dark counterpart of setClassicMode: it sets DARK_MODE_ENABLE, turns off the system
     * switch and forces MODE_NIGHT_YES.
     */
    private fun setDarkMode() {
        deleteAvatarsStorage()
        ZangiConfigurationService.getInstance().putBoolean("DARK_MODE_ENABLE", true, false)
        ZangiConfigurationService.getInstance().putBoolean("SYSTEM_COLOR_ENABLE", false, true)

        clearBackgrounds()

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        (activity as AppCompatActivity?)?.delegate?.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        postNotificationAndReloadActivity(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // context!! throws if the fragment is not attached. It is attached whenever onCreateView
        // runs as part of the normal lifecycle.
        rootView = AppearanceFragmentScreen(context!!)
        initListeners()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
