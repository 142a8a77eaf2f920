/*
 * Models one audio/video call and keeps a static registry, sSessions, of every live call keyed by
 * call id. The static factories build a session around a CallSession, which does the actual
 * signalling, and register it, while releaseSession and releaseAllActiveSessions unregister it and
 * post CALL_CLOSED. setState drives the media side: entering IN_CALL starts the audio proxies and
 * routing listeners, and TERMINATED stops them and the video. A suicide timer fails any call that
 * reaches neither IN_CALL nor TERMINATED in time. Every hang-up path locks signallingMonitor,
 * marks the id finished in CallIdStacks and destroys the video session.
 */
package com.zalrebex.project.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.project.core.media.ZangiMediaType;
import com.zalrebex.project.core.media.ZangiProxyAudioConsumer;
import com.zalrebex.project.core.media.ZangiProxyAudioProducer;
import com.zalrebex.project.core.media.audio.ZangiHeadsetListener;
import com.zalrebex.project.core.media.audio.ZangiMediaRoutingListener;
import com.zalrebex.project.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.project.core.model.http.AudioProcessSettings;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.ZangiMediaRoutingType;
import com.zalrebex.project.core.utils.AudioSettingsUtils;
import com.zalrebex.project.core.utils.CallIdStacks;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NetUtils;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.VirtualNetworkManager;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiListUtils;
import com.zalrebex.project.core.utils.ZangiObservableHashMap;
import com.zalrebex.project.core.utils.ZangiPredicate;
import com.zalrebex.project.core.utils.ZangiTimer;
import com.zalrebex.project.core.wrapper.CallSession;
import com.zalrebex.project.core.wrapper.InviteSession;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.core.wrapper.ProxyAudioConsumer;
import com.zalrebex.project.core.wrapper.ProxyAudioProducer;
import com.zalrebex.project.core.wrapper.RtmpMediaType;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.TimerTask;

/**
 * AVSession objects handle audio/video remote and local streams.
 */
public class AVSession extends ZangiInviteSession implements ZangiHeadsetListener, ZangiMediaRoutingListener, Serializable {

	/**
	 * Added to the caller's suicideDelay when the base timer is scheduled; an incoming call passes
	 * 0, so its timer fires after 50000.
	 */
	private static final int SUICIDE_TIMER_DELAY = 50000;
	/**
	 * Fixed delay for the timer armed by setTimerSuicideExtended, independent of suicideDelay.
	 */
	private static final int EXTENDED_SUICIDE_TIMER_DELAY = 45000;

	/**
	 * Parsed form of callInfoString; it is left at its previous value when parsing fails.
	 */
	private CallInfo callInfo;

	/**
	 * Java runs the field initializers before this body, so mTimerTaskSuicide, videoSession and
	 * the flag defaults already exist even though they are declared below.
	 */
	protected AVSession(CallSession session, ZangiMediaType mediaType, InviteState callState, long suicideDelay, int isBackTermination, String number) {
		// Without a CallSession a fresh one is created, and isConference and initializedByMy keep
		// their false defaults, so the call is treated as one-to-one.
		if (session == null) {
			this.mSession = new CallSession();
		} else {
			this.mSession = session;
			isConference = session.isConference();
			initializedByMy = session.isInitializedByMy();
		}
		// The recent entry takes its id from mSession, so it matches the key used in sSessions by
		// the factories.
		zangiRecent = new ZangiRecent();
		zangiRecent.setMediaType(mediaType);
		zangiRecent.setCallId(mSession.getId());
		zangiRecent.setBackTermination(isBackTermination == 1);
		// Network id and call name are copied only when a virtual network is currently set.
		if(VirtualNetworkManager.INSTANCE.getVirtualNetworkData().getValue() != null){
			zangiRecent.setNetworkId(VirtualNetworkManager.INSTANCE.getVirtualNetworkData().getValue().getNetworkId());
			zangiRecent.setNetworkCallName(VirtualNetworkManager.INSTANCE.getVirtualNetworkData().getValue().getCallName());
		}
		zangiRecent.setStartTime(System.currentTimeMillis());
		// Monotonic clock for elapsed time, unlike the wall-clock start time stored in the recent
		// entry.
		setStartRelativeTime(SystemClock.elapsedRealtime());
		mMediaType = mediaType;
		// A conference ignores callState and picks the group state from who started it.
		if (isConference) {
			isJoin = true;
			if (initializedByMy) {
				super.setState(InviteState.OUTGOING_GROUP_CALL);
			} else {
				super.setState(InviteState.INCOMING_GROUP_CALL);
			}

			// For "12/room" the name is "room"; with no "/" indexOf gives -1 and the whole number
			// is used. A null number throws here and is only logged, leaving roomName and the
			// recent entry unchanged.
			try {
				// The room name is the part of the number after "/"
				String roomName1 = number.substring(number.indexOf("/") + 1);
				roomName = roomName1;
				zangiRecent.setDisplayNumber(roomName1);
				ConferenceManager.INSTANCE.setRoomName(roomName);
				ZangiGroup byGroupName = ZangiEngine.getInstance().getStorageService().getGroup(roomName1);
				if (byGroupName != null) {
					zangiRecent.setGroup(byGroupName);
				}	
			} catch (Exception e) {
				Log.e(TAG, "CRAAAAAAAAAAASHSHSHShHsHSHSh");
			}
		} else {
			super.setState(callState);
		}
		// The task cancels and clears this timer itself after its single run.
		mTimerSuicide = new ZangiTimer("AV session suicide timer");
		mTimerSuicide.schedule(mTimerTaskSuicide, suicideDelay + SUICIDE_TIMER_DELAY);
	}

	private Context mContext;

	private boolean isJoin = false;
	private boolean initializedByMy = false;
	private CallSession mSession;
	/**
	 * Set once the audio proxies exist, so initMedia builds them only once per session.
	 */
	private boolean mConsumersAndProducersInitialzed;
	private ZangiProxyAudioConsumer mAudioConsumer;
	private ZangiProxyAudioProducer mAudioProducer;
	/**
	 * Final, so the recent entry lives as long as the session and is shared with the UI via
	 * getZangiRecent.
	 */
	private final ZangiRecent zangiRecent;
	/**
	 * Raw JSON given to setCallInfo; passed to the UI even when it could not be parsed.
	 */
	private String callInfoString;

