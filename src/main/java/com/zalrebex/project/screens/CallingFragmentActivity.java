/*
 * Hosts the call screens and swaps one fragment in main_layout_general as call events arrive:
 * incoming, outgoing, audio, video and conference calls, plus result screens such as busy,
 * unavailable and answering. Signalling events from NotificationCenter are filtered by
 * AVSession.callId and may replace the fragment; each event is then handed to whichever fragment
 * is current through currentUIProccessor. An outgoing call is sent at once when registered;
 * otherwise it runs as a fake call until registration succeeds or a timer gives up. Each call
 * phase is guarded by a timer paired with its task, and closeCall and onDestroy cancel every one
 * of them. Receivers and observers are added in onCreate and onResume and removed in onPause and
 * onDestroy.
 */
package com.zalrebex.project.screens;

import com.zalrebex.project.core.services.impl.RegistrationService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.events.RegistrationEventArgs;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.events.ZangiUIEventTypes;
import com.zalrebex.project.core.managers.ConferenceCallUiListener;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.IVideoScreen;
import com.zalrebex.project.core.signal.SignallingSession;
import com.zalrebex.project.core.signal.ZangiAVSessionUI;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiTimer;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.core.wrapper.UpdateStatisticListener;
import com.zalrebex.project.screens.groupcall.ConferenceCallFragment;
import com.zalrebex.project.screens.groupcall.IConferenceCallUiService;
import com.zalrebex.project.screens.phone.IScreenInCall;
import com.zalrebex.project.screens.phone.ScreenAnsweringFragment;
import com.zalrebex.project.screens.phone.ScreenBusy;
import com.zalrebex.project.screens.phone.ScreenInCall;
import com.zalrebex.project.screens.phone.ScreenIncomingCall;
import com.zalrebex.project.screens.phone.ScreenOutgoingCall;
import com.zalrebex.project.screens.phone.ScreenUnavailable;
import com.zalrebex.project.screens.phone.ScreenVideoCall;
import com.zalrebex.project.screens.phone.event.ChatEventProcessor;
import com.zalrebex.project.screens.phone.event.ShowInCallProcessor;
import com.zalrebex.project.screens.phone.event.ShowOutgoingCallProcessor;
import com.zalrebex.project.screens.phone.event.ShowVideoCallProcessor;
import com.zalrebex.project.screens.phone.event.ZangiUIEventProcessor;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.voice.managers.VoiceManager;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

