package com.zalrebex.project.core.services.impl

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.core.wrapper.RegistrationSession
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide registration state: a watchdog thread (RegistrationCheckThread) polls connectivity
 * every second and calls registerToServer, which runs at most one retry thread. Server callbacks
 * (tcpConnected, connected, failed) and unregister update shared state and wake that thread
 * through this object's monitor.
 */
object RegistrationService {
    private var TAG = RegistrationService::class.java.canonicalName
    /**
     * Ports that getNextPort takes in turn when isABCConnection is false.
     */
    private val portList = listOf(5223, 443)
    private var isServerStart = false
    private var isRegistered = false

    //time in milliseconds
    var regStartTime: Long = 0
    /**
     * Absolute time in ms before which the retry loop will not start another attempt; 0 means
     * attempt at once. Each attempt sets it 7000 ms ahead, tcpConnected moves it, and connected
     * and failed reset it to 0.
     */
    var regWaitTime: Long = 0

    private val ABC_PORT = 80
    /**
     * Milliseconds added to the computed sleep so the loop wakes just after regWaitTime, not just
     * before it.
     */
    private val AFTER_CAST_LOOSE_INTEGER_TIME = 2
    private val PING_CHECKING_TIMEOUT = 120 //seconds
    private val RECONNECT_CHECK_INTERVAL = 1 * (1000).toLong()
    private val RECONNECT_INTERVAL = 8000L
    /**
     * In seconds; multiplied by 1000 wherever it is compared with millisecond differences, giving
     * a 90 000 ms background window.
     */
    private val BACKGROUND_TASK_TIME = 3L * 30L

    /**
     * While true, getNextPort always returns ABC_PORT and portListIndex is left alone.
     */
    private var isABCConnection: Boolean? = false
    /**
     * Starts at the last index so the first rotation wraps to 0: index 1 becomes 2, which is at
     * least the size 2, so it resets to 0 and gives 5223; the next call gives 443, then 5223
     * again.
     */
    private var portListIndex = 1
    /**
     * Lock that guards creation of registerThread and registerCheckThread, so concurrent callers
     * cannot each start one.
     */
    private val registrationSync = Any()

    private var isLogOn = true

    /**
     * Returns the port for the next connection attempt, advancing the shared rotation index under
     * this object's lock so that concurrent callers get successive ports.
     */
    fun getNextPort(): Int {
        var port: Int
        if (isABCConnection!!) {
            port = ABC_PORT
            if (isLogOn) Log.i(TAG, "RS -> port = ABC Port $port")
        } else {
            synchronized(this) {
                if (++portListIndex >= portList.size) {
                    portListIndex = 0
                }
                if (isLogOn) Log.i(TAG, "RS -> port = " + portList[portListIndex])
                port = portList[portListIndex]
            }
        }
        return port
    }

    fun getCurrentTime(): Long {
        return System.currentTimeMillis()
    }

    /**
     * True while the retry loop should keep trying. It is cleared by connected, failed, unregister
     * and lost network, and canReconnect reads it to refuse a second loop.
     */
    var isRunning = AtomicBoolean(false)

    private var registerCheckThread = AtomicReference<RegistrationCheckThread>()
    private var registerThread = AtomicReference<Thread>()

    /**
     * Single session object that every attempt goes through, first via start and then via
     * reconnect.
     */
    private var registrationSession: RegistrationSession = RegistrationSession()

