/*
 * Gives the app one shared access point to Android system services and to device checks built on
 * them. Each manager is fetched lazily from MainApplication.mainContext on first use and cached in
 * a private field. The connectivity getter also registers a default-network callback that feeds
 * the isConnected flag, which isNetworkConnected reads. Reading notificationManager creates or
 * rebuilds notification channels as a side effect, driven by flags in the "NOTIFICATION" shared
 * preferences: each rebuild deletes the old channel, builds a time-suffixed id through
 * createNewChanell and stores that id back. One shared wake lock is created by whichever
 * acquirePowerLock overload runs first and is freed by releasePowerLock, while the two
 * timeout-only lock methods make a new lock on each call.
 */
package com.zalrebex.project.core.managers

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.TelephonyManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.sms.MsgNotification
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils
import java.io.IOException
import java.io.RandomAccessFile
import java.util.HashSet
import java.util.Locale

object SystemServiceManager {
    /**
     * Read by chooseNotificationType each time a channel with sound is built, so it must be set
     * before the channel is created for its group flag to pick the sound; null keeps the system
     * default notification URI.
     */
    var sMsgNotification: MsgNotification? = null

    /**
     * Cached system services, each filled on the first read of the matching getter below and
     * reused afterwards; the getters do no locking, so two threads racing on a first read may both
     * call getSystemService.
     */
    private var sAudioManager: AudioManager? = null
    private var sConnectivityManager: ConnectivityManager? = null
    private var sActivityManager: ActivityManager? = null
    private var sTelephonyManager: TelephonyManager? = null
    private var sPowerManager: PowerManager? = null
    private var sKeyguardManager: KeyguardManager? = null
    private var sNotifManager: NotificationManager? = null
    /**
     * The one wake lock shared by both acquirePowerLock overloads and releasePowerLock; it is
     * created once and never cleared, so its flags come from whichever overload created it.
     */
    private var sPowerManagerLock: WakeLock? = null
    private var sSensorManager: SensorManager? = null
    private var sVibratorManager: Vibrator? = null
    @Volatile private  var isConnected:Boolean = false


    val TAG = SystemServiceManager::class.java.canonicalName
    /**
     * Channel id prefixes; a time in milliseconds is appended to form the real id.
     * IN_CALL_NOTIFICATION_FOR_GROUND and IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND
     * also serve as preference keys that hold the current id of their channel.
     */
    val IN_CALL_NOTIFICATION = "APP_IN_CALL_NOTIFICATION"
    val IN_CALL_NOTIFICATION_FOR_GROUND = "IN_CALL_NOTIFICATION_FOR_GROUND"
    val IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND =
        "IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND"
    val STANDARD_NOTIFICATION = "APP_NOTIFICATION"
    val SMS_NOTIFICATION = "SMS_NOTIFICATION"
    val OFFLINE_SMS_NOTIFICATION = "OFFLINE_SMS_NOTIFICATION"
    val GROUP_NOTIFICATION = "GROUP_NOTIFICATION"
    val MISSESD_CALL_NOTIFICATION = "MISSESD_CALL_NOTIFICATION"

    val activityManager: ActivityManager?
        get() {
            if (sActivityManager == null) {
                sActivityManager =
                    MainApplication.mainContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            }
            return sActivityManager
        }

    val audioManager: AudioManager?
        get() {
            if (sAudioManager == null) {
                sAudioManager = MainApplication.mainContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            }
            return sAudioManager
        }

