/*
 * Turns connectivity broadcasts into app-level network events. start records the current network
 * type and IPv4 address, then registers a receiver; each broadcast starts a thread that calls
 * handleTimer. handleTimer restarts a 1500 ms timer, so a burst of broadcasts yields one
 * handleNetworkEvent, for the last one. handleNetworkEvent compares the active type and local IP
 * with the stored ones, posts connected or failed notifications and signalling events, and reports
 * the type to ProjectWrapper. stop cancels the pending timer under the same monitor and
 * unregisters the receiver.
 */
package com.zalrebex.project.core.services.impl

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.IZangiNetworkService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NetUtils
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.core.wrapper.ProjectWrapper

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.HashMap
import java.util.TimerTask

@SuppressLint("StaticFieldLeak")
object ZangiNetworkService : BaseService(), IZangiNetworkService {
    private var mNetworkWatcher: BroadcastReceiver? = null
    private var networkChangeTimerTask: TimerTask? = null
    private var isRegisteredBroadcast = false
    private var networkChangeTimer: ZangiTimer? = null
    private var mStarted = false
    internal val TAG = ZangiNetworkService::class.java.canonicalName
    /**
     * -1 means no connected network is known; it is reset to -1 when connectivity is lost.
     */
    private var lastNetworkType = -1
    /**
     * Last local IPv4 address seen. It is null before the first reading and after a disconnect,
     * and handleNetworkEvent uses that to decide whether a reconnect is announced.
     */
    private var lastIpAddress: String? = null
    /**
     * Locked by handleTimer and stop around mStarted and the two timer fields.
     */
    private val monitor = Any()
    /**
     * Milliseconds of quiet that must follow a broadcast before it is handled.
     */
    private var NETWORK_CHANGE_WAIT_TIMEOUT: Long = 1500

    private fun getNetworkChangeTimerTask(
        context: Context,
        intent: Intent
    ): TimerTask {
       return object : TimerTask() {
            override fun run() {
                Log.i(TAG, "getNetworkChangeTimerTask() run()")
                handleNetworkEvent(context, intent)
            }
        }
    }

    /**
     * Runs on the timer thread after the quiet period. A change of network type, or of IP on the
     * same type, is announced through NotificationCenter and the signalling manager. It is not
     * announced when no IP was stored and the "continue" setting is true, or while
     * RegistrationService.isTimeReachedInBackground is set. The new IP is stored in every case.
     */
    internal fun handleNetworkEvent(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(
            TAG,
            ("NetworkService::BroadcastReceiver(" + action + ")")
        )
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val zangiEngine = ZangiEngine.getInstance()
        val continueWorking =
            zangiEngine.configurationService.getBoolean("continue", false)
        val netInfo = connectivityManager.activeNetworkInfo
        if (netInfo != null && netInfo.isAvailable && netInfo.isConnected) {
            Log.i(TAG, netInfo.toString())
            // The type changed, for example from -1 after a disconnect. If no IP can be read yet,
            // lastNetworkType is still updated, so a later event with the same type falls into the
            // IP check below.
            if (lastNetworkType != netInfo.type) {
                Log.i(
                    TAG,
                    ("RECONNECT " + "network type changed " + lastNetworkType + ", " + " lastNetworkType = " + netInfo.type)
                )
                lastNetworkType = netInfo.type
                val newIpAddress = getLocalIP(false)
                if (newIpAddress != null) {
                    // For example, after a disconnect lastIpAddress is null: with "continue" true
                    // the reconnect is not announced, and with it false it is.
                    if ((lastIpAddress != null || !continueWorking) && !RegistrationService.isTimeReachedInBackground
                    ) {
                        NotificationCenter
                            .postNotificationName(NotificationType.INTERNET_CONECTED, intent)
                        val zangiEngine1 = ZangiEngine.getInstance()
                        val signalingService =
                            zangiEngine1.signallingService
                        signalingService.signalingManager
                            ?.actionNetworkChangeEventArgs(
                                com.zalrebex.project.core.events.ZangiNetworkChangeEventArgs(
                                    com.zalrebex.project.core.events.ZangiNetworkChangeTypes.INTERNET_CONECTED
                                )
                            )
                    }
                    lastIpAddress = newIpAddress
                }
            } else {
                val localIP = getLocalIP(false)
                if (localIP != null) {
                    // Same type, but the address differs from the stored one, or none is stored;
                    // this counts as a reconnect.
                    if ((lastIpAddress == null || lastIpAddress != localIP)
                    ) {
                        val s = String.format(
                            "RECONNECT " + "ip changed %s->%s type=%d",
                            ("lastIpAddress = " + lastIpAddress),
                            localIP,
                            netInfo.type
                        )
                        Log.i(TAG, s)
                        if ((lastIpAddress != null
                                    || !continueWorking)
                            && !RegistrationService.isTimeReachedInBackground
                        ) {
                            NotificationCenter
                                .postNotificationName(NotificationType.INTERNET_CONECTED, intent)
                            val zangiEngine1 = ZangiEngine.getInstance()
                            val signalingService =
                                zangiEngine1.signallingService
                            signalingService.signalingManager
                                ?.actionNetworkChangeEventArgs(
                                    com.zalrebex.project.core.events.ZangiNetworkChangeEventArgs(
                                    com.zalrebex.project.core.events.ZangiNetworkChangeTypes.INTERNET_CONECTED
                                    )
                                )
                        }

                        lastIpAddress = localIP
                    }
                }
            }
            // Reported for every connected event, whether or not anything changed.
            ProjectWrapper.onNetChange(NetUtils.getNetworkType().value)
        } else {
            Log.i(TAG, "NONE")
            // Clearing both makes the next connected event look like a type change.
            lastIpAddress = null
            lastNetworkType = -1
            // While RegistrationService.isTimeReachedInBackground is set, the loss is recorded but
            // not reported or announced.
            if (!RegistrationService.isTimeReachedInBackground) {
                ProjectWrapper.onNetChange(NetUtils.getNetworkType().value)
                NotificationCenter
                    .postNotificationName(NotificationType.INTERNET_CONECTION_FAILED, intent)
                val zangiEngine1 = ZangiEngine.getInstance()
                val signalingService =
                    zangiEngine1.signallingService
                signalingService.signalingManager
                    ?.actionNetworkChangeEventArgs(
                        com.zalrebex.project.core.events.ZangiNetworkChangeEventArgs(
                            com.zalrebex.project.core.events.ZangiNetworkChangeTypes.INTERNET_CONECTION_FAILED
                        )
                    )
            }
        }
    }