    /**
     * Starts the watchdog on the first call and returns. Later calls start the retry thread only
     * when the network is up and no loop is running. Each step below relies on the previous one
     * having run.
     */
    fun registerToServer() {
        // With neither a user number nor an email there is no identity to register, so everything
        // is stopped, including the watchdog.
        if ((AppUserManager.userNumber == null || AppUserManager.userNumber == "") && AppUserManager.userEmail == "") {
            stop()
            return
        }
        if (isLogOn) Log.i(TAG, "RS -> Start register")
        // The watchdog calls back here every second while not connected, so returning now still
        // leads to a registration attempt.
        if (!isStarted()) {
            if (isLogOn) Log.i(TAG, "RS -> is not started, starting ...")
            start()
            return
        } else if (!canReconnect) {
            if (isLogOn) Log.i(TAG, "RS -> Register process already running")
            return
        }
        if (isLogOn) Log.i(TAG, "RS -> Start register process")
        synchronized(registrationSync) {
            // A non-null reference means a retry thread exists; the thread clears it itself when
            // its loop ends.
            if (registerThread.get() == null) {
                isRunning.set(true)
                val r = Runnable {
                    if (isLogOn) Log.i(TAG, "RS -> Start register process in While")
                    while (isRunning.get()) {
                        if (isLogOn) Log.i(TAG, "RS -> Start While loop")
                        // Without network the flag is cleared and continue re-tests the while
                        // condition, which ends the loop.
                        if (!SystemServiceManager.isNetworkConnected()) {
                            isRunning.set(false)
                            continue
                        }
                        if (isRunning.get()) {
                            if (regWaitTime == 0L || getCurrentTime() >= regWaitTime) {
                                // Marks the start of this series of attempts; tcpConnected
                                // measures the duration from it, and connected and failed reset
                                // it.
                                if (regStartTime == (0).toLong()) {
                                    regStartTime = getCurrentTime()
                                }
                                // After a successful start, later attempts reuse the session
                                // through reconnect on the next rotated port; unregister(true)
                                // clears this flag so a full start is done again.
                                if (isServerStart) {
                                    if (isLogOn) Log.i(TAG, "RS -> Reconnect")
                                    registrationSession.reconnect(getNextPort())
                                } else {
                                    if (isLogOn) Log.i(TAG, "RS -> Start connect to server")
                                    startConnectToServer()
                                }
                                regWaitTime = getCurrentTime() + 7000L
                            }
                            // Right after an attempt regWaitTime is now+7000, so the sleep is
                            // about 7002 ms. If only 1500 ms remain, or the time has passed,
                            // anything under 3000 ms is replaced by 8000 ms.
                            var sleepTime = regWaitTime - getCurrentTime() + AFTER_CAST_LOOSE_INTEGER_TIME.toLong()
                            if (sleepTime < 3 * 1000) {
                                sleepTime = RECONNECT_INTERVAL
                            }
                            NotificationCenter.postNotificationName(
                                NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED,
                                false
                            )
                            if (isLogOn) Log.i(TAG, "RS -> Sleeping $sleepTime sec")
                            // Waits on this object's monitor. notify from connected, failed,
                            // tcpConnected or unregister ends the wait early so the loop re-reads
                            // isRunning and regWaitTime.
                            synchronized(RegistrationService) { (RegistrationService as java.lang.Object).wait(sleepTime) }
                            if (isLogOn) Log.i(TAG, "RS -> Finish sleeping $sleepTime sec")
                        }
                    }
                    if (isLogOn) Log.i(TAG, "RS -> Finish while loop in registration Thread")
                    // Clearing the reference lets the next registerToServer create a new retry
                    // thread.
                    registerThread.set(null)
                }
                registerThread.set(Thread(r))
                if (isLogOn) {
                    Log.i(
                        TAG,
                        "RS -> Registration thread state is " + registerThread.get()?.state + " closing thread"
                    )
                }
                registerThread.get()?.start()
            }
        }
    }


