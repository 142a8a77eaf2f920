/*
 * Connects the native RTMP signaling layer to the app. The singleton starts and stops
 * registration, keeps a timed connection-check window, and forwards background mode to the server.
 * It also relays registration and invite events to the attached signalingManager. Its nested
 * callback is installed on ProjectWrapper when the object is first initialized, and it receives
 * each RtmpEvent while holding AVSession.signallingMonitor. It dispatches by event type to
 * handlers that look up the AVSession by call id, update session state and recents, and broadcast
 * invite events. signalingManager must be set before events arrive, because both broadcast helpers
 * throw when it is null.
 */
package com.zalrebex.project.core.services.impl

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.FileTransferManager
import com.zalrebex.project.core.RtmpEvent
import com.zalrebex.project.core.Signaling.SignalingSettingModel
import com.zalrebex.project.core.SignalingEventType
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.events.InviteEventArgs
import com.zalrebex.project.core.events.InviteEventTypes
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.ContactsManagerChanges
import com.zalrebex.project.core.managers.ISignalingManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.managers.RequestServiceNativeController
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.services.ISignalingService
import com.zalrebex.project.core.services.IZangiRecentService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.signal.SignallingSession
import com.zalrebex.project.core.signal.ZangiInviteSession
import com.zalrebex.project.core.utils.CallIdStacks
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NetUtils
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPredicate
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.core.wrapper.CallSession
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.core.wrapper.RtmpCallback
import com.zalrebex.project.core.wrapper.RtmpMediaType
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The object keeps an Android Handler in a field, which lint reports as a static-context leak;
 * this annotation turns off that check for the whole object.
 */
@SuppressLint("StaticFieldLeak")
object SignalingService : BaseService(), ISignalingService {

    /**
     * Length of the first check window in milliseconds (7000), counted from lastCheckTimeMillis;
     * the second window adds SECOND_CHECK_PHASE (5000) on top of the remaining first-phase time.
     */
    private const val FIRST_CHECK_PHASE: Long = 7 * 1000
    private const val SECOND_CHECK_PHASE: Long = 5 * 1000

    /**
     * Bound to the main looper by createHandler, created in start and dropped in stop; a message
     * with what == 1 reports login in progress, and any other value reports a lost connection.
     */
    private var mHandler: Handler? = null

    /**
     * Internal rather than private so the nested callback class can log under the same tag.
     */
    internal val TAG = SignalingService::class.java.simpleName

    /**
     * Guards only the terminate-record-broadcast block in onCloseCall; it is separate from
     * AVSession.signallingMonitor, which OnRtmpEvent already holds around every dispatch.
     */
    private val sessionLock = Any()

    /**
     * Receives every registration and invite event produced here; when it is null,
     * broadcastInviteEvent and broadcastRegistrationEvent throw NullPointerException instead of
     * dropping the event.
     */
    override var signalingManager: ISignalingManager? = null

    /**
     * mStarting, mStopping and mStarted are tested and set inside the signallingMonitor block of
     * start and stop, but they are cleared again after the lock is released.
     */
    private var mStarting: Boolean = false

    private var mStopping: Boolean = false

    private var mStarted: Boolean = false

    /**
     * Start of the current check window; start() resets it, and updateLastCheckTimeMillis resets
     * it only while unregistered.
     */
    private var lastCheckTimeMillis = System.currentTimeMillis()

    /**
     * Returns the fixed window length; the time actually left in the window comes from
     * firstCheckPhaseActualDuration.
     */
    override val firstCheckPhaseDuration: Long get() {
        return FIRST_CHECK_PHASE
    }

    /**
     * Runs once, when the object is first touched, so native events reach OnRtmpEvent only after
     * some code has accessed SignalingService.
     */
    init {
        ProjectWrapper.setRtmpCallBack(MySignallingCallback(this@SignalingService))
    }