	/**
	 * Base timer; setTimerSuicideExtended cancels and clears it.
	 */
	private ZangiTimer mTimerSuicide;
	/**
	 * Stays null until setTimerSuicideExtended is called.
	 */
	private ZangiTimer mTimerSuicideExtended = null;

	private boolean localCall = false;
	/**
	 * Set by startFakeCall and cleared by startCall, which then sets wasFake.
	 */
	private boolean inFakeCallState = false;
	private boolean wasFake = false;
	private boolean audioEventReceived = false;
	private boolean acceptEventReceived = false;
	/**
	 * Second id under which the same session may be registered; releaseSession matches and removes
	 * it too.
	 */
	public String doubleCallid = null;
	/**
	 * Static, so all hang-up, close and fail calls of every session are serialized on this one
	 * lock.
	 */
	public static final Object signallingMonitor = new Object();

	/**
	 * Static id read by getCurrentAvSession; it is not assigned by this class.
	 */
	public static String callId;
	public static String secondCallId;
	/**
	 * Shared by all sessions; the last conference constructed overwrites it.
	 */
	public static String roomName;

	public boolean isCallSended = false;
	private boolean isCallStartFromVideo = false;
	/**
	 * Copied from the CallSession at construction and used by codec selection and by hold and
	 * resume.
	 */
	private boolean isConference;
	public boolean hangUpCallInScreen = false;
	private boolean isRedirected;

	public void setAudioEventReceived(boolean audioEventReceived) {
		this.audioEventReceived = audioEventReceived;

	}

	public boolean isAudioEventReceived() {
		return audioEventReceived;
	}

	public void setAcceptEventReceived(boolean b) {
		acceptEventReceived = b;

	}

	public boolean isAcceptEventReceived() {
		return acceptEventReceived;

	}

	/**
	 * Every session compares equal to any other.
	 */
	@Override
	public int compareTo(SignallingSession another) {
		return 0;
	}

	/**
	 * Holds all video state; the video accessors below just forward to it.
	 */
	private VideoSession videoSession = new VideoSession();
	/**
	 * Fires once. It fails the call only if the state is neither IN_CALL nor TERMINATED and the id
	 * is still registered.
	 */
	private final TimerTask mTimerTaskSuicide = new TimerTask() {
		@Override
		public void run() {
			// A call that reached IN_CALL or TERMINATED is left alone.
			if (mState != InviteState.IN_CALL && mState != InviteState.TERMINATED) {
				Log.i(TAG, "PING-PONG mTimerTaskSuicide mState = " + mState);
				Log.i(TAG, "PING-PONG mTimerTaskSuicide mConnectionState = " + mConnectionState);
				String sessionId = getId();
				Log.i(TAG, "PING-PONG mTimerTaskSuicide sessionId = " + sessionId);
				AVSession session = getSession(sessionId);
				Log.i(TAG, "PING-PONG mTimerTaskSuicide session = " + session);
				// Looking the id up again ensures a session already released from sSessions is not
				// failed.
				if (getSession(sessionId) != null) {
					Log.i(TAG, "PING-PONG mTimerTaskSuicide failCall()");
					failCall();
				}
			}
			// Runs whether or not the call was failed, so the timer thread ends after the single
			// run.
			mTimerSuicide.cancel();
			mTimerSuicide = null;
		}
	};
	/**
	 * Same check as the base task. It drops its own timer reference after running.
	 */
	private final TimerTask mTimerTaskSuicideExtended = new TimerTask() {
		@Override
		public void run() {
			// Same guard as the base task: only a call still stuck before IN_CALL is failed.
			if (mState != InviteState.IN_CALL && mState != InviteState.TERMINATED) {
				Log.i(TAG, "PING-PONG mTimerTaskSuicideExtended mState = " + mState);
				Log.i(TAG, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + mConnectionState);
				String sessionId = getId();
				Log.i(TAG, "PING-PONG mTimerTaskSuicideExtended sessionId = " + sessionId);
				AVSession session = getSession(sessionId);
				Log.i(TAG, "PING-PONG mTimerTaskSuicideExtended session = " + session);
				if (getSession(sessionId) != null) {
					Log.i(TAG, "PING-PONG mTimerTaskSuicideExtended failCall()");
					failCall();
				}
			}
			// Clears the field so a later check sees no pending extended timer.
			mTimerSuicideExtended.cancel();
			mTimerSuicideExtended = null;
		}
	};

	/**
	 * True only for GPRS or EDGE, as reported by the telephony service.
	 */
	private boolean is2G() {
		TelephonyManager mTelephonyManager = (TelephonyManager) MainApplication.Companion.getMainContext().getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = mTelephonyManager.getNetworkType();
		return networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE;
	}

	private static final String TAG = AVSession.class.getCanonicalName();
	/**
	 * Registry of live sessions; every static accessor locks on it before reading or changing it.
	 */
	private static final ZangiObservableHashMap<String, AVSession> sSessions = new ZangiObservableHashMap<String, AVSession>(true);

