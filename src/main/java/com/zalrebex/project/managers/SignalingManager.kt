/*
 * Turns signaling callbacks into app reactions: registration results, call invite events, network
 * changes and missed-call pushes. Those reactions are tones and audio routing, power locks, a call
 * notification through a foreground service, screen navigation, and UI events posted through
 * NotificationCenter. Invite events are posted to the main handler and resolved to an AVSession in
 * handleInviteEvent, then dispatched by type; most ending types close the session, stop tones,
 * play an end sound, release the power lock and stop the foreground notification before
 * broadcasting. Registration events are forwarded to messaging, the contact-info view and
 * NotificationCenter; checkRegistrationStatus then picks the login navigation, and REGISTRATION_OK
 * also starts the engine's second phase and device token registration. The only state kept here is
 * onForegroundMode, which pairs foreground starts with stops.
 */
package com.zalrebex.project.managers

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.view.WindowManager
import android.widget.Toast

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.events.InviteEventArgs
import com.zalrebex.project.core.events.InviteEventTypes
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.project.core.events.ZangiUIEventArgs
import com.zalrebex.project.core.events.ZangiUIEventTypes
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.managers.ISignalingManager
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.media.ZangiMediaType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.MissedCallNotification
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.push.PushDistributeType
import com.zalrebex.project.push.PushManager
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.contacts.ContactInfoFragmentView
import com.zalrebex.project.screens.register.RegistrationActivity
import com.zalrebex.project.screens.settings.premium.UploadSubscriptionData
import com.zalrebex.project.services.call_service_forground.ForegroundService
import com.zalrebex.project.utils.DeviceTokenResolver

/**
 * As an object, one instance and its onForegroundMode flag are shared by every caller of these
 * ISignalingManager callbacks and by the public helpers below.
 */
object SignalingManager: ISignalingManager {

    private val TAG = SignalingManager::class.java.canonicalName
    /**
     * Set by startOnForegroundService and cleared by stopOnForegroundService. While true, further
     * starts do nothing; while false, stops do nothing. Switching to a different notification id,
     * as CONNECTED and EARLY_MEDIA do, therefore needs a stop before the start.
     */
    private var onForegroundMode = false

