/*
 * Builds and runs the "More" settings tab. onCreateView builds the account header and the list,
 * createArray assembles the rows from feature flags, and ScreenTabAdapter reports taps back
 * through itemOnClick. itemOnClick picks the action by matching the row's displayed title, then
 * opens a fragment, an activity or a web page, or runs a local action. The low-bandwidth and
 * VoIP-blocking preferences live in two fields that are mirrored to the storage service, reloaded
 * in onResume and kept mutually exclusive by the toggle helpers. The profile-picture receiver
 * lives from onCreateView to onDestroy, and the log-upload receiver lives from onResume to
 * onPause.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.BuyCreditActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.WebPageActivity
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NetUtils
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.items.ScreenTabMoreItem
import com.zalrebex.project.screens.AppearanceActivity
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.P2PConnection.DataTransferFragment
import com.zalrebex.project.screens.settings.GetUrlWorker
import com.zalrebex.project.screens.settings.UrlType
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.settings.roaming.ScreenMyRoamings
import com.zalrebex.project.screens.stikers.StickersTabActivity
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.LogManager

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar

/**
 * Implements ScreenItemsOnClick so that the list adapter can hand row taps back to itemOnClick.
 * Every action is keyed by the row's title text, not by its position.
 */
class ScreenTabMore : BaseScreen(), ScreenItemsOnClick {
    private val TAG = ScreenTabMore::class.java.canonicalName
    /**
     * Cached host activity, set in onCreateView. Most helpers do nothing or fall back to the
     * application context or the engine's main activity when it is still null.
     */
    private var activity: Activity? = null
    private var recyclerView: RecyclerView? = null

    private val handler = Handler(Looper.getMainLooper())

    private var avatarIcon: ImageView? = null
    private var userName: TextView? = null
    private var photoUri: Uri? = null

    private var account: TextView? = null
    private var adapter: ScreenTabAdapter? = null
    private var itemsList: ArrayList<ScreenTabItemModel>? = null
    private var imageLoader: ContactAvatarAndInitialLoder? = null

    /**
     * Overlay shown while a server log upload runs. logUpdateToAWSReceiver hides it again. It is
     * also handed to GetUrlWorker.
     */
    private var logUploadProgressBar: RelativeLayout? = null
    private var logUpdateToAWSReceiver: BroadcastReceiver? = null

    private var serverName: TextView? = null

    /**
     * Decides whether createArray adds the low-bandwidth row. It is copied from a build constant
     * when the screen is constructed.
     */
    private var isLowBandwidthModeEnable = false
    private var isVoipBlockingEnable = false
    /**
     * Cached copies of the persisted preferences. They are loaded in init, reloaded in every
     * onResume and written back through the setters, which also update storage.
     */
    private var mVoipBlockingSettings: Boolean? = false
    private var mLowBandwidthSettings: Boolean? = false
    private var mIsEncryptionTest = false

    private val checkerTransferClick = true

    private var transferRelativeLayout: RelativeLayout? = null


    private var profileBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Weak holder for the published screen instance, so that holding it does not keep the fragment
     * alive. setInstance fills it once the view has been posted.
     */
    private var thisWeak: WeakReference<ScreenTabMore?> = WeakReference(null)
    /**
     * Registered user id, read once at construction. It is used both to locate the avatar file and
     * to filter profile-picture broadcasts.
     */
    private var owner_number: String? = null

    /**
     * Runs at construction, before any view exists, so only static constants and the storage
     * service are read here. The preference fields read here are read again in onResume to pick up
     * changes made on other screens.
     */
    init {
        this?.isLowBandwidthModeEnable = Constants.IS_LOW_BANDWIDTH_ENABLED
        this?.isVoipBlockingEnable = false
        setScreenId(TAG)
        setScreenType(BaseScreen.SCREEN_TYPE.MORE_T)
        owner_number = ZangiEngineUtils.getCurrentRegisteredUserId("")
        isLowBandwidthModeEnable = Constants.IS_LOW_BANDWIDTH_ENABLED
        isVoipBlockingEnable = false
        // Both preferences default to false when no value has been stored yet.
        mVoipBlockingSettings = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        mLowBandwidthSettings = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        mIsEncryptionTest = Constants.IS_ENCRYPTION_TEST
    }