	/**
	 * Ignores null and any session not registered under its id or doubleCallid, so a second
	 * release does nothing. It calls decRef once, removes both keys and posts CALL_CLOSED with the
	 * primary id.
	 */
	public static void releaseSession(AVSession session) {
		synchronized (sSessions) {
			if (session != null && (sSessions.containsKey(session.getId()) || (session.doubleCallid != null && sSessions.containsKey(session.doubleCallid)))) {
				String sessionId = session.getId();
				session.decRef();
				sSessions.remove(sessionId);
				if (session.doubleCallid != null) {
					sSessions.remove(session.doubleCallid);
				}

				NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CALL_CLOSED, sessionId);
			}
		}
	}

	/**
	 * Hangs up and releases the given session, or the active one.
	 * 
	 * @param session
	 *            - specified session to be closed. Null - active session to be
	 *            closed.
	 */
	public static void closeAndReleaseSession(AVSession session) {
		// A null argument falls back to the first active session; if there is none, nothing
		// happens.
		Log.i(TAG, "CLOSE AND RELEASE SESSION " + session);
		if (session != null) {
			// Signalling goes out before the session leaves the registry.
			session.hangUpCall();
			releaseSession(session);
		} else {
			AVSession activeSession = getActiveSession();
			if (activeSession != null) {
				activeSession.hangUpCall();
				releaseSession(activeSession);
			}
		}
	}

	public static String getTag() {
		return TAG;
	}

	/**
	 * Builds an INCOMING session, registers it under its id and returns it; media types other than
	 * the three listed yield null and nothing is registered.
	 */
	public static AVSession takeIncomingSession(CallSession mediaSession, RtmpMediaType mediaType, String caller, String displayName,
			int isBackTermination, boolean isVideoCall) {
		synchronized (sSessions) {

			ZangiMediaType zangiMediaType = null;
			switch (mediaType) {
			case rtmp_media_audio:
				zangiMediaType = ZangiMediaType.Audio;
				break;
			case rtmp_media_video:
				zangiMediaType = ZangiMediaType.Video;
				break;
			case rtmp_media_audiovideo:
				zangiMediaType = ZangiMediaType.AudioVideo;
				break;
			default:
				return null;
			}
			// Incoming calls pass 0 as suicideDelay, so the base timer runs SUICIDE_TIMER_DELAY
			// alone.
			AVSession callSession = new AVSession(mediaSession, zangiMediaType, InviteState.INCOMING, 0, isBackTermination, caller);
			callSession.isCallStartFromVideo = isVideoCall;
			Log.i(TAG, "!!!!!Take incoming session= " + callSession);
			// With a null caller no number, email or remote URI is set, and the session is
			// registered with those left unset.
			if (caller != null) {
				// A plus prefix may be added unless the caller is a short number; the same value
				// serves as dial and contact number.
				String dialNumber = ContactsManager.INSTANCE.getNumberWithPlusIfNeeded(caller, !ZangiEngineUtils.isShortNumber(caller), null);
				callSession.setDialNumber(dialNumber);
				callSession.setContactNumber(dialNumber);
				callSession.setContactEmail(displayName);
				callSession.setRemotePartyUri(caller);

			}
			sSessions.put(callSession.getId(), callSession);
			return callSession;
		}
	}

	/**
	 * Re-keys a registered session and also changes its CallSession id, so getId() and the map key
	 * stay in step; an unknown old id is a no-op, and an existing entry under the new id is
	 * overwritten.
	 */
	public static void replaceSession(String oldSessionId, String newSessionId) {
		synchronized (sSessions) {
			Log.i(TAG, "!!!!!AVsessions replaceSession oldId = " + oldSessionId + " newId = " + newSessionId);
			if (sSessions.containsKey(oldSessionId)) {
				AVSession session = sSessions.get(oldSessionId);
				sSessions.remove(oldSessionId);
				sSessions.put(newSessionId, session);
				session.replaceSessionId(newSessionId);
			}
		}
	}

	@Override
	protected InviteSession getSession() {
		return mSession;
	}

	@Override
	public ZangiRecent getZangiRecent() {
		return zangiRecent;
	}

	public static ZangiObservableHashMap<String, AVSession> getSessions() {
		return sSessions;
	}

	/**
	 * Null when the static callId is unset or no longer registered.
	 */
	public static AVSession getCurrentAvSession() {
		return callId == null ? null : getSession(callId);
	}

    /**
     * Create outgoing audio/video call to given phone number.
     * 
     * @param mediaType
     *            - audio/video.
     * @param destinationAddress
     *            - given phone number.
     * @return - AVSession instance on success, null otherwise.
     */
	public static AVSession createOutgoingSession(ZangiMediaType mediaType, String destinationAddress, long suicideDelay, String email, boolean isVideo) {
		// Prepares the call in the native layer first; a negative result returns null and
		// registers nothing.
		Log.i(TAG, "!!!!!Create out session" + mediaType);
		synchronized (sSessions) {
			CallSession mediaSession = new CallSession();
			int prepareCallRes = ProjectWrapper.prepareCall_(mediaSession.getId(), destinationAddress);
			if (prepareCallRes < 0) {
				Log.i(TAG, "!!!!!Create out session" + mediaType);
				Log.i(TAG, "createOutgoingSession prepare call failed " + destinationAddress);
				return null;
			}
			// State starts at NONE, which is what startCall requires before it sends the invite.
			AVSession callSession = new AVSession(mediaSession, mediaType, InviteState.NONE, suicideDelay, 0, destinationAddress);
			Log.i(TAG, "!!!!!Out session created " + callSession.getId());
			// Registered before the remaining setters run, all inside the registry lock.
			sSessions.put(callSession.getId(), callSession);
			callSession.setOutgoing(true);
			callSession.setContactEmail(email);
			callSession.isCallStartFromVideo = isVideo;
			callSession.setRemotePartyUri(destinationAddress);
			return callSession;
		}
	}

	public boolean sendDTMF(String dtmf) {
		return mSession.sendDTMF(dtmf);
	}

	public void replaceSessionId(String sessionId) {
		mSession.replaceId(sessionId);
	}

	public boolean isFrontFacingCameraEnabled() {
		return videoSession.isFrontFacingCameraEnabled();
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	public boolean isRemoteVideoOn() {
		return videoSession.isRemoteVideoOn();
	}

	/**
	 * Signalling is sent only when the state is NONE; the state first becomes IN_PROGRESS and then
	 * the call goes out, and from any other state nothing is sent. The call results are only
	 * logged.
	 */
	public void startCall(final int ringingTime, String email) {
		Log.i(TAG, "CHECK_PHASE startCall() ");
		// Starting a real call ends fake mode and records that this session was fake.
		if(inFakeCallState){
			Log.i(TAG, "CHECK_PHASE startCall() inFakeCallState ");
			inFakeCallState = false;
			wasFake = true;
		}
		CodecsHolder codecs = getAudioAndVideoCodecs();
		Log.i(TAG, "CHECK_PHASE startCall() startCallThread run()");
		String localIp = null;
		// The local IP is fetched only above API 22; older devices pass null.
		if (Build.VERSION.SDK_INT > 22) {
			localIp = ZangiEngine.getInstance().getNetworkService().getLastIpAddress();
		}

		if (mState == InviteState.NONE) {
			this.setState(InviteState.IN_PROGRESS);
			switch (getMediaType()) {
			// Video and AudioVideo both use callAudioVideo; Audio and anything else use callAudio.
			case AudioVideo:
			case Video:
				Log.i(TAG, "CHECK_PHASE startCall() startCallThread run() Video");
				boolean resultVideo = mSession.callAudioVideo(getRemotePartyUri(), codecs.getAudioCodec(), codecs.getVideoCodec(), localIp, ringingTime, email, isCallStartFromVideo);
				Log.i(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + resultVideo);
				break;
			case Audio:
			default:
				Log.i(TAG, "CHECK_PHASE startCall() startCallThread run() Audio");
				boolean resultAudio = mSession.callAudio(getRemotePartyUri(), codecs.getAudioCodec(), codecs.getVideoCodec(), localIp, ringingTime, email);
				Log.i(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + resultAudio);
				break;
			}

		}
	}

	/**
	 * Builds the codec lists sent with startCall, trying and acceptCall from the device's
	 * computing power and the current network.
	 */
	private CodecsHolder getAudioAndVideoCodecs() {
		int cpuSpeed = SystemServiceManager.INSTANCE.getComputingPower();
		String videoCodec = getVideoCodecs(cpuSpeed);
		// The conference codec is added before trimming, so any stray separator it brings is also
		// removed.
		String audioCodec = addConferenceCodecIfNeed(getAudioCodecs(cpuSpeed));
		// Strips one leading and one trailing ";" so the list has no empty entries at its ends.
		if (audioCodec.startsWith(";")) {
			audioCodec = audioCodec.substring(1);
		}

		if (audioCodec.endsWith(";")) {
			audioCodec = audioCodec.substring(0, audioCodec.length() - 1);
		}

		CodecsHolder holder = new CodecsHolder();
		holder.setAudioCodec(audioCodec);
		holder.setVideoCodec(videoCodec);
		return holder;
	}
	
	
	/**
	 * Chooses the audio codec list by native audio-block flag, computing power and network; later
	 * rules override earlier ones.
	 */
	private String getAudioCodecs(int cpuSpeed) {
		int audioBlockCountry = ProjectWrapper.getAudioBlockCountry();
		// Flag 0 puts opus first; any other value puts the _abc codecs first.
		String audioCodec = audioBlockCountry == 0 ? "opus16_16;opus16_8;opus8_16;opus8_8;gsm;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf" : "opus_abc;gsm_abc;opus16_16;opus16_8;opus8_8;opus8_16;gsm;gsm_2g;speex;vp8_conf";
		// Below 3000000 a shorter list is used; for example flag 0 and power 2000000 give
		// "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex;vp8_conf".
		if (cpuSpeed < 3000000) {
			audioCodec = audioBlockCountry == 0 ? "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex;vp8_conf" : "opus_abc;gsm_abc;gsm;gsm_2g;speex;vp8_conf";
		}

		// The 2G and VoIP overrides apply only when the flag is 0.
		if (audioBlockCountry == 0) {
			switch (NetUtils.getNetworkType()) {
			// On 2G the 2G variants move forward, with a shorter list below 3000000.
			case TBIReachableVia2G:
				if (cpuSpeed < 3000000)
					audioCodec = "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex;vp8_conf";
				else
					audioCodec = "opus16_8;opus8_16;opus8_8;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf";

				break;
			default:
				break;
			}
			// A VoIP call replaces every earlier choice with a fixed list that has no vp8_conf.
			if (isVoipCall()) {
				audioCodec = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
			}
		}
		return audioCodec;
	}

	/**
	 * Picks the video list from computing power: under 3000000 the basic list, under 5000000 the
	 * middle one, otherwise the one led by vp8.7.
	 */
	private String getVideoCodecs(int cpuSpeed) {
		String videoCodec = cpuSpeed < 3000000 ? "vp8.4;vp8.1;vp8_conf" : cpuSpeed < 5000000 ? "vp8.4;vp8.5_2g;vp8.4;vp8.1;vp8_conf" : "vp8.7;vp8.5;vp8.4;vp8.5_2g;vp8.1;vp8_conf";
		switch (NetUtils.getNetworkType()) {
		case TBIReachableVia2G:
			// On 2G only powerful devices switch, to a list led by vp8.5_2g; for example 6000000
			// on 2G gives "vp8.5_2g;vp8;vp8.1;vp8_conf".
			if (cpuSpeed >= 5000000) {
				videoCodec = "vp8.5_2g;vp8;vp8.1;vp8_conf";
			}
			break;
		default:
			break;
		}
		return videoCodec;
	}


	/**
	 * For a conference opus16_16 is appended once; a list that already contains it, and every
	 * non-conference call, is returned unchanged.
	 */
	private String addConferenceCodecIfNeed(String codecAudio) {
		if (!isConference)
			return codecAudio;
		if (!codecAudio.contains("opus16_16")) {
			codecAudio += ";opus16_16";
		}
		return codecAudio;
	}

	public void setFromPush(boolean pushMessage) {
		mSession.setFromPush(pushMessage);
	}

	public boolean isFromPush() {
		return mSession.isFromPush();
	}

	/**
	 * Sends the codec lists and local IP to the server, the same way acceptCall builds them.
	 */
	public void trying() {
		CodecsHolder codecs = getAudioAndVideoCodecs();
		String localIp = null;
		if (Build.VERSION.SDK_INT > 22) {
			localIp = ZangiEngine.getInstance().getNetworkService().getLastIpAddress();
		}
		mSession.trying(codecs.getAudioCodec(), codecs.getVideoCodec(), localIp); // send
		// trying
		// to
		// server
	}

	/**
	 * False when no audio producer exists, as for video-only calls.
	 */
	public boolean isMicrophoneMute() {
		return (mAudioProducer != null && mAudioProducer.isOnMute());
	}

	public void setMicrophoneMute(boolean bMute) {
		if (mAudioProducer != null) {
			mAudioProducer.setOnMute(bMute);
		}
	}

	public void setOnMute(boolean bOnMute) {
		if (mAudioProducer != null) {
			mAudioProducer.setOnMute(bOnMute);
		}
	}

	/**
	 * Applies to both audio proxies when present, then replays the current sound so it follows the
	 * new output.
	 */
	public void setSpeakerphoneOn(boolean on) {
		if (mAudioProducer != null) {
			mAudioProducer.setSpeakerphoneOn(on);
		}
		if (mAudioConsumer != null) {
			mAudioConsumer.setSpeakerphoneOn(on);
		}
		ZangiEngine.getInstance().getSoundService().rePlaySound();
	}

	/**
	 * Same-state calls return at once, so IN_CALL setup and listener registration are not repeated
	 * and observers are notified only on a real change.
	 */
	@Override
	public void setState(InviteState state) {
		if (mState == state)
			return;

		super.setState(state);
		switch (state) {
		case IN_CALL:
			// Sets the audio manager's communication mode before routing is queried.
			setModeInCall(true);
			ZangiMediaRoutingType AppMediaRoutingType = ZangiEngine.getInstance().getZangiMediaRoutingService().getCurrentRoutingType();
			Log.i(TAG, "AUDIO-ROUT AppMediaRoutingType = " + AppMediaRoutingType);
			// Routing and headset listeners are added here and removed on TERMINATED.
			ZangiEngine.getInstance().getZangiMediaRoutingService().getZangiMediaRoutingObservable().addMediaRoutingListener(this);
			ZangiEngine.getInstance().getZangiMediaRoutingService().getZangiHeadsetObservable().addHeadsetListener(this);
			Log.i(TAG, "AUDIO-ROUT Listeners Added");
			// Audio starts only if initMedia created both proxies before the call reached IN_CALL.
			if (mAudioProducer != null && mAudioConsumer != null) {
				int audioMode = ZangiEngine.getInstance().getZangiMediaRoutingService().getCurrentRoutingType().getId();
				mAudioProducer.prepareCallback(audioMode);
				mAudioConsumer.prepareCallback();

				// Both proxies are prepared before either is started, with the consumer started
				// first.
				mAudioConsumer.startCallback();
				mAudioProducer.startCallback();
			}
			// Local video callbacks are prepared for audio-only calls too.
			videoSession.prepareLocalVideoCallback();

			break;
		case TERMINATED:
			// Without an accept event a one-to-one call gets an end time of 0; conference calls
			// keep theirs.
			if(!isAcceptEventReceived()){
				ZangiRecent zangiRecent = getZangiRecent();
				if(!zangiRecent.isConferenceCall()) {
					zangiRecent.setEndTime(0);
				}
			}
			ZangiEngine.getInstance().getZangiMediaRoutingService().getZangiMediaRoutingObservable().removeMediaRoutingListener(this);
			ZangiEngine.getInstance().getZangiMediaRoutingService().getZangiHeadsetObservable().removeHeadsetListener(this);
			Log.i(TAG, "AUDIO-ROUT Listeners Removed");
			// Only the consumer is checked because initializeConsumersAndProducers creates both
			// proxies together.
			if (mAudioConsumer != null) {
				mAudioConsumer.stopCallback();
				mAudioConsumer = null;
				mAudioProducer.stopCallback();
				mAudioProducer = null;
			}
			// Video is stopped on every termination, even for audio-only calls.
			stopVideo();

			break;
		default:
			break;
		}

		super.setChangedAndNotifyObservers(this);
	}

	/**
	 * Only stores the value, with no observer notification.
	 */
	@Override
	public void setConnectionState(SignallingSession.ConnectionState state) {
		Log.i(TAG, "setConnectionState to =" + state + "From Av Session");
		mConnectionState = state;
	}

	@Override
	public void setContactEmail(String contactEmail) {
		super.setContactEmail(contactEmail);
		zangiRecent.setEmail(contactEmail);
	}

	/**
	 * Leaves the conference, marks the id finished and rejects only if the CallSession is not
	 * already closed; a repeated call returns false.
	 */
	public boolean declineConferenceCall() {
		isJoin = false;
		CallIdStacks.INSTANCE.updateCallIdStatus(getId(), CallIdStacks.CallIdStacksStatusType.CALL_FINISHED);
		boolean result = false;
		if (!mSession.isClosed.get()) {
			result = mSession.reject();
			mSession.isClosed.set(true);
		}
		return result;
	}

	/**
	 * Must run before the session reaches IN_CALL for audio to start there.
	 */
	public void initMedia() {
		initializeConsumersAndProducers();
	}

	/**
	 * Returns true if already done, false for Video-only media, which leaves both proxies null so
	 * the audio methods do nothing.
	 */
	private boolean initializeConsumersAndProducers() {
		Log.d(TAG, "initializeConsumersAndProducers()");
		if (mConsumersAndProducersInitialzed)
			return true;

		boolean isAudioCall = mMediaType == ZangiMediaType.Audio || mMediaType == ZangiMediaType.AudioVideo;
		if (!isAudioCall)
			return false;

		mAudioConsumer = new ZangiProxyAudioConsumer(new ProxyAudioConsumer());
		mAudioConsumer.setSipSessionId(super.getId());
		mAudioProducer = new ZangiProxyAudioProducer(new ProxyAudioProducer());
		mAudioProducer.setSipSessionId(super.getId());

		// Video is prepared only on the audio path, so a Video-only session skips this too.
		videoSession.prepare();

		mConsumersAndProducersInitialzed = true;
		return true;
	}

	/**
	 * Marks the id finished, closes signalling under the shared lock and destroys video, whatever
	 * the state.
	 */
	public boolean closeCall() {
		synchronized (signallingMonitor) {
			CallIdStacks.INSTANCE.updateCallIdStatus(getId(), CallIdStacks.CallIdStacksStatusType.CALL_FINISHED);
			boolean result = mSession.closeCall();
			videoSession.destroy();
			return result;
		}
	}

	/**
	 * Same as closeCall but uses the CallSession variant without UI.
	 */
	public boolean closeCallWoUi() {
		synchronized (signallingMonitor) {
			CallIdStacks.INSTANCE.updateCallIdStatus(getId(), CallIdStacks.CallIdStacksStatusType.CALL_FINISHED);
			boolean result = mSession.closeCallWoUi();
			videoSession.destroy();
			return result;
		}
	}

	/**
	 * A terminated connection returns false without sending anything; otherwise the call is
	 * accepted with fresh codec lists.
	 */
	public boolean acceptCall() {
		if (getConnectionState() == SignallingSession.ConnectionState.TERMINATED) {
			return false;
		}
		CodecsHolder codecs = getAudioAndVideoCodecs();
		String localIp = null;
		if (Build.VERSION.SDK_INT > 22) {
			localIp = ZangiEngine.getInstance().getNetworkService().getLastIpAddress();
		}
		return mSession.accept(codecs.getAudioCodec(), codecs.getVideoCodec(), localIp);
	}

	/**
	 * Every state except TERMINATED counts as active, including NONE and INCOMING.
	 */
	@Override
	public boolean isActive() {
		return mState != InviteState.TERMINATED;
	}

	/**
	 * Works only while active and locally held. Audio and local video stay paused while the remote
	 * side still holds, and only the one-to-one path returns the signalling result.
	 */
	public boolean resumeCall() {
		if (isActive() && isLocalHeld()) {
			setLocalHold(false);
			if (mAudioProducer != null)
				mAudioProducer.setOnPause(mLocalHold || mRemoteHold);
			if (videoSession != null) {
				videoSession.pauseLocalVideo(mLocalHold || mRemoteHold);
			}
			if (mAudioConsumer != null && !(mLocalHold || mRemoteHold)) {
				mAudioConsumer.unPauseCallback();
			}
			// Restarts local video, then applies any saved local and remote pause flags again.
			if (isLocalVideoOn()) {
				startLocalVideo();
			}
			if (isLocalVideoPause())
				setLocalVideoPause(true);

			if (isRemoteVideoPause())
				setRemoteVideoPause(true);
			if (isConference) {
				ConferenceManager.INSTANCE.holdUnholdConference(getId(), false, getDialNumber());
			} else {
				return mSession.resume();
			}
			// The conference path returns true no matter what the ConferenceManager did.
			return true;
		}
		return false;
	}

	/**
	 * Works only while active and not already held locally; audio and local video are paused
	 * before the hold is signalled.
	 */
	public boolean holdCall() {
		if (isActive() && !isLocalHeld()) {
			setLocalHold(true);
			if (mAudioProducer != null)
				mAudioProducer.setOnPause(mLocalHold || mRemoteHold);
			videoSession.pauseLocalVideo(mLocalHold || mRemoteHold);
			if (mAudioConsumer != null) {
				mAudioConsumer.pauseCallback();
			}
			if (isConference) {
				ConferenceManager.INSTANCE.holdUnholdConference(getId(), true, getDialNumber());
			} else {
				// One-to-one calls return the signalling result; conferences return true below.
				return mSession.hold();
			}
			return true;
		}
		return false;
	}

	/**
	 * Under the shared lock, a terminated call is closed; otherwise the CallSession reports a
	 * failure for the current state and connection.
	 */
	public boolean failCall() {
		synchronized (signallingMonitor) {
			CallIdStacks.INSTANCE.updateCallIdStatus(getId(), CallIdStacks.CallIdStacksStatusType.CALL_FINISHED);
			Log.i(TAG, "!!!!!FAIL " + mSession);
			boolean result = mState.equals(InviteState.TERMINATED) ? mSession.closeCall() : mSession.fail(mState, isConnected());
			videoSession.destroy();
			return result;
		}
	}

	/**
	 * The isClosed flag lets only the first close, reject or hangup reach the CallSession, so a
	 * later call returns false but still destroys video.
	 */
	public boolean hangUpCall() {
		synchronized (signallingMonitor) {
			CallIdStacks.INSTANCE.updateCallIdStatus(getId(), CallIdStacks.CallIdStacksStatusType.CALL_FINISHED);
			boolean result = false;
			Log.i(TAG, "PING-PONG !!!!!Hang Up " + mSession);
			// TERMINATED closes the session, an unanswered INCOMING call is rejected, and any
			// other state hangs up.
			if (mState.equals(InviteState.TERMINATED)) {
				if (!mSession.isClosed.get()) {
					result = mSession.closeCall();
					mSession.isClosed.set(true);
				}
				Log.i(TAG, "PING-PONG Hangup closeCall Session Id = " + mSession.getId());
			} else {
				if (mState.equals(InviteState.INCOMING) && !isConnected()) {
					Log.i(TAG, "PING-PONG !!!!!Hang Up REJECT" + mSession);
					if (!mSession.isClosed.get()) {
						result = mSession.reject();
						mSession.isClosed.set(true);
					}
				} else {
					Log.i(TAG, "PING-PONG !!!!!Hang Up hangup" + mSession);
					if (!mSession.isClosed.get()) {
						result = mSession.hangup(mState);
						mSession.isClosed.set(true);
					}
				}
			}
			videoSession.destroy();
			return result;
		}
	}

	/**
	 * Delegates to hangupCallResult for the current state under the shared lock and destroys
	 * video; isClosed is not checked.
	 */
	public boolean hangupCallResult() {
		synchronized (signallingMonitor) {
			CallIdStacks.INSTANCE.updateCallIdStatus(getId(), CallIdStacks.CallIdStacksStatusType.CALL_FINISHED);
			Log.i(TAG, "PING-PONG !!!!!hangupCallResult " + mSession);
			boolean hangupCallResult = mSession.hangupCallResult(mState);
			videoSession.destroy();
			return hangupCallResult;
		}
	}

	/**
	 * Same pattern, using the CallSession's answering-call hangup.
	 */
	public boolean hangupAnsweringCall() {
		synchronized (signallingMonitor) {
			CallIdStacks.INSTANCE.updateCallIdStatus(getId(), CallIdStacks.CallIdStacksStatusType.CALL_FINISHED);
			Log.i(TAG, "PING-PONG !!!!!hangUpAnsweringCall " + mSession);
			boolean hangupCallResult = mSession.hangupAnswering(mState);
			videoSession.destroy();
			return hangupCallResult;
		}
	}

	/**
	 * Ends a call started by startFakeCall, under the same lock and with the same cleanup.
	 */
	public boolean hangUpFakeCall() {
		synchronized (signallingMonitor) {
			CallIdStacks.INSTANCE.updateCallIdStatus(getId(), CallIdStacks.CallIdStacksStatusType.CALL_FINISHED);
			Log.i(TAG, "PING-PONG !!!!!hangUpFakeCall " + mSession);
			boolean res = mSession.hangupFake(mState);
			videoSession.destroy();
			return res;
		}
	}

	public boolean isOnMute() {
		return (mAudioProducer != null && mAudioProducer.isOnMute());
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns the first active session in the map's iteration order, or null.
	 */
	public static AVSession getActiveSession() {
		synchronized (sSessions) {
			for (AVSession session : sSessions.values()) {
				if (session.isActive())
					return session;
			}
		}
		return null;
	}

	public static boolean hasActiveSession() {
		synchronized (sSessions) {
			for (AVSession session : sSessions.values()) {
				if (session.isActive())
					return true;
			}
		}
		return false;
	}

	public static boolean hasSession(String sessionId) {
		synchronized (sSessions) {
			return sSessions.containsKey(sessionId);
		}
	}

	/**
	 * Returns null for an unknown id. Callers name the session type they expect.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ZangiInviteSession> T getSession(String sessionId) {
		synchronized (sSessions) {
			Log.i(TAG, "!!!!!AVsessions count= " + sSessions.size() + " id = " + sessionId);
			Log.i(TAG, "!!!!!AVsessions is " + sSessions);
			return sSessions.containsKey(sessionId) ? (T) sSessions.get(sessionId) : null;
		}
	}

	public static int getSize() {
		synchronized (sSessions) {
			return sSessions.size();
		}
	}

	/**
	 * First session matching the predicate, read under the registry lock.
	 */
	public static AVSession getSession(ZangiPredicate<AVSession> predicate) {
		synchronized (sSessions) {
			return ZangiListUtils.getFirstOrDefault(sSessions.values(), predicate);
		}
	}

	public static int getSize(ZangiPredicate<AVSession> predicate) {
		synchronized (sSessions) {
			return ZangiListUtils.filter(sSessions.values(), predicate).size();
		}
	}

	/**
	 * Walks a copy so entries can be removed from sSessions during the loop. Only active sessions
	 * are removed, with their doubleCallid, and CALL_CLOSED is posted for each; no signalling is
	 * sent. Always returns true.
	 */
	public static boolean releaseAllActiveSessions() {
		synchronized (sSessions) {
			for (AVSession session : new LinkedHashSet<AVSession>(sSessions.values())) {
				if (session.isActive()) {
					String sessionId = session.getId();
					sSessions.remove(sessionId);
					if (session.doubleCallid != null) {
						sSessions.remove(session.doubleCallid);
					}

					NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CALL_CLOSED, sessionId);
				}
			}
		}
		return true;
	}

	/**
	 * Like createOutgoingSession but marks the CallSession as VoIP first and always uses Audio
	 * media, with no email or video flag.
	 */
	public static AVSession createOutgoingVoipSession(String requestURI, long suicideDelay) {
		synchronized (sSessions) {
			CallSession mediaSession = new CallSession();
			mediaSession.setIsVoip(true);
			int prepareCallRes = ProjectWrapper.prepareCall_(mediaSession.getId(), requestURI);
			if (prepareCallRes < 0) {
				Log.i(TAG, "createOutgoingVoipSession prepare call failed " + requestURI);
				return null;
			}
			AVSession callSession = new AVSession(mediaSession, ZangiMediaType.Audio, InviteState.NONE, suicideDelay, 0, requestURI);
			sSessions.put(callSession.getId(), callSession);
			callSession.setOutgoing(true);
			callSession.setRemotePartyUri(requestURI);
			return callSession;
		}
	}

	public void destroyVideo() {
		videoSession.destroy();
	}

	public boolean isVoipCall() {
		return mSession.isVoip();
	}

	public boolean isJoin() {
		return isJoin;
	}

	/**
	 * Does nothing when the audio manager is unavailable; false restores the mode that was set
	 * before.
	 */
	public void setModeInCall(boolean b) {
		if (SystemServiceManager.INSTANCE.getAudioManager() == null){
            return;
        }

		if (b) {
			AVAudioSessionModeManager.INSTANCE.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			AVAudioSessionModeManager.INSTANCE.changeModeToPreviousMode();
		}

	}

	/**
	 * Records the remote hold, then pauses audio output and local video; audio input pauses too,
	 * since either hold pauses it.
	 */
	public void remoteHold() {
		setRemoteHold(true);
		if (mAudioProducer != null)
			mAudioProducer.setOnPause(mLocalHold || mRemoteHold);
		videoSession.pauseLocalVideo(mRemoteHold || mLocalHold);
		if (mAudioConsumer != null) {
			mAudioConsumer.pauseCallback();
		}
	}

	/**
	 * Audio resumes only when neither side still holds; a local hold keeps everything paused.
	 */
	public void remoteUnHold() {
		setRemoteHold(false);
		if (mAudioProducer != null)
			mAudioProducer.setOnPause(mLocalHold || mRemoteHold);
		videoSession.pauseLocalVideo(mLocalHold || mRemoteHold);
		if (mAudioConsumer != null)
			if (!mLocalHold && !mRemoteHold)
				mAudioConsumer.unPauseCallback();
	}

	/**
	 * Uses the headset route unless the headsetOff setting is on, in which case the current
	 * routing type is reapplied.
	 */
	@Override
	public void audioRoutedToHeadset() {
		AudioProcessSettings currentAudioSettings = AudioSettingsUtils.getCurrentAudioSettings();
		ZangiMediaRoutingType AppMediaRoutingType = ZangiMediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED;
		if (currentAudioSettings.headsetOff) {
			AppMediaRoutingType = ZangiEngine.getInstance().getZangiMediaRoutingService().getCurrentRoutingType();
		}
		if (mAudioProducer != null) {
			mAudioProducer.changeRoute(AppMediaRoutingType.getId());
		}
		Log.i(TAG, "AUDIO-ROUT AppMediaRoutingType = " + AppMediaRoutingType);
		Log.i(TAG, "AUDIO-ROUT audioRoutedToHeadset()");
	}

	@Override
	public void audioRoutedToBluetooth() {
		ZangiMediaRoutingType AppMediaRoutingType = ZangiMediaRoutingType.ROUTING_BLUETOOTH;
		if (mAudioProducer != null) {
			mAudioProducer.changeRoute(AppMediaRoutingType.getId());
		}
		Log.i(TAG, "AUDIO-ROUT AppMediaRoutingType = " + AppMediaRoutingType);
		Log.i(TAG, "AUDIO-ROUT audioRoutedToBluetooth()");
	}

	@Override
	public void audioRoutedToSpeakerPhone() {
		ZangiMediaRoutingType AppMediaRoutingType = ZangiMediaRoutingType.ROUTING_SPEAKER;
		if (mAudioProducer != null) {
			mAudioProducer.changeRoute(AppMediaRoutingType.getId());
		}
		Log.i(TAG, "AUDIO-ROUT AppMediaRoutingType = " + AppMediaRoutingType);
		Log.i(TAG, "AUDIO-ROUT audioRoutedToSpeakerPhone()");
	}

	@Override
	public void onHeadsetConnected() {
		Log.i(TAG, "AUDIO-ROUT onHeadsetConnected()");
		try {
			// Blocks the calling thread for 500 ms before checking the route; an interrupt is
			// ignored.
			Thread.sleep(500);
		} catch (Exception e) {
		}

		if (ZangiEngine.getInstance().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
			Log.i(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
			audioRoutedToHeadset();
		}
	}

	@Override
	public void onHeadsetDisconnected() {
		Log.i(TAG, "AUDIO-ROUT onHeadsetDisconnected()");
		// Reapplies the headset route only if audio still goes by headset after the disconnect.
		if (ZangiEngine.getInstance().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
			Log.i(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
			audioRoutedToHeadset();
		}
	}

	public void startLocalVideo() {
		videoSession.startLocalVideo();
	}

	public void startRemoteVideo() {
		videoSession.startRemoteVideo();
	}

	public void stopVideo() {
		videoSession.stop();
	}

	public void stopLocalVideo() {
		videoSession.stopLocalVideo();
	}

	public void stopRemoteVideo() {
		videoSession.stopRemoteVideo();
	}

	public boolean isLocalVideoOn() {
		return videoSession.isLocalVideoOn();
	}

	public boolean isLocalVideoPause() {
		return videoSession.isLocalVideoPause();
	}

	public void setLocalVideoPause(boolean localVideoPause) {
		videoSession.setLocalVideoPause(localVideoPause);
	}

	public void setVideoCallScreen(IVideoScreen videoCallScreenInterface) {
		this.videoSession.setVideoScreen(videoCallScreenInterface);
	}

	public void toggleCamera(boolean bEnable) {
		this.videoSession.toggleCamera(bEnable);
	}

	public int camRotation(boolean isPreview) {
		return this.videoSession.camRotation(isPreview);
	}

	public int getCameraPreviewHeight() {
		return videoSession.getHeight();
	}

	public int getCameraPreviewWidth() {
		return videoSession.getWidth();
	}

	public MyProxyVideoProducerPreview getLocalVideoPreview() {
		return this.videoSession.getLocalVideoPreview();
	}

	public NativeGL20RendererYUV getRemoteVideoPreview() {
		return this.videoSession.getRemoteVideoPreview();
	}

	public void setRemoteVideoOff() {
		videoSession.setRemoteVideoOff();
	}

	public void setRotation(int rot) {
		this.videoSession.setRotation(rot);
	}

	public boolean isRemoteVideoPause() {
		return videoSession.isRemoteVideoPause();
	}

	public void setRemoteVideoPause(boolean remoteVideoPause) {
		this.videoSession.setRemoteVideoPause(remoteVideoPause);
	}

	/**
	 * The raw string is stored before parsing, so it survives a parse failure.
	 */
	public void setCallInfo(String callInfo) {
		this.callInfoString = callInfo;
		ObjectMapper mapperCallInfo = new ObjectMapper();
		Log.i(TAG, "SETTING CALLINFO!!!!!" + callInfo);
		try {
			this.callInfo = mapperCallInfo.readValue(callInfo, new TypeReference<CallInfo>() {
			});
		} catch (IOException e) {
			Log.i(TAG, "CALL INFO FAIL!!!!!" + callInfo);
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public CallInfo getCallInfo() {
		return callInfo;
	}

	/**
	 * Snapshots the session for the UI; a NullPointerException while reading yields null.
	 */
	public ZangiAVSessionUI buildAVSessionUI() {
		try{
			ZangiAVSessionUI zangiAVSessionUI = new ZangiAVSessionUI();
			zangiAVSessionUI.setCallId(this.getId());
			zangiAVSessionUI.setDialNumber(this.getDialNumber());
			zangiAVSessionUI.setContactEmail(this.getContactEmail());
			zangiAVSessionUI.setFromPush(isFromPush());
			zangiAVSessionUI.setIsVoip(isVoipCall());
			zangiAVSessionUI.setContactNumber(getContactNumber());
			zangiAVSessionUI.setIsOutgoing(isOutgoing());
			zangiAVSessionUI.setCallInfoString(callInfoString);
			zangiAVSessionUI.setAudioEventReceived(audioEventReceived);
			// End time minus start time from the recent entry.
			zangiAVSessionUI.setCallDuration(getZangiRecent().getEndTime() - getZangiRecent().getStartTime());
			return zangiAVSessionUI;
		}catch (NullPointerException e){
			Log.e(TAG, e.getMessage());
			return null;
		}
	}

	public boolean isWasFake() {
		return wasFake;
	}

	/**
	 * Arms the 45000 extended timer and then cancels and purges the base timer and its task, so
	 * only the extended check can fail the call.
	 */
	public void setTimerSuicideExtended() {
		mTimerSuicideExtended = new ZangiTimer("AV session suicide timer");
		mTimerSuicideExtended.schedule(mTimerTaskSuicideExtended, EXTENDED_SUICIDE_TIMER_DELAY);
		if(mTimerSuicide != null) {
			mTimerSuicide.cancel();
			mTimerSuicide.purge();
			mTimerSuicide = null;
			if(mTimerTaskSuicide != null) {
				mTimerTaskSuicide.cancel();
			}
		}
	}

	public boolean isLocalCall() {
		return localCall;
	}

	public void setLocalCall(boolean localCall) {
		this.localCall = localCall;
	}

	public boolean isInFakeCallState() {
		return inFakeCallState;
	}

	/**
	 * Sets fake mode at once and sends the fake call on a new thread, so this returns before
	 * signalling.
	 */
	public void startFakeCall() {
		this.inFakeCallState = true;

		new Thread("startFakeCallThread") {
			@Override
			public void run() {
				CodecsHolder codecs = getAudioAndVideoCodecs();
				// On 2G the third argument is 1, otherwise 0.
				boolean firstMicrophoneLackDetection = NetUtils.NetworkType.TBIReachableVia2G.equals(NetUtils.getNetworkType());
				mSession.callFake(getRemotePartyUri(), codecs.getAudioCodec(), firstMicrophoneLackDetection ? 1 : 0, 0);

			}
		}.start();
	}

	/**
	 * Wall-clock start time stored by the constructor.
	 */
	public long getStartTime() {
		return zangiRecent.getStartTime();
	}
	
	
	
	public boolean isInitializedByMy() {
		return initializedByMy;
	}

	public void setRedirected(boolean isRedirected) {
		this.isRedirected = isRedirected;
	}

	public boolean isRedirected() {
		return isRedirected;
	}

	public boolean isCallStartFromVideo() {
		return isCallStartFromVideo;
	}

	public boolean isConference() {
		return isConference;
	}

}