    /**
     * A null recent is ignored; the recent-list notification and the badge broadcast are sent only
     * when addRecent reports that it stored the entry.
     */
    private fun addCallToHistory(zRecent: ZangiRecent?, callId: String?) {
        if (zRecent != null) {
            if (ZangiEngine.getInstance().recentService.addRecent(zRecent, true, callId)) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_RECENT_LIST, null)
                MainApplication.mainContext.sendBroadcast(Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge"))
            }
        }
    }

    /**
     * Passes 0 as the second argument; a missing manager raises NullPointerException, which
     * propagates out of the event handler that called this.
     */
    private fun broadcastInviteEvent(args: InviteEventArgs?) {
        if (signalingManager != null) {
            signalingManager!!.actionInviteEvent(args, 0)
        } else {
            throw NullPointerException()
        }
    }

    /**
     * Internal so MySignallingCallback can report registration results through the same
     * null-checked path.
     */
    internal fun broadcastRegistrationEvent(args: RegistrationEventArgs) {
        if (signalingManager != null) {
            signalingManager!!.actionRegistrationEvent(args)
        } else {
            throw NullPointerException()
        }
    }

    /**
     * Because the handler is built on the main looper, handleMessage runs on the main thread
     * whichever thread posts the message.
     */
    private fun createHandler() {
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 1) {
                    broadcastRegistrationEvent(RegistrationEventArgs(RegistrationEventTypes.REGISTRATION_INPROGRESS, 1.toShort(), "Trying to login"))
                } else {
                    broadcastRegistrationEvent(RegistrationEventArgs(RegistrationEventTypes.CONNECTION_NOK, 1.toShort(), "Connection lost"))
                }
            }
        }
    }

    /**
     * Milliseconds left in the first window, clamped to 1 when outside 1..7000; for example,
     * started 3000 ms ago gives 4000, started 8000 ms ago gives -1000 and so 1, and a clock moved
     * back so that 9000 remains also gives 1.
     */
    override val firstCheckPhaseActualDuration: Long get() {
        val actualDuration = lastCheckTimeMillis + FIRST_CHECK_PHASE - Date().time
        Log.i(TAG, "CHECK_PHASE actualDuration = $actualDuration")
        return if (1 > actualDuration || FIRST_CHECK_PHASE < actualDuration) 1L else actualDuration
    }

    override val secondCheckPhaseDuration: Long get() {
        return SECOND_CHECK_PHASE
    }

    override val secondCheckPhaseActualDuration: Long get() {
        // Always the clamped first-phase remainder plus 5000, so the result lies between 5001 and
        // 12000 ms.
        return firstCheckPhaseActualDuration + SECOND_CHECK_PHASE
    }

    override val isFirstCheckPhaseActual: Boolean get() {
        // True while fewer than 7000 ms have passed since lastCheckTimeMillis; Date().time and
        // System.currentTimeMillis read the same wall clock, so the two values compare directly.
        return Date().time - lastCheckTimeMillis < FIRST_CHECK_PHASE
    }

    override val isSecondCheckPhaseActual: Boolean get() {
        // Returns true without checking any time, unlike the first-phase check.
        return true
    }

    override val isOnline: Boolean get() {
        return networkService.isOnline
    }

    override val isRegistered: Boolean get() {
        return RegistrationService.isConnected()
    }

    /**
     * Only asks RegistrationService to wake up; no registration event is broadcast from here.
     */
    override fun networkChange() {
        Log.i(TAG, "networkChange()")
        RegistrationService.wakeFromNetworkChange()
    }

    /**
     * Sends whatever background flag RegistrationService currently holds, so it must be called
     * after onBackground has been updated.
     */
    override fun sendBkgModeToServer() {
        sendBkgModeToServer(RegistrationService.onBackground)
    }

    override fun setBackgroundMode(isBackgroundMode: Boolean) {
        if (!isBackgroundMode) {
            ContactsManagerChanges.needCheckContactChanged
            // On a return to the foreground, contacts are reloaded before the background flag is
            // cleared.
            ContactsManager.loadOrInportContacts()
        }

        // The flag is stored before the asynchronous notification is posted, so observers that
        // read RegistrationService.onBackground see the new value.
        RegistrationService.onBackground = isBackgroundMode
        NotificationCenter.postNotificationNameAsync(
            NotificationCenter.NotificationType.BACKGROUND_MODE_CHANGED,
            isBackgroundMode
        )
        if (!isBackgroundMode) CryptManager.ressetIsStoragePermission()
    }

    /**
     * Idempotent: a second call while starting or started returns true at once without doing
     * anything, and every path returns true.
     */
    override fun start(): Boolean {
        Log.i(TAG, "start()")
        // The lock covers only the check-and-set, so a caller that arrives during a start in
        // progress returns true before RegistrationService.start has run.
        synchronized(AVSession.signallingMonitor) {
            if (mStarted || mStarting) {
                return true
            }
            mStarting = true
        }

        Log.i(TAG, "starting...")
        // Listeners hear that login is in progress before RegistrationService starts, so any
        // result event that follows arrives after this one.
        broadcastRegistrationEvent(RegistrationEventArgs(RegistrationEventTypes.REGISTRATION_INPROGRESS, 1.toShort(), "Trying to login"))

        // Restarts the check window so the 7000 ms first phase is measured from this start.
        lastCheckTimeMillis = System.currentTimeMillis()
        Log.i(TAG, "CHECK_PHASE start() lastCheckTimeMillis = $lastCheckTimeMillis")

        if (mHandler == null) {
            createHandler()
        }
        if (mHandler == null) {
            Looper.prepare()
            createHandler()
            Looper.loop()
        }

        // Registration starts only after the handler exists, and the flags change only after
        // registration has started.
        RegistrationService.start()
        mStarting = false
        mStarted = true
        return true
    }

    /**
     * Mirrors start: it does nothing and returns true if not started or already stopping.
     */
    override fun stop(): Boolean {
        Log.i(TAG, "stop()")
        synchronized(AVSession.signallingMonitor) {
            if (!mStarted || mStopping) {
                return true
            }
            mStopping = true
        }

        Log.d(TAG, "stopping...")
        RegistrationService.stop()
        // Pending handler messages are removed so no stale login or connection-lost event fires
        // after the stop; clearing the field makes the next start build a fresh handler.
        if (mHandler != null) mHandler!!.removeCallbacksAndMessages(null)
        mHandler = null

        mStopping = false
        mStarted = false
        return true
    }

    /**
     * The window restarts only when the client is not registered and the call is not due to a
     * background change; for example, unregistered with false resets it, while registered or true
     * leaves it unchanged.
     */
    override fun updateLastCheckTimeMillis(isBackgroundChanges: Boolean) {
        if (!isRegistered && !isBackgroundChanges) {
            lastCheckTimeMillis = System.currentTimeMillis()
            Log.i(TAG, "CHECK_PHASE setBackgroundMode lastCheckTimeMillis = $lastCheckTimeMillis")
        }
    }

    /**
     * Delegates directly; registration results come back later through OnRtmpEvent.
     */
    override fun wakeFromPush() {
        Log.i(TAG, "wakeFromPush()")
        RegistrationService.wakeFromPush()
    }

    /**
     * Runs on mainExecutor so the caller never waits on the native layer; connectivity is tested
     * when the task runs, and if not connected the mode is dropped, not queued; the
     * registration-success handler sends it again.
     */
    override fun sendBkgModeToServer(bkMode: Boolean) {
        MainApplication.mainExecutor.submit(Runnable {
            if (ProjectWrapper.isConnected() > 0) {
                Log.i(TAG, "!!!!!SET APP STATE $bkMode")
                ProjectWrapper.setAppState(bkMode)
            }
        })
    }

    /**
     * Receives native signaling events and turns them into session changes, recents and invite
     * broadcasts through the outer service.
     */
    class MySignallingCallback(private val mSignallingService: SignalingService) : RtmpCallback {
        private var mRecentService: IZangiRecentService? = null
        private val executor = ThreadPoolExecutor(
                4,
                java.lang.Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1), 500,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(),
                ThreadFactory { r ->
                    val thread = Thread(r)
                    thread.priority = Thread.MAX_PRIORITY
                    thread
                })

        /**
         * Returns -1 only when the event type is null and 0 otherwise, including the early exits
         * in the missed-call branch.
         */
        override fun OnRtmpEvent(event: RtmpEvent): Int {
            val eventType = event.eventType
            if (eventType == null) {
                Log.e(TAG, "ERROR: Received unsopported Event type")
                Log.e(TAG, "ERROR: Received unsopported Event type")
                Log.e(TAG, "ERROR: Received unsopported Event type")
                return -1
            }

            var avatarHash = event.avatarHash
            var firstName = event.firstName
            var lastName = event.lastName
            // A missing call id becomes an empty string, so every handler receives a non-null
            // String id.
            val sessionId = event.callId ?: ""
            val isVoip = event.isbData()
            var callNumber = event.callNumber
            var displayName = event.displayName
            val callTime = event.callTime

            // When the display name just repeats the number, it is blanked; for example,
            // callNumber "100" with displayName "100" leaves displayName "".
            if (callNumber != null && displayName != null && callNumber == displayName) {
                displayName = ""
            }

            // Every event is handled inside this monitor, so events are processed one at a time
            // and never overlap the flag checks in start and stop.
            synchronized(AVSession.signallingMonitor) {

                val logEvent = String.format("!!!!! OnRtmpEvent (%s,%s, %s)", "Register", sessionId, eventType)
                Log.i(TAG, logEvent)
                Log.i(TAG, "PING-PONG OnRtmpEvent sessionId= $sessionId")

                when (eventType) {

                    SignalingEventType.status_event_tcpconnected -> {
                        Log.i(TAG, "TCP CONNECTED!!!")
                        RegistrationService.tcpConnected()
                    }

                    // On a TCP drop, re-registration is requested here only while at least one
                    // AVSession exists.
                    SignalingEventType.status_event_tcpdisconnected -> {
                        Log.i(TAG, "TCP DISCONNECTED!!!")

                        if (AVSession.getSize() > 0) {
                            RegistrationService.registerToServer()
                        }
                    }

                    // Each close-type event maps to one InviteEventTypes value; only some of them
                    // pass event.isLocal, and the rest close as non-local.
                    SignalingEventType.status_event_noaudio -> onCloseCall(sessionId, InviteEventTypes.NO_AUDIO)
                    SignalingEventType.status_close_answering -> onCloseCall(sessionId, InviteEventTypes.CLOSE_ANSWERING)
                    SignalingEventType.status_close_call_result -> {
                        onCloseCall(sessionId, InviteEventTypes.CLOSE_CALL_RESULT)
                    }
                    // The live session for this id is closed without UI, tagged with doubleCallid
                    // and re-keyed to event.incomingCallId; onIncomingCall later treats a session
                    // with doubleCallid as one to accept directly.
                    SignalingEventType.call_event_type_busy_here_2 -> {
                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_BUSY_HERE_2 sessionId = $sessionId")
                        val session = AVSession.getSession<AVSession>(sessionId)
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            Log.i(TAG, "onIncoming -> PING-PONG RTMP_CALL_EVENT_TYPE_BUSY_HERE_2 sessionId = $sessionId")
                            session.closeCallWoUi()
                            session.doubleCallid = event.incomingCallId
                            AVSession.replaceSession(sessionId, event.incomingCallId)

                            AVSession.callId = event.incomingCallId
                            // The replaced id is kept as secondCallId until the next onCloseCall
                            // clears it.
                            AVSession.secondCallId = sessionId
                            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.REPLACE_CALL_ID, event.incomingCallId)
                        }
                    }

                    // Decline and busy both report BUSY to listeners.
                    SignalingEventType.call_event_type_decline,
                    SignalingEventType.call_event_type_busy_here -> onCloseCall(sessionId, InviteEventTypes.BUSY, event.isLocal)

                    SignalingEventType.call_event_type_request_terminated -> onCloseCall(sessionId, InviteEventTypes.REQUEST_TIME_OUT)

                    SignalingEventType.call_event_type_not_found -> onCloseCall(sessionId, InviteEventTypes.NOT_FOUND)

                    SignalingEventType.call_event_type_temporarily_unavailable,
                    SignalingEventType.call_event_type_not_acceptable_here -> onCloseCall(sessionId, InviteEventTypes.UNAVAILABLE)

                    // Closed, no-such-call and cancel events all end the call as TERMINATED.
                    SignalingEventType.call_event_type_closed,
                    SignalingEventType.call_event_type_nosuchcall,
                    SignalingEventType.call_event_type_canceled -> onCloseCall(sessionId, InviteEventTypes.TERMINATED, event.isLocal)

                    SignalingEventType.call_event_type_incompleteaddress -> onCloseCall(sessionId, InviteEventTypes.INCOMPLETEADDRESS, event.isLocal)

                    SignalingEventType.call_event_type_notenoughcredit -> onCloseCall(sessionId, InviteEventTypes.NOCREDIT, event.isLocal)

                    SignalingEventType.call_event_type_faild -> onCloseCall(sessionId, InviteEventTypes.FAILED)

                    // The event's isbData flag is handed to videoState as text, and videoState
                    // picks the remote-video action from that text.
                    SignalingEventType.status_event_video_on -> {
                        Log.i(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ $eventType")
                        videoState(sessionId, isVoip.toString())
                    }

                    SignalingEventType.call_event_type_accepted -> onAccept(sessionId)


                    // Time deltas and RegistrationService.connected run first, so later steps see
                    // the connection as up.
                    SignalingEventType.reg_event_type_registration_success -> {
                        Log.i(TAG, "KY -> registrationSucess")
                        ZangiEngine.calculateClientServerTimeDelta(event.registerTime)
                        ZangiEngine.calculateClientNetworkTimeDelta()
                        RegistrationService.connected()
                        // Resends the background mode, since earlier sends are dropped while the
                        // connection is down.
                        mSignallingService.sendBkgModeToServer()
                        // The full post-login setup (keys, rooms, profile, contacts, file
                        // transfers) runs only when isXmppConnect is 0.
                        if (event.isXmppConnect == 0) {
                            CryptManager.addKeysToServer()
                            RoomManager.connected()
                            ZangiEngine.getInstance().zangiProfileService.checkProfileFromServer()
                            RequestServiceNativeController.register()
                            ZangiEngine.getInstance().contactsManager.loadOrInportContacts()
                            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.REGISTRATION_SUCCESS, null)
                            FileTransferManager.connectionChanged()
                        }
                        // Reports the current network type to the native layer after every
                        // successful registration.
                        val networkType = NetUtils.getNetworkType()
                        ProjectWrapper.onNetChange(networkType.value)
                        //update premium manager
                        if (!event.settings.isNullOrEmpty()) {
                            // Premium is set only when settings are present, and it is true only
                            // for the exact string "1"; for example, "0" or a missing field sets
                            // false.
                            val signalingSettingModel = com.google.gson.Gson().fromJson(event.settings, SignalingSettingModel::class.java)
                            PremiumManager.isPremium = signalingSettingModel.premium == "1"
                        }


                        // REGISTRATION_OK is broadcast only for the isXmppConnect == 1 case with a
                        // non-empty messageType, so a registration with isXmppConnect 0 produces
                        // no REGISTRATION_OK here.
                        if (!ZangiStringUtils.isNullOrEmpty(event.messageType) && event.isXmppConnect == 1) {
                            mSignallingService.broadcastRegistrationEvent(RegistrationEventArgs(RegistrationEventTypes.REGISTRATION_OK, 1.toShort(), event.messageType))
                        }
                    }

                    // RegistrationService.failed runs for every failure; only a message containing
                    // "401 Unauthorized", in any letter case, also broadcasts REGISTRATION_NOK and
                    // deletes local keys.
                    SignalingEventType.reg_event_type_registration_failure -> {
                        val messageType = event.messageType

                        if (messageType != null) {
                            if (messageType.lowercase().contains("401 Unauthorized".lowercase())) {
                                mSignallingService.broadcastRegistrationEvent(RegistrationEventArgs(RegistrationEventTypes.REGISTRATION_NOK, 1.toShort(), event.messageType))
                                CryptManager.deleteMyKeys()
                            }
                        }

                        RegistrationService.failed()
                    }

                    SignalingEventType.reg_event_type_unregistration_success -> mSignallingService.broadcastRegistrationEvent(RegistrationEventArgs(RegistrationEventTypes.UNREGISTRATION_OK, 1.toShort(), "Register"))

                    // The session is found by predicate rather than by id: the first one that is
                    // active and held on neither side supplies the media type, while the event's
                    // own id is what gets broadcast.
                    SignalingEventType.call_event_type_outgoing_call -> {
                        if (event.syncNumber != null) {
                            ZangiEngine.getInstance().storageService.updateNumberSync(event.syncNumber, "")
                        }
                        val session = AVSession.getSession(object : ZangiPredicate<AVSession> {
                            override fun apply(session: AVSession?): Boolean {
                                return session != null
                                        && session.isActive
                                        && !session.isLocalHeld
                                        && !session.isRemoteHeld
                            }
                        })
                        if (session != null) {
                            mSignallingService.broadcastInviteEvent(InviteEventArgs(sessionId, InviteEventTypes.OUTGOING, session.mediaType, "Register"))
                        }
                    }

                    // RESULT_CALL is broadcast only for a live, non-terminated session with this
                    // id.
                    SignalingEventType.call_event_result_call -> {
                        Log.i(TAG, "PING-PONG OnRtmpEvent RTMP_EVENT_RESULT_CALL sessionId=$sessionId")
                        val session = AVSession.getSession<AVSession>(sessionId)
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            mSignallingService.broadcastInviteEvent(InviteEventArgs(sessionId, InviteEventTypes.RESULT_CALL, session.mediaType, "Register"))
                        }
                    }

                    // Audio is recorded on the session first; AUDIO is broadcast only once the
                    // accept event has arrived, and before that the busy and ringback tones are
                    // stopped for outgoing VoIP calls only.
                    SignalingEventType.status_event_audio -> {
                        val session = AVSession.getSession<AVSession>(sessionId)
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            Log.i(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_AUDIO sessionId=$sessionId")
                            session.isAudioEventReceived = true
                            if (session.isAcceptEventReceived) {
                                if (!session.isIncoming) {
                                    onAccept(sessionId)
                                }
                                mSignallingService.broadcastInviteEvent(InviteEventArgs(sessionId, InviteEventTypes.AUDIO, session.mediaType, "Register"))
                            } else {
                                if (session.isVoipCall && session.isOutgoing) {
                                    ZangiEngine.getInstance().zangiMediaRoutingService.stopBusyTone()
                                    ZangiEngine.getInstance().soundService.stopRingBackTone()

                                }
                            }
                        }
                    }

                    // The raw messageType is stored as call info before the INFO broadcast, so
                    // listeners can read it from the session.
                    SignalingEventType.call_event_type_status -> {
                        Log.i(TAG, "PING-PONG OnRtmpEvent INFO sessionId=$sessionId")
                        val session = AVSession.getSession<AVSession>(sessionId)
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            Log.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session$session")
                            Log.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session Id" + session.id)
                            session.setCallInfo(event.messageType)
                            Log.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS INFO" + event.messageType)
                            mSignallingService.broadcastInviteEvent(InviteEventArgs(sessionId, InviteEventTypes.INFO, session.mediaType, "Register"))
                        }
                    }

                    // An event carrying neither a number nor a display name is ignored with a
                    // return of 0.
                    SignalingEventType.call_event_type_missedcall -> {
                        Log.i(TAG, "PING-PONG OnRtmpEvent MISSEDCALL sessionId=$sessionId")
                        if (callNumber == null && displayName == null) {
                            return 0
                        }

                        // A missed recent is created only when no session with this id exists,
                        // because a live session is recorded when it closes.
                        val missedSession = AVSession.getSession<AVSession>(sessionId)
                        if (missedSession == null) {
                            generateMissedRecent(sessionId, callNumber, displayName, callTime, event.isVoip)
                        } else {
                            Log.i(TAG, "PING-PONG OnRtmpEvent MISCALL: ERROR active session already exist with sessionId=$sessionId")
                        }
                        // The profile is refreshed only when at least one of avatar hash, first
                        // name or last name is present.
                        if (avatarHash == null && firstName == null && lastName == null) {
                            return 0
                        }

                        if (callNumber == null) {
                            throw NullPointerException()
                        } else if (callNumber.startsWith("+")) {
                            // Only a leading "+" is removed before the profile update; for
                            // example, "+15550100" becomes "15550100".
                            callNumber = callNumber.substring(1, callNumber.length)
                        }
                        ZangiEngine.getInstance().zangiProfileService.updateProfileFromSync(firstName, lastName, avatarHash, callNumber)
                    }

                    // An incoming event must carry a number; onIncomingCall receives it as a
                    // non-null contact.
                    SignalingEventType.call_event_type_incoming -> {
                        Log.i(TAG, "PING-PONG OnRtmpEvent INCOMING sessionId = $sessionId")
                        if (callNumber == null) {
                            throw NullPointerException()
                        } else {
                            onIncomingCall(event, callNumber, sessionId, displayName, "Register", firstName, lastName, avatarHash)
                        }
                    }

                    // For VoIP sessions, media is initialized and the state moves to IN_CALL
                    // before RINGING is broadcast; other live sessions only get the RINGING
                    // broadcast.
                    SignalingEventType.call_event_type_ringing_wm -> {
                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM sessionId = $sessionId")
                        val session = AVSession.getSession<AVSession>(sessionId)
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM broadcastInviteEvent sessionId = $sessionId")
                            if (session.isVoipCall) {
                                session.initMedia()
                                session.state = ZangiInviteSession.InviteState.IN_CALL
                            }
                        }

                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = $sessionId")
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = $sessionId")
                            mSignallingService.broadcastInviteEvent(InviteEventArgs(session.id, InviteEventTypes.RINGING, session.mediaType, "Register"))
                        }
                    }

                    SignalingEventType.call_event_type_ringing -> {
                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = $sessionId")
                        val session = AVSession.getSession<AVSession>(sessionId)
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = $sessionId")
                            mSignallingService.broadcastInviteEvent(InviteEventArgs(session.id, InviteEventTypes.RINGING, session.mediaType, "Register"))
                        }
                    }

                    // Hold is applied and broadcast only when the session is not already remotely
                    // held, so repeated hold events produce one REMOTE_HOLD.
                    SignalingEventType.call_event_type_remote_hold -> {
                        Log.i(TAG, "PING-PONG REMOTE_HOLD sessionId = $sessionId")
                        val zSession = AVSession.getSession<AVSession>(sessionId)
                        if (zSession != null && zSession.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            if (!zSession.isRemoteHeld) {
                                Log.i(TAG, "PING-PONG REMOTE_HOLD REMOTE_HOLD=TRUE sessionId = $sessionId")
                                zSession.remoteHold()
                                mSignallingService.broadcastInviteEvent(InviteEventArgs(zSession.id, InviteEventTypes.REMOTE_HOLD, zSession.mediaType, "Register"))
                            }
                        }
                    }

                    // Resume works the same way: it acts only when the session is currently held,
                    // so a duplicate unhold is ignored.
                    SignalingEventType.call_event_type_remote_unhold -> {
                        Log.i(TAG, "PING-PONG REMOTE_RESUME sessionId = $sessionId")
                        val zSession = AVSession.getSession<AVSession>(sessionId)
                        if (zSession != null && zSession.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            if (zSession.isRemoteHeld) {
                                Log.i(TAG, "PING-PONG REMOTE_HOLD REMOTE_RESUME=TRUE sessionId = $sessionId")
                                zSession.remoteUnHold()
                                mSignallingService.broadcastInviteEvent(InviteEventArgs(zSession.id, InviteEventTypes.REMOTE_RESUME, zSession.mediaType, "Register"))
                            }
                        }
                    }

                    // These two handlers only confirm locally requested hold and resume to
                    // listeners; they do not change session state here.
                    SignalingEventType.call_event_type_local_hold_ok -> {
                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK sessionId = $sessionId")
                        val session = AVSession.getSession<AVSession>(sessionId)
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK broadcastInviteEvent sessionId = $sessionId")
                            mSignallingService.broadcastInviteEvent(InviteEventArgs(session.id, InviteEventTypes.LOCAL_HOLD_OK, session.mediaType, "Register"))
                        }
                    }

                    SignalingEventType.call_event_type_local_resume_ok -> {
                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK sessionId = $sessionId")
                        val session = AVSession.getSession<AVSession>(sessionId)
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK broadcastInviteEvent sessionId = $sessionId")
                            mSignallingService.broadcastInviteEvent(InviteEventArgs(session.id, InviteEventTypes.LOCAL_RESUME_OK, session.mediaType, "Register"))
                        }
                    }

                    // Media is initialized on request for any live session, independent of the
                    // ringing handlers.
                    SignalingEventType.status_event_initmedia -> {
                        Log.i(TAG, "PING-PONG RTMP_STATUS_EVENT_INITMEDIA sessionId = $sessionId")
                        val session = AVSession.getSession<AVSession>(sessionId)
                        if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                            session.initMedia()
                        }
                    }


                    // The active-user payload is wrapped in an Intent under the "data" extra and
                    // posted as CONFERENCE_ACTIVE_USER_DATA.
                    SignalingEventType.status_event_activity -> {
                        val intent = Intent()
                        intent.putExtra("data", event.activeUsersData)
                        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONFERENCE_ACTIVE_USER_DATA, intent)
                    }

                    // Connected and unrecognized event types are accepted with no action and
                    // return 0.
                    SignalingEventType.event_connected -> {
                    }
                    else -> {
                    }
                }
            }
            return 0
        }

        /**
         * Builds a throwaway incoming session to resolve contact number, email and recent, records
         * it as missed, then terminates and releases it. A number containing "/" is treated as a
         * conference.
         */
        private fun generateMissedRecent(sessionId: String, callNumber: String?, displayName: String?, callTime: Long, isVoip: Int) {
            var callNumber = callNumber
            val recent = ZangiRecent()
            val session = CallSession(sessionId)
            if (callNumber != null && callNumber.contains("/")) {
                session.isConference = true
            }
            val missedCallSession = AVSession.takeIncomingSession(session, RtmpMediaType.rtmp_media_audiovideo, callNumber, displayName, isVoip, false)
                    ?: throw NullPointerException()
            callNumber = missedCallSession.contactNumber
            if (callNumber != null) {
                if (session.isConference) {
                    if (callNumber.startsWith("+")) {
                        // replace removes every "+" in the number, not only a leading one.
                        callNumber = callNumber.replace("+", "")
                    }
                    val filedUid = missedCallSession.zangiRecent.groupFiledUid
                    missedCallSession.zangiRecent.status = RecentStatus.MISSED_GROUP_CALL
                    missedCallSession.zangiRecent.aliasNumber = missedCallSession.contactNumber
                    missedCallSession.zangiRecent.displayNumber = callNumber
                    missedCallSession.zangiRecent.callId = sessionId
                    missedCallSession.zangiRecent.email = missedCallSession.contactEmail
                    // Start and end time are made equal, so the missed group entry has zero
                    // duration.
                    if (missedCallSession.zangiRecent.startTime != missedCallSession.zangiRecent.endTime) {
                        missedCallSession.zangiRecent.endTime = missedCallSession.zangiRecent.startTime
                    }
                    mSignallingService.addCallToHistory(missedCallSession.zangiRecent, missedCallSession.id)
                    if (missedCallSession.getZangiRecent().group != null) {
                        // Links the group to the stored recent found by the group's field id so
                        // group and recent point at each other.
                        val groupRecent: ZangiRecent? = ZangiEngine.getInstance().getStorageService().getRecentByGroupFieldId(missedCallSession.getZangiRecent().group.getFiledId())
                        if (groupRecent != null) {
                            missedCallSession.getZangiRecent().group.setRecentId(groupRecent.getId())
                            ZangiEngine.getInstance().getStorageService().updateGroupRecentId(missedCallSession.getZangiRecent().group)
                        }
                    }
                    ConferenceManager.checkCallExist(filedUid, sessionId)
                } else {
                    // One-to-one calls use a fresh ZangiRecent rather than the session's own,
                    // filled from the resolved session data.
                    recent.aliasNumber = missedCallSession.contactNumber
                    recent.displayNumber = callNumber
                    recent.callId = sessionId
                    recent.email = missedCallSession.contactEmail
                    // The server's call time is used when positive; for example, callTime 0 falls
                    // back to the session's own start time.
                    recent.startTime = if (callTime > 0) callTime else missedCallSession.startTime
                    recent.status = RecentStatus.MISSED
                    mSignallingService.addCallToHistory(recent, sessionId)
                }
                // The temporary session is marked TERMINATED before release so anything still
                // holding it sees it as ended.
                missedCallSession.state = ZangiInviteSession.InviteState.TERMINATED
                AVSession.releaseSession(missedCallSession)

                // Wakes every thread waiting on this session object; notifyAll must be called
                // while holding its monitor, hence the synchronized block.
                synchronized(missedCallSession) {
                    (missedCallSession as java.lang.Object).notifyAll()
                }
            }
        }

        /**
         * "0" stops remote video, "3" pauses it, and any other text unpauses it; a missing session
         * makes every branch a no-op.
         */
        private fun videoState(sessionId: String, zVoiceRefEvent: String) {
            Log.i(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ $zVoiceRefEvent")
            val session = AVSession.getSession<AVSession>(sessionId)
            when (zVoiceRefEvent) {
                "0" -> session?.stopRemoteVideo()
                "3" -> session?.isRemoteVideoPause = true
                else -> session?.isRemoteVideoPause = false
            }
        }

        /**
         * Runs at most once per session, because isAcceptEventReceived is set here and checked
         * first; it always returns the looked-up session, even when nothing was changed.
         */
        private fun onAccept(sessionId: String): AVSession? {
            Log.i(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED sessionId = $sessionId")
            val session = AVSession.getSession<AVSession>(sessionId)
            if (session != null && session.connectionState != SignallingSession.ConnectionState.TERMINATED && !session.isAcceptEventReceived) {
                Log.i(TAG, "Connection State = " + session.connectionState)
                session.connectionState = SignallingSession.ConnectionState.CONNECTED
                session.setAcceptEventReceived(true)
                Log.i(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED broadcastInviteEvent sessionId = $sessionId")
                // CONNECTED is broadcast before the timing fields and media are set up.
                mSignallingService.broadcastInviteEvent(InviteEventArgs(sessionId, InviteEventTypes.CONNECTED, session.mediaType, "Register"))
                // A monotonic start for the call timer, and start and end reset to now, so
                // duration counts from acceptance rather than from the ring.
                session.startRelativeTime = SystemClock.elapsedRealtime()
                val currentTime = System.currentTimeMillis()
                session.zangiRecent.endTime = currentTime
                session.zangiRecent.startTime = currentTime
                session.initMedia()
                // A session created from a push goes to ANSWERING; onIncomingCall clears
                // isFromPush when the real invite arrives, and after that acceptance leads to
                // IN_CALL.
                if (session.isFromPush) {
                    session.state = ZangiInviteSession.InviteState.ANSWERING
                } else {
                    session.state = ZangiInviteSession.InviteState.IN_CALL
                }
                if (session.isCallStartFromVideo) {
                    session.startLocalVideo()
                }
            }
            return session
        }

        /**
         * Only VoIP sessions are changed; the same id is fetched again as a ZangiInviteSession to
         * read dialNumber, and the !! throws if that lookup gives null.
         */
        private fun changeRecentStatus(sessionId: String) {
            val session = AVSession.getSession<AVSession>(sessionId)
            if (session == null || !session.isVoipCall) {
                return
            }
            val inviteSession = AVSession.getSession<ZangiInviteSession>(sessionId)
            val isShortNumber = ZangiEngineUtils.isShortNumber(inviteSession!!.dialNumber)

            // Conferences take their status from who started them; other calls are INCOMING or
            // OUTGOING only when isShortNumber holds for the dial number, and CALL_OUT otherwise.
            if (session.isConference) {
                if (session.isInitializedByMy) {
                    session.zangiRecent.status = RecentStatus.GROUP_OUTGOING
                } else {
                    session.zangiRecent.status = RecentStatus.GROUP_INCOMING
                }
            } else {
                session.zangiRecent.status = if (isShortNumber) {
                    if (session.isIncoming) RecentStatus.INCOMING else RecentStatus.OUTGOING
                } else {
                    RecentStatus.CALL_OUT
                }
            }

        }

        /**
         * A conference recent is written once, with zero duration and OUTGOING upgraded to
         * GROUP_OUTGOING; later calls for the same id only reset the stored end time.
         */
        private fun addConferenceCallRecentToHistory(session: AVSession) {

            if (!ZangiEngine.getInstance().storageService.isRecentExist(session.id)) {
                if (session.zangiRecent.startTime != session.zangiRecent.endTime) {
                    session.zangiRecent.endTime = session.zangiRecent.startTime
                }

                if (session.zangiRecent.status == RecentStatus.OUTGOING) {
                    session.zangiRecent.status = RecentStatus.GROUP_OUTGOING
                }

                mSignallingService.addCallToHistory(session.zangiRecent, session.id)

                // The group-to-recent link is done on a new thread, so the storage lookup does not
                // run on the caller's thread, which holds signallingMonitor.
                Thread {
                    val group = session.getZangiRecent().group
                    if (group != null) {
                        val recent = ZangiEngine.getInstance().getStorageService().getRecentByGroupFieldId(group.getFiledId())
                        if (recent != null) {
                            group.setRecentId(recent.getId())
                            ZangiEngine.getInstance().getStorageService().updateGroupRecentId(group)
                        }
                    }
                }.start()

            } else {
                val recent = ZangiEngine.getInstance().getStorageService().getRecentByCallId(session.id)
                if (recent != null) {
                    // The stored end time is set to the stored start time, so the entry stays
                    // zero-length.
                    ZangiEngine.getInstance().getStorageService().updateRecentEndTime(recent.startTime, session.id)
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_RECENT_LIST, null)
                }
            }
        }

        /**
         * Clears secondCallId on every close, then acts only on a live, non-terminated session; it
         * returns the looked-up session whether or not it acted.
         */
        private fun onCloseCall(sessionId: String, inviteEventType: InviteEventTypes, isLocalClose: Boolean = false): AVSession? {
            AVSession.secondCallId = null
            Log.i(TAG, "PING-PONG InviteEventTypes $inviteEventType sessionId = $sessionId")
            val localSession = AVSession.getSession<AVSession>(sessionId)



            if (localSession != null && localSession.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                synchronized(sessionLock) {
                    // Terminate, traffic capture, history and broadcast run together under
                    // sessionLock.
                    localSession.setState(ZangiInviteSession.InviteState.TERMINATED)
                    val lastCallTrafficBytes = ProjectWrapper.getLastCallTrafficBytes()
                    localSession.zangiRecent.callTrafficBytes = lastCallTrafficBytes

                    // For one-to-one calls, the status is fixed before the history write so the
                    // stored row gets its final status; for conferences the row already exists and
                    // only its traffic count is updated.
                    if (!localSession.zangiRecent.isConferenceCall) {
                        changeRecentStatus(sessionId)
                        mSignallingService.addCallToHistory(localSession.zangiRecent, sessionId)
                    } else {
                        ZangiEngine.getInstance().storageService.updateRecentCallTraffic(lastCallTrafficBytes, sessionId)
                    }

                    localSession.isLocalCall = isLocalClose
                    Log.i(TAG, "PING-PONG OnRtmpEvent CloseCall broadcastInviteEvent sessionId=$sessionId")
                    if (localSession.isConference) {
                        // A missed group call has its stored row updated to that status and shows
                        // a local missed-call push.
                        if (localSession.zangiRecent.status == RecentStatus.MISSED_GROUP_CALL) {
                            val recentByCallId = ZangiEngine.getInstance().storageService.getRecentByCallId(localSession.id)
                            if (recentByCallId != null) {
                                recentByCallId.status = localSession.zangiRecent.status
                                ZangiEngine.getInstance().storageService.updateRecentStatus(localSession.zangiRecent.status.getId(), localSession.id)
                                ZangiEngine.getInstance().recentService.showLocalMissedPush(recentByCallId, true, sessionId)
                            }
                        }
                        // Conference screens are told which recent row changed through the
                        // "callId" extra.
                        val data = Intent()

                        data.putExtra("callId", localSession.id)

                        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_RECENT_ITEM, data)
                    }
                    mSignallingService.broadcastInviteEvent(InviteEventArgs(sessionId, inviteEventType, localSession.mediaType, "Call Ending..."))
                }
            }
            // Runs even when the session was missing or already terminated; changeRecentStatus
            // returns early when no VoIP session exists.
            changeRecentStatus(sessionId)
            return localSession
        }

        /**
         * Resolves which number to show, then takes one of three paths: a repeated call id is
         * answered with hangup or trying; a new or replaced call is accepted, rejected or created;
         * a push-created session is resumed. Finally it refreshes the caller's profile.
         */
        private fun onIncomingCall(event: RtmpEvent, contact: String, sessionId: String, displayName: String?, message: String?, firstName: String?, lastName: String?, avatarHash: String?) {
            var localCallNumber = contact
            // A dummy number is swapped for the event's number only when that number has a saved
            // contact, an earlier recent, or at least one message.
            if (ContactsManager.isDummyNumber(contact) && "" != event.callNumber) {
                val storageService = ZangiEngine.getInstance().storageService
                val contactNumber: ContactNumber? = storageService.getContactNumber(event.callNumber)
                val localContact: Contact? = contactNumber?.firstContact
                if (localContact == null) {
                    if (storageService.getRecentInfo(event.callNumber!!) != null || storageService.getMessages(event.callNumber, 1, 0).size > 0) {
                        localCallNumber = event.callNumber
                    }
                } else {
                    localCallNumber = event.callNumber
                }
                if (localContact != null) {
                    Log.e(TAG, "Local contact $localContact")
                }
            }

            val session = AVSession.getSession<AVSession>(sessionId)
            // The repeated-call check skips numbers containing "gid"; a finished call id gets a
            // hangup, and one still in progress is answered with trying on the existing session.
            if (CallIdStacks.checkCallId(sessionId) && !contact.contains("gid")) {
                if (CallIdStacks.checkStatus(sessionId, CallIdStacks.CallIdStacksStatusType.CALL_FINISHED)) {
                    Log.i(TAG, "Call with callId $sessionId already finished sending hungup")
                    CallSession.hangup(sessionId)
                } else {
                    Log.i(TAG, "Call with callId ${sessionId}already in progress sending reTrying")
                    val existingSession = AVSession.getSession<AVSession>(sessionId)
                    if (existingSession != null) {
                        existingSession.trying()
                    } else {
                        Log.i(TAG, "Call with callId ${sessionId}already in progress sending reTrying my session is null")
                    }
                }
            } else if (session == null || session.doubleCallid != null) {
                // A session re-keyed by the busy_here_2 handler is accepted at once instead of
                // ringing again.
                if (session?.doubleCallid != null) {
                    CallIdStacks.addCallId(sessionId, CallIdStacks.CallIdStacksStatusType.IN_CALL)
                    session!!.trying()
                    onAccept(sessionId)
                } else {
                    val telephonyManager = MainApplication.mainContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // Any existing session, a phone call that is not idle, or the sound service
                    // being in call mode makes the new call busy: it is released, hung up and
                    // recorded as missed.
                    if (AVSession.getSize() > 0 || telephonyManager.callState != TelephonyManager.CALL_STATE_IDLE
                            || ZangiEngine.getInstance().soundService.isInCallMode) {
                        val incomingSession = AVSession.takeIncomingSession(CallSession(sessionId), RtmpMediaType.rtmp_media_audiovideo, localCallNumber, displayName, event.isVoip, false)
                        Log.i(TAG, "PING-PONG releaseSession sessionId = $sessionId")
                        AVSession.releaseSession(incomingSession)
                        incomingSession.hangUpCall()
                        // The missed recent is built from the raw contact, not the resolved
                        // localCallNumber.
                        generateMissedRecent(sessionId, contact, displayName, event.callTime, event.isVoip)
                    } else {
                        CallIdStacks.addCallId(sessionId, CallIdStacks.CallIdStacksStatusType.IN_CALL)
                        val callSession = CallSession(sessionId)
                        var group: String? = null
                        val isConference = contact.contains("gid")
                        var isInitializedByMy = false
                        // For a contact such as "A/g1", the part before "/" is compared with the
                        // current user id to decide the initiator, and "g1" becomes the group;
                        // without "/", indexOf gives -1, so the whole contact is used as the
                        // group.
                        if (isConference) {
                            if (contact.contains("/")) {
                                isInitializedByMy = contact.substring(0, contact.indexOf("/")) == ZangiEngineUtils.getCurrentRegisteredUserId()
                            }
                            //update group info
                            group = contact.substring(contact.indexOf("/") + 1)
                            ZangiEngine.getInstance().getMessagingService().updateGroupInfo(group)
                        }
                        // A call is video only when callType is "video" and it is not a
                        // conference.
                        val videoCall = (event.callType == "video") && !isConference
                        Log.i("sssssssssssssss", "onIncomingCall isConference == $isConference")
                        callSession.isConference = isConference
                        callSession.isInitializedByMy = isInitializedByMy
                        val incomingSession = AVSession.takeIncomingSession(callSession, RtmpMediaType.rtmp_media_audiovideo, localCallNumber, displayName, event.isVoip, videoCall)
                                ?: throw NullPointerException()//init zangi incoming session
                        Log.e(TAG, "!!!!! Incoming session $incomingSession")
                        // All file transfers are locked as soon as a new call session exists.
                        FileTransferManager.lockAllTransfers()

                        if (incomingSession.isConference) {//for conference
                            // A conference the user started is accepted, shown and routed at once;
                            // other conferences are recorded, then announced as INCOMING.
                            if (isInitializedByMy) {
                                AVSession.callId = sessionId
                                incomingSession.trying()
                                incomingSession.acceptCall()
                                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CHANGE_TABS_WHEN_STARTED_GROUP_CALL, null)
                                signalingManager?.openConferenceCallScreen(ConferenceManager.ErrorScreenType.NONE.ordinal)
                                ZangiEngine.getInstance().zangiMediaRoutingService.routOutgoing()
                                addConferenceCallRecentToHistory(incomingSession)
                            } else {
                                addConferenceCallRecentToHistory(incomingSession)
                                mSignallingService.broadcastInviteEvent(InviteEventArgs(incomingSession.id, InviteEventTypes.INCOMING, incomingSession.mediaType, message))
                                incomingSession.trying()
                            }
                        } else {
                            mSignallingService.broadcastInviteEvent(InviteEventArgs(incomingSession.id, InviteEventTypes.INCOMING, incomingSession.mediaType, message))
                            incomingSession.trying()
                        }
                    }
                    // Applies to every path in this branch, including the rejected one, where
                    // changeRecentStatus returns early once the session has been released.
                    changeRecentStatus(sessionId)
                }
            } else {
                // Clearing isFromPush makes a later onAccept set IN_CALL instead of ANSWERING.
                session.isFromPush = false
                if (session.state != null) {
                    when (session.state) {
                        // The push arrived after the call had already ended, so it is hung up;
                        // trying is still sent afterwards.
                        ZangiInviteSession.InviteState.TERMINATED -> {//if push wakeup comes after call terminated
                            Log.e(TAG, "Terminated call from push")
                            Log.i(TAG, "PING-PONG Terminated call from push sessionId = $sessionId")
                            session.hangUpCall()
                        }
                        else -> {
                        }
                    }
                }
                session.trying()
                changeRecentStatus(sessionId)
            }
            // The profile is keyed by the resolved localCallNumber, with no "+" removed, unlike
            // the missed-call path.
            if (avatarHash != null || firstName != null || lastName != null) {
                ZangiEngine.getInstance().zangiProfileService.updateProfileFromSync(firstName, lastName, avatarHash, localCallNumber)
            }
        }
    }

}