    /**
     * Starts the sticker store. Nothing happens if the fragment is not attached to an activity.
     */
    private fun openStickersTab() {
        if (null != activity) {
            val _intent = Intent(activity, StickersTabActivity::class.java)
            activity!!.startActivity(_intent)
        }
    }


    /**
     * Asks for confirmation before deleting the log files. The dialog can be dismissed by back or
     * by touching outside it. Choosing Remove deletes the logs.
     */
    private fun deleteLogs() {
        val alertDialog = AlertDialogUtils.getAlertDialog(activity)
        alertDialog.setCancelable(true)
        // The deletion runs on a separate thread so that file I/O stays off the main thread that
        // delivered the click.
        alertDialog.setMessage("Remove Logs")
            .setPositiveButton("Remove") { _: DialogInterface?, _: Int ->
                Thread { Log.deleteAllLogsFile() }.start()
            }
            .setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        val alert = alertDialog.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        // The dialog is registered as the current dialog with AlertDialogUtils, which keeps track
        // of the visible alert.
        AlertDialogUtils.setCurrentDialog(alert)

    }

    /**
     * Flips the global decryption switch in CryptManager. It is reached only from the "Encryption
     * turnOff" row, which createArray adds only when IS_ENCRYPTION_TEST is set.
     */
    private fun encryptionTurnOff() {
        CryptManager.setTurnOffDecryption(true)
    }

    private fun encryptionTurnOn() {
        CryptManager.setTurnOffDecryption(false)
    }

    /**
     * Opens a conversation with the user's own profile key. If this screen is hosted in a
     * BaseFragmentActivity, that host is finished so the conversation is not left under this
     * screen. Without a profile nothing happens.
     */
    private fun openPersonallMessage() {
        val profile = Engine.getInstance().zangiProfileService.myProfile
        if (profile != null) {
            startConversation(profile.key)
            val activity: Activity? = this.activity
            if (activity is BaseFragmentActivity) activity!!.finish()
        }
    }

