/*
 * Turns call-signalling (invite) events delivered by broadcast into call side effects: ring, busy,
 * hold and end-call sounds through the engine's media routing and sound services, the power lock,
 * the foreground state of the native service, and a UI event for the screens. onReceive hands each
 * intent to handleInviteEvent. That method unpacks the event args, looks up the AVSession by id
 * and switches on the event type. Terminal events close the session first, then stop tones,
 * release the power lock and leave foreground, and finally broadcast a UI event built from that
 * same session object. The start and stop foreground helpers share the onForegroundMode flag, so
 * the service only changes foreground state when the flag says it is needed.
 */
package com.zalrebex.project.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.NativeService;
import com.zalrebex.project.R;
import com.zalrebex.project.core.events.EventArgs;
import com.zalrebex.project.core.events.InviteEventArgs;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.events.ZangiUIEventTypes;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.media.ZangiMediaType;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;

/**
 * Holds the NativeService passed to its constructor so that call events can move that service in
 * and out of foreground. All other call state is read from AVSession and the Engine singleton
 * rather than kept here.
 */
public class InviteReceiver extends BroadcastReceiver {

    private static final String TAG = InviteReceiver.class.getCanonicalName();
    /**
     * Set once in the constructor and used only by the two foreground helpers, which call
     * startForeground and stopForeground on it.
     */
    private NativeService mNativeServiceInstance;
    /**
     * True after startOnForegroundService has called startForeground, and false again after
     * stopOnForegroundService. It reflects only calls made through this instance's helpers, and
     * both helpers use it as a guard against repeated calls.
     */
    private boolean onForegroundMode = false;

    public InviteReceiver(NativeService nativeServiceInstance) {
        this.mNativeServiceInstance = nativeServiceInstance;
    }