    val connectivityManager: ConnectivityManager?
        get() {
            if (sConnectivityManager == null) {
                sConnectivityManager =
                    MainApplication.mainContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Registered inside the null check, so it is added only once per process;
                    // onAvailable sets the flag without looking at capabilities, so it tracks only
                    // whether a default network exists.
                    sConnectivityManager?.registerDefaultNetworkCallback(object :
                        ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            isConnected=true
                            Log.e(TAG, "The default network is now: $network")
                        }

                        override fun onLost(network: Network) {
                            isConnected=false
                            Log.e(TAG, "The application no longer has a default network. The last default network was $network")
                        }

                        // Capability and link changes are only logged; they never change
                        // isConnected.
                        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                            Log.e(TAG, "The default network changed capabilities: $networkCapabilities")

                        }

                        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                            Log.e(TAG, "The default network changed link properties: $linkProperties")

                        }
                    })
                }
            }
            return sConnectivityManager
        }

    val keyguardManager: KeyguardManager?
        get() {
            if (sKeyguardManager == null) {
                sKeyguardManager =
                    MainApplication.mainContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            }
            return sKeyguardManager
        }


    /**
     * Every read repeats the preference reads and may delete and recreate channels, so this is not
     * a cheap getter. On API 26 and higher each missing-channel flag builds its channel once and
     * then stays true. Each sound-change flag is consumed by recreating the matching channel with
     * the current sound and vibration settings and resetting the flag to false.
     */
    @get:SuppressLint("CommitPrefEdits")
    val notificationManager: NotificationManager?
        get() {
            // All flags are read once here at the start, so a flag written later in this same call
            // is only seen on the next read.
            val notificationPrefs =
                MainApplication.mainContext.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)

            val isSmsSoundChange =
                notificationPrefs.getBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
            val isGroupSoundChange =
                notificationPrefs.getBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
            val isAppCallSoundChange =
                notificationPrefs.getBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
            val isSmsChannelExist = notificationPrefs.getBoolean("SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
            val isOfflineSmsChannelExist =
                notificationPrefs.getBoolean("OFFLINE_SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
            val isCallInForGroundChannelExist =
                notificationPrefs.getBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", false)
            val isCallInBackgroundChannelExist =
                notificationPrefs.getBoolean("IN_CALL_CHANEL_WHEN_APP_IS_BACKGROUND_IS_EXIST", false)
            val isMissedCallChannelExist = notificationPrefs.getBoolean("MISSED_CALL_CHANEL_IS_EXIST", false)

            // The manager is cached even below API 26, where the whole channel block is skipped
            // and the manager is returned as is.
            if (sNotifManager == null) {
                sNotifManager =
                    MainApplication.mainContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            }

            // Android keeps a channel's sound, vibration and importance once it exists, and
            // recreating a deleted id restores its old settings, so each block deletes the
            // previous channel and builds a new id from the prefix plus the current milliseconds:
            // millis 5000 gives "IN_CALL_NOTIFICATION_FOR_GROUND5000".
            if (Build.VERSION.SDK_INT >= 26) {
                if (!isCallInForGroundChannelExist) {
                    Log.e("NOTIFICATION_FOREGROUND", "create foreGround notification")
                    val editor = notificationPrefs.edit()
                    // The new id is stored before createNewChanell runs, so the next rebuild can
                    // find this channel and delete it.
                    editor.putBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", true)

                    val oldForegroundGroundChannelId = notificationPrefs.getString(IN_CALL_NOTIFICATION_FOR_GROUND, "")
                    deleteOldChanelWhenExist(oldForegroundGroundChannelId, sNotifManager)

                    val timeMillis = System.currentTimeMillis()
                    val foregroundChannelId = IN_CALL_NOTIFICATION_FOR_GROUND + timeMillis
                    editor.putString(IN_CALL_NOTIFICATION_FOR_GROUND, foregroundChannelId)
                    editor.apply()
                    // Low importance means this in-call channel makes no sound and does not pop
                    // up.
                    createNewChanell(foregroundChannelId, "Call Notification ForeGround", sNotifManager, NotificationManager.IMPORTANCE_LOW)
                }

                // The missed-call id is kept under its own key MISSED_CALL_CHANEL_ID, not under
                // the prefix constant.
                if (!isMissedCallChannelExist) {
                    val editor = notificationPrefs.edit()
                    editor.putBoolean("MISSED_CALL_CHANEL_IS_EXIST", true)

                    val oldMissedCallChannelId = notificationPrefs.getString("MISSED_CALL_CHANEL_ID", "")
                    deleteOldChanelWhenExist(oldMissedCallChannelId, sNotifManager)

                    val timeMillis = System.currentTimeMillis()
                    val missedCallChannelId = MISSESD_CALL_NOTIFICATION + timeMillis
                    editor.putString("MISSED_CALL_CHANEL_ID", missedCallChannelId)
                    editor.apply()
                    createNewChanell(missedCallChannelId, "Missed Call", sNotifManager, NotificationManager.IMPORTANCE_HIGH)
                }

                // This background call channel uses high importance, unlike the foreground call
                // channel, so it can sound and show as a heads-up notification.
                if (!isCallInBackgroundChannelExist) {
                    val editor = notificationPrefs.edit()
                    editor.putBoolean("IN_CALL_CHANEL_WHEN_APP_IS_BACKGROUND_IS_EXIST", true)

                    val oldBackGroundForegroundGroundChannelId =
                        notificationPrefs.getString(IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND, "")
                    deleteOldChanelWhenExist(oldBackGroundForegroundGroundChannelId, sNotifManager)

                    val timeMillis = System.currentTimeMillis()
                    val backGroundInCallChannelId = IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND + timeMillis
                    editor.putString(IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND, backGroundInCallChannelId)
                    editor.apply()
                    createNewChanell(
                        backGroundInCallChannelId,
                        "Call Notification Background",
                        sNotifManager,
                        NotificationManager.IMPORTANCE_HIGH
                    )
                }

                // The offline-message channel is the only one built with isKotlin set, so
                // createNewChanell turns off its lights and vibration and uses its own sound URI.
                if (!isOfflineSmsChannelExist) {
                    val editor = notificationPrefs.edit()
                    editor.putBoolean("OFFLINE_SMS_NOTIFICATION_CHANEL_IS_EXIST", true)
                    val timeMillis = System.currentTimeMillis()

                    val oldChannelId = notificationPrefs.getString("OFFLINE_SMS_NOTIFICATION_CHANEL_ID", "")
                    val offlineChannelId = OFFLINE_SMS_NOTIFICATION + timeMillis
                    deleteOldChanelWhenExist(oldChannelId, sNotifManager)
                    editor.putString("OFFLINE_SMS_NOTIFICATION_CHANEL_ID", offlineChannelId)
                    editor.apply()
                    createNewChanell(
                        offlineChannelId,
                        "Offline Message Notification",
                        sNotifManager,
                        NotificationManager.IMPORTANCE_LOW,
                        true
                    )
                }

                // The SMS flag also governs the group and in-app call channels: all three get ids
                // that share one time suffix and are rebuilt together. The sound-change flags are
                // handled only in the else branch, so a change request pending at first build is
                // served on the next read, which rebuilds those channels again.
                if (!isSmsChannelExist) {
                    val editor = notificationPrefs.edit()
                    editor.putBoolean("SMS_NOTIFICATION_CHANEL_IS_EXIST", true)
                    val timeMillis = System.currentTimeMillis()
                    val smsChannelId = SMS_NOTIFICATION + timeMillis
                    val groupId = GROUP_NOTIFICATION + timeMillis
                    val appCallId = IN_CALL_NOTIFICATION + timeMillis

                    val oldSmsChannelId = notificationPrefs.getString("SMS_NOTIFICATION_CHANEL_ID", "")
                    val oldGroupChannelId = notificationPrefs.getString("GROUP_NOTIFICATION_CHANEL_ID", "")
                    val oldAppCallChannelId = notificationPrefs.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "")

                    // All three old channels are deleted before the new ids are stored, so only
                    // the newest set remains.
                    deleteOldChanelWhenExist(oldSmsChannelId, sNotifManager)
                    deleteOldChanelWhenExist(oldGroupChannelId, sNotifManager)
                    deleteOldChanelWhenExist(oldAppCallChannelId, sNotifManager)

                    editor.putString("SMS_NOTIFICATION_CHANEL_ID", smsChannelId)
                    editor.putString("GROUP_NOTIFICATION_CHANEL_ID", groupId)
                    editor.putString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", appCallId)
                    editor.apply()

                    val smsNotificationChannelName = MainApplication.mainContext
                        .getString(R.string.sms_notifications_channel_name)
                    createNewChanell(
                        smsChannelId,
                        smsNotificationChannelName,
                        sNotifManager,
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    val groupNotificationChannelName = MainApplication.mainContext
                        .getString(R.string.group_notifications_channel_name)
                    createNewChanell(
                        groupId,
                        groupNotificationChannelName,
                        sNotifManager,
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    val CALL_APP_ChannelName = MainApplication.mainContext
                        .getString(R.string.in_call_notifications_channel_name)
                    createNewChanell(
                        appCallId,
                        CALL_APP_ChannelName,
                        sNotifManager,
                        NotificationManager.IMPORTANCE_HIGH
                    )

                } else {
                    // Rebuilds the SMS channel under a fresh id after a sound or vibration change;
                    // the reset flag and the new id go out in the same apply.
                    if (isSmsSoundChange) {
                        val editor = notificationPrefs.edit()
                        editor.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)

                        val messageSoundChannelId = notificationPrefs.getString("SMS_NOTIFICATION_CHANEL_ID", "")
                        val oldNotifier = sNotifManager?.getNotificationChannel(messageSoundChannelId)
                        if (oldNotifier != null) {
                            sNotifManager?.deleteNotificationChannel(oldNotifier.id)
                        }

                        var importance = NotificationManager.IMPORTANCE_HIGH
                        val timeMillis = System.currentTimeMillis()
                        val smsChannelId = SMS_NOTIFICATION + timeMillis
                        editor.putString("SMS_NOTIFICATION_CHANEL_ID", smsChannelId)
                        editor.apply()

                        val audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()

                        // With quick chat on, the SMS channel drops from high to default
                        // importance, which still plays sound but no longer shows a heads-up.
                        if (SoundVibrateHelperUtils.getSettings(Constants.QUICK_CHAT_ENABLE, false)) {
                            importance = NotificationManager.IMPORTANCE_DEFAULT
                        }

                        val smsNotificationChannelName = MainApplication.mainContext
                            .getString(R.string.sms_notifications_channel_name)

                        val mChannel = NotificationChannel(smsChannelId, smsNotificationChannelName, importance)
                        val zangiMediaRoutingService = ZangiEngine.getInstance().zangiMediaRoutingService
                        // During a GSM or in-app call the sound and vibration settings are
                        // skipped, so the channel keeps NotificationChannel's defaults until its
                        // next rebuild.
                        if (zangiMediaRoutingService.isInGSMCall() || ZangiEngine.getInstance().zangiMediaRoutingService
                                .isInCall()
                        ) {
                        } else {
                            // Vibration and sound come from separate settings, each on by default,
                            // and lights are turned on only together with sound. The pattern
                            // alternates pause and vibrate times in milliseconds, starting with a
                            // pause: 100 off, 200 on, and so on, 2800 ms in all.
                            if (!SoundVibrateHelperUtils.getSettings(
                                    "com.voltamovement.org.voltasecurecommunications.MESSAGE_VIBRATE",
                                    true
                                )
                            ) mChannel.enableVibration(false) else {
                                mChannel.enableVibration(true)
                                mChannel.vibrationPattern =
                                    longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                            }
                            if (!SoundVibrateHelperUtils.getSettings(
                                    "com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND",
                                    true
                                )
                            ) mChannel.setSound(null, null) else {
                                mChannel.enableLights(true)
                                mChannel.lightColor = Color.BLUE
                                mChannel.setSound(chooseNotificationType(sMsgNotification), audioAttributes)
                            }
                        }

                        sNotifManager?.createNotificationChannel(mChannel)
                    }
                    // Same rebuild as for SMS but with the group settings, and importance stays
                    // high whatever the quick-chat setting. The sound still comes from
                    // sMsgNotification, whose isGroup flag picks between the group and message
                    // sound-type settings.
                    if (isGroupSoundChange) {
                        val editor = notificationPrefs.edit()
                        editor.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)

                        val groupSoundChannelId = notificationPrefs.getString("GROUP_NOTIFICATION_CHANEL_ID", "")
                        val oldNotifier = sNotifManager?.getNotificationChannel(groupSoundChannelId)
                        if (oldNotifier != null) {
                            sNotifManager?.deleteNotificationChannel(oldNotifier.id)
                        }

                        val timeMillis = System.currentTimeMillis()
                        val groupChannelId = GROUP_NOTIFICATION + timeMillis
                        editor.putString("GROUP_NOTIFICATION_CHANEL_ID", groupChannelId)
                        editor.apply()

                        val audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()


                        val groupNotificationChannelName = MainApplication.mainContext
                            .getString(R.string.group_notifications_channel_name)
                        val mChannel = NotificationChannel(
                            groupChannelId,
                            groupNotificationChannelName,
                            NotificationManager.IMPORTANCE_HIGH
                        )

                        val zangiMediaRoutingService = ZangiEngine.getInstance().zangiMediaRoutingService
                        if (zangiMediaRoutingService.isInGSMCall() || ZangiEngine.getInstance().zangiMediaRoutingService
                                .isInCall()
                        ) {

                        } else {
                            if (!SoundVibrateHelperUtils.getSettings(
                                    "com.voltamovement.org.voltasecurecommunications.GROUP_VIBRATE",
                                    true
                                )
                            ) mChannel.enableVibration(false) else {
                                mChannel.enableVibration(true)
                                mChannel.vibrationPattern =
                                    longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                            }
                            if (!SoundVibrateHelperUtils.getSettings(
                                    "com.voltamovement.org.voltasecurecommunications.GROUP_SOUND",
                                    true
                                )
                            ) mChannel.setSound(null, null) else {
                                mChannel.enableLights(true)
                                mChannel.lightColor = Color.BLUE
                                mChannel.setSound(chooseNotificationType(sMsgNotification), audioAttributes)
                            }
                        }

                        sNotifManager?.createNotificationChannel(mChannel)
                    }
                    // Rebuilds the in-app call channel the same way, using the call settings and
                    // fixed high importance.
                    if (isAppCallSoundChange) {
                        val editor = notificationPrefs.edit()
                        editor.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)

                        val callSoundChannelId = notificationPrefs.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "")
                        val oldNotifier = sNotifManager?.getNotificationChannel(callSoundChannelId)
                        if (oldNotifier != null) {
                            sNotifManager?.deleteNotificationChannel(oldNotifier.id)
                        }

                        val timeMillis = System.currentTimeMillis()
                        val callChannelId = IN_CALL_NOTIFICATION + timeMillis
                        editor.putString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", callChannelId)
                        editor.apply()

                        val audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                        val importance = NotificationManager.IMPORTANCE_HIGH
                        val CALL_APP_ChannelName = MainApplication.mainContext
                            .getString(R.string.in_call_notifications_channel_name)
                        val mChannel = NotificationChannel(callChannelId, CALL_APP_ChannelName, importance)

                        val zangiMediaRoutingService = ZangiEngine.getInstance().zangiMediaRoutingService
                        if (zangiMediaRoutingService.isInGSMCall() || ZangiEngine.getInstance().zangiMediaRoutingService
                                .isInCall()
                        ) {
                        } else {
                            if (!SoundVibrateHelperUtils.getSettings(
                                    "com.voltamovement.org.voltasecurecommunications.CALL_VIBRATE", true)
                            )
                                mChannel.enableVibration(false)
                            else {
                                mChannel.enableVibration(true)
                                mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                            }

                            if (!SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND", true))
                                mChannel.setSound(null, null)
                            else {
                                mChannel.enableLights(true)
                                mChannel.lightColor = Color.BLUE
                                mChannel.setSound(chooseNotificationType(sMsgNotification), audioAttributes)
                            }
                        }
                        // Only this rebuilt call channel gets secret lock-screen visibility, which
                        // hides its notifications on a secure lock screen; the copy built in the
                        // SMS block keeps the default visibility.
                        mChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
                        sNotifManager?.createNotificationChannel(mChannel)
                    }
                }
            }
            return sNotifManager
        }

    /**
     * Deletes the channel only when the manager finds one for the id; a null manager or an id with
     * no channel does nothing.
     */
    private fun deleteOldChanelWhenExist(oldChannelId: String?, sNotifManager: NotificationManager?) {
        val oldNotifier = sNotifManager?.getNotificationChannel(oldChannelId)
        if (oldNotifier == null) {
        } else {
            sNotifManager?.deleteNotificationChannel(oldNotifier.id)
        }
    }

    /**
     * Deletes and recreates the fixed "FileWorkerChannelId" channel at minimum importance on every
     * call, so its settings are reset each time. It uses the cached sNotifManager directly: if
     * neither notificationManager nor checkAllChannelsToDelete has run yet, that field is null,
     * nothing is created, and the id is still returned.
     */
    fun getFileWorkerChannelIdAndCreateChanel(): String {
        val fileWorkerChannelId = "FileWorkerChannelId"
        deleteOldChanelWhenExist(fileWorkerChannelId, sNotifManager)
        createNewChanell(fileWorkerChannelId, "File Worker Channel", sNotifManager, NotificationManager.IMPORTANCE_MIN)
        return fileWorkerChannelId
    }

    /**
     * Starts from the system default notification URI and keeps it when msgNot is null. For a
     * group message the bundled sms raw resource replaces it unless the group sound-type setting
     * is on and the default URI exists; other messages follow the message sound-type setting the
     * same way. Example: isGroup true with the group setting off yields the raw resource URI.
     */
    private fun chooseNotificationType(msgNot: MsgNotification?): Uri? {
        var ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val settings: Boolean = SoundVibrateHelperUtils.getSettings(
            "com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE",
            false
        )
        val groupNotSound = SoundVibrateHelperUtils.getSettings(
            "com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE",
            false
        )
        if (msgNot != null) {
            if (msgNot.isGroup) {
                if (!groupNotSound || ringUri == null)
                    ringUri =
                        Uri.parse("android.resource://com.voltamovement.org.voltasecurecommunications/" + R.raw.sms)
            } else {
                if (!settings || ringUri == null)
                    ringUri =
                        Uri.parse("android.resource://com.voltamovement.org.voltasecurecommunications/" + R.raw.sms)
            }
        }
        return ringUri
    }

    val powerManager: PowerManager?
        get() {
            if (sPowerManager == null) {
                sPowerManager = MainApplication.mainContext.getSystemService(Context.POWER_SERVICE) as PowerManager?
            }
            return sPowerManager
        }

    val sensorManager: SensorManager?
        get() {
            if (sSensorManager == null) {
                sSensorManager = MainApplication.mainContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
            }
            return sSensorManager
        }

    val telephonyManager: TelephonyManager?
        get() {
            if (sTelephonyManager == null) {
                sTelephonyManager =
                    MainApplication.mainContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            }
            return sTelephonyManager
        }

    /**
     * Above API 20 this uses isInteractive, and below that the older isScreenOn; a missing
     * PowerManager counts as screen off.
     */
    fun isDeviceScreenOn(): Boolean {
        return if (Build.VERSION.SDK_INT > 20) {
            powerManager?.isInteractive ?: false
        } else {
            powerManager?.isScreenOn ?: false

        }
    }

    /**
     * Treats the app as in the background when it cannot tell: no ActivityManager, screen off, or
     * no process list all return true. Otherwise it collects the packages of every process at
     * foreground importance and reports background when this app's package is not among them.
     */
    fun isAppInBackground(): Boolean {
        val activityManager1 = activityManager
        if (activityManager1 == null) {
            Log.e(TAG, "Activity manager is NULL");
            return true
        }
        if (!isDeviceScreenOn()) return true
        val runningPkgs = HashSet<String>();

        val runningAppProcesses = activityManager1.runningAppProcesses ?: return true
        for (info in runningAppProcesses) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                val arr = info.pkgList;
                runningPkgs.addAll(arr.toList())
            }
        }
        return (!runningPkgs.contains(MainApplication.mainContext.packageName));
    }

    /**
     * A non-null curlocale overrides defaultLang: a BR country maps to "br", and otherwise its
     * language is taken. "br" then becomes Locale("pt", "BR"), "pt" becomes Locale("pt", "PT"),
     * and any other code becomes a language-only Locale. Example: curlocale fr_CA gives
     * Locale("fr"), and curlocale pt_BR gives pt_BR.
     */
    fun setLocale(context: Context?, defaultLang: String, curlocale: Locale? = null): Context? {
        var locale: Locale
        var lang = defaultLang
        var sysLocale = curlocale
        if (sysLocale != null) {
            if (sysLocale.country.equals("BR", true)) {
                lang = "br"
            } else {
                lang = sysLocale.language
            }
        }
        // "br" stands for Brazilian Portuguese
        if (lang == "br") {
            lang = "pt"
            locale = Locale(lang, "BR")
        } else {
            if (lang == "pt")
                locale = Locale(lang, "PT")
            else
                locale = Locale(lang)
        }

        // Changes the JVM-wide default locale even when context is null.
        Locale.setDefault(locale)

        // The resources' configuration object is changed in place. A stored FONT_SCALE_SIZE float
        // overrides the font scale, and without one the current scale stays.
        var config: Configuration? = context?.resources?.configuration
        if (context != null && config != null) {
            config.locale = locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLayoutDirection(locale)
            }

            val preferences =
                context.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE)
            config.fontScale = preferences.getFloat("FONT_SCALE_SIZE", config.fontScale)
        }

        // From API 25 a new context with the changed configuration is returned, and callers must
        // use it. Below that, the existing resources are updated in place and the same context is
        // returned. A null context leaves config null, so null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (config != null) {
                return context?.createConfigurationContext(config)
            }
        } else if (context != null) {
            context.resources?.updateConfiguration(config, null);
        }
        return context
    }

    /**
     * Above API 23 a true isConnected is trusted. False falls back to the NetworkInfo check, which
     * reads connectivityManager and so registers the callback on its first call.
     */
    fun isNetworkConnected(): Boolean {
       return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            if (!isConnected){
                return getOldConnectionCheck()
            }
            isConnected
        } else {
            getOldConnectionCheck()
        }
    }

    /**
     * A missing active network counts as disconnected.
     */
    private fun getOldConnectionCheck(): Boolean {
        val activeNetworkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Reads Build.CPU_ABI by reflection and returns "unknown", with a log entry, if the field
     * cannot be read.
     */
    val ABI: String
        get() {
            try {
                val buildClass = Build::class.java
                val cpuAbi = buildClass.getField("CPU_ABI")
                val value = cpuAbi.get(null)
                return value.toString()
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                return "unknown"
            }
        }

    /**
     * Multiplies the core count by cpu0's maximum frequency, which sysfs reports in kHz: 8 cores
     * at 2000000 give 16000000. If the file cannot be read, a fixed speed is used. A product that
     * is not positive, as when it overflows Int (8 × 300000000 wraps negative), is replaced by the
     * single-core speed.
     */
    val computingPower: Int
        get() {
            val numberOfCores: Int = nrOfCPUs
            var cpuSpeed: Int
            try {
                cpuSpeed = getCPUFreq()
            } catch (e: IOException) {
                e.printStackTrace()
                cpuSpeed = 1468006
            }
            val speed =  numberOfCores * cpuSpeed
            if (speed > 0) {
                return speed
            }
            return cpuSpeed
        }

    /**
     * Parses the file's first line as Int. An unreadable file throws IOException to the caller,
     * and a non-numeric line throws NumberFormatException, which computingPower does not catch.
     */
    @Throws(IOException::class)
    fun getCPUFreq(): Int {
        var cpuSpeed: Int
        val reader = RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r")
        val line = reader.readLine()
        reader.close()
        cpuSpeed = line.toInt()
        return cpuSpeed
    }

    val nrOfCPUs: Int
        get() = Runtime.getRuntime().availableProcessors()

    /**
     * Creates the shared lock as a partial wake lock if none exists yet. It is not
     * reference-counted, so a single releasePowerLock frees it however many acquires came before.
     * This acquire has no timeout, so the lock stays held until it is released. Returns true
     * whenever the shared lock exists, including when it was already held.
     */
    fun acquirePowerLock() :Boolean {
        if (sPowerManagerLock == null) {
            val powerManager = powerManager
            if (powerManager == null) {
                Log.e(TAG, "Null Power manager from the system")
                return false
            }
            sPowerManagerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
            sPowerManagerLock?.setReferenceCounted(false)
        }

        // The isHeld check and the acquire run under the lock object's monitor, so concurrent
        // callers acquire it at most once.
        sPowerManagerLock?.let {
            synchronized(it) {
                if (!sPowerManagerLock!!.isHeld) {
                    Log.i(TAG, "acquirePowerLock()")
                    sPowerManagerLock!!.acquire()
                }
            }
        }
        return sPowerManagerLock != null
    }

    /**
     * Same flow, but when this overload creates the lock it is a screen-dim lock that wakes the
     * device on API 21 and higher. The timeout applies only when the lock is not already held; a
     * lock already held by the other overload keeps running with no timeout.
     */
    fun acquirePowerLock(timeout: Long) :Boolean {
        if (sPowerManagerLock == null) {
            val powerManager = powerManager
            if (powerManager == null) {
                Log.e(TAG, "Null Power manager from the system")
                return false
            }
            sPowerManagerLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK or
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG
                )
            } else {
                powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK or
                            PowerManager.ON_AFTER_RELEASE or
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG
                )
            }
            sPowerManagerLock?.setReferenceCounted(false)
        }
        sPowerManagerLock?.let {
            synchronized(it) {
                if (!sPowerManagerLock!!.isHeld) {
                    Log.i(TAG, "acquirePowerLock()")
                    sPowerManagerLock!!.acquire(timeout)
                }
            }
        }
        return sPowerManagerLock != null
    }

    /**
     * Frees the shared lock when it is held, and returns true in every case, even when no lock was
     * ever created.
     */
    fun releasePowerLock() :Boolean{
        if (sPowerManagerLock != null) {
            sPowerManagerLock?.let {
                synchronized(it) {
                    if (sPowerManagerLock!!.isHeld) {
                        Log.i(TAG, "releasePowerLock()")
                        sPowerManagerLock!!.release()
                    }
                }
            }
        }
        return true
    }

    /**
     * With isKotlin false the channel gets lights, the standard vibration pattern and the sound
     * from chooseNotificationType. With it true, lights and vibration are off, the pattern is all
     * zeros and a separately parsed URI is used. During a GSM or in-app call no sound is set in
     * either case.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNewChanell(
        channelId: String,
        channelName: String,
        sNotifManager: NotificationManager?,
        importanceSetting: Int,
        isKotlin: Boolean = false
    ) {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val mChannel = NotificationChannel(channelId, channelName, importanceSetting)
        mChannel.enableLights(!isKotlin)
        mChannel.lightColor = Color.BLUE
        mChannel.enableVibration(!isKotlin)
        if (!isKotlin) {
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        } else {
            mChannel.vibrationPattern = longArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
        }

        val zangiMediaRoutingService = ZangiEngine.getInstance().zangiMediaRoutingService
        if (zangiMediaRoutingService.isInGSMCall() || ZangiEngine.getInstance().zangiMediaRoutingService
                .isInCall()
        ) {

        } else {
            if (!isKotlin) {
                mChannel.setSound(chooseNotificationType(sMsgNotification), audioAttributes)
            } else {
                mChannel.setSound(Uri.parse(""), audioAttributes)
            }
        }
        sNotifManager?.createNotificationChannel(mChannel)
    }

    /**
     * Vibrates once for 500 ms, using VibrationEffect at default amplitude from API 26 and the
     * older duration call below that; a missing Vibrator does nothing.
     */
    fun vibrateDevice() {
        val vibratorManager = vibratorManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val vibrationEffect = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE)
            vibratorManager?.vibrate(vibrationEffect)
        } else {
            vibratorManager?.vibrate(500)
        }
    }

    val vibratorManager: Vibrator?
        get() {
            if (sVibratorManager == null) {
                sVibratorManager = MainApplication.mainContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            }
            return sVibratorManager
        }

    /**
     * Reads a boolean from the engine's configuration service, true when unset; the setter below
     * writes the same key.
     */
    private fun isChangeCallNotificationChannes(): Boolean {
        val value: Boolean = ZangiEngine.getInstance().configurationService.getBoolean("IN_CALL_SHOW_LOOCK_SCREEN_4.7.2.2", true)
        return value
    }

    private fun setChangeCallNotificationChannes(value: Boolean) {
        ZangiEngine.getInstance().configurationService.putBoolean("IN_CALL_SHOW_LOOCK_SCREEN_4.7.2.2", value, true)

    }

    /**
     * Each call makes a new lock tagged with the current milliseconds and keeps no reference to
     * it, so only the timeout releases it. From API 21 the flags are screen-dim plus wake-up;
     * below that they are partial plus wake-up and on-after-release. A fresh lock is never held,
     * so when a PowerManager exists the acquire runs and true is returned. False comes from a
     * missing PowerManager or an exception.
     */
    fun acquirePartialWakeLock(timeout: Long): Boolean {
        try {
            val powerManager = powerManager
            if (powerManager != null) {
                val tag = "" + System.currentTimeMillis()
                val wakeLock: WakeLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    powerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK or
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, tag
                    )
                } else {
                    powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK or
                                PowerManager.ON_AFTER_RELEASE or
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, tag
                    )
                }

                if (!wakeLock.isHeld) {
                    wakeLock.acquire(timeout)
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in func acquirePartialWakeLock")
            return false
        }
        return false
    }

    /**
     * Same body and flags as acquirePartialWakeLock, including the failure log text, so the two
     * behave the same.
     */
    fun acquireFullWakeLock(timeout: Long): Boolean {
        try {
            val powerManager = powerManager
            if (powerManager != null) {
                val tag = "" + System.currentTimeMillis()
                val wakeLock: WakeLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    powerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK or
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, tag
                    )
                } else {
                    powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK or
                                PowerManager.ON_AFTER_RELEASE or
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, tag
                    )
                }

                if (!wakeLock.isHeld) {
                    wakeLock.acquire(timeout)
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in func acquirePartialWakeLock")
            return false
        }
        return false
    }

    /**
     * Deletes every channel whose id contains containsKey, so a shorter key also matches longer
     * ids: "SMS_NOTIFICATION" matches both SMS_NOTIFICATION5000 and OFFLINE_SMS_NOTIFICATION5000.
     * The preference flags are not reset here, so notificationManager will not recreate these
     * channels until its flags are cleared.
     */
    fun checkAllChannelsToDelete(containsKey:String){
        if (sNotifManager == null) {
            sNotifManager = MainApplication.mainContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }
        val chanels = sNotifManager?.notificationChannels
        if (!chanels.isNullOrEmpty() && chanels.size > 0){
            for (chane in chanels) {
                val id = chane.id
                if (id.contains(containsKey)) {
                    sNotifManager?.deleteNotificationChannel(chane.id)
                }
            }
        }
    }
}