    /**
     * Sticker store entry point. It first requires the device to be online, otherwise it shows a
     * not-connected message.
     */
    private fun openSticker() {
        val isOnline = Engine.getInstance().networkService.isOnline

        if (isOnline) {
            // Clears this configuration flag whenever it is found set, before the store opens.
            if (Engine.getInstance().configurationService.getBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false)) {
                Engine.getInstance().configurationService.putBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false, true)
            }
            // The store needs the storage permission. If hasPermission already reports it granted,
            // the store opens right away. Otherwise this callback opens it once the user grants
            // the request, and does nothing if the user refuses.
            val next = ZangiPermissionUtils.OnPermissionResult { _, isGranted: Boolean ->
                if (isGranted) openStickersTab()
            }
            if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, next))
                openStickersTab()
        } else showInfoMessage(R.string.not_connected)
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. When offline it shows a toast instead,
     * and only if an activity is available to anchor it.
     */
    private fun openWebPage(url: String) {
        try {
            if (Engine.getInstance().networkService.isOnline) {
                val uri = Uri.parse(url)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else {
                val _activity = activity
                if (_activity != null) {
                    showCustomToast(_activity, R.string.not_connected)
                }
            }
        } catch (e: Exception) {
            Log.i(TAG, "openWebPage error = " + e.message)
        }
    }

    /**
     * Serves both the "why" row and the "about" row. It picks the same IS_WHY_APP_ENABLED branch
     * that createArray uses to choose the row title, so the title and the opened page stay
     * consistent.
     */
    private fun openWhyZangi() {
        val url = if (Constants.IS_WHY_APP_ENABLED) {
            ProjectWrapper.getUrlByType(UrlConfigType.WHY_WOLTA.ordinal)
        } else {
            ProjectWrapper.getUrlByType(UrlConfigType.APPLICATION_LINK.ordinal)
        }
        openWebPage(url)
    }

    /**
     * Offers two ways to send the log. Choosing index 0 shows the progress overlay before the
     * upload starts, and logUpdateToAWSReceiver hides it when the upload-finished broadcast
     * arrives. Choosing index 1 hands the log to an email app.
     */
    private fun sendLog() {
        val alertDialog = AlertDialogUtils.getAlertDialog(activity)
        alertDialog.setCancelable(true)
        alertDialog.setItems(arrayOf("send server log", "send email")) { _: DialogInterface?, which: Int ->
            when (which) {
                0 -> {
                    if (logUploadProgressBar != null) logUploadProgressBar!!.visibility = View.VISIBLE
                    sendLogViaAmazon()
                }

                1 -> {
                    sendLogViaEmail()
                }
            }
        }
        val alert = alertDialog.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        AlertDialogUtils.setCurrentDialog(alert)

    }

    /**
     * Uploads today's log on a worker thread. The log is first copied to the "tmp" variant of
     * today's log name, so the upload reads a copy and not the file that logging keeps writing to.
     */
    private fun sendLogViaAmazon() {
        val logService = object : Thread() {
            override fun run() {
                try {
                    ZangiFileUtils.copyFile(File(Log.getTodayLogName()), File(Log.getTodayLogName("tmp")))
                } catch (ioException: IOException) {
                    Log.i(TAG, "IOException!!!!")
                    return
                }
                val todayLog = File(Log.getTodayLogName("tmp"))
                // The message is built from the copy's path and file name. It is sent only when
                // the builder returns a non-null message.
                val logMess = ZangiMessagingService.generateAmazonLogMessage(todayLog.absolutePath, todayLog.name, "", false, "")
                if (logMess != null) {
                    ZangiEngine.getInstance().messagingService.sendDocumentFile(logMess, null)
                }
            }
        }
        logService.start()
    }

    /**
     * Builds a share intent with the developer address from ProjectWrapper and a subject made of
     * the current time and the device model string. Today's log file is attached through
     * EXTRA_STREAM.
     */
    private fun sendLogViaEmail() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/html"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(ProjectWrapper.getUrlByType(UrlConfigType.DEVELOPER_EMAIL.ordinal)))

        val c = Calendar.getInstance()
        intent.putExtra(Intent.EXTRA_SUBJECT, "ZANGI LOG_" + c.time + " " + DeviceManager.getModelSDKString())
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("zangi log"))
        val uri: Uri?
        uri = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Uri.parse("file://" + Log.getTodayLogName())
        } else {
            // When the fragment has no activity, the URI is null and the intent goes out without
            // an attachment.
            if (null == activity) null else FileProvider.getUriForFile(getActivity()!!, "com.voltamovement.org.voltasecurecommunications.provider", File(Log.getTodayLogName()))

        }
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(intent)
    }

    /**
     * Redraws the header from the user's own profile. The name falls back to the your_name string.
     * The default avatar is shown when there is no profile or no image name.
     */
    private fun setProfilePicture() {
        val profile = zangiProfileService.myProfile
        if (profile != null) {
            userName?.text = ZangiProfileServiceImpl.setNameByProfile(profile, getString(R.string.your_name))
            val userPicturePath = Engine.getInstance().zangiProfileService.getProfileAvatarDir(owner_number)
            if (profile.img != null && profile.img.isNotEmpty()) {
                // A cached avatar file is decoded and drawn as a circle. If no cached file exists
                // yet, a download is requested for profiles in states 1, 2 or 5. Any other state
                // keeps the image that is already shown.
                if (zangiProfileService.isFileExist(owner_number, true)) {
                    val bmOptions = BitmapFactory.Options()
                    bmOptions.inTargetDensity = 160
                    bmOptions.outHeight = avatarIcon?.layoutParams?.height ?: 0
                    bmOptions.outWidth = avatarIcon?.layoutParams?.width ?: 0
                    val b_add = BitmapFactory.decodeFile(userPicturePath, bmOptions)

                    if (b_add != null) {
                        avatarIcon?.setImageBitmap(ZangiFileUtils.CircleBitmap(b_add, 0))
                    }
                } else if (profile.state == 1 || profile.state == 5 || profile.state == 2) {
                    zangiProfileService.downloadProfilesBucketFromAmazon(profile, owner_number, "avatar")
                }
            } else {
                avatarIcon?.setImageResource(R.drawable.ic_default_contact_avatar)
            }

        } else {
            avatarIcon?.setImageResource(R.drawable.ic_default_contact_avatar)
        }
    }

    /**
     * Stores the new low-bandwidth value, then reports the current network type through
     * ProjectWrapper.onNetChange. Turning the mode on also turns VoIP blocking off when that is
     * stored as on.
     */
    private fun turnOnOffLowBandwithMode(isOn: Boolean?) {
        setLowBandwidthSettings(isOn)
        ProjectWrapper.onNetChange(NetUtils.getNetworkType().value)
        if (isOn == true) {
            // The mutual exclusion stops after one step. For example, low bandwidth true with VoIP
            // blocking stored true calls turnOnOffVoipBlocking(false), which stores false and,
            // because its argument is false, does not call back into this method.
            getVoipBlockingSettings()?.let { if (it) turnOnOffVoipBlocking(false) }
        }
    }

    /**
     * Mirror of turnOnOffLowBandwithMode. Turning blocking on while low bandwidth is on calls
     * turnOnOffLowBandwithMode(false). A null or false argument only stores the value.
     */
    private fun turnOnOffVoipBlocking(isOn: Boolean?) {
        setVoipBlockingSettings(isOn)
        isOn?.let {
            if (it) {
                getLowBandwidthSettings()?.apply {
                    if (this) turnOnOffLowBandwithMode(!this)
                }
            }
        }
    }

    /**
     * Rebuilds itemsList from scratch on every call and returns it. The row order here is the
     * order on screen. If there is no activity, the result is an empty list, not null.
     */
    internal fun createArray(): ArrayList<ScreenTabItemModel>? {
        // With every optional flag off and a non-debug build there are 12 rows: pay, protect,
        // mobile, premium, chat, privacy, notifications, data storage, data transfer, text size,
        // why/about and appearance.
        itemsList = ArrayList()
        activity?.let {
            if (Constants.HAS_INVITE_FRIENDS) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.title_invite_to_zangi), "", R.drawable.menu_invite_friends, View.GONE, 0))
            }
            if (Constants.IS_DESKTOP_WEB_ENABLED) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.web_desk_text), "", R.drawable.menu_desktop, View.GONE, 0))
            }
            if (isLowBandwidthModeEnable) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.low_bandwidch_mode_title), it.resources.getString(R.string.low_bandwidch_mode_text), R.drawable.menu_low_data_usage, View.VISIBLE, 0))
            }
            // The body runs exactly once because it ends in break. It groups the rows that always
            // precede the optional VoIP-blocking row.
            while (true) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.volta_pay_text), "", R.drawable.menu_voltapay_filled, View.GONE, 0))
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.volta_protect_text), "", R.drawable.menu_voltaprotect_filled, View.GONE, 0))
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.volta_mobile_text), "", R.drawable.menu_voltamobile_filled, View.GONE, 0))

                if (Constants.IS_BALANCE_ENABLE)
                    itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.title_balance_more), "", R.drawable.menu_balance, View.GONE, 0))
                // The premium row that itemOnClick opens PremiumActivity for.
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.premium), "", R.drawable.premium_text_icon, View.GONE, 0))

                if (Constants.IS_PERSONAL_MESSAGES_ENABLED) {
                    itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.personal_messages), "", R.drawable.menu_personal, View.GONE, 0))
                }

                break
            }
            if (isVoipBlockingEnable) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.bypass_voip_blocking_title), it.resources.getString(R.string.bypass_voip_blocking_text), R.drawable.voip_icon, View.VISIBLE, 0))
            }
            if (Constants.IS_STICKER_MARKET_ENABLED) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.stickers_store_text), "", R.drawable.menu_stickers, View.GONE, 0))
            }
            // Two rows share the menu_data_storage icon but lead to different screens in
            // itemOnClick: DataStorageActivity for data storage and DataTransferFragment for data
            // transfer.
            itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.chat_settings), "", R.drawable.menu_chats, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.privacy_settings), "", R.drawable.menu_privacy, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.notification_settings), "", R.drawable.menu_notifications, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.data_storage), "", R.drawable.menu_data_storage, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.data_transfer_title), "", R.drawable.menu_data_storage, View.GONE, 0))
            itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.font_scale_size_alert_title), "", R.drawable.menu_text_size, View.GONE, 0))
            if (Constants.IS_LANGUAGE) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.zangi_language), "", R.drawable.menu_languages, View.GONE, 0))
            }
            if (Constants.IS_CALL_FORWARDING_ENABLED) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.my_free_Roamings), "", R.drawable.menu_call_forwarding, View.GONE, 0))
            }

            // These two rows use fixed English titles that itemOnClick matches literally.
            if (Constants.IS_ENCRYPTION_TEST) {
                itemsList?.add(ScreenTabItemModel("Encryption turnOff", it.resources.getString(R.string.servics_desc), R.drawable.ic_settings_services, View.VISIBLE, 0))
                itemsList?.add(ScreenTabItemModel("Encryption turnOn", it.resources.getString(R.string.servics_desc), R.drawable.ic_settings_services, View.VISIBLE, 0))
            }


            itemsList?.apply {
                if (Constants.IS_WHY_APP_ENABLED) {
                    add(ScreenTabItemModel(it.resources.getString(R.string.why_zangi_title), "", R.drawable.menu_why, View.GONE, 0))
                } else {
                    add(ScreenTabItemModel(it.resources.getString(R.string.about_zangi), "", R.drawable.menu_why, View.GONE, 0))
                }
            }
            if (Constants.IS_FAQ_ENABLED) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.faq_title), "", R.drawable.menu_faq, View.GONE, 0))
            }
            if (Constants.IS_HOW_TO_USE_ZANGI_ENABLED) {
                itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.how_to_use_zangi_text), "", R.drawable.ic_how_to_use_in_settings_info_icon, View.GONE, 0))
            }
            itemsList?.add(ScreenTabItemModel(it.resources.getString(R.string.appearance), "", R.drawable.menu_appearance, View.GONE, 0))

            // Debug rows always go last, and onResume relies on this by addressing the server row
            // from the end of the list. With the 12 base rows, the 5 debug rows make 17, and the
            // server URL row sits at index 13, which is 17 minus 4.
            if (Constants.IS_DEBUG) {
                itemsList?.add(ScreenTabItemModel("Functionality Switcher", "", R.drawable.default_contact_avatar, View.GONE, 0))
                // The title of this row is the configured server address itself, read with the
                // server URL from ProjectWrapper as the default. itemOnClick recognises the row by
                // comparing against the same lookup.
                var url = getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal))
                itemsList?.add(ScreenTabItemModel(url, "", R.drawable.default_contact_avatar, View.GONE, 0))
                itemsList?.add(ScreenTabItemModel("send_logs", "", R.drawable.default_contact_avatar, View.GONE, 0))
                itemsList?.add(ScreenTabItemModel("remove_logs", "", R.drawable.default_contact_avatar, View.GONE, 0))
                val text = "Version Name    1.6.9 (169)"
                // This is the only row built with a 0 visibility argument instead of View.GONE, so
                // it shows its second text, the version string.
                val debug = ScreenTabItemModel("Debug Version", text, R.drawable.default_contact_avatar, 0, 0)
                itemsList?.add(debug)
            }
        }
        return itemsList
    }

    /**
     * Both accessors synchronize on this instance. getInstance returns null until setInstance has
     * run, or after the weak referent has been collected.
     */
    @Synchronized
    fun getInstance(): ScreenTabMore? {
        return thisWeak.get()
    }

    fun getLowBandwidthSettings(): Boolean? {
        return mLowBandwidthSettings
    }

    fun getVoipBlockingSettings(): Boolean? {
        return mVoipBlockingSettings
    }

    /**
     * Dispatches a row tap by comparing its title against localized strings and literals in
     * declaration order. The first matching branch wins, and unknown titles are ignored. resources
     * falls back to the application context so that matching still works when the fragment is
     * detached.
     */
    override fun itemOnClick(itemText: String?, item: ScreenTabItem?) {
        if (itemText == null) return
        // _activity falls back to the engine's main activity, so that explicit intents still have
        // a context when this.activity is null.
        val resources = activity?.resources ?: MainApplication.mainContext.resources
        val _activity = activity ?: Engine.getInstance().mainActivity
        when (itemText) {
            resources.getString(R.string.personal_messages) -> {
                openPersonallMessage()
            }

            resources.getString(R.string.why_zangi_title) -> {
                openWhyZangi()
            }

            resources.getString(R.string.about_zangi) -> {
                openWhyZangi()
            }

            resources.getString(R.string.low_bandwidch_mode_title) -> {
                BaseScreen.getScreenService().showFragment(LowDataUsageFragment::class.java)
            }

            resources.getString(R.string.bypass_voip_blocking_title) -> {
                // The stored value is passed back unchanged, so the tap re-applies the current
                // setting, including its exclusion of low-bandwidth mode.
                turnOnOffVoipBlocking(getVoipBlockingSettings())
            }

            resources.getString(R.string.stickers_store_text) -> {
                openSticker()
            }

            resources.getString(R.string.web_desk_text) -> {
                BaseScreen.getScreenService().showFragment(WebDeskFragment::class.java)
            }

            resources.getString(R.string.title_balance_more) -> {
                startActivity(Intent(_activity, BuyCreditActivity::class.java))
            }

            resources.getString(R.string.volta_pay_text) -> {
                val isOnline = Engine.getInstance().networkService.isOnline
                if (isOnline) {
                    // The pay and mobile rows fetch their URL through GetUrlWorker with their
                    // UrlType ordinal. The protect row opens a URL from ProjectWrapper directly.
                    GetUrlWorker(logUploadProgressBar, resources.getString(R.string.volta_pay_text)).execute(UrlType.PAY.ordinal)
                } else {
                    showCustomToast(context, R.string.not_connected)
                }
            }

            resources.getString(R.string.volta_protect_text) -> {
                val isOnline = Engine.getInstance().networkService.isOnline
                if (isOnline) {
                    openWebPage(ProjectWrapper.getUrlByType(UrlConfigType.PROTECT_LINK.ordinal))
                } else {
                    showCustomToast(context, R.string.not_connected)
                }
            }

            resources.getString(R.string.volta_mobile_text) -> {
                val isOnline = Engine.getInstance().networkService.isOnline
                if (isOnline) {
                    GetUrlWorker(logUploadProgressBar, resources.getString(R.string.volta_mobile_text)).execute(UrlType.MOBILE.ordinal)
                } else {
                    showCustomToast(context, R.string.not_connected)
                }
            }


            resources.getString(R.string.title_invite_to_zangi) -> inviteFriends(_activity)
            resources.getString(R.string.premium) -> {
                startActivity(Intent(_activity, PremiumActivity::class.java))
            }

            resources.getString(R.string.faq_title) -> {
                openWebPage(ProjectWrapper.getUrlByType(UrlConfigType.FAQ_LINK.ordinal))
            }

            resources.getString(R.string.how_to_use_zangi_text) -> {
                BaseScreen.getScreenService().showFragment(HowToUseAppFragment::class.java)
            }

            resources.getString(R.string.appearance) -> {
                startActivity(Intent(context, AppearanceActivity::class.java))
            }

            resources.getString(R.string.my_free_Roamings) -> {
                // The roaming screen is started inside a fresh BaseFragmentActivity intent built
                // on the application context, not in the current container.
                val intent = Intent(MainApplication.mainContext, BaseFragmentActivity::class.java)
                BaseScreen.getScreenService().showFragment(ScreenMyRoamings::class.java, intent, this.activity, true)
            }

            resources.getString(R.string.chat_settings) -> {
                BaseScreen.getScreenService().showFragment(ChatSettingsFragment::class.java)
            }

            resources.getString(R.string.privacy_settings) -> {
                BaseScreen.getScreenService().showFragment(PrivacySettingsFragment::class.java)
            }

            resources.getString(R.string.notification_settings) -> {
                BaseScreen.getScreenService().showFragment(NotificationSettingsFragment::class.java)
            }

            resources.getString(R.string.data_storage) -> {
                startActivity(Intent(_activity, DataStorageActivity::class.java))
            }

            resources.getString(R.string.data_transfer_title) -> {
                BaseScreen.getScreenService().showFragment(DataTransferFragment::class.java)
            }

            resources.getString(R.string.font_scale_size_alert_title) -> {
                showFontAlertDialog()
            }

            resources.getString(R.string.zangi_language) -> {
                BaseScreen.getScreenService().showFragment(ChooseLanguageFragment::class.java)
            }

            resources.getString(R.string.virtual_network) -> {
                BaseScreen.getScreenService().showFragment(VirtualNetworkFragment::class.java)
            }

            resources.getString(R.string.servics) -> {
                BaseScreen.getScreenService().showFragment(ServicesFragment::class.java)
            }

            "Functionality Switcher" -> {
                BaseScreen.getScreenService().showFragment(AppFunctionalitySwitcher::class.java)
            }

            // Matches the debug server row. The lookup runs on every tap, and onResume keeps the
            // row text in step with this configured value so the comparison still matches after a
            // change.
            getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal)) -> {
                BaseScreen.getScreenService().showFragment(ServerFragment::class.java)
            }

            "send_logs" -> {
                // The tapped row view must implement ILogView, otherwise this cast throws. The
                // call also requires a non-null context.
                LogManager.sendLogs(context!!, item as ILogView)
            }

            "remove_logs" -> {
                deleteLogs()
            }

            "Encryption turnOff" -> {
                encryptionTurnOff()
            }

            "Encryption turnOn" -> {
                encryptionTurnOn()
            }
        }
    }

    /**
     * A null argument leaves the previous reference in place. Only a non-null instance replaces
     * the held reference.
     */
    @Synchronized
    fun setInstance(instance: ScreenTabMore?) {
        instance?.let {
            thisWeak = WeakReference(it)
        }
    }

    /**
     * Writes the value to storage as its toString() text, so a null argument is stored as "null".
     * The in-memory copy is then updated to the same value.
     */
    fun setLowBandwidthSettings(mLowBandwidthSettings: Boolean?) {
        BaseScreen.getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, mLowBandwidthSettings.toString())
        this.mLowBandwidthSettings = mLowBandwidthSettings
    }

    fun setVoipBlockingSettings(mVoipBlockingSettings: Boolean?) {
        BaseScreen.getStorageService().setSettings(Constants.TURN_ON_VOIP_BLOCKING, mVoipBlockingSettings.toString())
        this.mVoipBlockingSettings = mVoipBlockingSettings
    }

    /**
     * Inflates ScreenTabMoreItem programmatically instead of from an XML layout. When
     * getActivity() is null, no views are built and null is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity = getActivity()
        var viewRoot: ScreenTabMoreItem? = null
        activity?.apply {
            viewRoot = ScreenTabMoreItem(this)
            avatarIcon = viewRoot?.userAvatarImageView
            setHasOptionsMenu(true)
            account = viewRoot?.findViewById<TextView>(R.id.account)
            logUploadProgressBar = viewRoot?.findViewById<RelativeLayout>(R.id.log_upload_progress)

            val myAccaunt = viewRoot?.findViewById<RelativeLayout>(R.id.my_accaunt)
            userName = viewRoot?.findViewById<TextView>(R.id.account_id)

            // The avatar is drawn as soon as the views are wired. onResume draws it again each
            // time the tab becomes visible.
            setProfilePicture()

            myAccaunt?.setOnClickListener {
                BaseScreen.getScreenService().showFragment(ScreenMyAccount::class.java)
            }

            // Created here but registered only in onResume, under the "log_upload_intent_filter"
            // action. When it fires, it hides the progress overlay and reports the successful
            // upload in an alert.
            logUpdateToAWSReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (logUploadProgressBar != null) logUploadProgressBar!!.visibility = View.GONE
                    AlertDialogUtils.showAlertWithMessage(activity, "log uploaded successfully to amazon", true)
                }
            }

            // Unregisters any receiver left from an earlier onCreateView before a new one is made,
            // so the same screen never holds two profile receivers registered at once.
            profileBroadcastReceiver?.let { unregisterReceiver(it) }
            profileBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent) {
                    val pictureFileUri = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER")
                    if (pictureFileUri != null) {
                        // The broadcast is acted on only when its number extra equals the owner's
                        // E.164 number without a plus sign and it also carries the picture-URI
                        // extra. Broadcasts about other contacts are ignored.
                        if (pictureFileUri == ZangiEngineUtils.getE164WithoutPlus(owner_number, ZangiEngineUtils.getZipCode(), false)) {
                            if (intent.hasExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_URI")) setProfilePicture()
                        }
                    }
                }
            }
            registerReceiver(profileBroadcastReceiver, IntentFilter("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_INTENT"))

            recyclerView = viewRoot?.screenRecycler
            // The list is built only after activity is set, because createArray reads string
            // resources from it.
            val items = createArray()
            adapter = ScreenTabAdapter(this, items)
            recyclerView?.adapter = adapter
            adapter?.delegate = this@ScreenTabMore
            // The instance is published on the view's next message-queue pass, after this method
            // has returned the view.
            viewRoot?.post { setInstance(this@ScreenTabMore) }
        }
        // Subscribes to virtual-network updates for the fragment's lifetime. Each new value is
        // passed to configureNetworkLayout, which onResume also calls with the current value.
        VirtualNetworkManager.getVirtualNetworkData().observe(this, object : Observer<VirtualNetwork?> {
            override fun onChanged(model: VirtualNetwork?) {
                configureNetworkLayout(model)
            }

        })

        return viewRoot
    }

    override fun onDestroy() {
        super.onDestroy()
        setInstance(null)
        super.onDestroyView()
        getActivity()?.apply {
            // The profile receiver is registered in onCreateView and released here. The log-upload
            // receiver is registered in onResume and released in onPause.
            unregisterReceiver(profileBroadcastReceiver)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Refreshes everything that other screens can change while this tab is hidden: the avatar,
     * both cached preferences, the account label and the debug server row.
     */
    override fun onResume() {
        super.onResume()
        setProfilePicture()

        mVoipBlockingSettings = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        mLowBandwidthSettings = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)

        // The label shows the e-mail address only when the user has one and the display constant
        // is on. Otherwise it shows the user number.
        val signInLabel = if (AppUserManager.isHaveEmail && Constants.IS_DISPLAY_EMAIL_TURN_ON) AppUserManager.userEmail
            else AppUserManager.userNumber.toString()

        account?.setTextWithDividerIfNeeded(signInLabel)

        // In debug builds a long press on the account label opens a dialog for copying the user
        // number.
        if (Constants.IS_DEBUG) {
            account?.setOnLongClickListener {
                val userAccount = AppUserManager.userNumber
                AlertDialogUtils.showAlertWithMessageForCopy(activity, userAccount, true)
                true
            }
        }

        // The server item sits fourth from the end of the debug entries
        if (Constants.IS_DEBUG && itemsList != null && itemsList?.get(itemsList!!.size - 4)?.text != getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal))) {
            itemsList?.get(itemsList!!.size - 4)?.text = getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal))
            adapter?.notifyItemChanged(itemsList!!.size - 4)
        }

        // Registration is paired with the unregister in onPause, so upload-finished broadcasts
        // only reach the tab while it is resumed.
        activity?.apply {
            registerReceiver(logUpdateToAWSReceiver, IntentFilter("log_upload_intent_filter"))
        }
        // When the live data has no value yet, configureNetworkLayout is called with null.
        VirtualNetworkManager.getVirtualNetworkData().value?.let { configureNetworkLayout(it) } ?: configureNetworkLayout(null)
    }

    private fun configureNetworkLayout(model: VirtualNetwork?) {

    }

    override fun onPause() {
        super.onPause()
        activity?.apply {
            unregisterReceiver(logUpdateToAWSReceiver)
        }
    }

    /**
     * Calls enableMyAppForShare on the host activity each time the screen stops.
     */
    override fun onStop() {
        super.onStop()
        getActivity()?.run {
            enableMyAppForShare(this)
        }
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
    }

    /**
     * Launches WebPageActivity with "url" and "title" extras. It starts from the application
     * context, which is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required for the launch to
     * be allowed.
     */
    private fun openWebPage(url: String, title: String) {
        val intent = Intent(MainApplication.mainContext, WebPageActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("url", url)
        intent.putExtra("title", title)
        MainApplication.mainContext.startActivity(intent)
    }
}