    /**
     * Wraps the event as a parcelable extra under EXTRA_EMBEDDED and delivers the same Intent
     * twice: once in-process through NotificationCenter as ACTION_UI_EVENT, and once as a sticky
     * broadcast from the main application context, so listeners of either kind receive it.
     */
    private void broadcastUIEvent(ZangiUIEventArgs event) {
        Intent intent = new Intent();
        intent.putExtra(ZangiUIEventArgs.EXTRA_EMBEDDED, event);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.ACTION_UI_EVENT, intent);
        MainApplication.Companion.getMainContext().sendStickyBroadcast(intent);
    }

    /**
     * Every branch that shows a UI event builds it from the event's session id and phrase, plus
     * the session's media type and buildAVSessionUI(). Branches differ only in which tones,
     * routing, power lock and foreground steps run before that, and several of them do nothing at
     * all for media types that are not audio/video.
     */
    public void handleInviteEvent(Intent intent, Context context) {

        // Yields null when the extra is absent, and the method then returns at once with no tone,
        // lock or foreground change and no UI event.
        InviteEventArgs inviteEventArgs = intent.getParcelableExtra(EventArgs.EXTRA_EMBEDDED);
        if (inviteEventArgs == null) {
            Log.e(TAG, "!!!!!Invalid event args");
            return;
        }

        Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + inviteEventArgs.getSessionId());

        // The session is looked up by the id carried in the event. If no session is found, the
        // method still tears down all call audio, the power lock and foreground state, so the
        // device is not left ringing or awake for a call it no longer tracks. No UI event is sent
        // in that case, because there is no session to build one from.
        AVSession avSession = AVSession.getSession(inviteEventArgs.getSessionId());
        if (avSession == null) {
            Log.i(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
            Engine.getInstance().getZangiMediaRoutingService().stopBusyTone();
            Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
            Engine.getInstance().getSoundService().stopRingBackTone();

            // initCallEndSound loads the drop clip before startEndCallSound plays it. The same
            // init-then-start order is used wherever an end sound is played.
            Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
            Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
            Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();
            Engine.getInstance().getZangiMediaRoutingService().routTerminated();

            // The power lock is released before leaving foreground. stopOnForegroundService is a
            // no-op if this receiver never entered foreground.
            SystemServiceManager.INSTANCE.releasePowerLock();
            stopOnForegroundService(context);
            return;
        }
        Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session" + avSession);


        // This media type comes from the event args, not the session, and it is what the
        // isAudioVideoType checks below test. The UI events instead carry
        // avSession.getMediaType().
        ZangiMediaType mediaType = inviteEventArgs.getMediaType();
        Log.e(TAG, "!!!!!Native invite: " + inviteEventArgs.getEventType());
        switch (inviteEventArgs.getEventType()) {
            case AUDIO:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + avSession.getId());
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.AUDIO, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case CLOSE_ANSWERING:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + avSession.getId());

                // The session is closed before the tones stop, yet the avSession reference is read
                // again below for isOutgoing and buildAVSessionUI. Those reads rely on the object
                // staying usable after closeAndReleaseSession.
                AVSession.closeAndReleaseSession(avSession);

                // Unlike FAILED and NO_AUDIO, this teardown stops the ring tone and ringback but
                // not the busy tone.
                Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                Engine.getInstance().getSoundService().stopRingBackTone();

                Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
                Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();
                Engine.getInstance().getZangiMediaRoutingService().routTerminated();

                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);

                // Call direction picks the UI event type. An outgoing session yields
                // CLOSE_ANSWERING_OUTGOING; any other session yields CLOSE_ANSWERING_INCOMING.
                if (avSession.isOutgoing()) {
                    broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.CLOSE_ANSWERING_OUTGOING, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                } else {
                    broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.CLOSE_ANSWERING_INCOMING, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                }
                break;
            case CLOSE_CALL_RESULT:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + avSession.getId());

                // Same teardown as CLOSE_ANSWERING, but there is a single UI event type whatever
                // the call direction.
                AVSession.closeAndReleaseSession(avSession);

                Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                Engine.getInstance().getSoundService().stopRingBackTone();

                Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
                Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();
                Engine.getInstance().getZangiMediaRoutingService().routTerminated();

                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);

                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.CLOSE_CALL_RESULT, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case FAILED:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + avSession.getId());

                AVSession.closeAndReleaseSession(avSession);

                // FAILED and NO_AUDIO also stop the busy tone, so all three call tones are
                // silenced before the drop sound plays.
                Engine.getInstance().getZangiMediaRoutingService().stopBusyTone();
                Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                Engine.getInstance().getSoundService().stopRingBackTone();

                Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
                Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();
                Engine.getInstance().getZangiMediaRoutingService().routTerminated();

                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);

                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.FAILED, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case NO_AUDIO:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + avSession.getId());

                // Teardown identical to FAILED; only the UI event type differs.
                AVSession.closeAndReleaseSession(avSession);

                Engine.getInstance().getZangiMediaRoutingService().stopBusyTone();
                Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                Engine.getInstance().getSoundService().stopRingBackTone();

                Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
                Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();
                Engine.getInstance().getZangiMediaRoutingService().routTerminated();

                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.NO_AUDIO, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case RESULT_CALL:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + avSession.getId());
                // RESULT_CALL, like AUDIO, only forwards a UI event and leaves sounds, lock and
                // foreground untouched.
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.RESULT_CALL, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case BUSY:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + avSession.getId());

                // The session is closed whatever the media type. Only audio/video calls swap
                // ringback and ring tone for the busy tone. No end-call sound and no
                // routTerminated run here, so the busy tone is what the user hears after the
                // session closes.
                AVSession.closeAndReleaseSession(avSession);

                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    Engine.getInstance().getSoundService().stopRingBackTone();
                    Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                    Engine.getInstance().getZangiMediaRoutingService().startBusyTone();
                }
                // The power lock and foreground state are released for every media type, even when
                // no busy tone was started.
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.BUSY, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));

                break;
            case NOT_FOUND:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + avSession.getId());
                // The whole teardown is gated on audio/video. For other media types the session
                // stays open and only the NOT_FOUND UI event is sent.
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    AVSession.closeAndReleaseSession(avSession);

                    Engine.getInstance().getSoundService().stopRingBackTone();
                    Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                    Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();

                    Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
                    Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                    Engine.getInstance().getZangiMediaRoutingService().routTerminated();

                    // getMainActivity may return null, so the window flag is cleared only when an
                    // activity exists. Clearing FLAG_DISMISS_KEYGUARD stops that window from
                    // dismissing the keyguard.
                    if (Engine.getInstance().getMainActivity() != null) {
                        Engine.getInstance().getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }

                    SystemServiceManager.INSTANCE.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.NOT_FOUND, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case UNAVAILABLE:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + avSession.getId());
                // Same gated teardown as NOT_FOUND, with an UNAVAILABLE UI event.
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    AVSession.closeAndReleaseSession(avSession);

                    Engine.getInstance().getSoundService().stopRingBackTone();
                    Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                    Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();

                    Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
                    Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                    Engine.getInstance().getZangiMediaRoutingService().routTerminated();
                    if (Engine.getInstance().getMainActivity() != null) {
                        Engine.getInstance().getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }

                    SystemServiceManager.INSTANCE.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.UNAVAILABLE, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case REQUEST_TIME_OUT:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + avSession.getId());
                // Same gated teardown as NOT_FOUND and UNAVAILABLE, with a REQUEST_TIME_OUT UI
                // event.
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    AVSession.closeAndReleaseSession(avSession);
                    Engine.getInstance().getSoundService().stopRingBackTone();
                    Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                    Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();

                    Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
                    Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                    Engine.getInstance().getZangiMediaRoutingService().routTerminated();
                    if (Engine.getInstance().getMainActivity() != null) {
                        Engine.getInstance().getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }

                    SystemServiceManager.INSTANCE.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.REQUEST_TIME_OUT, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;

            case REMOTE_HOLD:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + avSession.getId());

                // The hold clip plays only when the local side is not already holding. For
                // example, if the user has held first, isLocalHeld is true and no hold sound
                // starts when the remote side also holds.
                if (!avSession.isLocalHeld()) {
                    Engine.getInstance().getZangiMediaRoutingService().initOnHoldSound(R.raw.hold);
                    Engine.getInstance().getZangiMediaRoutingService().startOnHoldSound();
                }
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.REMOTE_HOLD, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));

                break;
            case REMOTE_RESUME:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + avSession.getId());

                // The peer resumed, so the hold sound stops, whether or not it was playing.
                Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.REMOTE_RESUME, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case LOCAL_HOLD_OK:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + avSession.getId());
                // A confirmed local hold stops the hold sound. Together with the REMOTE_HOLD
                // check, this keeps the clip from playing while the user is the one holding.
                Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.LOCAL_HOLD_OK, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case LOCAL_RESUME_OK:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + avSession.getId());

                // On local resume, the hold clip is restarted if the peer is still holding. The
                // net rule across the four hold cases is that the hold sound plays only while the
                // remote side holds and the local side does not.
                if (avSession.isRemoteHeld()) {
                    Engine.getInstance().getZangiMediaRoutingService().initOnHoldSound(R.raw.hold);
                    Engine.getInstance().getZangiMediaRoutingService().startOnHoldSound();
                }
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.LOCAL_RESUME_OK, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case NOCREDIT:

                // NOCREDIT cancels the call notification before the session is closed. It stops
                // only the ringback tone, not the ring or busy tones, and it logs nothing.
                Engine.getInstance().cancelAVCallNotif();
                Engine.getInstance().getSoundService().stopRingBackTone();
                AVSession.closeAndReleaseSession(avSession);

                Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
                Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();
                Engine.getInstance().getZangiMediaRoutingService().routTerminated();

                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.NOCREDIT, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case INCOMING:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + avSession.getId());
                // Incoming handling runs only for audio/video. For other media types nothing
                // happens, not even a UI event.
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    Log.i(TAG, "Native Incoming !!!!!!!!!!" + avSession);
                    // The static AVSession.callId is set to this session's id before the call
                    // screen is shown.
                    AVSession.callId = inviteEventArgs.getSessionId();
                    String contentText;
                    // The notification text depends on whether the session started as a video
                    // call.
                    if (avSession.isCallStartFromVideo()) {
                        contentText = context.getString(R.string.string_video_call_incoming);
                    } else {
                        contentText = context.getString(R.string.string_call_incoming);
                    }

                    Notification notification = Engine.getInstance().getAVCallNotification(
                            R.drawable.call_notification_icon,
                            contentText);
                    // If the receiver is already in foreground, this call does nothing and this
                    // notification is not posted through it. The same notification id is used for
                    // outgoing calls.
                    startOnForegroundService(context, 19833892, notification);

                    // CALL_SCREEN_STATE is written into the screen service's arguments before
                    // showCallScreen, so the screen can read it when it opens.
                    Engine.getInstance().getScreenService().getArguments().putInt(Constants.CALL_SCREEN_STATE, 0);
                    Engine.getInstance().getScreenService().showCallScreen();

                    // Any leftover busy tone is stopped and audio is routed for an incoming call
                    // before the ring tone clip is loaded and started.
                    Engine.getInstance().getZangiMediaRoutingService().stopBusyTone();
                    Engine.getInstance().getZangiMediaRoutingService().routIncoming();
                    Engine.getInstance().getZangiMediaRoutingService().initRingToneSound(R.raw.rington);
                    Engine.getInstance().getZangiMediaRoutingService().startRingTone();

                    // The power lock acquired here is released by the terminal branches (BUSY,
                    // FAILED, TERMINATED and others) or by the no-session path.
                    SystemServiceManager.INSTANCE.acquirePowerLock();

                    broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.INCOMING, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));

                }
                break;
            case CONNECTED:
                // An outgoing call that is not a group-incoming call was playing ringback, so that
                // is stopped; otherwise the ring tone is stopped.
                if(!avSession.isIncoming() && !avSession.isGroupCallIncoming()) {
                    Engine.getInstance().getSoundService().stopRingBackTone();
                } else {
                    Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                }

               // After broadcasting CONNECTED, execution deliberately continues into EARLY_MEDIA
               // so the in-call notification replaces the ringing one.
               broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.CONNECTED, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                // falls through to switch to the in-call notification
            case EARLY_MEDIA:
                // Foreground is stopped first so that onForegroundMode becomes false. Otherwise
                // the guard in startOnForegroundService would skip the call and the ringing
                // notification would remain. EARLY_MEDIA on its own only swaps notifications and
                // sends no UI event.
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                    stopOnForegroundService(context);
                    Notification notification = Engine.getInstance().getInCallCallNotification(
                            R.drawable.call_notification_icon, context.getString(R.string.string_incall));
                    startOnForegroundService(context, 19833898, notification);
                }
                break;
            // RINGING changes no sound, lock or foreground state; it logs timestamps and forwards
            // a RINGING UI event.
            case RINGING:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + avSession.getId());
                Log.i(TAG, "!!!!!Ringing start " + System.currentTimeMillis());
                if (ZangiMediaType.isAudioVideoType(mediaType)) {

                }
                Log.i(TAG, "!!!!!Ringing stop" + System.currentTimeMillis());
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.RINGING, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case OUTGOING:
            case INPROGRESS:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + avSession.getId());
                // OUTGOING and INPROGRESS share this path and both broadcast the OUTGOING UI
                // event. The path runs only for audio/video sessions where isWasFake is false;
                // otherwise nothing happens, not even a UI event.
                if (ZangiMediaType.isAudioVideoType(mediaType) && !avSession.isWasFake()) {
                    Engine.getInstance().getZangiMediaRoutingService().stopBusyTone();
                    // Audio is routed for an outgoing call before ringback starts, and the power
                    // lock is held until a terminal event releases it.
                    Engine.getInstance().getZangiMediaRoutingService().routOutgoing();
                    Engine.getInstance().getSoundService().startRingBackTone();
                    SystemServiceManager.INSTANCE.acquirePowerLock();
                    Notification notification = Engine.getInstance().getAVCallNotification(
                            R.drawable.call_notification_icon,
                            context.getString(R.string.string_call_outgoing));
                    startOnForegroundService(context, 19833892, notification);
                    Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + avSession.getId());
                    broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.OUTGOING, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                }
                break;
            case INFO:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + avSession.getId());
                if (ZangiMediaType.isAudioVideoType(mediaType)) {
                }
                // INFO only forwards a UI event and changes no sound, lock or foreground state.
                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.INFO, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case TERMINATED:
            case TERMWAIT:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + avSession.getId());
                // TERMINATED and TERMWAIT share this teardown. Every call tone and the hold sound
                // are stopped before the end sound is chosen.
                AVSession.closeAndReleaseSession(avSession);
                Engine.getInstance().getZangiMediaRoutingService().stopBusyTone();
                Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                Engine.getInstance().getSoundService().stopRingBackTone();
                Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();

                // The hang-up clip is skipped for local calls, but routTerminated, the power lock
                // release and leaving foreground still run for every session.
                if (!avSession.isLocalCall()) {
                    Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.hang_up);
                    Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                }

                Engine.getInstance().getZangiMediaRoutingService().routTerminated();

                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);

                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.TERMINATED, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            case INCOMPLETEADDRESS:
                Log.i(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + avSession.getId());
                AVSession.closeAndReleaseSession(avSession);
                Engine.getInstance().getZangiMediaRoutingService().stopBusyTone();
                Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
                Engine.getInstance().getSoundService().stopRingBackTone();
                Engine.getInstance().getZangiMediaRoutingService().stopOnHoldSound();

                // Same teardown as TERMINATED, except the clip played for non-local calls is the
                // drop sound rather than the hang-up sound.
                if (!avSession.isLocalCall()) {
                    Engine.getInstance().getZangiMediaRoutingService().initCallEndSound(R.raw.call_drop);
                    Engine.getInstance().getZangiMediaRoutingService().startEndCallSound();
                }

                Engine.getInstance().getZangiMediaRoutingService().routTerminated();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);

                broadcastUIEvent(new ZangiUIEventArgs(inviteEventArgs.getSessionId(), ZangiUIEventTypes.INCOMPLETEADDRESS, avSession.getMediaType(), inviteEventArgs.getPhrase(), avSession.buildAVSessionUI()));
                break;
            // Event types not listed above are ignored: no sound, lock, foreground change or UI
            // event.
            default:
                break;
        }
    }

    /**
     * Each intent delivered to this receiver is handled synchronously, using the context Android
     * supplies for the event.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "!!!!!Handle Invite");
        handleInviteEvent(intent, context);
    }

    /**
     * When not yet in foreground, this sets the flag and promotes the service with the given id
     * and notification. When already in foreground it returns without effect, so a second start
     * with a different notification is ignored.
     */
    public void startOnForegroundService(Context context, int notifId, Notification notification) {
        if (!onForegroundMode) {
            Log.i(TAG, "startOnForegroundService OK");
            onForegroundMode = true;
            mNativeServiceInstance.startForeground(notifId, notification);
        }
    }

    /**
     * When in foreground, this clears the flag and calls stopForeground(true), which also removes
     * the foreground notification. When not in foreground it does nothing, so terminal branches
     * can call it unconditionally.
     */
    public void stopOnForegroundService(Context context) {
        if (onForegroundMode) {
            Log.i(TAG, "stopOnForegroundService OK");
            onForegroundMode = false;
            mNativeServiceInstance.stopForeground(true);
        }
    }
}