    /**
     * Debounces broadcasts: each call cancels the pending timer and task and schedules a fresh
     * task with this intent. Only an intent followed by 1500 ms of quiet reaches
     * handleNetworkEvent. Does nothing once stop has cleared mStarted.
     */
    internal fun handleTimer(context: Context, intent: Intent) {
        synchronized(monitor) {
            if (!mStarted) {
                return
            }
            val timer = networkChangeTimer
            if (timer != null) {
                timer.cancel()
                timer.purge()
                networkChangeTimer = null
                if (networkChangeTimerTask != null) {
                    networkChangeTimerTask!!.cancel()
                    networkChangeTimerTask = null
                }
            }
            networkChangeTimer =
                ZangiTimer("Network change timer")
            networkChangeTimerTask = getNetworkChangeTimerTask(context, intent)
            networkChangeTimer!!.schedule(
                networkChangeTimerTask,
                NETWORK_CHANGE_WAIT_TIMEOUT
            )
        }
    }

    /**
     * Gives the type from the last handled event, not a fresh query; -1 when offline or when start
     * saw no network.
     */
    override val activeNetworkType: Int
        get() {
            return lastNetworkType
        }

    /**
     * Reads and caches the address when none is stored. This also changes how the next reconnect
     * in handleNetworkEvent is treated.
     */
    override fun getLastIpAddress(): String? {
        if (lastIpAddress == null) {
            lastIpAddress = getLocalIP(false)
        }
        return lastIpAddress
    }

    override fun getLocalIP(getIPv6: Boolean): String? {
        val ip: MutableMap<String, InetAddress> = HashMap()
        try {
            val nis = NetworkInterface.getNetworkInterfaces()
            while (nis.hasMoreElements()) {
                val ni = nis.nextElement()
                if (!ni.isUp) continue
                val ias = ni.inetAddresses
                while (ias.hasMoreElements()) {
                    val ia = ias.nextElement()
                    Log.d(TAG, ia.hostAddress)
                    if (ia is Inet4Address && !getIPv6 || ia is Inet6Address && getIPv6) {
                        ip[ni.name] = ia
                    }
                }
            }
            if (ip.size > 0) {
                for ((key, address) in ip) {
                    if (!address.isLoopbackAddress && (!getIPv6 || !(address as Inet6Address).isLinkLocalAddress)) {
                        return address.getHostAddress()
                    }
                }
                val address = ip.values.iterator().next()
                return address.getHostAddress()
            }
        } catch (e: Exception) {
            Log.e(TAG,e.toString())
        }
        return null
    }

    override val isOnline: Boolean
        get() = SystemServiceManager.isNetworkConnected()

    /**
     * Registers the receiver only on the first start after a stop; a repeated start just sets
     * mStarted. Seeding the type and IP from the current network keeps the first broadcast from
     * looking like a change.
     */
    override fun start(): Boolean {
        Log.d(TAG, "Starting...")
        mStarted = true
        if (mNetworkWatcher == null) {
            val networkInfo = SystemServiceManager.connectivityManager?.activeNetworkInfo
            if (networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected) {
                lastNetworkType = networkInfo.type
                lastIpAddress = getLocalIP(false)
            }
            val filter = IntentFilter()
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            mNetworkWatcher = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // handleTimer may block on monitor, so it runs off the receiver's thread.
                    object : Thread() {
                        override fun run() {
                            handleTimer(context, intent)
                        }
                    }.start()
                }
            }
            context.registerReceiver(mNetworkWatcher, filter)
            isRegisteredBroadcast = true
        }
        return true
    }

    /**
     * Returns false when not started. Clearing mStarted inside the monitor means a handleTimer
     * call already waiting for the lock schedules nothing afterwards.
     */
    override fun stop(): Boolean {
        Log.d(TAG, "Stopping...")
        if (!mStarted) {
            Log.w(TAG, "Not started...")
            return false
        }
        synchronized(monitor) {
            mStarted = false
            if (networkChangeTimer != null) {
                networkChangeTimer!!.cancel()
                networkChangeTimer!!.purge()
                networkChangeTimer = null
            }
            if (networkChangeTimerTask != null) {
                networkChangeTimerTask!!.cancel()
                networkChangeTimerTask = null
            }
        }
        // mNetworkWatcher is cleared even when unregistering is skipped, so the next start
        // registers a new receiver.
        if (mNetworkWatcher != null) {
            val mainContext = MainApplication.getMainContext()
            if (mainContext != null && isRegisteredBroadcast) {
                mainContext.unregisterReceiver(mNetworkWatcher)
                isRegisteredBroadcast = false
            }
            mNetworkWatcher = null
        }
        mStarted = false
        return true
    }
}