    /**
     * Wraps the event in an Intent extra under ZangiUIEventArgs.EXTRA_EMBEDDED and posts it as
     * ACTION_UI_EVENT, so listeners must read that extra. Every call-screen update in
     * handleInviteEvent goes through here.
     */
    private fun broadcastUIEvent(eventArgs: ZangiUIEventArgs) {
        val broadcastIntent = Intent()
        broadcastIntent.putExtra(ZangiUIEventArgs.EXTRA_EMBEDDED, eventArgs)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.ACTION_UI_EVENT, broadcastIntent)
    }

    /**
     * Chooses the login outcome from the event type. A null argument makes eventArgs?.eventType
     * null, which falls to the empty else branch, as do all other types. Runs from
     * actionRegistrationEvent after the event has been forwarded to other listeners.
     */
    private fun checkRegistrationStatus(eventArgs: RegistrationEventArgs?) {
        when (eventArgs?.eventType) {
            RegistrationEventTypes.CONNECTION_NOK -> connectFailed()

            RegistrationEventTypes.REGISTRATION_OK -> loginSuccess()

            // What happens depends on LoginManager.firstLogin. When it is false, the stored
            // configuration is reset and the user is sent back to the user-id screen. When it is
            // true, only loginFailed runs, on the main handler.
            RegistrationEventTypes.REGISTRATION_NOK -> {
                Log.i("AVO_REG", "!!!!!!!!!!!! firstLogin ===================== ${LoginManager.firstLogin}")
                if (!LoginManager.firstLogin) {
                    // The username and the PHONE_UDID value are read before the clear below wipes
                    // the configuration. They are written back right after it, so these two values
                    // survive the reset while every other key is dropped.
                    val username: String = ZangiEngineUtils.getCurrentRegisteredUserId("")
                    val phone_udid = Engine.getInstance().configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)

                    // Must come after the two reads above and before the puts below; reversing
                    // either order would lose the preserved values or erase them again.
                    Engine.getInstance().configurationService.clear()

                    Engine.getInstance().configurationService.putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", username, true)
                    Engine.getInstance().configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", phone_udid, true)

                    // Both the engine and the HTTP services are stopped before the registration
                    // screen is shown again.
                    Engine.getInstance().stop()
                    ZangiHTTPServices.getInstance().stop()

                    // Written after the clear so the reset does not remove it.
                    Engine.getInstance().configurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)

                    // Setting firstLogin makes the next REGISTRATION_NOK take the loginFailed
                    // branch instead of repeating this reset. Resetting isActionHandled lets
                    // loginSuccess set its fromLogin argument again on the next successful
                    // registration.
                    LoginManager.firstLogin = true
                    Engine.getInstance().screenService.isActionHandled = false

                    Log.v("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK")
                    // The toast and the screen change are posted to the main handler because both
                    // touch the UI.
                    MainApplication.mainHandler.post {
                        val toast: Toast = Toast.makeText(MainApplication.mainContext, R.string.number_or_password_invalid, Toast.LENGTH_LONG)
                        toast.show()
                        Engine.getInstance().screenService.startRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
                    }
                } else {
                    MainApplication.mainHandler.post {
                        loginFailed()
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * Acts only while the app is in the foreground and no HomeActivity instance exists. With
     * autoLogin on, the home screen is checked and shown only when isPassedAllRegistrationPages is
     * stored as true; otherwise only the log line runs. With autoLogin off, the registration
     * screen opens at the user-id step.
     */
    private fun connectFailed() {
        Log.w(TAG, "Connection failed!!!!!" + HomeActivity.getInstance())
        if (false == SystemServiceManager.isAppInBackground()) {
            if (HomeActivity.getInstance() == null) {
                if (LoginManager.autoLogin) {
                    val hisActive = Engine.getInstance().configurationService.getBoolean("isPassedAllRegistrationPages", false)
                    if (hisActive) Engine.getInstance().screenService.checkEmailIsSuccessAndShowHomeScreen()
                    Log.v(TAG, "SHOW HOME CONNECTION FAILED!!!!!")
                } else {
                    Engine.getInstance().screenService.startRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
                }
            }
        }
    }

    /**
     * Stops the engine at once, then posts the toast and the registration screen to a Handler
     * built with no arguments. That Handler uses the calling thread's Looper, so the caller needs
     * one. checkRegistrationStatus meets this by calling from inside mainHandler.post.
     */
    fun loginFailed() {
        Engine.getInstance().stop()
        Handler().post {
            val toast: Toast = Toast.makeText(MainApplication.mainContext, R.string.login_failed, Toast.LENGTH_SHORT)
            toast.show()
            Log.w(TAG, "Login failed!!!!!")
            Engine.getInstance().screenService.startRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
        }
    }

    /**
     * Does nothing while the app is in the background. Otherwise it writes the fromLogin argument
     * once; isActionHandled blocks repeat writes until the REGISTRATION_NOK reset clears it again.
     */
    private fun loginSuccess() {
        Log.i(TAG, "!!!!!loginSuccess");
        if (SystemServiceManager.isAppInBackground()) return
        if (!Engine.getInstance().screenService.isActionHandled) {
            Engine.getInstance().screenService.arguments.putBoolean("com.voltamovement.org.voltasecurecommunications.fromLogin", true);
            Engine.getInstance().screenService.isActionHandled = true;
        }
    }

    /**
     * zangiResultCode is not used. The whole handling is posted to the main handler:
     * handleInviteEvent runs first, then recordService.stopAllMedia, and this happens for every
     * invite type, including hold, ringing and connected events.
     */
    override fun actionInviteEvent(eventArgs: InviteEventArgs?, zangiResultCode: Int) {
        MainApplication.mainHandler.post {
            handleInviteEvent(eventArgs)
            (Engine.getInstance() as Engine).recordService.stopAllMedia()
        }

    }

    /**
     * A null argument is logged and dropped. Otherwise the engine's networkChange runs; the
     * contents of the arguments are not read.
     */
    override fun actionNetworkChangeEventArgs(eventArgs: ZangiNetworkChangeEventArgs?) {
        if (eventArgs == null) {
            Log.e(TAG, "Invalid event args")
            return
        }

        Engine.getInstance().networkChange()
    }

    /**
     * A null argument is dropped before anything is forwarded. Forwarding to messaging and the
     * contact-info view is posted to the main handler, so it runs later there. The
     * NotificationCenter post, checkRegistrationStatus and the switch below run at once on the
     * calling thread.
     */
    override fun actionRegistrationEvent(eventArgs: RegistrationEventArgs?) {
        if (eventArgs == null) return
        MainApplication.mainHandler.post {
            Engine.getInstance().messagingService.registrationEcent(eventArgs)
            // The contact-info view is notified only when sInstance currently yields an instance;
            // otherwise the safe call below skips it.
            val contactInfo: ContactInfoFragmentView? = ContactInfoFragmentView.sInstance.get() as ContactInfoFragmentView?
            contactInfo?.actionRegistrationEvent(eventArgs)
        }

        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.REGISTRATION_EVENT, eventArgs)

        checkRegistrationStatus(eventArgs)
        // Only REGISTRATION_OK does work in this switch; navigation for the other outcomes is
        // already handled in checkRegistrationStatus above.
        when (eventArgs.eventType) {
            RegistrationEventTypes.CONNECTION_NOK -> {
            }

            RegistrationEventTypes.REGISTRATION_OK -> {
                // start2 always runs. The network change and device token registration run only
                // when no call session is active. Google-services push goes through
                // DeviceTokenResolver; every other push type goes through PushManager.
                Engine.getInstance().start2()
                if (!AVSession.hasActiveSession()) {
                    Engine.getInstance().messagingService.networkChange()
                    if (PushManager.pushType == PushDistributeType.GOOGLE_SERVICES) {
                        DeviceTokenResolver.checkAndRegisterDeviceToken(MainApplication.mainContext)
                    } else {
                        PushManager.checkAndRegisterDeviceToken()
                    }
                }
                // The stored RELOAD_SUBSCRIPTION_DATA flag, which defaults to false when absent,
                // is passed to UploadSubscriptionData on each successful registration.
                val doReloadSubscription = ZangiEngine.getInstance().configurationService.getBoolean("RELOAD_SUBSCRIPTION_DATA", false)
                UploadSubscriptionData(doReloadSubscription)
            }

            RegistrationEventTypes.REGISTRATION_NOK -> {
            }

            else -> {
            }
        }

    }

    /**
     * Called on the main handler by actionInviteEvent. It first resolves the event's session id to
     * an AVSession. If no session is found, it tears down audio and the notification and returns
     * without a UI broadcast. Otherwise it dispatches on the event type, using the resolved
     * session for flags and for buildAVSessionUI.
     */
    fun  handleInviteEvent(eventArgs: InviteEventArgs?) {
        if (eventArgs == null) {
            Log.e(TAG, "!!!!!Invalid event args")
            return
        }

        Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + eventArgs.sessionId)

        var zangiSession: AVSession? = AVSession.getSession(eventArgs.sessionId)

        // With a second call present, fall back to the session of the other known call id
        if (zangiSession == null && AVSession.secondCallId != null) {
            // Example: the event id is "B", callId is "A" and secondCallId is "B". The first
            // lookup of "B" failed; because callId differs from "B", session "A" is tried and, if
            // found, handles the event. The second lookup is skipped when secondCallId equals the
            // event id, so an id that already failed is never looked up again.
            if (AVSession.callId != eventArgs.sessionId) {
                zangiSession = AVSession.getSession(AVSession.callId)
            }
            if (zangiSession == null && AVSession.secondCallId != eventArgs.sessionId) {
                zangiSession = AVSession.getSession(AVSession.secondCallId)
            }
        }



        // Without a session, every tone and the hold sound are stopped, the call_drop end sound
        // plays, routing is terminated, the power lock is released and the foreground notification
        // is stopped. No UI event is sent because there is no session to build it from.
        if (zangiSession == null) {
            Log.i(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL")

            Engine.getInstance().zangiMediaRoutingService.stopBusyTone()
            Engine.getInstance().zangiMediaRoutingService.stopRingTone()
            Engine.getInstance().soundService.stopRingBackTone();

            Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
            Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
            Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
            Engine.getInstance().zangiMediaRoutingService.routTerminated()

            SystemServiceManager.releasePowerLock()
            stopOnForegroundService()
            return
        }

        Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session" + zangiSession)


        // The audio/video checks below use the event's media type, while every broadcast reports
        // zangiSession.getMediaType().
        val mediaType = eventArgs.mediaType

        Log.i(TAG, "!!!!!Native invite: " + eventArgs.eventType)

        when (eventArgs.eventType) {
            // When the call is already held locally, no hold sound starts here; LOCAL_RESUME_OK
            // starts it later if the remote hold is still in place.
            InviteEventTypes.REMOTE_HOLD -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + zangiSession.id)
                if (!zangiSession.isLocalHeld) {
                    Engine.getInstance().zangiMediaRoutingService.initOnHoldSound(R.raw.hold)
                    Engine.getInstance().zangiMediaRoutingService.startOnHoldSound()
                }

                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.REMOTE_HOLD, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // The hold sound stops whatever the local hold state is.
            InviteEventTypes.REMOTE_RESUME -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + zangiSession.id)
                Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.REMOTE_RESUME, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // A locally held call plays no hold sound, even if the remote side also holds it.
            InviteEventTypes.LOCAL_HOLD_OK -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + zangiSession.id)
                Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.LOCAL_HOLD_OK, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // Mirrors REMOTE_HOLD: after a local resume, the hold sound returns only if the remote
            // side is still holding.
            InviteEventTypes.LOCAL_RESUME_OK -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + zangiSession.id)
                if (zangiSession.isRemoteHeld) {
                    Engine.getInstance().zangiMediaRoutingService.initOnHoldSound(R.raw.hold)
                    Engine.getInstance().zangiMediaRoutingService.startOnHoldSound()
                }
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.LOCAL_RESUME_OK, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // TERMWAIT and TERMINATED share one path and both broadcast TERMINATED. The session is
            // closed first, but the zangiSession reference is still read afterwards for
            // isLocalCall and the UI payload. The hang_up sound plays only when isLocalCall is
            // false.
            InviteEventTypes.TERMWAIT, InviteEventTypes.TERMINATED -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + zangiSession.id)

                AVSession.closeAndReleaseSession(zangiSession)

                Engine.getInstance().zangiMediaRoutingService.stopBusyTone()
                Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                Engine.getInstance().soundService.stopRingBackTone()
                Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                if (!zangiSession.isLocalCall) {
                    Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.hang_up)
                    Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                }
                Engine.getInstance().zangiMediaRoutingService.routTerminated()

                SystemServiceManager.releasePowerLock()
                stopOnForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.TERMINATED, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // Same teardown as TERMINATED, but with the call_drop sound and an INCOMPLETEADDRESS
            // broadcast.
            InviteEventTypes.INCOMPLETEADDRESS -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + zangiSession.id)

                AVSession.closeAndReleaseSession(zangiSession)

                Engine.getInstance().zangiMediaRoutingService.stopBusyTone()
                Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                Engine.getInstance().soundService.stopRingBackTone();
                Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                if (!zangiSession.isLocalCall) {
                    Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
                    Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                }
                Engine.getInstance().zangiMediaRoutingService.routTerminated()

                SystemServiceManager.releasePowerLock()
                stopOnForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.INCOMPLETEADDRESS, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // Unlike TERMINATED, the busy tone is not stopped here and the call_drop sound always
            // plays. The UI type is chosen by isOutgoing: CLOSE_ANSWERING_OUTGOING for outgoing
            // calls, CLOSE_ANSWERING_INCOMING otherwise.
            InviteEventTypes.CLOSE_ANSWERING -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + zangiSession.id)
                AVSession.closeAndReleaseSession(zangiSession)

                Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                Engine.getInstance().soundService.stopRingBackTone()

                Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
                Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                Engine.getInstance().zangiMediaRoutingService.routTerminated()
                SystemServiceManager.releasePowerLock()
                stopOnForegroundService()
                if (zangiSession.isOutgoing) {
                    broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.CLOSE_ANSWERING_OUTGOING, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
                } else {
                    broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.CLOSE_ANSWERING_INCOMING, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
                }
            }

            // Same teardown as CLOSE_ANSWERING, with one UI type whatever the call direction.
            InviteEventTypes.CLOSE_CALL_RESULT -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + zangiSession.id)
                AVSession.closeAndReleaseSession(zangiSession)
                Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                Engine.getInstance().soundService.stopRingBackTone()
                Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
                Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                Engine.getInstance().zangiMediaRoutingService.routTerminated()
                SystemServiceManager.releasePowerLock()
                stopOnForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.CLOSE_CALL_RESULT, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // Full teardown, including the busy tone, with the call_drop sound.
            InviteEventTypes.FAILED -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + zangiSession.id)
                AVSession.closeAndReleaseSession(zangiSession)

                Engine.getInstance().zangiMediaRoutingService.stopBusyTone()

                Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                Engine.getInstance().soundService.stopRingBackTone()
                Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
                Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                Engine.getInstance().zangiMediaRoutingService.routTerminated()
                SystemServiceManager.releasePowerLock()
                stopOnForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.FAILED, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // Identical to FAILED apart from the log text and the NO_AUDIO broadcast.
            InviteEventTypes.NO_AUDIO -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + zangiSession.id)
                AVSession.closeAndReleaseSession(zangiSession)

                Engine.getInstance().zangiMediaRoutingService.stopBusyTone()

                Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                Engine.getInstance().soundService.stopRingBackTone()
                Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
                Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                Engine.getInstance().zangiMediaRoutingService.routTerminated()
                SystemServiceManager.releasePowerLock()
                stopOnForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.NO_AUDIO, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // The session stays open; only the busy tone and the ringback tone stop before the
            // broadcast.
            InviteEventTypes.AUDIO -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + zangiSession.id)
                Engine.getInstance().zangiMediaRoutingService.stopBusyTone()
                Engine.getInstance().soundService.stopRingBackTone();
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.AUDIO, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // Broadcast only; no sound, lock or session change.
            InviteEventTypes.RESULT_CALL -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + zangiSession.id)
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.RESULT_CALL, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }
            // The session is closed, the power lock is released and the notification is stopped
            // for any media type. The ring and ringback tones give way to the busy tone only for
            // audio/video media. No end sound or routTerminated runs here.
            InviteEventTypes.BUSY -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + zangiSession.id)
                AVSession.closeAndReleaseSession(zangiSession)

                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    Engine.getInstance().soundService.stopRingBackTone();
                    Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                    Engine.getInstance().zangiMediaRoutingService.startBusyTone()
                }
                SystemServiceManager.releasePowerLock()
                stopOnForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.BUSY, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // The call notification is cancelled before the teardown. This branch neither stops
            // the ring tone or busy tone nor writes a log line.
            InviteEventTypes.NOCREDIT -> {
                (Engine.getInstance() as Engine).cancelAVCallNotif()
                Engine.getInstance().soundService.stopRingBackTone();
                AVSession.closeAndReleaseSession(zangiSession)
                Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
                Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                Engine.getInstance().zangiMediaRoutingService.routTerminated()
                SystemServiceManager.releasePowerLock()
                stopOnForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.NOCREDIT, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // The teardown runs only for audio/video media, while the broadcast is sent for every
            // media type. NOT_FOUND and UNAVAILABLE below follow the same pattern.
            InviteEventTypes.REQUEST_TIME_OUT -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + zangiSession.id)
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    AVSession.closeAndReleaseSession(zangiSession)
                    Engine.getInstance().soundService.stopRingBackTone()
                    Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                    Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                    Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
                    Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                    Engine.getInstance().zangiMediaRoutingService.routTerminated()
                    // FLAG_DISMISS_KEYGUARD is cleared from the main activity's window only when
                    // getMainActivity returns an activity.
                    if (Engine.getInstance().getMainActivity() != null) {
                        Engine.getInstance().getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopOnForegroundService()
                }
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.REQUEST_TIME_OUT, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }
            InviteEventTypes.NOT_FOUND -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + zangiSession.id)
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    AVSession.closeAndReleaseSession(zangiSession)

                    Engine.getInstance().soundService.stopRingBackTone()
                    Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                    Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                    Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
                    Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                    Engine.getInstance().zangiMediaRoutingService.routTerminated()

                    if (Engine.getInstance().getMainActivity() != null) {
                        Engine.getInstance().getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopOnForegroundService()
                }
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.NOT_FOUND, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            InviteEventTypes.UNAVAILABLE -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + zangiSession.id)
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    AVSession.closeAndReleaseSession(zangiSession)
                    Engine.getInstance().soundService.stopRingBackTone()
                    Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                    Engine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
                    Engine.getInstance().zangiMediaRoutingService.initCallEndSound(R.raw.call_drop)
                    Engine.getInstance().zangiMediaRoutingService.startEndCallSound()
                    Engine.getInstance().zangiMediaRoutingService.routTerminated()
                    if (Engine.getInstance().getMainActivity() != null) {
                        Engine.getInstance().getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopOnForegroundService()
                }
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.UNAVAILABLE, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // Everything in this branch, including the broadcast, applies only to audio/video
            // media. The call screen is opened with CALL_SCREEN_STATE 0, and the wake lock is
            // acquired with 5000: a full wake lock on the three listed vendors, a power lock
            // elsewhere.
            InviteEventTypes.INCOMING -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + zangiSession.id)
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    Log.i(TAG, "Native Incoming !!!!!!!!!!" + zangiSession)

                    // Every incoming audio/video call overwrites callId, which the fallback
                    // session lookup at the top of this method uses.
                    AVSession.callId = eventArgs.sessionId
                    Engine.getInstance().screenService.arguments.putInt(Constants.CALL_SCREEN_STATE, 0)
                    Engine.getInstance().screenService.showCallScreen()
                    broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.INCOMING, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
                    if (DeviceManager.isXiaomi || DeviceManager.isHuawei || DeviceManager.isAsus) {
                        SystemServiceManager.acquireFullWakeLock(5000)
                    } else {
                        SystemServiceManager.acquirePowerLock(5000)
                    }

                    // isCallStartFromVideo picks the video or the voice incoming text for the
                    // notification.
                    val notifText = if (zangiSession.isCallStartFromVideo) MainApplication.mainContext.getString(R.string.string_video_call_incoming) else MainApplication.mainContext.getString(R.string.string_call_incoming)

                    // Incoming and outgoing calls share notification id 19833892, and the in-call
                    // state uses 19833898. If a foreground notification is already on, this call
                    // does nothing.
                    startOnForegroundService(19833892, R.drawable.call_notification_icon, notifText ?: "")

                    // Routing is switched to incoming before the ring tone is loaded and started.
                    Engine.getInstance().zangiMediaRoutingService.stopBusyTone()
                    Engine.getInstance().zangiMediaRoutingService.routIncoming()
                    Engine.getInstance().zangiMediaRoutingService.initRingToneSound(R.raw.rington)
                    Engine.getInstance().zangiMediaRoutingService.startRingTone()
                }
            }

            // INPROGRESS and OUTGOING share this path and both broadcast OUTGOING. Nothing runs,
            // not even the broadcast, for sessions with isWasFake set or for other media types.
            // The power lock here is taken without the 5000 argument used for incoming calls.
            InviteEventTypes.INPROGRESS, InviteEventTypes.OUTGOING -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + zangiSession.id)

                if (ZangiMediaType.isAudioVideoType(mediaType) && !zangiSession.isWasFake) {
                    Engine.getInstance().zangiMediaRoutingService.stopBusyTone()
                    Engine.getInstance().zangiMediaRoutingService.routOutgoing()
                    Engine.getInstance().soundService.startRingBackTone()
                    SystemServiceManager.acquirePowerLock()

                    val notifText = MainApplication.mainContext.getString(R.string.string_call_outgoing)
                    startOnForegroundService(19833892, R.drawable.call_notification_icon, notifText ?: "")
                    Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + zangiSession.id)
                    broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.OUTGOING, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
                }
            }

            // Broadcast only.
            InviteEventTypes.INFO -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + zangiSession.id)
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.INFO, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // Both log lines print the current time back to back; only the broadcast affects
            // state.
            InviteEventTypes.RINGING -> {
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + zangiSession.id)
                Log.i(TAG, "!!!!!Ringing start " + System.currentTimeMillis())
                Log.i(TAG, "!!!!!Ringing stop" + System.currentTimeMillis())
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.RINGING, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))
            }

            // Incoming and group-incoming calls stop the ring tone; all others stop the ringback
            // tone. For audio/video media the notification is then swapped to the in-call id, and
            // the stop must come first because onForegroundMode would otherwise block the new
            // start.
            InviteEventTypes.CONNECTED -> {
                if (zangiSession.isIncoming || zangiSession.isGroupCallIncoming) {
                    Engine.getInstance().zangiMediaRoutingService.stopRingTone()
                } else {
                    Engine.getInstance().soundService.stopRingBackTone();
                }
                broadcastUIEvent(ZangiUIEventArgs(eventArgs.sessionId, ZangiUIEventTypes.CONNECTED, zangiSession.getMediaType(), eventArgs.phrase, zangiSession.buildAVSessionUI()))

                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    stopOnForegroundService()
                    val notifText: String = MainApplication.mainContext.getString(R.string.string_incall)
                    startOnForegroundService(19833898, R.drawable.call_notification_icon, notifText)
                }
            }

            // The same notification swap as CONNECTED, with no tone change and no broadcast.
            InviteEventTypes.EARLY_MEDIA -> {
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    stopOnForegroundService()
                    val notifText = MainApplication.mainContext.getString(R.string.string_incall)
                    startOnForegroundService(19833898, R.drawable.call_notification_icon, notifText ?: "")
                }
            }

            else -> {
            }
        }
    }

    /**
     * Builds the missed-call notification on the main handler. Example: with a count of 3, the
     * message is "Missed calls(3)", from_zangi is "+" plus the number, and no name or alias is
     * set. With a count of 1 or less, a stored contact gives "Missed call" and its name. Otherwise
     * the message is "Missed call" or "Missed Conference call", and the name is the raw number for
     * conferences and "+number" for other calls. A null number becomes a bare "+".
     */
    override fun missedPushNotify(callDisplayNumber: String?, aliasNumber:String?, extra: String?, isConfernce: Boolean) {
        MainApplication.mainHandler.post(Runnable {
            var message: String
            val missedCallsCount: Int = BadgeManager.getMissedCallsCount()
            val missedCallNotification = MissedCallNotification()
            missedCallNotification.isConference = isConfernce
            if (missedCallsCount > 1) {
                message = "Missed calls" + "(" + missedCallsCount + ")"
                missedCallNotification.message = message
                missedCallNotification.from_zangi = "+" + (callDisplayNumber ?: "")
            } else {
                var contact: Contact? = null
                val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(callDisplayNumber)
                if (contactNumber != null) {
                    contact = contactNumber.firstContact
                }
                val displayNumber = callDisplayNumber ?: ""
                if (contact != null) {
                    missedCallNotification.message = "Missed call"
                    missedCallNotification.from_zangi = "+" + displayNumber
                    missedCallNotification.contact_name = contact.getName()
                    missedCallNotification.aliasNumber = aliasNumber
                } else {
                    message = "Missed call"
                    if (isConfernce) {
                        message = "Missed Conference call"
                    }
                    missedCallNotification.message = message
                    missedCallNotification.from_zangi = "+" + displayNumber
                    if (isConfernce) {
                        missedCallNotification.contact_name = callDisplayNumber
                    } else {
                        missedCallNotification.contact_name = "+" + displayNumber
                    }
                    missedCallNotification.aliasNumber = aliasNumber
                }
            }
            (Engine.getInstance() as Engine).showMissedCall(R.drawable.missed_icn_notification, missedCallNotification)
        })
    }

    /**
     * Any open CallingFragmentActivity is finished before a new one starts. FLAG_ACTIVITY_NEW_TASK
     * is needed because the start uses the application context rather than an activity.
     * CALL_SCREEN_STATE 4 is stored before launch, and errorType travels as the
     * conference_call_error_type extra.
     */
    override fun openConferenceCallScreen(errorType: Int) {
        var intent: Intent? = null
        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance().finish()
        }
        intent = Intent(MainApplication.mainContext, CallingFragmentActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("conference_call_error_type", errorType)
        Engine.getInstance().screenService.arguments.putInt(Constants.CALL_SCREEN_STATE, 4)
        MainApplication.mainContext.startActivity(intent)
    }

    /**
     * Does nothing when already in foreground mode. The flag is set before the start attempt and
     * stays set even if that attempt fails. On Xiaomi the engine shows the call notification
     * directly. Elsewhere ForegroundService is started with the STARTFOREGROUND_ACTION action and
     * the id, icon and text as extras.
     */
    fun startOnForegroundService(
        notificationId: Int,
        drawableId: Int,
        notoficationText: String
    ) {
        if (!onForegroundMode) {
            Log.i(
                TAG,
                "startOnForegroundService OK"
            )
            onForegroundMode = true
            if (DeviceManager.isXiaomi) {
                Engine.getInstance().showCallNotification(
                    notificationId,
                    drawableId,
                    notoficationText
                )
            } else {
                try {
                    val startIntent = Intent(MainApplication.mainContext, ForegroundService::class.java)
                    startIntent.setAction("STARTFOREGROUND_ACTION")
                    startIntent.putExtra("STOPFOREGROUND_NOTIFICATION_ID", notificationId)
                    startIntent.putExtra("STOPFOREGROUND_DRAWABLE_ID", drawableId)
                    startIntent.putExtra("STOPFOREGROUND_NOTIFICATION_TEXT", notoficationText)
                    MainApplication.mainContext.startService(startIntent)
                } catch (ex: Exception) {
                    Engine.getInstance().showCallNotification(
                        notificationId,
                        drawableId,
                        notoficationText
                    )
                }
            }
        }
    }

    /**
     * Runs only while in foreground mode: it clears the flag and hides the call notification.
     * CALL_FORGROUND_NOTIFICATION is posted when no call session is active, or always on Android
     * 10 (Q) and later. For example, on Android 9 with a second call still active, the post is
     * skipped.
     */
    fun stopOnForegroundService() {
        if (onForegroundMode) {
            Log.i(
                TAG,
                "stopOnForegroundService OK"
            )
            onForegroundMode = false
            Engine.getInstance().hideCallNotification()
            if (!AVSession.hasActiveSession() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NotificationCenter.postNotificationName(
                    NotificationCenter.NotificationType.CALL_FORGROUND_NOTIFICATION,
                    null
                )
            }
        }
    }
}