public class CallingFragmentActivity extends AppModeNotifierActivity implements UpdateStatisticListener, 
IVideoScreen, ShowInCallProcessor, ShowOutgoingCallProcessor, ShowVideoCallProcessor, ChatEventProcessor, ConferenceCallFragment.ConferenceCallFragmentDelegate, IScreenInCall {
	
    /**
     * Values stored under Constants.CALL_SCREEN_STATE in the screen service arguments.
     * prepareNewCallState reads them to pick the fragment, and uses STATE_INCOMING when none is
     * stored.
     */
    public static final int STATE_INCOMING = 0;
    public static final int STATE_OUTGOING = 1;
    public static final int STATE_INCALL = 2;
    public static final int STATE_VIDEOCALL = 3;
    public static final int STATE_CONFERENCE_AUDIO_CALL = 4;

    private static String TAG = CallingFragmentActivity.class.getCanonicalName();

	/**
	 * Delays before closeCall runs. The short one follows TERMINATED, TERMWAIT, NO_AUDIO and a
	 * VoIP REQUEST_TIME_OUT, the long one follows CLOSE_CALL_RESULT, and the not-connected one
	 * follows registration failures.
	 */
	public static final int SUICIDE_TIME = 100;
	public static final int SUICIDE_LONG_TIME = 500;
	public static final int SUICIDE_NOT_CONNECTED_TIME = 25000;
	/**
	 * Call-result watchdog. sendCall waits this long, then shows the waiting state and waits
	 * CALL_RESULT_MESSAGE_WAITING_TIMEOUT more before hanging up: 7000 + 5000 = 12000 in all,
	 * unless RESULT_CALL, AUDIO or REPLACE_CALL_ID cancels it first.
	 */
	public static final long CALL_RESULT_WAITING_TIMEOUT = 7000;
	/**
	 * Audio watchdog. CONNECTED schedules it with AUDIO_WAITING_MESSAGE_TIMEOUT added, 12000 +
	 * 1500 = 13500. After that, an answering call that has had no audio event is hung up; an AUDIO
	 * event cancels it.
	 */
	public static final long AUDIO_WAITING_TIMEOUT = 12000;
	public static final long CALL_RESULT_MESSAGE_WAITING_TIMEOUT = 5000;
	public static final long AUDIO_WAITING_MESSAGE_TIMEOUT = 1500;


	/**
	 * When set, onCreate installs it with setIntent before anything reads getIntent, such as the
	 * conference error type.
	 */
	public static Intent intent = null;
	/**
	 * Set true when the in-call runnable opens a video call; closeActivity and onDestroy reset it
	 * to false.
	 */
	public static boolean chatScreenButtonsState = false;
    /**
     * True between onStart and onStop.
     */
    public static boolean isCallingFragmentVisible = false;
    /** How many incoming-call screens are started (between onStart and onStop). */
    private static int inst = 0;

	/**
	 * Weak, so the static slot never keeps a destroyed activity alive. onCreate stores this
	 * activity and onDestroy clears it, so getInstance returns null outside that span.
	 */
	private static WeakReference<CallingFragmentActivity> thisWeak = new WeakReference<>(null);
	public static synchronized CallingFragmentActivity getInstance() {
		return thisWeak.get();
    }
    public static synchronized void setInstance(CallingFragmentActivity ins) {
    	thisWeak = new WeakReference<>(ins);
    }

	/**
	 * Last session UI received with a signalling event; terminateSession reads its call id and
	 * duration.
	 */
	private ZangiAVSessionUI mAVSessionUI;
	/**
	 * Fragment that receives each matching signalling event after the switch in
	 * registerSignalingEvent. It is reassigned together with currentFragment whenever the visible
	 * screen is replaced.
	 */
	protected WeakReference<ZangiUIEventProcessor> currentUIProccessor = null;
	protected WeakReference<BaseScreen> currentFragment = null;
	/**
	 * Created during field initialization with the activity, so runnables posted here run on the
	 * activity's main thread.
	 */
	private Handler inCallHandler =  new Handler();
	private Handler videoCallHandler =  new Handler();
	private BroadcastReceiver mScreenOffReceiver;
	private BroadcastReceiver closeConnectingReciver;
	/**
	 * Session for AVSession.callId, looked up in createCallIfBundleExist. It stays null until
	 * then, or when no such session exists.
	 */
	private AVSession mAVSession;
	/**
	 * Contact number with every '+' removed, set in onCreate; closeCall refreshes this user's
	 * profile.
	 */
	private String callNumber = null;

	/**
	 * Shutdown delay timer and task. Terminating signalling events reschedule them, and running
	 * the task calls closeCall.
	 */
	private TimerTask mTimerTaskSuicide = null;
	private ZangiTimer mTimerSuicide;
	/**
	 * Not-connected timer. It starts only on the first registration failure and is cleared by
	 * REGISTRATION_OK, so repeated failures do not push back its deadline.
	 */
	private ZangiTimer mTimerSuicideNotCon = null;
	private TimerTask mTimerTaskSuicideNotCon = null;

	/**
	 * Set through setOpenChat; when true, closeActivity does not move the task to the back.
	 */
	private boolean openChat = false;
	/**
	 * Taken from the engine's background mode in onCreate.
	 */
	private boolean mStartedFromBackground = false;

	/**
	 * Fake-call phase timers. messageTimer shows the waiting indicator after the first check
	 * phase, and mRegistrationTimer ends the fake call after the second.
	 */
	private TimerTask messageTimeTask = null;
	private TimerTask mRegistrationTimerTask = null;
	private TimerTask audioTimerTask = null;
	private TimerTask callResultTimerTask = null;
	private TimerTask callResultMessageTimerTask = null;
	private ZangiTimer messageTimer;
	private ZangiTimer mRegistrationTimer;
	private ZangiTimer audioTimer;
	private ZangiTimer callResultTimer;
	/**
	 * Created inside the call-result task when it fires, not in sendCall, so it stays null until
	 * the first watchdog step has run.
	 */
	private AtomicReference<ZangiTimer> callResultMessageTimer;

	/**
	 * Filled by terminateSession from the session UI, or set to -1 when there was none.
	 * closeActivity compares it with 300000 to decide on the rate prompt.
	 */
	private long callDuration = 0;
	/**
	 * STATE_* value chosen by the last prepareNewCallState, or -1 before the first one.
	 */
	private int currentState = -1;
    public boolean userIntaracted = false;
	private BroadcastReceiver profileBroadcastReceiver;
	/**
	 * Read from the conference_call_error_type extra in onCreate, where -1 means none. onResume
	 * keeps an activity without a current session open only when this is not -1.
	 */
	private int conferenceCallErrorType = -1;
	/**
	 * Weak reference to the conference screen's service; the conference listener forwards member
	 * changes to it when it is set.
	 */
	private WeakReference<IConferenceCallUiService> conferenceCallService;
	/**
	 * Strong reference to the listener that ConferenceManager receives inside a WeakReference.
	 * Without this field the listener could be garbage collected and the conference updates lost.
	 */
	private ConferenceCallUiListener conferenceCallUiListener;
	/**
	 * Decides whether closeActivity may open the rate/share/invite screen.
	 */
	private boolean isRateShareInvite = Constants.IS_ASK_FOR_INVITE;

	/**
	 * Registers the signalling observer, the screen-off receiver and the NotificationCenter
	 * observers. It also builds the profile and close-connecting receivers that onResume
	 * registers, so it must run in onCreate before the first onResume.
	 */
	private void addObservers() {
		registerSignalingEvent();
        // Built only once; the null checks stop a second call from creating another receiver.
        if (mScreenOffReceiver == null) {
            mScreenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG, "mScreenOffReceiver");
                    // Turning the screen off silences the ringtone without ending the call.
                    if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        stopRingTone();
                    }
                }
            };
        }
        if (closeConnectingReciver == null) {
        	// Registered in onResume and unregistered in onPause. Any broadcast on its action
        	// moves the visible screen out of the waiting state.
        	closeConnectingReciver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
					connectionStatusChanged(true, true);
                }
            };
		}
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        initProfileReceiver();
        // The handler runs through runOnUiThread, so actionRegistrationEvent is ordered with the
        // fragment changes made on the UI thread.
        NotificationCenter.INSTANCE.addObserver(this, NotificationType.REGISTRATION_EVENT, (event) -> {
            RegistrationEventArgs args = (RegistrationEventArgs) event;
            runOnUiThread(() -> {
                actionRegistrationEvent(args);
            });

            return Unit.INSTANCE;
        });
		// A replaced call id cancels both call-result timers, so the hang-up they would trigger
		// does not happen.
		NotificationCenter.INSTANCE.addObserver(this, NotificationType.REPLACE_CALL_ID, event -> {
			invalidateCallResultTimer();
			invalidateCallResultMessageTimer();
			return Unit.INSTANCE;
		});
		// Passes the raw data extra to the conference service. That service is only reachable
		// after setConferenceCallService has been called.
		NotificationCenter.INSTANCE.addObserver(this, NotificationType.CONFERENCE_ACTIVE_USER_DATA, event -> {
			Intent bData = (Intent) event;
			byte[] data = bData.getByteArrayExtra("data");
			if (conferenceCallService != null) {
				conferenceCallService.get().activeUsersIds(data);
			}
			return Unit.INSTANCE;
		});
	}

	/**
	 * For a call started as video, turns the local camera on if it is still off; called at the end
	 * of onCreate.
	 */
	private void checkLocalVideoNeedToOn() {
		if (mAVSession != null && mAVSession.isCallStartFromVideo() && !mAVSession.isLocalVideoOn()) {
			mAVSession.startLocalVideo();
		}
	}

	/**
	 * Without record-audio permission, the current call is hung up. The camera and storage request
	 * is made only for calls started as video, and its result is not acted on.
	 */
	private void checkPermissions() {
        ZangiPermissionUtils.hasPermission(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true, (permissions, granted) -> {
			if (!granted) {
				AVSession session = AVSession.getCurrentAvSession();
				if (session != null) {
					session.hangUpCall();
				}
			}
		});
        if (AVSession.getActiveSession() != null && AVSession.getActiveSession().isCallStartFromVideo()) {
			ZangiPermissionUtils.hasPermission(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_CAMERA, true, (permissions, granted) -> {});
		}
    }

	/**
	 * Timer tasks call this from their own threads, so the fragment update is posted to the UI
	 * thread. Callers pass (false, false) when a phase times out and (true, true) when the
	 * connection is back. Screens other than incoming, outgoing and in-call ignore it.
	 */
	private void connectionStatusChanged(boolean show, boolean connected) {
		runOnUiThread(() -> {
			if (currentFragment == null || currentFragment.get() == null) {
				return;
			}
			if (currentFragment.get() instanceof ScreenIncomingCall) {
				ScreenIncomingCall fragment = (ScreenIncomingCall) currentFragment.get();
				fragment.showWaitingNetwork(show, connected);
			} else if (currentFragment.get() instanceof ScreenOutgoingCall) {
				ScreenOutgoingCall fragment = (ScreenOutgoingCall) currentFragment.get();
				fragment.showWaitingNetwork(show, connected);
			} else if (currentFragment.get() instanceof ScreenInCall) {
			    ScreenInCall fragment = (ScreenInCall) currentFragment.get();
			    fragment.showWaitingNetwork(show, connected);
			}
		});
	}

	/**
	 * Only outgoing sessions for AVSession.callId are started here. Incoming sessions, missing
	 * sessions and calls already sent return with no effect.
	 */
	private void createCallIfBundleExist() {
		if (AVSession.callId != null) {
		    Log.i(TAG, "PING-PONG createCallIfBundleExist -> " + AVSession.callId);
			mAVSession = AVSession.getSession(AVSession.callId);
            if (mAVSession == null) Log.i(TAG, "PING-PONG createCallIfBundleExist -> mAVSession == null");
			if (mAVSession != null && !mAVSession.isIncoming()) {
				if (mAVSession.isCallSended) {
					return;
				}
                Log.i(TAG, "PING-PONG createCallIfBundleExist -> try to Send Call");
				// Registered: isCallSended is set before the call is sent, so a later call to this
				// method does nothing.
				if (Engine.getInstance().getSignallingService().isRegistered()) {
				    Log.i(TAG, "PING-PONG createCallIfBundleExist -> sendCall");
					mAVSession.isCallSended = true;
					sendCall(0);
				} else {
                    // Not registered: a fake call is shown while two timers run. If
                    // REGISTRATION_OK comes first, actionRegistrationEvent cancels them and sends
                    // the real call. Otherwise the first timer shows the waiting state and the
                    // second ends the fake call through closeFakeCall.
                    Log.i(TAG, "PING-PONG createCallIfBundleExist -> start fake call");
					mAVSession.startFakeCall();
					if (getSignallingService().isFirstCheckPhaseActual()) {
						messageTimer = new ZangiTimer("Message Timer");
						messageTimeTask = getMessageTimerTask();
						messageTimer.schedule(messageTimeTask, getSignallingService().getFirstCheckPhaseActualDuration());
						Log.i(TAG, "CHECK_PHASE getFirstCheckPhaseActualDuration() = " + getSignallingService().getFirstCheckPhaseActualDuration());
					} else {
						// With no first check phase, the waiting state is shown at once.
						connectionStatusChanged(false, false);
					}
					mRegistrationTimer = new ZangiTimer("Registration timer");
					mRegistrationTimerTask = getRegistrationTimerTask();
					mRegistrationTimer.schedule(mRegistrationTimerTask, getSignallingService().getSecondCheckPhaseActualDuration());
					Log.i(TAG, "CHECK_PHASE getSecondCheckPhaseActualDuration() = " + getSignallingService().getSecondCheckPhaseActualDuration());
                    Log.i(TAG, "PING-PONG FakeCallCreated");
				}
			}
		}
	}

	/**
	 * Builds a listener that forwards every conference update to the conference service when one
	 * is set; callEnd finishes the activity. It must be built before it is passed to
	 * ConferenceManager, which only gets a weak reference to it.
	 */
	private void createConferenceCallUiListener() {
		conferenceCallUiListener = new ConferenceCallUiListener() {
			@Override
			public void updateCallStatus(String number, ChatMember.CallState state) {
				if (conferenceCallService != null) {
					conferenceCallService.get().memberCallStatusUpdate(number, state);
				}
			}

			@Override
			public void changeHold(String message, boolean hold) {
				if (conferenceCallService != null) {
					conferenceCallService.get().changeHold(message, hold);
				}
			}

			@Override
			public void changeMute(String message, String nickname) {
				if (conferenceCallService != null) {
					conferenceCallService.get().changeMute(message, nickname);
				}
			}

			@Override
			public void callDecline(String message) {
				if (conferenceCallService != null) {
					conferenceCallService.get().memberDecline(message);
				}
			}

			@Override
			public void callLeave(String message) {
				if (conferenceCallService != null) {
					conferenceCallService.get().memberLeave(message);
				}
			}

			@Override
			public void inCallMembersChange() {
				if (conferenceCallService != null) {
					conferenceCallService.get().changeMembers();
				}
			}

			@Override
			public void callEnd() {
				hangupConferenceCall();
			}


		};
	}

	/**
	 * Called from onDestroy; removes the listener from ConferenceManager and drops both
	 * references.
	 */
	private void deleteConferenceCalListeners() {
		ConferenceManager.INSTANCE.removeUiListener();
		conferenceCallService = null;
		conferenceCallUiListener = null;
	}

	private ZangiAVSessionUI getAVSessionUI() {
		return mAVSessionUI;
	}

	/**
	 * The session is read again when the task runs, so if the session was released in the
	 * meantime, nothing happens.
	 */
	private TimerTask getAudioTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				AVSession session = AVSession.getCurrentAvSession();
				if (session != null && !session.isAudioEventReceived()) {
					session.hangupAnsweringCall();
				}
			}
		};
	}

	/**
	 * Last step of the call-result watchdog: hangs up unless a second call id exists by then.
	 */
	private TimerTask getCallResultMessageTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
                AVSession session = AVSession.getCurrentAvSession();
                Log.i(TAG, "CHECK_PHASE getCallResultMessageTimerTask()");
				if (session != null && (AVSession.secondCallId == null)) {
                    session.hangupCallResult();
				}
			}
		};
	}

	/**
	 * First step of the call-result watchdog: shows the waiting state and schedules the message
	 * timer, so the hang-up comes CALL_RESULT_MESSAGE_WAITING_TIMEOUT later. The step is skipped
	 * when the session is gone or a second call id exists.
	 */
	private TimerTask getCallResultTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (AVSession.getCurrentAvSession() != null && (AVSession.secondCallId == null)) {
					connectionStatusChanged(false, false);
					Log.i(TAG, "CHECK_PHASE getCallResultTimerTask()");
					callResultMessageTimer = new AtomicReference<ZangiTimer>();
					callResultMessageTimer.set(new ZangiTimer("Call Result Message Timer"));
					callResultMessageTimerTask = getCallResultMessageTimerTask();
					callResultMessageTimer.get().schedule(callResultMessageTimerTask, CALL_RESULT_MESSAGE_WAITING_TIMEOUT);

				}
			}
		};
	}
	
	/**
	 * Fires after the first check phase of a fake call and shows the waiting state.
	 */
	private TimerTask getMessageTimerTask() {
        return new TimerTask() {
			@Override
			public void run() {
			    Log.i(TAG, "PING-PONG getMessageTimerTask()()");
				connectionStatusChanged(false, false);
			}
		};
	}

	/**
	 * Fires after the second check phase and ends the fake call, since registration has not
	 * succeeded by then.
	 */
	private TimerTask getRegistrationTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				Log.i(TAG, "PING-PONG getRegistrationTimerTask()");
				closeFakeCall();
			}
		};
	}

	/**
	 * Task for the shutdown timers. Every caller gets a new instance, and running it calls
	 * closeCall.
	 */
	private TimerTask getTimerTaskSuicide() {
        return new TimerTask() {
                @Override
                public void run() {
                        closeCall();
                }
        };
	}
	
	/**
	 * The work goes to the application's executor. A number that cannot be converted to E.164 form
	 * (null result) is skipped; otherwise the profile is fetched from the server.
	 */
	private static void getUserProfileIfnotContact(final String _number) {
		MainApplication.Companion.getMainExecutor().execute(() -> {
			String e164number = ZangiEngineUtils.getE164WithoutPlus(_number, ZangiEngineUtils.getZipCode(), true);
			if (e164number == null) {
				return;
			}
			Engine.getInstance().getZangiProfileService().getUserProfileFromServer(e164number);
		});
	}

	/**
	 * A profile broadcast whose user id matches the current remote party refreshes the call info
	 * on the incoming, outgoing or in-call screen. Broadcasts for other users, and other screens,
	 * are ignored.
	 */
	private void initProfileReceiver() {
        profileBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                String userId = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER");
                SignallingSession session = AVSession.getCurrentAvSession();
                if (session != null && userId != null && userId.equals(session.getRemotePartyUri())) {
                        if (currentFragment == null || currentFragment.get() == null) {
                                return;
                        }
                        if (currentFragment.get() instanceof ScreenIncomingCall) {
                                ScreenIncomingCall fragment = (ScreenIncomingCall) currentFragment.get();
                                fragment.showCallInfo("");
                        } else if (currentFragment.get() instanceof ScreenOutgoingCall) {
                                ScreenOutgoingCall fragment = (ScreenOutgoingCall) currentFragment.get();
                                fragment.showCallInfo();
                        } else if (currentFragment.get() instanceof ScreenInCall) {
                                ScreenInCall fragment = (ScreenInCall) currentFragment.get();
                                fragment.showCallInfo();
                        }
                }
        }
        };
	}

	/**
	 * Cancels and purges the message timer, then cancels its task. The task is assigned right
	 * after the timer is set, so it is present whenever the timer is.
	 */
	private void invalidateCallResultMessageTimer() {
		if (callResultMessageTimer != null && callResultMessageTimer.get() != null) {
			callResultMessageTimer.get().cancel();
			callResultMessageTimer.get().purge();
			callResultMessageTimer = null;
			callResultMessageTimerTask.cancel();
			callResultMessageTimerTask = null;
		}
	}

	/** The audio watchdog's timer and task are set together, like the call-result timers. */
	private void invalidateAudioTimer() {
		if (audioTimer != null) {
			audioTimer.cancel();
			audioTimer.purge();
			audioTimer = null;
			audioTimerTask.cancel();
			audioTimerTask = null;
		}
	}

	/**
	 * Paired with sendCall. callResultTimerTask is assigned right after callResultTimer, so the
	 * task is present whenever the timer is.
	 */
	private void invalidateCallResultTimer() {
		if (callResultTimer != null) {
			callResultTimer.cancel();
			callResultTimer.purge();
			callResultTimer = null;
			callResultTimerTask.cancel();
			callResultTimerTask = null;
		}
	}

	/**
	 * Saves STATE_INCALL so a later prepareNewCallState rebuilds this screen, and makes the
	 * fragment both the event processor and the current screen. Leaving video with the speaker on
	 * switches routing back to the headset and turns the speakerphone off.
	 */
	private void openInCallScreen(Boolean fromVideo) {
		Engine.getInstance().getScreenService().getArguments().putInt(Constants.CALL_SCREEN_STATE, STATE_INCALL);
		ScreenInCall inCallFragment = (ScreenInCall) Fragment.instantiate(this, ScreenInCall.class.getName());
		inCallFragment.delegate = new WeakReference<IScreenInCall>(this);
		currentUIProccessor = new WeakReference<>(inCallFragment);
		currentFragment = new WeakReference<>(inCallFragment);
		if (fromVideo && SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
            ZangiEngine.getInstance().getZangiMediaRoutingService().setHeadsetOn();
            AVSession session = AVSession.getActiveSession();
            if (session != null) {
				session.setSpeakerphoneOn(false);
            }
        }
		// executePendingTransactions attaches the fragment now, so an event handed to
		// currentUIProccessor right afterwards finds it added.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallFragment).commit();	
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void processVideoCall(String value) {
		openVideoScreen();
	}

	/**
	 * The state is saved even when the video screen is already shown. The fragment is replaced
	 * only when it is not shown, so calling this again keeps the current one.
	 */
	private void openVideoScreen() {
		Engine.getInstance().getScreenService().getArguments().putInt(Constants.CALL_SCREEN_STATE, STATE_VIDEOCALL);
		if (!isVideoScreenVisible()) {
			try {
				ScreenVideoCall videoCallScreen = (ScreenVideoCall) Fragment.instantiate(this, ScreenVideoCall.class.getName());
				currentUIProccessor = new WeakReference<>(videoCallScreen);
				currentFragment = new WeakReference<>(videoCallScreen);
				getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, videoCallScreen).commit();
				getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Builds the screen for the saved CALL_SCREEN_STATE, or STATE_INCOMING when none is saved, and
	 * records it in currentState. Called from onCreate and onNewIntent.
	 */
	private void prepareNewCallState() {
		int state = Engine.getInstance().getScreenService().getArguments().getInt(Constants.CALL_SCREEN_STATE, STATE_INCOMING);
		currentState = state;
		switch (state) {
            case STATE_INCOMING:
                // An existing INCOMING entry is reused by popping back to it. A new incoming
                // screen is added only when no entry is on the back stack and no fragment is
                // tagged INCOMING.
                if (!getSupportFragmentManager().popBackStackImmediate("INCOMING", 0)) {
                    if (getSupportFragmentManager().findFragmentByTag("INCOMING") == null) {
                        ScreenIncomingCall inCallFragment = new ScreenIncomingCall();
                        currentUIProccessor = new WeakReference<>(inCallFragment);
                        currentFragment = new WeakReference<>(inCallFragment);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallFragment, "INCOMING").commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                }
                break;
            case STATE_OUTGOING:
                ScreenOutgoingCall outCallFragment = new ScreenOutgoingCall();
                currentUIProccessor = new WeakReference<>(outCallFragment);
                currentFragment = new WeakReference<>(outCallFragment);
                // With no current session there is nothing to show, so the activity finishes
                // before the fragment is added.
                AVSession session = AVSession.getCurrentAvSession();
                if (session == null) {
                    finish();
                    return;
                }
                outCallFragment.setPreviousAvSession(session.buildAVSessionUI());
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outCallFragment).commit();	
                getSupportFragmentManager().executePendingTransactions();
                // Fetches the callee's profile in the background.
                getUserProfileIfnotContact(session.getDialNumber());
                break;
            case STATE_INCALL:
                openInCallScreen(false);
                break;
            case STATE_VIDEOCALL:
                // Clears the translucent status and navigation flags and makes the system UI
                // visible before showing video.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
                this.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);
                openVideoScreen();
                break;
            // The conference screen receives the launch intent's error type in its arguments. The
            // UI listener is created after the fragment is in place, then registered with
            // ConferenceManager.
            case STATE_CONFERENCE_AUDIO_CALL:
                ConferenceCallFragment conferenceCallFragment = new ConferenceCallFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("error_type", conferenceCallErrorType);
                conferenceCallFragment.setArguments(bundle);
                conferenceCallFragment.setDelegate(new WeakReference<>(this));
                currentUIProccessor = new WeakReference<>(conferenceCallFragment);
                currentFragment = new WeakReference<BaseScreen>(conferenceCallFragment);
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, conferenceCallFragment, "CONFERENCE").commit();
                getSupportFragmentManager().executePendingTransactions();
                createConferenceCallUiListener();
                ConferenceManager.INSTANCE.setUiListener(new WeakReference<>(conferenceCallUiListener));
                break;
		}
	}

	/**
	 * Main event path. An event is handled only if it has args, a session id and a session UI, and
	 * only if the id matches AVSession.callId. The switch may replace the fragment; the event then
	 * goes to currentUIProccessor, which by then is the new screen, so that screen sees the event
	 * that created it.
	 */
	private void registerSignalingEvent() {
	    Log.i(TAG, "PING-PONG onCreate registerSignalingEvent");
        NotificationCenter.INSTANCE.addObserver(this, NotificationType.ACTION_UI_EVENT, (event) -> {
            Log.i(TAG, "PING-PONG OnRtmpEvent onReceive");
            Intent intent = (Intent) event;
            ZangiUIEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_EMBEDDED);
            Log.i(TAG, "event args");
			if (args == null){
				Log.e(TAG,"Invalid event args");
				return Unit.INSTANCE;
			}
			String sessionId = args.getSessionId();

			if (sessionId == null) {
				Log.e(TAG, "PING-PONG OnRtmpEvent onReceive sessionId="+ sessionId);
				return Unit.INSTANCE;
			}
			ZangiAVSessionUI sesUI = args.getAvsessionUi();
			if (sesUI == null) {
				Log.e(TAG, "PING-PONG OnRtmpEvent onReceive sessionUI is null");
				return Unit.INSTANCE;
			}
			// Stored before the call id check, so terminateSession later uses the latest session
			// UI from any event.
			setAVSessionUI(sesUI);
			Log.i(TAG, "PING-PONG OnRtmpEvent onReceive sessionId="+ sessionId);
			Log.i(TAG, "PING-PONG OnRtmpEvent onReceive currentSessionId="+ AVSession.callId);
			if (AVSession.callId != null && AVSession.callId.equals(sessionId)) {
                Log.i(TAG, "EventType = " + args.getEventType());
                switch (args.getEventType()) {
                    case CONNECTED:
						AVSession session = AVSession.getCurrentAvSession();
						// Conference calls skip the audio watchdog.
						if (session != null && session.isConference()) {
							processInCall(false);
							break;
						}
                        // No audio yet: after 13500 the watchdog hangs up the answering call,
                        // unless an AUDIO event cancels it first.
                        if (!sesUI.isAudioEventReceived()) {
                            audioTimer = new ZangiTimer("Audio Timer");
                            audioTimerTask = getAudioTimerTask();
                            audioTimer.schedule(audioTimerTask, AUDIO_WAITING_TIMEOUT + AUDIO_WAITING_MESSAGE_TIMEOUT);
                        }
                        processInCall(false);
                        break;
                    case TERMINATED:
                    case TERMWAIT:
                        Log.i(TAG, "!!!!!Terminated call");
                        // Closing is delayed by SUICIDE_TIME instead of running at once; closeCall
                        // then cancels this timer itself.
                        mTimerTaskSuicide = getTimerTaskSuicide();
                        mTimerSuicide = new ZangiTimer("outgoing call suicide timer");

                        mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_TIME);
                        break;
                    case INCOMING:
                    	Log.i(TAG, "PING-PONG OnRtmpEvent onReceive INCOMING");
						// popBackStackImmediate throws IllegalStateException when the fragment
						// manager cannot run it, for example after state is saved. The error is
						// logged and treated as no pop.
						boolean wasPopBackStack = false;
						try {
							wasPopBackStack = getSupportFragmentManager().popBackStackImmediate("INCOMING", 0);
						} catch (IllegalStateException e) {
							Log.e(TAG, e.getMessage());
						}
						if (!wasPopBackStack && getSupportFragmentManager().findFragmentByTag("INCOMING") == null) {
							ScreenIncomingCall inCallFragment = new ScreenIncomingCall();
                            currentUIProccessor = new WeakReference<>(inCallFragment);
                            currentFragment = new WeakReference<>(inCallFragment);
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallFragment, "INCOMING").commit();
                            getSupportFragmentManager().executePendingTransactions();
                        }
						// Resets the video-call flag for the new incoming call and fetches the
						// caller's profile.
						CallHelper.callVideo(false);
						getUserProfileIfnotContact(sesUI.getDialNumber());
						break;
                    // A result arrived: both call-result timers stop, the screen leaves the
                    // waiting state and the session's own shutdown timer is extended.
                    case RESULT_CALL:
                        Log.i(TAG, "RESULT_CALL");
                        invalidateCallResultTimer();
                        invalidateCallResultMessageTimer();
                        connectionStatusChanged(true, true);
						if (mAVSession != null) {
							mAVSession.setTimerSuicideExtended();
						}
                        break;
                    case CLOSE_CALL_RESULT:
                        Log.i(TAG, "!!!!!Terminated call");
                        mTimerTaskSuicide = getTimerTaskSuicide();
                        mTimerSuicide = new ZangiTimer("outgoing call suicide timer");
                        mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_LONG_TIME);
                        break;
                    // Busy: the result screen replaces the current one and the call-result
                    // watchdog stops, so it cannot hang up afterwards.
                    case BUSY:
                        Log.i(TAG, "PING-PONG OnRtmpEvent onReceive BUSY" + " sessionId=" + sessionId);
                        ScreenBusy busyFragment = new ScreenBusy();
                        busyFragment.setPreviousAvSession(sesUI);
                        currentUIProccessor = new WeakReference<ZangiUIEventProcessor>(busyFragment);
                        currentFragment = new WeakReference<BaseScreen>(busyFragment);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, busyFragment).commit();	
                        getSupportFragmentManager().executePendingTransactions();
                        invalidateCallResultTimer();
                        invalidateCallResultMessageTimer();
                        break;
                    // Incomplete address reuses the busy screen.
                    case INCOMPLETEADDRESS:
                        ScreenBusy incompleteAddressFragment = new ScreenBusy();
                        incompleteAddressFragment.setPreviousAvSession(sesUI);
                        currentUIProccessor = new WeakReference<ZangiUIEventProcessor>(incompleteAddressFragment);
                        currentFragment = new WeakReference<BaseScreen>(incompleteAddressFragment);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, incompleteAddressFragment).commit();
                        getSupportFragmentManager().executePendingTransactions();

                        break;
                    case UNAVAILABLE:
                        ScreenUnavailable unavailableFragment = new ScreenUnavailable();
                        unavailableFragment.setPreviousAvSession(sesUI);
                        currentUIProccessor = new WeakReference<ZangiUIEventProcessor>(unavailableFragment);
                        currentFragment = new WeakReference<BaseScreen>(unavailableFragment);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, unavailableFragment).commit();	
                        getSupportFragmentManager().executePendingTransactions();
                        break;
                    case CLOSE_ANSWERING_OUTGOING:
                        ScreenAnsweringFragment answerFragmentOut = new ScreenAnsweringFragment();
                        answerFragmentOut.setPreviousAvSession(sesUI);
                        currentUIProccessor = new WeakReference<ZangiUIEventProcessor>(answerFragmentOut);
                        currentFragment = new WeakReference<BaseScreen>(answerFragmentOut);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, answerFragmentOut).commit();	
                        getSupportFragmentManager().executePendingTransactions();
                        break;
                    case CLOSE_ANSWERING_INCOMING:
                        Log.i(TAG, "!!!!!Terminated call");
                        ScreenAnsweringFragment answerFragmentIn = new ScreenAnsweringFragment();
                        answerFragmentIn.setPreviousAvSession(sesUI);
                        currentUIProccessor = new WeakReference<ZangiUIEventProcessor>(answerFragmentIn);
                        currentFragment = new WeakReference<BaseScreen>(answerFragmentIn);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, answerFragmentIn).commit();	
                        getSupportFragmentManager().executePendingTransactions();
                        break;
                    // Audio is flowing, so all three watchdogs end: the audio timer and both
                    // call-result timers.
                    case AUDIO:
                        invalidateAudioTimer();
                        invalidateCallResultTimer();
                        invalidateCallResultMessageTimer();
                        break;
                    // Not found uses the unavailable screen, marked with NOT_FOUND through
                    // setUIEventType.
                    case NOT_FOUND:
                        ScreenUnavailable notFoundFragment = new ScreenUnavailable();
                        Log.i(TAG, "PING-PONG OnRtmpEvent onReceive NOT_FOUND");
                        notFoundFragment.setPreviousAvSession(sesUI);
                        notFoundFragment.setUIEventType(ZangiUIEventTypes.NOT_FOUND);
                        currentUIProccessor = new WeakReference<ZangiUIEventProcessor>(notFoundFragment);
                        currentFragment = new WeakReference<BaseScreen>(notFoundFragment);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, notFoundFragment).commit();
                        getSupportFragmentManager().executePendingTransactions();
                        break;
                    case NO_AUDIO:
                        Log.i(TAG, "!!!!!Terminated call");
                        mTimerTaskSuicide = getTimerTaskSuicide();
                        mTimerSuicide = new ZangiTimer("outgoing call suicide timer");
                        mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_TIME);
                        break;
                    // VoIP timeouts close the call after SUICIDE_TIME.
                    case REQUEST_TIME_OUT:
                        if (sesUI.isVoipCall()) {
                            mTimerTaskSuicide = getTimerTaskSuicide();
                            mTimerSuicide = new ZangiTimer("outgoing call suicide timer");
                            mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_TIME);
                        } else {
                            // Non-VoIP timeouts are shown like an unavailable callee
                            ScreenUnavailable timeoutFragment = new ScreenUnavailable();
                            timeoutFragment.setPreviousAvSession(sesUI);
                            currentUIProccessor = new WeakReference<ZangiUIEventProcessor>(timeoutFragment);
                            currentFragment = new WeakReference<BaseScreen>(timeoutFragment);
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, timeoutFragment).commit();
                            getSupportFragmentManager().executePendingTransactions();
                        }
                        break;
                    // Only outgoing calls get the busy screen on failure. For an incoming call the
                    // current screen stays and still receives the event below.
                    case FAILED:
                        if (sesUI.isOutgoing()) {
                            ScreenBusy failedFragment = new ScreenBusy();
                            failedFragment.setPreviousAvSession(sesUI);
                            currentUIProccessor = new WeakReference<ZangiUIEventProcessor>(failedFragment);
                            currentFragment = new WeakReference<BaseScreen>(failedFragment);
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, failedFragment).commit();
                            getSupportFragmentManager().executePendingTransactions();
                        }
                        break;
                    default:
                        break;
                }
                // Runs for every matching event, including events that did not replace the screen.
                if (currentUIProccessor != null && currentUIProccessor.get() != null) {
                    Log.e(TAG, "currentInviteProcessor processInviteEvent(args) called");
                    currentUIProccessor.get().processUIEvent(args);
                }
            } else {
                Log.i(TAG, "PING-PONG OnRtmpEvent onReceive NOT EQUALS");
            }
            return Unit.INSTANCE;
        });
	}

	/**
	 * Starts the call with minigTime and the user's email, then arms the call-result watchdog,
	 * except for a double call id or a conference. Every shown caller passes 0.
	 */
	private void sendCall(int minigTime) {
		Log.i(TAG, "CHECK_PHASE sendCall() = ");
		mAVSession.startCall(minigTime, AppUserManager.INSTANCE.getUserEmail());

		if (AVSession.getCurrentAvSession() != null && (AVSession.getCurrentAvSession()).doubleCallid != null) {
			return;
		}

        if (mAVSession.isConference()) {
			return;
		}

		callResultTimer = new ZangiTimer("Call Result Timer");
		callResultTimerTask = getCallResultTimerTask();
		callResultTimer.schedule(callResultTimerTask, CALL_RESULT_WAITING_TIMEOUT);

	}
	
	private void setAVSessionUI(ZangiAVSessionUI sesUI) {
		mAVSessionUI = sesUI;
	}

	private void setActivityFlags() {
		// Wake the screen and show the call over the lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Returns whether a ringtone was playing, so key handlers report a key as consumed only when
	 * it silenced one.
	 */
	private boolean stopRingTone() {
		boolean ringing = Engine.getInstance().getZangiMediaRoutingService().isRinging();
		if (ringing) {
			Engine.getInstance().getZangiMediaRoutingService().stopRingTone();
		}
		return ringing;
	}

	/**
	 * Any non-OK registration or connection state starts the not-connected timer once, and after
	 * SUICIDE_NOT_CONNECTED_TIME it closes the call. REGISTRATION_OK shows the connected state,
	 * cancels that timer and the fake-call timers, and sends the real call if the session is still
	 * a fake call.
	 */
	public void actionRegistrationEvent(RegistrationEventArgs reArgs) {
        switch (reArgs.getEventType()) {
            case UNREGISTRATION_OK:
            case REGISTRATION_INPROGRESS:
            case UNREGISTRATION_INPROGRESS:
            case UNREGISTRATION_NOK:
            case CONNECTION_NOK:
            case REGISTRATION_NOK:
                Log.i(TAG, " REGISTRATION_NOK");
                if (mTimerTaskSuicideNotCon == null) {
                    Log.i(TAG, "init mTimerTaskSuicideNotCon");
                    mTimerTaskSuicideNotCon = getTimerTaskSuicide();
                    mTimerSuicideNotCon = new ZangiTimer("REGISTRATION_NOK suicide timer");
                    mTimerSuicideNotCon.schedule(mTimerTaskSuicideNotCon, SUICIDE_NOT_CONNECTED_TIME);
                }
                break;
            case REGISTRATION_OK:
                Log.w(TAG, " REGISTRATION_OK");
                connectionStatusChanged(true, true);
                if (mTimerTaskSuicideNotCon != null) {
                    mTimerTaskSuicideNotCon.cancel();
                    mTimerTaskSuicideNotCon = null;
                }
                if (mTimerSuicideNotCon != null) {
                    mTimerSuicideNotCon.cancel();
                    mTimerSuicideNotCon.purge();
                    mTimerSuicideNotCon = null;
                }
                if (messageTimeTask != null) {
                    messageTimeTask.cancel();
                    messageTimeTask = null;
                }
                if (messageTimer != null) {
                    messageTimer.cancel();
                    messageTimer.purge();
                    messageTimer = null;
                }
                if (mRegistrationTimer != null) {
                    mRegistrationTimer.cancel();
                    mRegistrationTimer.purge();
                    mRegistrationTimer = null;
                }
                if (mRegistrationTimerTask != null) {
                    mRegistrationTimerTask.cancel();
                    mRegistrationTimerTask = null;
                }
                // Example: not registered at start, so the fake call is shown; registration then
                // succeeds before the second check phase. This line sends the call and arms the
                // call-result watchdog.
                if (mAVSession != null && mAVSession.isInFakeCallState()) {
                    sendCall(0);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Resets the video and chat flags, moves the task to the back if the call began in the
	 * background and no chat is being opened, and finishes. It may then start the
	 * rate/share/invite screen.
	 */
	protected void closeActivity() {
		Log.i(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
		CallHelper.callVideo(false);
		Engine.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
		chatScreenButtonsState = false;
		ScreenVideoCall.fromVideo = false;
		if (isStartedFromBackground() && !openChat) {
			moveTaskToBack(true);
		}
		CallingFragmentActivity.this.finish();
		Log.i(TAG, "!!!!!Activity finish");

		Log.i(TAG, "closeActivity() Call_Duration = " + callDuration);
		// Example: callDuration 360000, stored state "1", last time "0". 360000 >= 300000, 1 is
		// within 0..2, and the gap far exceeds 86400000 ms (one day), so the screen opens. A
		// callDuration of -1 from a missing session UI never qualifies. A stored string that is
		// not a number throws when parsed.
		if (isRateShareInvite && callDuration >= 300000) {
			int rateShareScreenState = Integer.valueOf(Engine.getInstance().getStorageService()
					.getStringSetting(Constants.RATE_SHARE_INVITE_SCREEN_STATE, "0"));
			long dateTime = Long.parseLong(Engine.getInstance().getStorageService()
					.getStringSetting(Constants.RATE_SHARE_INVITE_LAST_TIME, "0"));
			long currentTime = System.currentTimeMillis();

			if (rateShareScreenState >= 0 && rateShareScreenState <= 2 && (currentTime - dateTime) >= 86400000) {
				Intent intent = new Intent(CallingFragmentActivity.this, RateShareInviteActivity.class);
				startActivity(intent);
				Log.i(TAG, "startActivity()  RateShareInviteActivity");
			}
		}
	}

	/**
	 * Full shutdown: refreshes the remote user's profile, cancels every timer this activity holds
	 * and clears the GSM-call flag. It then ends the session and closes the activity.
	 */
	public void closeCall() {
		Log.i(TAG, "PING-PONG OnRtmpEvent closeCall()");
		Log.i(TAG, "!!!!!Finish time = " + System.currentTimeMillis());

		if (callNumber != null) {
			ZangiEngine.getInstance().getZangiProfileService().getUserProfileFromServer(callNumber);
		}
		if (mTimerTaskSuicide != null) {
			mTimerTaskSuicide.cancel();
			mTimerTaskSuicide = null;
		}
		if (mTimerSuicide != null) {
			mTimerSuicide.cancel();
			mTimerSuicide.purge();
			mTimerSuicide = null;
		}
		if (mTimerTaskSuicideNotCon != null) {
			mTimerTaskSuicideNotCon.cancel();
			mTimerTaskSuicideNotCon = null;
		}
		if (mTimerSuicideNotCon != null) {
			mTimerSuicideNotCon.cancel();
			mTimerSuicideNotCon.purge();
			mTimerSuicideNotCon = null;
		}
		if (messageTimeTask != null) {
			messageTimeTask.cancel();
			messageTimeTask = null;
		}
		if (messageTimer != null) {
			messageTimer.cancel();
			messageTimer.purge();
			messageTimer = null;
		}
		if (mRegistrationTimerTask != null) {
			mRegistrationTimerTask.cancel();
			mRegistrationTimerTask = null;
		}
		if (mRegistrationTimer != null) {
			mRegistrationTimer.cancel();
			mRegistrationTimer.purge();
			mRegistrationTimer = null;
		}
		invalidateAudioTimer();

		invalidateCallResultTimer();
		invalidateCallResultMessageTimer();

		if (Engine.getInstance().getZangiMediaRoutingService().isInGSMCall()) {
			Engine.getInstance().getZangiMediaRoutingService().setInGSMCall(false);
		}

		// terminateSession must run before closeActivity because it fills in callDuration, which
		// decides the rate prompt.
		terminateSession();
		closeActivity();
	}

	/**
	 * Ends only the fake-call phase. It cancels the phase's two timers and hangs up the session if
	 * it is still in fake call state; the activity stays open.
	 */
	public void closeFakeCall() {
		Log.i(TAG, "PING-PONG closeFakeCall()");
		Log.i(TAG, "!!!!!Finish time = " + System.currentTimeMillis());

		if (messageTimeTask != null) {
			messageTimeTask.cancel();
			messageTimeTask = null;
		}
		if (messageTimer != null) {
			messageTimer.cancel();
			messageTimer.purge();
			messageTimer = null;
		}
		if (mRegistrationTimerTask != null) {
			mRegistrationTimerTask.cancel();
			mRegistrationTimerTask = null;
		}
		if (mRegistrationTimer != null) {
			mRegistrationTimer.cancel();
			mRegistrationTimer.purge();
			mRegistrationTimer = null;
		}

		if (AVSession.getCurrentAvSession() != null && AVSession.getCurrentAvSession().isInFakeCallState()) {
			AVSession.getCurrentAvSession().hangUpFakeCall();
		}
	}

	/**
	 * Both the delegate callback and the listener's callEnd end here.
	 */
	@Override
	public void hangupConferenceCall() {
		finish();
	}

	/**
	 * True for busy and unavailable screens, which are also shown for incomplete address, outgoing
	 * failure, not found and non-VoIP timeout. instanceof on a cleared reference gives false.
	 */
	public boolean isBusyScreen() {
		return currentFragment != null
				&& (currentFragment.get() instanceof ScreenBusy || currentFragment.get() instanceof ScreenUnavailable);
	}

	public boolean isStartedFromBackground() {
		return mStartedFromBackground;
	}

	public Boolean isVideoScreenVisible() {
		return currentFragment != null && currentFragment.get() != null
				&& currentFragment.get() instanceof ScreenVideoCall;
	}

	/**
	 * For a call begun as video, losing local video while remote video is also off falls back to
	 * the audio screen. That screen replaces the video one, so the forwarding below is skipped.
	 */
	@Override
	public void localVideoOff() {
		if (ScreenVideoCall.fromVideo && AVSession.getActiveSession() != null && !AVSession.getActiveSession().isRemoteVideoOn()) {
			openInCallScreen(true);
		}
		if (!isVideoScreenVisible())
			return;
		((ScreenVideoCall) currentFragment.get()).localVideoOff();
	}

	/**
	 * Opens the video screen when it is not shown; otherwise passes the change to the screen
	 * already shown.
	 */
	@Override
	public void localVideoOn() {
		if (!isVideoScreenVisible()) {
			openVideoScreen();
			return;
		}
		((ScreenVideoCall) currentFragment.get()).localVideoOn();
	}

	/**
	 * Order matters here. The static intent, the window feature and the lock-screen flags are set
	 * before super.onCreate and setContentView, because requestWindowFeature must come before
	 * content is added. The screen is built from the saved state before the call is sent, and
	 * observers are added last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (intent != null) {
			setIntent(intent);
		}
		// An active voice recording is told that a call is starting.
		if (VoiceManager.INSTANCE.isRecording()) {
			VoiceManager.INSTANCE.onCallStart();
		}
		MainApplication.Companion.setCallContext(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setActivityFlags();
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.right_in_call, R.anim.fade_out_short);
		setInstance(this);
		ProjectWrapper.addStatisticListener(this);
		Log.i(TAG,"PING-PONG onCreate");
		// callNumber keeps the contact number with every '+' removed; for example, "+123" becomes
		// "123".
		if (AVSession.getActiveSession() != null) {
			callNumber = AVSession.getActiveSession().getContactNumber();
			if (callNumber != null && callNumber.contains("+")) {
				callNumber = callNumber.replace("+", "");
			}
		}
		setContentView(R.layout.base_fragment_activity);
		// Lollipop and later draw transparent system bars behind a full-screen layout, while
		// KitKat uses translucent bars. prepareNewCallState clears the translucent flags for
		// video.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			getWindow().setNavigationBarColor(Color.TRANSPARENT);
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			this.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View view = findViewById(R.id.toolbar_shadow);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
		// The general layout's top bar is hidden on call screens.
		View topLayout = findViewById(R.id.layout_top);
		topLayout.setVisibility(View.GONE);

		// Read here so closeActivity knows whether to send the task back.
		mStartedFromBackground = getEngine().isBackGroundMode();

		if (getIntent() != null) {
			conferenceCallErrorType = getIntent().getIntExtra("conference_call_error_type", -1);
		}
		prepareNewCallState();

		// Runs createCallIfBundleExist on the UI thread. onNewIntent may also call
		// it; isCallSended prevents a second send.
		runOnUiThread(() -> {
			createCallIfBundleExist();
		});

		// Permissions are checked after the screen is built and the call start is posted.
		// Observers are then registered, so signalling events reach the screen just built.
		checkPermissions();
		addObservers();
		checkLocalVideoNeedToOn();
	}

	@Override
	protected void onDestroy() {
	    // Tears down what onCreate and later steps set up: conference listeners, the static
	    // instance, the statistics listener, every timer, the screen-off receiver and all
	    // NotificationCenter observers of this activity. It then hides the call notification.
	    super.onDestroy();
		deleteConferenceCalListeners();
	    setInstance(null);
        ProjectWrapper.removeStatisticListener(this);
        Log.i(TAG,"PING-PONG onDestroy");
		chatScreenButtonsState = false;
		if (mTimerTaskSuicide != null) {
			mTimerTaskSuicide.cancel();
			mTimerTaskSuicide = null;
		}
        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }
		if (mTimerTaskSuicideNotCon != null) {
			mTimerTaskSuicideNotCon.cancel();
			mTimerTaskSuicideNotCon = null;
		}
		if (mTimerSuicideNotCon != null) {
			mTimerSuicideNotCon.cancel();
			mTimerSuicideNotCon.purge();
			mTimerSuicideNotCon = null;
		}
		if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }
		if (messageTimeTask != null) {
			messageTimeTask.cancel();
			messageTimeTask = null;
		}
		if (messageTimer != null) {
			messageTimer.cancel();
			messageTimer.purge();
			messageTimer = null;
		}
		if (mRegistrationTimerTask != null) {
			mRegistrationTimerTask.cancel();
			mRegistrationTimerTask = null;
		}
		if (mRegistrationTimer != null) {
			mRegistrationTimer.cancel();
			mRegistrationTimer.purge();
			mRegistrationTimer = null;
		}

		invalidateAudioTimer();

        invalidateCallResultTimer();
        invalidateCallResultMessageTimer();
		NotificationCenter.INSTANCE.removeObserver(this);
		long time = System.currentTimeMillis();
		Log.i(TAG, "!!!!!On destroy time = " + time);
		Engine.getInstance().hideCallNotification();
	    Log.i(TAG,"PING-PONG onDestroy sInstance=null");
        Log.i(TAG, "!!!!!Destroy finished = " + (System.currentTimeMillis()-time));
	}

	/**
	 * Acts only while AVSession.callId maps to a live session. It rebuilds the screen for the
	 * saved state, and tries to start the call only when the new intent has extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (AVSession.callId != null && AVSession.getSession(AVSession.callId) != null) {
			prepareNewCallState();
			if (intent.getExtras() == null) {
				return;
			}
			createCallIfBundleExist();
			Log.i(TAG, "PING-PONG onNewIntent");
		}
	}

	// handlers of the menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			// Home is consumed when a visible conversation screen has its image browser open;
			// otherwise it acts as back.
			if (ConversationManager.INSTANCE.getConversationScreenRef() != null) {
				ConversationView conversationScreen = ConversationManager.INSTANCE.getConversationScreenRef().get();
				if (conversationScreen != null && conversationScreen.isVisible() && conversationScreen.getView() != null && conversationScreen.getView().getGlobalVisibleRect(new Rect()) && conversationScreen.imageBrowserIsOpen(this)) {
					return true;
				}
			}
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Unregisters what onResume registered; the receivers themselves were created in addObservers.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(profileBroadcastReceiver);
        unregisterReceiver(closeConnectingReciver);
		NotificationCenter.INSTANCE.removeObserver(this, NotificationType.CONNECTION_STATUS_CHANGED);
	}

	/**
	 * Registers this activity as the session's video screen, so video callbacks reach it. Without
	 * a current session and without a conference error type the activity finishes; a conference
	 * error screen may stay open with no session.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AVSession.getCurrentAvSession() != null) {
			AVSession.getCurrentAvSession().setVideoCallScreen(this);
		}

		if (AVSession.getCurrentAvSession() == null && conferenceCallErrorType == -1) {
			finish();
		}
		NotificationCenter.INSTANCE.addObserver(this, NotificationType.CONNECTION_STATUS_CHANGED, (event) -> {
			boolean data = (Boolean) event;
			connectionStatusChanged(data, true);
			return Unit.INSTANCE;
		});
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_INTENT");
        intentFilter.addAction("com.voltamovement.org.voltasecurecommunications.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
        registerReceiver(profileBroadcastReceiver, intentFilter);
        registerReceiver(closeConnectingReciver, new IntentFilter("close connecting"));

		// Coming back with local video on reopens the video screen.
		if (mAVSession != null && mAVSession.isLocalVideoOn()) {
			openVideoScreen();
		}
	}

	@Override
	protected void onStart() {
		if (currentState == STATE_INCOMING) {
			inst++;
		}
		isCallingFragmentVisible = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (currentState == STATE_INCOMING) {
			inst--;
		}
		isCallingFragmentVisible = false;
		super.onStop();
	}

	/**
	 * When hasPermission returns true, video starts right away; otherwise the callback starts it
	 * if the request is granted.
	 */
	@Override
	public void onVideoButtonClick() {
		if (ZangiPermissionUtils.hasPermission(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO, true, (permissions, granted) -> {
			if (granted) {
				AVSession session = AVSession.getActiveSession();
				if (session != null) {
					session.startLocalVideo();
				}
			}
		})) {
			AVSession session = AVSession.getActiveSession();
			if (session != null) {
				session.startLocalVideo();
			}
		}
	}

	/**
	 * Posted rather than run directly, so the screen change happens after the current event
	 * handling has finished.
	 */
	@Override
	public void processInCall(boolean needSpeakerOff) {
		inCallHandler.post(new InCallRunnable(this, needSpeakerOff));
	}
	
	/**
	 * Static and holding only a weak reference, so a pending post does not keep a finished
	 * activity alive, and run does nothing if the activity is gone. It picks video first (call
	 * started as video, or the saved CAll_VIDEO preference), then conference, then the audio
	 * in-call screen.
	 */
	private static final class InCallRunnable implements Runnable {
		private final WeakReference<CallingFragmentActivity> activity;
		private boolean needSpeakerOff = false;
		InCallRunnable(CallingFragmentActivity activity, boolean _needSpeakerOff) {
			this.activity = new WeakReference<>(activity);
			needSpeakerOff = _needSpeakerOff;
		}
		@Override
		public void run() {
			try {
				CallingFragmentActivity activity = this.activity.get();
				if (activity == null) {
					return;
				}
				SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.CAll_VIDEO_ACTION, Context.MODE_PRIVATE);
				AVSession session = AVSession.getActiveSession();
				// Video takes priority over conference: the video screen opens and the chat
				// buttons are enabled.
				if ((session != null && session.isCallStartFromVideo()) || sharedPreferences.getBoolean(Constants.CAll_VIDEO, false)) {
					activity.remoteVideoOn();
					CallingFragmentActivity.chatScreenButtonsState = true;
					return;
				}
				session = AVSession.getActiveSession();
				// Same conference setup as prepareNewCallState. STATE_CONFERENCE_AUDIO_CALL is
				// saved first, so a later rebuild shows this screen again.
				if (session != null && session.isConference()) {
					Engine.getInstance().getScreenService().getArguments().putInt(Constants.CALL_SCREEN_STATE, STATE_CONFERENCE_AUDIO_CALL);
					ConferenceCallFragment conferenceCallFragment = new ConferenceCallFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("error_type", activity.conferenceCallErrorType);
					conferenceCallFragment.setArguments(bundle);
					conferenceCallFragment.setDelegate(new WeakReference<>(activity));
					activity.currentUIProccessor = new WeakReference<>(conferenceCallFragment);
					activity.currentFragment = new WeakReference<BaseScreen>(conferenceCallFragment);
					activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, conferenceCallFragment, "CONFERENCE").commit();
					activity.getSupportFragmentManager().executePendingTransactions();
					activity.createConferenceCallUiListener();
					ConferenceManager.INSTANCE.setUiListener(new WeakReference<>(activity.conferenceCallUiListener));
					return;
				}
				// needSpeakerOff becomes openInCallScreen's fromVideo flag, which moves audio off
				// the speaker.
				activity.openInCallScreen(needSpeakerOff);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Volume keys silence ringing and are consumed only if something was ringing. Back is consumed
	 * when an open image browser takes it. In a conference, back posts UPDATE_RECENT_ITEM with the
	 * call id and finishes. The base handler then runs, and the result is whether ringing was
	 * stopped.
	 */
	@Override
	public boolean processKeyDown(int _keyCode, KeyEvent _event) {
		switch (_keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return stopRingTone();
		case KeyEvent.KEYCODE_BACK:
			boolean pressedback = false;
			if (ConversationManager.INSTANCE.getConversationScreenRef() != null) {
				ConversationView conversationScreen = ConversationManager.INSTANCE.getConversationScreenRef().get();
				if (conversationScreen != null && conversationScreen.isVisible() && conversationScreen.getView() != null && conversationScreen.getView().getGlobalVisibleRect(new Rect()) && conversationScreen.imageBrowserIsOpen(this)) {
					pressedback = true;
				}
			}
			if (pressedback) {
				return true;
			}
			if (mAVSession != null && mAVSession.isConference()) {
				Intent intent = new Intent();
				intent.putExtra("callId", mAVSession.getId());
				NotificationCenter.INSTANCE.postNotificationName(NotificationType.UPDATE_RECENT_ITEM, intent);
				finish();
			}
			super.processKeyDown(_keyCode, _event);
			return stopRingTone();
		default:
		}
        return false;
	}

	/**
	 * Shows the outgoing screen without saving CALL_SCREEN_STATE.
	 */
	@Override
	public void processOutgoingCall() {
		ScreenOutgoingCall outCallFragment = new ScreenOutgoingCall();
		currentUIProccessor = new WeakReference<>(outCallFragment);
		currentFragment = new WeakReference<>(outCallFragment);
		getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outCallFragment).commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Mirror of localVideoOff, with local and remote swapped.
	 */
	@Override
	public void remoteVideoOff() {
		if (ScreenVideoCall.fromVideo && AVSession.getActiveSession() != null && !AVSession.getActiveSession().isLocalVideoOn()) {
			openInCallScreen(true);
		}
		if (!isVideoScreenVisible())
			return;
		((ScreenVideoCall) currentFragment.get()).remoteVideoOff();
	}

	/**
	 * The video screen is opened first, so the forwarding normally reaches it; it is skipped only
	 * if opening failed.
	 */
	@Override
	public void remoteVideoOn() {
		openVideoScreen();
		if (!isVideoScreenVisible())
			return;
		((ScreenVideoCall) currentFragment.get()).remoteVideoOn();
	}

    /**
     * Frame statistics are not used here.
     */
    @Override
    public void updateStatistic(final int currentRxFrameRate, final int currentTxFrameRate, final double height, final double width, final double frameRate, final int reportNumber, final int totalPacketsReceived) {
    }

    /**
     * Only the number of TURN servers in use is kept, under BC_COUNT; the bitrates are dropped.
     */
    @Override
    public void updateBCStatistic(final int numberOfUsingTurnServers, final int encoderBitrate, final int decoderBitrate) {
        Log.i("statisticsBCHandler", "CallingFragmentActivity");
        getConfigurationService().putInt("BC_COUNT", numberOfUsingTurnServers);
    }

	@Override
	public void updateP2PStatistic(String streamer, boolean isP2PCall) {
        Log.i("updateP2PStatistic", "CallingFragmentActivity " + streamer);
	}

	/**
	 * The pause and waiting callbacks only reach a video screen that is already shown.
	 */
	@Override
	public void videoPauseOff() {
		if (!isVideoScreenVisible())
			return;
		((ScreenVideoCall) currentFragment.get()).videoPauseOff();
	}

	@Override
	public void videoPauseOn() {
		if (!isVideoScreenVisible())
			return;
		((ScreenVideoCall) currentFragment.get()).videoPauseOn();
	}

	@Override
	public void waitingVideoData() {
		if (!isVideoScreenVisible())
			return;
		((ScreenVideoCall) currentFragment.get()).waitingVideoData();
	}

    /**
     * Held weakly; the conference listener checks this field before forwarding.
     */
    public void setConferenceCallService(IConferenceCallUiService conferenceCallService) {
        this.conferenceCallService = new WeakReference<>(conferenceCallService);
    }

    @Override
	public void setOpenChat(boolean open) {
		openChat = open;
	}

    /**
     * Marks that the user interacted and reports the app as being in the foreground.
     */
    public void setUserInterated() {
        userIntaracted = true;
        userIsOnline();
    }

    /** A user at the call screen counts as the app in the foreground, as in HomeActivity.onResume. */
    private void userIsOnline() {
        RegistrationService.INSTANCE.setOnBackground(false);
    }

	/**
	 * Records the call duration, or -1 with no session UI. It then closes and releases the session
	 * for the last session UI's call id. A remote call is closed, a call still in fake state is
	 * closed too, and a session that is already gone is left alone.
	 */
	protected void terminateSession() {
		Log.i(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
		ZangiAVSessionUI sessionUI = getAVSessionUI();
		if (sessionUI == null) {
			callDuration = -1;
			Log.i(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() sessionUI Is Null");
			return;
		}
		String sessionID = sessionUI.getCallId();
		callDuration = sessionUI.getCallDuration();
		Log.i(TAG, "Call_Duration = " + callDuration);
		Log.i(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionID);

		AVSession inviteSession = AVSession.getSession(sessionID);
		if (inviteSession == null) {
			Log.i(TAG, "Session is already closed");
			return;
		}
		if (!inviteSession.isLocalCall()) {
			Log.i(TAG, "!!!!!RTMP_CALL_EVENT_TYPE_CANCELED");
			inviteSession.closeCall();
			Log.i(TAG, "PING-PONG OnRtmpEvent closeCall() closeCall " + sessionID);
		}
		if (inviteSession.isInFakeCallState()) {
			inviteSession.closeCall();
		}
		// Released whenever the session still exists at this point.
		AVSession.releaseSession(inviteSession);
		Log.i(TAG, "PING-PONG OnRtmpEvent closeCall() releaseSession " + sessionID);
	}
}