    /**
     * Has side effects: with no network it clears isRunning and posts a disconnected status. It
     * allows a new loop only when none is running.
     */
    private val canReconnect: Boolean
        get() {
            if (!SystemServiceManager.isNetworkConnected()) {
                if (isLogOn) Log.i(TAG, "RS -> Don't have internet connection")
                isRunning.set(false)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, false)
                return false
            }
            return !isRunning.get()
        }

    /**
     * Time in ms when the background window last began; set to 0 while in the foreground.
     */
    var backgroundTime = AtomicLong(getCurrentTime())
    /**
     * Reacts only to real changes. Going to the background restarts the 90 s window. Going to the
     * foreground registers at once if not connected, without waiting for the watchdog's next tick.
     */
    var onBackground: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    if (isLogOn) Log.i(TAG, "RS -> Application went to background")
                    restartBackgroundTime()
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.BECOME_BACKGROUND, null)
                } else {
                    if (isLogOn) Log.i(TAG, "RS -> Application went to foreground")
                    backgroundTime.set(0)
                    if (!isConnected()) {
                        registerToServer()
                    }
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.BECOME_FOREGROUND, null)
                }
            }
        }

    /**
     * Example: entered the background at t=0 and checked at t=95 000 gives 95 000 > 90 000, so
     * this is true; at t=60 000 it is false.
     */
    val isTimeReachedInBackground: Boolean
        get() = ((getCurrentTime() - backgroundTime.get()) > (BACKGROUND_TASK_TIME * 1000)) && onBackground

    /**
     * True only when the native layer reports a connection, connected() has marked the session
     * registered, a packet arrived recently and the network is up. A lost native connection also
     * clears isRegistered, so later calls stay false until connected() runs again.
     */
    fun isConnected() : Boolean {
        val isInternalConnected = ProjectWrapper.isConnected() > 0
        if (!isInternalConnected) {
            isRegistered = false
        }
        // True only if a packet time exists and it is less than 120 000 ms old, for example 30 000
        // ms ago.
        val isPingTimeExpired = getLastPacketReciveTime() > 0 && (RegistrationService.getCurrentTime() - getLastPacketReciveTime()) < PING_CHECKING_TIMEOUT * 1000
        return isRegistered && isPingTimeExpired && SystemServiceManager.isNetworkConnected()
    }

    private fun getLastPacketReciveTime(): Long {
        return ProjectWrapper.getLastPacketTime()
    }

    fun restartBackgroundTime() {
        if (isLogOn) Log.i(TAG, "RS -> Restart background time")
        backgroundTime.set(RegistrationService.getCurrentTime())
    }

    /**
     * With stop=false the session is dropped but the native layer and isServerStart are kept, so a
     * later attempt uses reconnect. With stop=true everything is shut down.
     */
    private fun unregister(stop: Boolean): Boolean {
        if (isLogOn) Log.i(TAG, "RS -> unregister starting ...")
        // Clearing the reference makes the watchdog's loop condition fail, so it exits after its
        // current pass and isStarted becomes false.
        if (registerCheckThread.get() != null) {
            registerCheckThread.set(null)

            if (isLogOn) Log.i(TAG, "RS -> registrationThread destroyed")
        }
        // The session is told to unregister only while fully connected.
        if (isConnected()) {
            registrationSession.unRegister(stop)
        }
        isRegistered = false
        if (stop) {
            if (isLogOn) Log.i(TAG, "RS -> Destroyed all RegistrationService")
            isServerStart = false
            ProjectWrapper.stop()
        }
        isRunning.set(false)
        // Wakes the retry thread so it sees isRunning false and exits instead of sleeping out its
        // wait.
        synchronized(RegistrationService) { (RegistrationService as java.lang.Object).notify() }
        if (isLogOn) Log.i(TAG, "RS -> unregister finished")
        return true
    }

    /**
     * Creates the watchdog only if none exists; repeated calls are harmless and always return
     * true.
     */
    fun start(): Boolean {
        if (isLogOn) Log.i(TAG, "RS -> RegistrationService starting...")
        synchronized(registrationSync) {
            if (registerCheckThread.get() == null) {
                if (isLogOn) Log.i(TAG, "RS -> registrationThread start")
                registerCheckThread.set(RegistrationCheckThread())
                registerCheckThread.get()!!.start()
            }
        }
        if (isLogOn) Log.i(TAG, "RS -> RegistrationService started")
        return true
    }

    fun isStarted(): Boolean {
        return registerCheckThread.get() != null
    }

    fun stop(): Boolean {
        if (isLogOn) Log.i(TAG, "RS -> RegistrationService start stop ...")
        unregister(true)
        if (isLogOn) Log.i(TAG, "RS -> RegistrationService finish stop ...")
        return true
    }

    /**
     * Callback for a successful registration: it marks the session registered, ends the retry
     * loop, clears the timing state and wakes the thread so it can exit.
     */
    fun connected() {
        if (isLogOn) Log.i(TAG, "RS -> Registration connected")
        isRegistered = true

        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, true)
        isRunning.set(false)
        regStartTime = 0
        regWaitTime = 0
        synchronized(RegistrationService) { (RegistrationService as java.lang.Object).notify() }
    }

    /**
     * Callback for a failed registration. It ends the retry loop like connected does, but leaves
     * isRegistered false, so the watchdog will call registerToServer again.
     */
    fun failed() {
        if (isLogOn) Log.i(TAG, "RS -> Registration faild")
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, false)
        isRegistered = false
        isRunning.set(false)
        regStartTime = 0
        regWaitTime = 0
        synchronized(RegistrationService) { (RegistrationService as java.lang.Object).notify() }
    }

    /**
     * Called once TCP is up. It moves the next allowed attempt to now plus the wait time and wakes
     * the retry thread so that it recomputes its sleep.
     */
    fun tcpConnected() {
        if (isLogOn) Log.i(TAG, "RS -> TCP connected")
        val duration = getCurrentTime() - regStartTime
        regWaitTime = getCurrentTime() + getRegistrationWaitTime(duration)
        synchronized(RegistrationService) { (RegistrationService as java.lang.Object).notify() }
    }

    /**
     * Always returns 7000 ms; the duration is only logged.
     */
    fun getRegistrationWaitTime(duration: Long): Long {
        if (isLogOn) Log.i(TAG, "RS -> TCP connection duration = $duration")
        return 7000L
    }

    /**
     * Gathers identity, device and server settings from the configuration and storage services and
     * starts the session with them. Its result decides whether later attempts use reconnect.
     */
    fun startConnectToServer() {
        val SIP_HOST = ZangiEngine.getInstance().configurationService.getString("SIP_HOST.com.beint.zangi.core.c.b", "")
        val IDENTITY_USERNAME = ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        var IDENTITY_PASSWORD = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ZangiConfigurationEntry.DEFAULT_IDENTITY_PASSWORD)
        var PHONE_UDID = ZangiEngine.getInstance().configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        // A device id is generated only once and then stored, so every later start reuses the same
        // value.
        if (PHONE_UDID == null) {
            PHONE_UDID = UUID.randomUUID().toString()
            ZangiEngine.getInstance().configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", PHONE_UDID, true)
        }
        val screenRealWidth = ZangiEngine.getInstance().configurationService.getScreenRealWidth()
        val screenRealHeight = ZangiEngine.getInstance().configurationService.getScreenRealHeight()

        val getUrlTest = ZangiEngine.getInstance().configurationService.getString(
            "RTMP_HOST_v330.com.beint.zangi.core.c.b",
            null
        )

        // Stores the URL for UrlConfigType.SERVER under this key before it is read back below,
        // with getUrlByType(0) as the fallback default.
        val setRTMPHost = ZangiEngine.getInstance().configurationService
            .putString(
                "RTMP_HOST_v330.com.beint.zangi.core.c.b",
                ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal),
                true
            )

        val RTMP_HOST = ZangiEngine.getInstance().configurationService.getString(
            "RTMP_HOST_v330.com.beint.zangi.core.c.b",
            ProjectWrapper.getUrlByType(0)
        )

        // The configuration value, or the IS_NOTIFY_WHO_JOINS constant, only serves as the default
        // for the user's stored setting.
        val JOIN_PUSH = ZangiEngine.getInstance().storageService.getBooleanSetting(
            Constants.JOIN_PUSH, ZangiEngine.getInstance().configurationService
                .getBoolean(Constants.JOIN_PUSH, Constants.IS_NOTIFY_WHO_JOINS)
        )

        val SHOW_ONLINE_STATUS = ZangiEngine.getInstance().storageService.getBooleanSetting("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().configurationService
            .getBoolean("SHOW_ONLINE_STATUS", true))

        isServerStart = registrationSession.start(
                RTMP_HOST, getNextPort(), PHONE_UDID, SIP_HOST, IDENTITY_USERNAME, IDENTITY_PASSWORD,
                screenRealWidth, screenRealHeight, SHOW_ONLINE_STATUS, JOIN_PUSH, onBackground
        )
    }

    /**
     * In the background, a network change triggers registration only within the 90 s window; once
     * it has expired, the app stays unregistered.
     */
    fun wakeFromNetworkChange() {
        if (isLogOn) Log.i(TAG, "RS -> App wake up from network change")
        if (onBackground) {
            if (!isTimeReachedInBackground) {
                if (isLogOn) Log.i(TAG, "RS -> Register from network change")
                registerToServer()
            } else {
                if (isLogOn) Log.i(TAG, "RS -> Not register from network change, current time = " + getCurrentTime() + " , background time = " + backgroundTime)
            }
        } else {
            registerToServer()
        }
    }

    /**
     * A push restarts the background window before registering, so the watchdog gives the new
     * connection another 90 s.
     */
    fun wakeFromPush() {
        if (isLogOn) Log.i(TAG, "RS -> App wake up from push")
        restartBackgroundTime()
        registerToServer()
    }

    /**
     * Watchdog loop that runs while registerCheckThread still points at this instance. Each second
     * it reports the disconnected status, retries registration, or ends the background session
     * when the window expires.
     */
    class RegistrationCheckThread: Thread() {
        override fun run() {
            super.run()
            while (registerCheckThread.get() === this) {
                if (!isConnected()) {
                    if (isLogOn) {
                        com.zalrebex.project.core.utils.Log.i(TAG, "RS -> isConnected -> " + isConnected())
                        com.zalrebex.project.core.utils.Log.i(TAG, "RS -> isOnBackground -> " + onBackground)
                    }
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, false)
                }
                if (onBackground) {
                    // The background window has expired; the branch below either extends it or
                    // releases the connection.
                    if (getCurrentTime() - backgroundTime.get() > (BACKGROUND_TASK_TIME * 1000)) {
                        // An active call keeps the connection alive by restarting the window
                        // instead of unregistering.
                        if (AVSession.getSize() > 0) {
                            if (isLogOn) com.zalrebex.project.core.utils.Log.i(TAG, "RS -> has call")
                            restartBackgroundTime()
                        } else {
                            if (isLogOn) com.zalrebex.project.core.utils.Log.i(TAG, "RS -> BackgroundTask finish")
                            // Also clears registerCheckThread, so this loop ends after this pass
                            // and BACKGROUND_TASK_FINISH is posted once.
                            unregister(false)

                            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.BACKGROUND_TASK_FINISH, null)
                        }
                    } else {
                        if (!isConnected()) {
                            if (isLogOn) com.zalrebex.project.core.utils.Log.i(TAG, "RS -> Trying to register in background")
                            registerToServer()
                        }
                    }
                } else {
                    if (!isConnected()) {
                        if (isLogOn) com.zalrebex.project.core.utils.Log.i(TAG, "RS -> Trying to register")
                        registerToServer()
                    }
                }
                // One-second polling period; any other running thread calls such as isConnected
                // also stay at this rate.
                Thread.sleep(1000)
            }
            if (isLogOn) com.zalrebex.project.core.utils.Log.i(TAG, "RS -> Registration thread finish his work")
        }
    }
}
