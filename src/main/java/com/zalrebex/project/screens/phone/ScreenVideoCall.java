package com.zalrebex.project.screens.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.FileWorker.FileTransferManager;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.project.core.media.ZangiProxyVideoProducer;
import com.zalrebex.project.core.media.audio.ZangiBluetoothListener;
import com.zalrebex.project.core.media.audio.ZangiHeadsetListener;
import com.zalrebex.project.core.media.audio.ZangiMediaRoutingListener;
import com.zalrebex.project.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiMediaRoutingServiceImpl;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.IVideoScreen;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiTimer;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.core.wrapper.UpdateStatisticListener;
import com.zalrebex.project.extended.SoftKeyboardHandledLinearLayout;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.phone.event.ShowInCallProcessor;
import com.zalrebex.project.screens.phone.event.ZangiUIEventProcessor;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.utils.ProjectUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class ScreenVideoCall extends BaseScreen implements ZangiUIEventProcessor, UpdateStatisticListener, ZangiBluetoothListener, ZangiHeadsetListener, ZangiMediaRoutingListener, IVideoScreen {

    public static WeakReference<ScreenVideoCall> sInstance;

    private static final String TAG = ScreenVideoCall.class.getCanonicalName();

    /**
     * Set true when the view is built and in sendMessageAction, and false in onDetach. It is
     * static, so it can be read without an instance.
     */
    public static boolean fromVideo = false;
    /**
     * True while the chat panel is open. Video callbacks read it to choose between the half-width
     * strip layout (scaleVideoInSwipe) and the full-screen layout (rotate). The chat broadcast
     * reads it to mark messages read instead of opening the panel. onDestroy and onDetach reset it
     * to false.
     */
    public static boolean chatFragmentIsVisible = false;
    /**
     * Maps AVSession.callId to whether local video was on when the screen paused.
     * enableDisableVideoWhenGoOtherScreen(1) writes it and (0) reads it. Being static, it keeps
     * the value when the fragment is recreated during the same call.
     */
    private static Map<String, Boolean> videoStatusMap = new HashMap<String, Boolean>();

    private AbsoluteLayout remoteAbsLayout;
    private FrameLayout remoteFrameLayout;
    private FrameLayout poorConnectionLayout;
    private ImageView poorConnectionImageView;
    private TextView poorConnectionTextView;

    private TextView lowDataInfoLayout;
    private LinearLayout tabLayout;
    private LinearLayout tabLayoutNested;
    private LinearLayout lowDataLayout;
    private FrameLayout frameLayout;
    private RelativeLayout localVideoRelativeLayout;

    private SoftKeyboardHandledLinearLayout mView;
    private Toolbar toolbar;

    private TextView txTextView;
    private TextView rxTextView;
    private TextView avTextView;
    private TextView callTiime;

    private TextView bcCount;
    private ImageView cameraSwitcher;
    private ImageView maximizeView;

    private TextView videoP2pCount;
    private String ownerJid;
    private ImageView videoCallScreenUnderline;
    private TextView p2pCount;

    private View dividerLine;
    private ImageView toggleCamera;

    /**
     * Filled lazily by configureLocalVideo from the session. removeLocalVideoFromView keeps the
     * reference, so a later addLocalVideoToView reuses the same preview.
     */
    private MyProxyVideoProducerPreview mViewLocalVideoPreview;
    /**
     * Filled lazily by configureRemoteVideo. addRemoteVideoToView re-parents it into
     * remoteFrameLayout each time remote video starts.
     */
    private NativeGL20RendererYUV mViewRemoteVideoPreview;
    /**
     * Captured once in onCreateView from AVSession.getCurrentAvSession(). Most handlers assume it
     * is non-null. When it is null at creation, onResume or video start, the activity is finished.
     */
    private AVSession mAVSession;

    private RelativeLayout mLayout;
    private RelativeLayout dragView;

    private LinearLayout endCall;

    /**
     * Ticks once per second while the call is connected and writes the elapsed time or a hold
     * message into the toolbar title. mTimerTaskInCall being null means no clock is running, and
     * timerInCall only schedules a new one in that state.
     */
    private ZangiTimer mTimerInCall;
    private TimerTask mTimerTaskInCall = null;
    /**
     * Elapsed call time in milliseconds, recomputed on each tick of the in-call clock.
     */
    private long updatedTime;

    private View.OnClickListener cameraClickListener;
    private BroadcastReceiver showChatReciver;
    private View.OnClickListener endCallListener;
    private View.OnClickListener mickButtonClickListener;

    private View.OnClickListener speakerClickListener;
    private View.OnClickListener headsetClickListener;
    private ZangiTimer audioTimer;
    /**
     * Set in onCreateView only when the session has not yet received audio. AUDIO and the stop
     * paths check it to decide whether the wait timer must be cancelled.
     */
    private TimerTask audioTimerTask = null;
    /**
     * Initialised in onAttach from the Bluetooth observable and updated by the SCO connect and
     * disconnect callbacks.
     */
    private boolean bluetoothAudioAvailable;
    private View.OnClickListener bluetoothClickListener;


    private RelativeLayout headsetLayout;
    private ImageView headsetImage;
    private ImageView bluetoothImage;
    private ImageView speakerImage;
    private RelativeLayout bluetoothLayout;
    private RelativeLayout speakerLayout;
    /**
     * Initialised in onAttach and kept current by the headset callbacks. speakerState uses it to
     * decide whether a stored headset route can still be shown. speakerChangeAction uses it to
     * enable or dim the headset option.
     */
    private boolean headSetAvailable;
    private RelativeLayout speakerOptions;


    private long screenCreationTime = 0;
    private View.OnClickListener cameraSwitcherClickListener;
    private ImageView selectedImage;
    private View.OnClickListener maximizeViewClickListener;


    int speackerImg;

    /**
     * Starts true so that the first normal clock tick calls enableAudioWhileCall.
     * disableAudioWhileCall sets it back to true and enableAudioWhileCall sets it to false, so
     * each transition runs once rather than on every tick.
     */
    private boolean isFroomGSMCall = true;
    /**
     * These four constants are compared directly with Display.getRotation(), which returns the
     * Surface.ROTATION_* values 0 to 3. The comparisons work on the numbers shown.
     */
    private static final int ORIENTATION_0 = 0;
    private static final int ORIENTATION_270 = 1;
    private static final int ORIENTATION_180 = 2;
    private static final int ORIENTATION_90 = 3;

    /**
     * Finger position at ACTION_DOWN. The preview drag measures from it and the chat swipe
     * detection also uses the Y value.
     */
    float m_lastTouchX;
    float m_lastTouchY;
    /**
     * Last accepted top-left margin of the draggable local preview. Each move adds its delta to
     * these values.
     */
    float m_prevX;
    float m_prevY;
    float m_imgXB, m_imgYB;
    float m_imgXC, m_imgYC;
    float m_dx;
    float m_dy;
    /**
     * Candidate margin for the current move. It is only applied, and only copied into m_prevX and
     * m_prevY, when the preview stays fully inside mLayout.
     */
    float m_posX = 0;
    float m_posY = 0;
    /**
     * Full height of the open chat panel, computed in onCreateView as screen height minus the
     * half-width video strip, navigation bar and status bar. For example, 1920 minus 540 minus 0
     * minus 63 gives 1317.
     */
    int chatFragmentMaxSize;
    private int screenWidth;
    private int screenHeight;
    /**
     * Which layout refreshChatAndVideoLayouts last applied. A call asking for the same state
     * returns at once.
     */
    boolean chatShown = false;


    /**
     * Fixed when the screen is constructed, so a network change during the call does not change
     * it. It controls whether the low-data banner (lowDataLayout) is shown while the chat panel is
     * closed.
     */
    private final boolean usageIsBundWidth;

    private MenuItem switcherMenu;
    private ImageView mickButton;
    private MenuItem speakerMenu;
    int switchImg;
    private ImageView chooseCamera;
    /**
     * Set while a delayed panel resize after the keyboard closes is pending. It is cancelled and
     * nulled when the chat closes and when the fragment detaches.
     */
    private ZangiTimer keyboardTimer;
    /**
     * Auto-hide timer for the overlay controls. Only one is meant to be pending at a time, and
     * viewTouchHandler cancels it before hiding the controls by hand.
     */
    private ZangiTimer suggestionTimer;

    /**
     * Reads the low-bandwidth settings and builds every click listener and the chat broadcast
     * receiver up front. These listeners use views that are only assigned in onCreateView, so they
     * must not fire before it runs.
     */
    public ScreenVideoCall() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.VIDEO_CALL);

        boolean turnOnLowBandWidthWI_WI = getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false);
        boolean turnOnLowBandWidthWI_Cellular = getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false);
        int type = ZangiEngine.getInstance().getNetworkService().getActiveNetworkType();
        // && binds tighter than ||, so the Wi-Fi setting applies when the type is 1, and the
        // cellular setting applies when the type is 0 or 9. Any other network type leaves
        // low-bandwidth mode off.
        boolean isUseBundWidthState = turnOnLowBandWidthWI_WI && type == 1 || turnOnLowBandWidthWI_Cellular && type == 0 || turnOnLowBandWidthWI_Cellular && type == 9;
        usageIsBundWidth = isUseBundWidthState;
        Log.w(TAG, "usageIsBundWidth:   " + isUseBundWidthState);

        cameraClickListener = (view) -> {
            // If hasPermission returns true, the click is handled at once. Otherwise handling is
            // left to the callback, which goes ahead only when every requested permission was
            // granted.
            if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO, true, (list, isAllPermissionOk) -> {
                if (isAllPermissionOk) {
                    _processCameraButtonClick();
                }
            })) {
                _processCameraButtonClick();
            }
        };
        endCallListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled while timers are stopped and the call is hung up, so a
                // second tap cannot start a second hang-up. It is re-enabled afterwards.
                endCall.setEnabled(false);
                // Replaces the call start time that onPause stores under TIMER_VALUE with -1.
                ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", -1L, true);

                // Cancels the Timer and purges it, then cancels and nulls the task. Nulling the
                // task is what lets timerInCall build a fresh clock later.
                if (mTimerTaskInCall != null) {
                    mTimerInCall.cancel();
                    mTimerInCall.purge();
                    mTimerTaskInCall.cancel();
                    mTimerTaskInCall = null;
                }
                if (audioTimerTask != null) {
                    audioTimerTask.cancel();
                    audioTimerTask = null;
                    audioTimer.cancel();
                    audioTimer.purge();
                }
                hangUpCall();
                endCall.setEnabled(true);

            }
        };

        // Each of the three route listeners asks the routing service for its route, keeps the
        // session's speakerphone flag in step with it, hides its own option, shows the other two
        // and closes the picker.
        bluetoothClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Engine.getInstance().getZangiMediaRoutingService().setBluetoothOnWithStart();
                setSpeackerIcon(R.drawable.bluetooth);
                mAVSession.setSpeakerphoneOn(false);
                bluetoothLayout.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.VISIBLE);
            }
        };

        headsetClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Engine.getInstance().getZangiMediaRoutingService().setHeadsetOn();
                setSpeackerIcon(R.drawable.headset);
                mAVSession.setSpeakerphoneOn(false);
                bluetoothLayout.setVisibility(View.VISIBLE);
                speakerOptions.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.GONE);
                speakerLayout.setVisibility(View.VISIBLE);
            }
        };

        speakerClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Engine.getInstance().getZangiMediaRoutingService().setSpeakerPhoneOn();
                setSpeackerIcon(R.drawable.speaker);
                mAVSession.setSpeakerphoneOn(true);
                bluetoothLayout.setVisibility(View.VISIBLE);
                speakerOptions.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.GONE);
            }
        };

        // Closes the route picker, if it is open, before toggling mute, so the picker does not
        // stay over the controls.
        mickButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (speakerOptions.getVisibility() == View.VISIBLE) {
                    speakerOptions.setVisibility(View.INVISIBLE);
                }
                startStopMute(mickButton);
            }
        };


        // Does nothing in landscape (height less than width), because animateChatLayout only works
        // in portrait. If the broadcast's conversation is already open, it either marks it read
        // (panel visible) or slides the panel up (when asked). Otherwise it opens the broadcast's
        // conversation in the container first and then slides the panel up.
        showChatReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                boolean showConversationScreen = intent.getBooleanExtra("show", false);
                if (display.getHeight() < display.getWidth())
                    return;
                Log.i("SHOW_CHAT_IN_VIDEO_CALL  ", "VIDEO_CALL" + showConversationScreen);
                // If the conversation is already current and the panel is showing, messages are
                // marked read, the notification is hidden and badges are recomputed. No new
                // conversation is opened.
                if (ConversationManager.INSTANCE.isConversationOpened(intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.c_jid"))) {
                    if (ScreenVideoCall.chatFragmentIsVisible) {
                        getStorageService().setChatReaded(ConversationManager.INSTANCE.getCurrentJid());
                        getEngine().hideMSGNotification(ConversationManager.INSTANCE.getCurrentJid());
                        if (getActivity() != null) {
                            BadgeManager.INSTANCE.calculateMessageBadges();
                        }
                    } else if (showConversationScreen) {
                        animateChatLayout(true);
                    }
                    return;
                }
                if (showConversationScreen) {
                    ConversationManager.INSTANCE.setNotShowAppBar(true);
                    ConversationManager.INSTANCE.openConversationWithIntent(intent, getActivity(), R.id.conversation_list_layout);
                    if (!ScreenVideoCall.chatFragmentIsVisible && showConversationScreen) {
                        animateChatLayout(true);
                    }
                }
            }
        };

        cameraSwitcherClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With local video on, it switches to the front camera unless the front camera is
                // already in use, in which case it switches to the back camera. With local video
                // off, a tap starts local video instead.
                if (mAVSession.isLocalVideoOn()) {
                    if (mAVSession.isFrontFacingCameraEnabled() == false) {
                        toggleCamera(true);
                    } else {
                        toggleCamera(false);
                    }
                } else {
                    mAVSession.startLocalVideo();
                }
            }
        };

        maximizeViewClickListener = view -> animateChatLayout(false);
    }

    /**
     * Only toggles local video on the session and does not change any views itself.
     */
    private void _processCameraButtonClick() {
        if (mAVSession.isLocalVideoOn()) {
            mAVSession.stopLocalVideo();
        } else {
            mAVSession.startLocalVideo();
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * is not found.
     */
    public int getStatusBarHeight() {
        Resources resources = MainApplication.Companion.getMainContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Normalises the dialled number to an E.164 id without the plus sign, using the stored zip
     * code. A null result leaves ownerJid unset, which makes animateChatLayout refuse to open the
     * chat later. When no conversation is stored, a single-chat Conversation is built, with the
     * contact as a member when one is known.
     */
    private void initChatFromVideoCall(String number, Contact contact) {
        final String jid = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
        Log.i(TAG, "!!!!!Start conversation with " + jid);

        if (jid == null) {
            showInfoMessage(R.string.invalid_number);
            return;
        }


        // The caller may pass a null contact, so the contact is looked up again by the normalised
        // id.
        if (contact == null) {
            contact = ContactsManager.INSTANCE.getContactByNumber(jid);
        }

        ownerJid = jid;
        Conversation rosterItem = getStorageService().getConversationItemByChat(ownerJid);
        if (rosterItem == null) {
            rosterItem = new Conversation();
            rosterItem.setGroup(false);
            if (contact != null) {
                rosterItem.createSingleChatWithContact(contact, jid);
                rosterItem.addMember(contact);
            } else {
                rosterItem.createSingleChat(jid);
            }
        }
    }

    /**
     * Only works in portrait. To show, it sets dragView to full height, then translates it from
     * chatFragmentMaxSize down to 0, so it slides up from below. To hide, it switches the layouts
     * at once, translates from 0 to chatFragmentMaxSize, and collapses the height to 0 when the
     * animation ends. With a maximum of 1317, showing animates Y from 1317 to 0 over 300 ms.
     */
    private void animateChatLayout(final boolean show) {
        if (ownerJid == null) {
            showInfoMessage(R.string.invalid_number);
            return;
        }

        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int fromY = 0;
        int toY = 0;
        int size = 0;
        if (display.getHeight() > display.getWidth()) {

            // The final panel height is chatFragmentMaxSize when opening and 0 when closing. It is
            // applied in onAnimationEnd.
            size = show ? chatFragmentMaxSize : 0;
            if (!show) {
                if (usageIsBundWidth) {
                    lowDataLayout.setVisibility(View.VISIBLE);
                }
                // When closing, the video goes back to full screen before the panel slides away,
                // and chatShown becomes false here.
                refreshChatAndVideoLayouts(show);
            } else {
                if (usageIsBundWidth) {
                    lowDataLayout.setVisibility(View.GONE);
                }
                Log.i(TAG, "!!!!!animate chatFragmentMaxSize=" + size);
                RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);
                parameter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                dragView.setLayoutParams(parameter);
            }
            if (!show) {
                toY = chatFragmentMaxSize;
            } else {
                toY = 0;
                fromY = chatFragmentMaxSize;
            }
            // TranslateAnimation only moves the drawing, not the layout, which is why the real
            // height is set separately before and after the animation.
            final Animation animation = new TranslateAnimation(/*fromXDelta*/0, /*toXDelta*/0, /*fromYDelta*/fromY, /*toYDelta*/toY);
            animation.setDuration(300);
            dragView.startAnimation(animation);

            final int destHeight = size;

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (!show) {
                        dividerLine.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The final layout height is applied only once the animation has ended. A
                    // height of 0 collapses the panel after it has slid out of view.
                    RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, destHeight);
                    parameter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    dragView.setLayoutParams(parameter);
                    if (show) {
                        ConversationManager.INSTANCE.setNotShowAppBar(true);
                        // The conversation is opened only after the panel has reached its full
                        // height. chatFragmentIsVisible is then set before the layouts switch.
                        ConversationManager.INSTANCE.openConversationWithJid(ownerJid, null, getActivity(), false, null, null, R.id.conversation_list_layout, true);
                        chatFragmentIsVisible = true;
                        if (ConversationManager.INSTANCE.getConversationScreenRef() != null && ConversationManager.INSTANCE.getConversationScreenRef().get() != null) {
                            FileTransferManager.INSTANCE.openAllTransfers();
                            ConversationManager.INSTANCE.getConversationScreenRef().get().sendMessageSeen();
                        }
                    }
                    // For a close, chatShown is already false from the earlier call, so this
                    // returns at once. For an open, this is what switches the video to the
                    // half-width strip.
                    refreshChatAndVideoLayouts(show);
                    if (show) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Switches the video area between the chat layout and the full-screen layout. The chatShown
     * guard makes a repeated call with the same value do nothing. Opening locks portrait, silences
     * message notifications and marks the current chat read. Closing undoes these steps, restores
     * full-size video and moves the container back to the call partner's conversation.
     */
    private void refreshChatAndVideoLayouts(boolean show) {
        if (chatShown == show) {
            return;
        }
        if (show) {
            if (getActivity() != null && getActivity().getWindow() != null) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            // With a 1080-pixel-wide screen, the video area becomes 1080 by 540, and each side of
            // the strip is a 540-pixel square.
            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
            scaleVideoInSwipe(screenWidth / 2, screenWidth / 2);
            // Portrait is locked while the chat is shown. The close path unlocks orientation only
            // if portrait is still the requested orientation.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoCallScreenUnderline.setVisibility(View.GONE);
            chatShown = true;
            chatFragmentIsVisible = true;
            Engine.getInstance().getMessagingService().setShowNotification(false);
            if (!mAVSession.isRemoteVideoOn()) {
                if (mViewRemoteVideoPreview != null) {
                    mViewRemoteVideoPreview.setBackgroundColor(Color.BLACK);
                }
            }
            // With the camera off, the local half is filled with a black 540-pixel square, so the
            // strip keeps both halves.
            if (!mAVSession.isLocalVideoOn()) {
                localVideoRelativeLayout.setVisibility(View.VISIBLE);
                localVideoRelativeLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 2, screenWidth / 2));
                localVideoRelativeLayout.setBackgroundColor(Color.BLACK);
            }
            Log.i("VIDEO_CALL_SCREEN", "START ANIMATION");
            // Passing true shows the maximize, camera and time controls and starts their 12-second
            // auto-hide.
            viewTouchHandler(chatFragmentIsVisible);
            getStorageService().setChatReaded(ConversationManager.INSTANCE.getCurrentJid());
            getEngine().hideMSGNotification(ConversationManager.INSTANCE.getCurrentJid());
            if (getActivity() != null) {
                BadgeManager.INSTANCE.calculateMessageBadges();
            }
        } else {
            if (!mAVSession.isRemoteVideoOn()) {
                if (mViewRemoteVideoPreview != null) {
                    mViewRemoteVideoPreview.setBackgroundResource(0);
                }
            }
            if (!mAVSession.isLocalVideoOn()) {
                localVideoRelativeLayout.setVisibility(View.GONE);
            }
            // A pending keyboard resize is cancelled first, because it would resize a panel that
            // is closing.
            if (keyboardTimer != null) {
                keyboardTimer.cancel();
                keyboardTimer = null;
            }
            hideKeyPad(mView);
            chatFragmentIsVisible = false;
            Engine.getInstance().getMessagingService().setShowNotification(true);
            Log.i("VIDEO_CALL_SCREEN", "STOP ANIMATION)");
            viewTouchHandler(chatFragmentIsVisible);
            videoCallScreenUnderline.setVisibility(View.VISIBLE);
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            // Restores the full-size video area and lets rotate() re-lay out the local preview.
            // The remote layouts' margins and the offset from scaleVideoInSwipe are reset to zero.
            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rotate();
            FrameLayout.LayoutParams remoteParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            remoteParam.setMargins(0, 0, 0, 0);
            remoteAbsLayout.setLayoutParams(remoteParam);
            remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
            // ownerJid must be non-null here; animateChatLayout checks it before reaching this
            // path. If another conversation is current, the owner's conversation is opened in the
            // container and chatFragmentIsVisible stays false.
            if (!ownerJid.equals(ConversationManager.INSTANCE.getCurrentJid())) {
                ConversationManager.INSTANCE.openConversationWithJid(ownerJid, null, getActivity(), false, null, null, R.id.conversation_list_layout, true);
                if (ConversationManager.INSTANCE.getConversationScreenRef() != null && ConversationManager.INSTANCE.getConversationScreenRef().get() != null) {
                    FileTransferManager.INSTANCE.openAllTransfers();
                    ConversationManager.INSTANCE.getConversationScreenRef().get().sendMessageSeen();
                }
            }
        }
        chatShown = show;
    }

    /**
     * Looks up the overlay that covers remote video while it is paused or waiting for data, then
     * starts building its background image.
     */
    private void createPoorConnectionLayout() {
        poorConnectionLayout = (FrameLayout) mView.findViewById(R.id.poor_connection_layout);
        poorConnectionImageView = (ImageView) mView.findViewById(R.id.poor_connection_image_view);
        poorConnectionTextView = (TextView) mView.findViewById(R.id.poor_connection_text_view);


        createPoorConncetionBitmap();
    }

    /**
     * Builds a screen-sized bitmap filled with black at alpha 100 of 255 and blurs it with radius
     * 15 on the background executor. The result is posted to the main handler, because views must
     * be updated on the UI thread. At 1080 by 1920 pixels in ARGB_8888, the bitmap takes 1080 ×
     * 1920 × 4 = 8,294,400 bytes.
     */
    private void createPoorConncetionBitmap() {
        int heightScreen = BaseScreen.getConfigurationService().getScreenHeight();
        int widthScreen = BaseScreen.getConfigurationService().getScreenWidth();
        MainApplication.Companion.getMainExecutor().execute(() -> {
            Bitmap photoBitmap = Bitmap.createBitmap(widthScreen, heightScreen, Bitmap.Config.ARGB_8888);
            photoBitmap.eraseColor(Color.argb(100, 0, 0, 0));
            Bitmap bluredBitmap = ZangiEngine.getInstance().getMessagingService().blureImage(photoBitmap, 15);

            MainApplication.Companion.getMainHandler().post(() -> {
                poorConnectionImageView.setImageBitmap(bluredBitmap);
            });
        });
    }

    /**
     * Only bStart=true changes anything: it re-attaches the remote renderer. A false call leaves
     * the current views as they are.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void startStopRemoteVideo(boolean bStart) {
        if (bStart) {
            if (getActivity() == null) {
                return;
            }

            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                windowManager.getDefaultDisplay().getSize(point);
            }

            addRemoteVideoToView();
        }
    }

    /**
     * Builds the remote renderer lazily on the first call and returns quietly if the session has
     * none yet. The renderer is detached from its previous parent before being added again. The
     * overlay is added after it, so the overlay draws on top.
     */
    private void addRemoteVideoToView() {
        if (mViewRemoteVideoPreview == null) {
            configureRemoteVideo();
        }
        if (mViewRemoteVideoPreview == null) {
            return;
        }

        mViewRemoteVideoPreview.removeFromSuperview();
        remoteFrameLayout.removeAllViews();
        remoteFrameLayout.addView(mViewRemoteVideoPreview);
        if (poorConnectionLayout != null) {
            remoteFrameLayout.addView(poorConnectionLayout);
        }
    }

    /**
     * Unmuting only clears the session's mute flag. Muting also sets the microphone mute. The
     * button image follows the new state.
     */
    private void startStopMute(ImageView phone_mute) {
        if (mAVSession.isOnMute()) {
            mAVSession.setOnMute(false);
            phone_mute.setImageResource(R.drawable.mic_video);
        } else {
            mAVSession.setOnMute(true);
            mAVSession.setMicrophoneMute(true);
            phone_mute.setImageResource(R.drawable.mic_select);
        }
    }

    /**
     * Called from a clock tick when the local side is on hold and a phone call is active. It
     * disables the speaker menu, camera and mic controls and dims them to alpha 125 of 255.
     * isFroomGSMCall goes back to true, so a later normal tick re-enables them.
     */
    private void disableAudioWhileCall() {
        speakerMenu.setEnabled(false);
        chooseCamera.setEnabled(false);
        mickButton.setEnabled(false);
        chooseCamera.getBackground().setAlpha(125);
        mickButton.getBackground().setAlpha(125);
        isFroomGSMCall = true;
        Log.i(TAG, "disableAudioWhileCall from video call");
    }

    /**
     * Runs only once the menu item and both buttons exist. If any is missing, isFroomGSMCall stays
     * true and the next clock tick tries again.
     */
    private void enableAudioWhileCall() {
        if (speakerMenu != null && chooseCamera != null && mickButton != null) {
            speakerMenu.setEnabled(true);
            chooseCamera.setEnabled(true);
            mickButton.setEnabled(true);
            chooseCamera.getBackground().setAlpha(250);
            mickButton.getBackground().setAlpha(250);
            headsetImage.getBackground().setAlpha(250);
            bluetoothImage.getBackground().setAlpha(250);
            speakerImage.getBackground().setAlpha(250);
            Log.i(TAG, "enableAudioWhileCall from video call !!!!!!!!!!!!!");
            isFroomGSMCall = false;
        }
    }

    /**
     * Status 0 comes from onResume: it unpauses local video and, if this call's saved flag says
     * video was on, selects the front camera again. Status 1 comes from onPause: it saves the
     * current local-video flag, pauses local video and, if only local video was running, drops the
     * call to audio with the speakerphone off and the in-call screen shown.
     */
    private void enableDisableVideoWhenGoOtherScreen(int status) {
        boolean videoIsStarted = false;
        Boolean videoStartedStatus = null;
        switch (status) {
            case 0:
                // A call with no saved flag, for example the first resume, leaves the camera as it
                // is.
                videoStartedStatus = videoStatusMap.get(AVSession.callId);
                onVideoPause(false);
                if (videoStartedStatus != null) {
                    videoIsStarted = videoStartedStatus.booleanValue();
                }
                if (videoStartedStatus != null && videoIsStarted) {
                    if (chatShown) {
                        scaleVideoInSwipe(screenWidth / 2, screenWidth / 2);
                    }
                    toggleCamera(true);
                    chooseCamera.setImageResource(R.drawable.video_select);
                }
                break;
            case 1:
                videoIsStarted = mAVSession.isLocalVideoOn();
                videoStatusMap.put(AVSession.callId, videoIsStarted);
                onVideoPause(true);
                if (mAVSession != null) {
                    // Only local video without remote video counts as a one-sided video call,
                    // which is switched to audio when the screen pauses.
                    if (mAVSession.isLocalVideoOn() && !mAVSession.isRemoteVideoOn()) {
                        CallHelper.callVideo(false);

                        if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                            mAVSession.setSpeakerphoneOn(false);
                        }
                        // The host activity must implement ShowInCallProcessor; otherwise the cast
                        // throws ClassCastException.
                        if (getActivity() != null) {
                            ((ShowInCallProcessor) getActivity()).processInCall(true);
                        }
                    }
                }

                break;


        }
    }

    /**
     * Without a session the screen cannot run, so the activity is finished instead of pausing or
     * unpausing local video.
     */
    private void onVideoPause(Boolean value) {
        if (mAVSession == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        mAVSession.setLocalVideoPause(value);
    }

    /**
     * Runs once per preview: it returns early when a preview is already held or the session has
     * none. prevAvail is a one-shot callback that lays the preview out for the current mode and
     * then clears itself, so it runs only once.
     */
    private void configureLocalVideo() {
        if (mViewLocalVideoPreview != null) {
            return;
        }
        mViewLocalVideoPreview = mAVSession.getLocalVideoPreview();
        if (mViewLocalVideoPreview == null) {
            return;
        }
        mViewLocalVideoPreview.prevAvail = () -> {
            if (mViewLocalVideoPreview != null) {
                if (chatFragmentIsVisible) {
                    scaleVideoInSwipe(screenWidth / 2, screenWidth / 2);
                } else {
                    rotate();
                }
                mViewLocalVideoPreview.prevAvail = null;
            }
        };
    }

    /**
     * Builds the remote renderer once. Its touch listener toggles the overlay controls and returns
     * false, so the event is not consumed and can reach other handlers.
     */
    private void configureRemoteVideo() {
        if (mViewRemoteVideoPreview != null) {
            return;
        }
        mViewRemoteVideoPreview = mAVSession.getRemoteVideoPreview();
        if (mViewRemoteVideoPreview == null) {
            return;
        }
        mViewRemoteVideoPreview.setOnTouchListener((v, event) -> {
            Log.i("VIDEO_CALL_SCREEN", "mViewRemoteVideoPreview");
            viewTouchHandler(chatFragmentIsVisible);
            return false;
        });
    }

    /**
     * Hides the poor-connection overlay, attaches the local preview, selects the front camera and
     * sets the camera button to its selected image.
     */
    @Override
    public void localVideoOn() {
        if (poorConnectionLayout != null) {
            poorConnectionLayout.setVisibility(View.GONE);
        }
        startStopVideo(true);
        toggleCamera(true);
        chooseCamera.setImageResource(R.drawable.video_select);
    }

    /**
     * Checks camera and audio permission without passing a callback. It is only used to choose the
     * camera button image.
     */
    private boolean getCameraPermission() {
        return ZangiPermissionUtils.hasPermission(ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO, false, null);
    }

    /**
     * Detaches the local preview. When remote video is also off, the call falls back to audio:
     * video mode off, speakerphone off and the in-call screen shown.
     */
    @Override
    public void localVideoOff() {
        startStopVideo(false);
        hideCameraLayout();
        chooseCamera.setImageResource(R.drawable.video_unselect);
        if (!mAVSession.isRemoteVideoOn()) {
            CallHelper.callVideo(false);

            if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                mAVSession.setSpeakerphoneOn(false);
            }
            if (getActivity() != null) {
                ((ShowInCallProcessor) getActivity()).processInCall(true);
            }
        }
    }

    private void toggleCamera(boolean isFrontCamera) {
        mAVSession.toggleCamera(isFrontCamera);
    }

    /**
     * Every event first sets the stored TIMER_VALUE to -1. TERMINATED and NO_AUDIO stop both
     * timers, disable the end button and select the front camera again. TERMINATED also points the
     * volume keys at the ring stream and sets the end-of-call title. AUDIO swaps the audio-wait
     * timer for the call clock. CLOSE_ANSWERING_INCOMING only stops the timers.
     */
    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", -1L, true);
        switch (args.getEventType()) {
            case REMOTE_RESUME:
                if (SystemServiceManager.INSTANCE.isAppInBackground()) {
                    getScreenService().showCallScreen();
                }
                break;
            case TERMINATED:
                Log.e(TAG, "ScreenVideoCall TERMINATED called");
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setVolumeControlStream(AudioManager.STREAM_RING);
                }
                if (endCall != null) {
                    endCall.setEnabled(false);
                }
                if (mTimerTaskInCall != null) {
                    mTimerInCall.cancel();
                    mTimerInCall.purge();
                    mTimerTaskInCall.cancel();
                    mTimerTaskInCall = null;
                }
                if (audioTimerTask != null) {
                    audioTimerTask.cancel();
                    audioTimerTask = null;
                    audioTimer.cancel();
                    audioTimer.purge();
                }
                // callTiime is only set once onCreateView has run, which also sets toolbar, so
                // this check keeps the title update from running before the views exist.
                if (callTiime != null) {
                    toolbar.setTitle(R.string.call_end);
                }
                if (mAVSession != null && !mAVSession.isFrontFacingCameraEnabled()) {
                    toggleCamera(true);
                }

                break;
            case AUDIO:
                // Acts only while the wait task is set. The call clock then replaces it, and
                // timerInCall itself refuses to start unless the session is connected.
                if (audioTimerTask != null) {
                    audioTimerTask.cancel();
                    audioTimerTask = null;
                    audioTimer.cancel();
                    audioTimer.purge();
                    timerInCall();
                }
                break;
            case NO_AUDIO:
                Log.i(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if (endCall != null) {
                    endCall.setEnabled(false);
                }
                if (mTimerTaskInCall != null) {
                    mTimerInCall.cancel();
                    mTimerInCall.purge();
                    mTimerTaskInCall.cancel();
                    mTimerTaskInCall = null;
                }
                if (audioTimerTask != null) {
                    audioTimerTask.cancel();
                    audioTimerTask = null;
                    audioTimer.cancel();
                    audioTimer.purge();
                }
                if (mAVSession != null && !mAVSession.isFrontFacingCameraEnabled()) {
                    toggleCamera(true);
                }
                break;
            case CLOSE_ANSWERING_INCOMING:
                Log.i(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (mTimerTaskInCall != null) {
                    mTimerInCall.cancel();
                    mTimerInCall.purge();
                    mTimerTaskInCall.cancel();
                    mTimerTaskInCall = null;
                }
                if (audioTimerTask != null) {
                    audioTimerTask.cancel();
                    audioTimerTask = null;
                    audioTimer.cancel();
                    audioTimer.purge();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void remoteVideoOn() {

        // Attaches the remote renderer, clears any background it was given while off, lays out for
        // the current mode and hides the poor-connection overlay.
        startStopRemoteVideo(true);
        if (mViewRemoteVideoPreview != null) {
            mViewRemoteVideoPreview.setBackgroundResource(0);
        }


        if (chatFragmentIsVisible) {
            scaleVideoInSwipe(screenWidth / 2, screenWidth / 2);
        } else {
            rotate();
        }

        if (poorConnectionLayout != null) {
            poorConnectionLayout.setVisibility(View.GONE);
        }


    }

    @Override
    public void remoteVideoOff() {
        startStopRemoteVideo(false);

        // With the chat open, the empty remote half is painted black so the strip keeps its shape.
        if (chatFragmentIsVisible) {
            if (mViewRemoteVideoPreview != null) {
                mViewRemoteVideoPreview.setBackgroundColor(Color.BLACK);
            }
            scaleVideoInSwipe(screenWidth / 2, screenWidth / 2);
        } else {
            rotate();
        }
    }

    /**
     * Returns a navigation bar height only when the stored screen height exceeds the display
     * height by more than 90 pixels. For example, 2340 − 2214 = 126 uses the platform dimension,
     * while 1920 − 1920 = 0 returns 0. The orientation chooses between the portrait and landscape
     * dimension names.
     */
    private int getNavigationBarHeight(Context context, int orientation) {
        int result = 0;
        if (screenHeight - BaseScreen.getConfigurationService().getDisplayHeight() > 90) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" :
                    "navigation_bar_height_landscape", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Lays out the chat-mode strip: the local preview sits in a square half-width box and the
     * remote video fills the other half. dy centres the remote frame vertically. On a 1920-by-1080
     * screen, dy = -(960 − 540) / 2 = -210, so a 540-by-960 frame is moved up 210 pixels inside
     * the 540-pixel-high strip.
     */
    public void scaleVideoInSwipe(int swipeWidth, int swipeHeight) {
        int dy = -(screenHeight / 2 - screenWidth / 2) / 2;
        if (!mAVSession.isLocalVideoOn()) {
            cameraSwitcher.setBackgroundResource(R.drawable.video);
        } else {
            cameraSwitcher.setBackgroundResource(R.drawable.switch_camera);
        }
        // The camera preview size is read with width and height swapped.
        int previewWidth = mAVSession.getCameraPreviewHeight();
        int previewHeight = mAVSession.getCameraPreviewWidth();

        double scaleX = 1.0 * swipeWidth / previewWidth;
        double scaleY = 1.0 * swipeHeight / previewHeight;
        Log.i(TAG, "previewWidth " + previewWidth + "previewHeight " + previewHeight);

        int previeviewHeightInDisplay = 0;
        int previeviewWidthInDisplay = 0;
        if (scaleX > scaleY) {
            Log.i(TAG, "scalex > scaley " + scaleX + " " + scaleY);
            previeviewWidthInDisplay = swipeWidth;
            previeviewHeightInDisplay = (int) (previewHeight * scaleX);
        } else {
            Log.i(TAG, "scalex < scaley or scalex == scaley  " + scaleX + " " + scaleY);
            previeviewHeightInDisplay = swipeHeight;
            previeviewWidthInDisplay = (int) (previewWidth * scaleY);
        }
        int maxWidth = screenWidth / 2;
        int maxHeight = screenWidth / 2;
        if (previeviewWidthInDisplay > previeviewHeightInDisplay) {
            updateTextureViewSizeSwipe(maxWidth, maxHeight, previewWidth, previewHeight);
        } else {
            updateTextureViewSizeSwipe(maxWidth, maxHeight, previewWidth, previewHeight);
        }

        addLayoutParamsSwitchButtonAfterResize();
        cameraSwitcher.bringToFront();

        // The remote box starts after the local half: the start margin is swipeWidth, mirrored to
        // the right margin in right-to-left layouts.
        FrameLayout.LayoutParams remoteParam = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
        if (getContext() != null && getContext().getResources() != null) {
            if (OrientationManager.INSTANCE.isRtl()) {
                remoteParam.setMargins(0, 0, swipeWidth, 0);
            } else {
                remoteParam.setMargins(swipeWidth, 0, 0, 0);
            }
        }
        remoteAbsLayout.setLayoutParams(remoteParam);
        remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2, screenHeight / 2, 0, dy));


        if (mAVSession.isLocalVideoOn()) {
            if (getCameraPermission()) {
                chooseCamera.setImageResource(R.drawable.video_select);
            } else {
                chooseCamera.setImageResource(R.drawable.video_unselect);
            }
        } else {
            chooseCamera.setImageResource(R.drawable.video_unselect);
        }
    }

    /**
     * Lays out the local preview for full-screen mode and returns at once when local video is off.
     * With remote video on, the preview becomes a thumbnail a quarter of the screen wide. Without
     * remote video, it fills the display, with the preview dimensions swapped in portrait.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void rotate() {
        if (getActivity() == null || mAVSession == null || !mAVSession.isLocalVideoOn()) {
            return;
        }

        int[] realSize = getRealSize();
        int[] size = getSize();

        int displayRealWidth = realSize[0];
        int displayRealHeight = realSize[1];
        int displayWidth = size[0];
        int displayHeight = size[1];

        Log.i("video CALL SCREEN", "DISPLAY SIZE    " + "displayRealWidth ===== " + displayRealWidth + "displayRealHeight ======= " + displayRealHeight);
        // Portrait is decided from the real (physical) display size, not the app window size.
        boolean isPortrait = (displayRealWidth < displayRealHeight) ? true : false;

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int previewWidth = mAVSession.getCameraPreviewWidth();
        int previewHeight = mAVSession.getCameraPreviewHeight();

        Log.i("video CALL SCREEN", "PREVIEW SIZE    " + "previewWidth ===== " + previewWidth + "previewHeight ======= " + previewHeight);

        double scaley = 0;
        if (isPortrait) {
            // scaley is the long side of the preview divided by the short side, so it is never
            // below 1 for a valid size. For 640 by 480 it is 1.333.
            scaley = 1.0 * (previewHeight > previewWidth ? previewHeight : previewWidth) / (previewHeight > previewWidth ? previewWidth : previewHeight);
        } else {
            scaley = 1.0 * (previewHeight > previewWidth ? previewHeight : previewWidth) / (previewHeight > previewWidth ? previewWidth : previewHeight);

        }


        if (mAVSession.isRemoteVideoOn()) {
            // On a 1080-pixel-wide screen with a 640-by-480 preview, the thumbnail is 270 by 360.
            // It is kept that way in portrait and swapped to 360 by 270 in landscape, so its long
            // side follows the display.
            int maxWidth = screenWidth / 4;
            int maxHeight = (int) (maxWidth * scaley);
            if (isPortrait) {
                if (maxWidth > maxHeight) {
                    int temp = maxWidth;
                    maxWidth = maxHeight;
                    maxHeight = temp;
                }
            } else {
                if (maxWidth < maxHeight) {
                    int temp = maxWidth;
                    maxWidth = maxHeight;
                    maxHeight = temp;
                }
            }

            updateTextureViewSize(maxWidth, maxHeight, previewHeight, previewWidth);
            addLayoutParamsSwitchButtonAfterResize();
        } else {

            if (isPortrait) {
                int temp = previewHeight;
                previewHeight = previewWidth;
                previewWidth = temp;
            }
            Log.i("VIDEO_CALL_SCREEN", "displayWidth ===== " + displayWidth + "displayHeight ==== " + displayHeight + "previewWidth ==== " + previewWidth + "previewHeight ==== " + previewHeight);
            updateTextureViewSize(displayWidth, displayHeight, previewWidth, previewHeight);
            addLayoutParamsSwitchButtonDefState();
        }
    }

    private void addLayoutParamsSwitchButtonAfterResize() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ProjectUtils.dpToPx(32), ProjectUtils.dpToPx(32));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(0, 0, 0, 10);

    }

    private void addLayoutParamsSwitchButtonDefState() {
        RelativeLayout.LayoutParams def = new RelativeLayout.LayoutParams(ProjectUtils.dpToPx(32), ProjectUtils.dpToPx(32));
        def.setMargins(20, 20, 0, 0);

    }


    /**
     * Display.getSize gives the app's usable area, which can be smaller than the real size because
     * it leaves out system decorations.
     */
    private int[] getSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int[] point = new int[2];
        Point size = new Point();
        display.getSize(size);
        point[0] = size.x;
        point[1] = size.y;
        return point;
    }

    /**
     * Returns the full physical display size. API 17 and later use getRealMetrics. API 14 to 16
     * call getRawWidth and getRawHeight by reflection. Otherwise, or when reflection fails, it
     * falls back to getWidth and getHeight.
     */
    private int[] getRealSize() {
        WindowManager mWindowManager = getActivity().getWindowManager();
        Display display = mWindowManager.getDefaultDisplay();
        int[] point = new int[2];

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics mOutMetrics = new DisplayMetrics();
            display.getRealMetrics(mOutMetrics);

            point[0] = mOutMetrics.widthPixels;
            point[1] = mOutMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                int realWidth = (Integer) mGetRawW.invoke(display);
                int realHeight = (Integer) mGetRawH.invoke(display);
                point[0] = realWidth;
                point[1] = realHeight;
            } catch (Exception e) {
                point[0] = display.getWidth();
                point[1] = display.getHeight();
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            point[0] = display.getWidth();
            point[1] = display.getHeight();
        }

        return point;
    }

    /**
     * Does nothing if no preview was ever configured. Otherwise it turns call video mode off,
     * hides the camera-switch menu item and removes the preview, keeping the reference for reuse.
     */
    private void removeLocalVideoFromView() {
        if (mViewLocalVideoPreview == null) {
            return;
        }

        CallHelper.callVideo(false);
        if (switcherMenu != null) {
            switcherMenu.setVisible(false);
        }

        localVideoRelativeLayout.removeView(mViewLocalVideoPreview);
        localVideoRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the container's children in the order preview, camera-toggle icon, divider, so the
     * last two draw above the video. removeFromSuperview comes first because Android will not add
     * a view that still has a parent. rotate() then sizes the preview for full screen.
     */
    private void addLocalVideoToView() {
        if (mViewLocalVideoPreview == null) {
            configureLocalVideo();
        }
        if (mViewLocalVideoPreview == null) {
            return;
        }

        mViewLocalVideoPreview.removeFromSuperview();

        if (switcherMenu != null) {
            switcherMenu.setVisible(true);
        }


        localVideoRelativeLayout.removeAllViews();
        localVideoRelativeLayout.addView(mViewLocalVideoPreview);
        localVideoRelativeLayout.addView(toggleCamera);
        localVideoRelativeLayout.addView(dividerLine);
        rotate();
        localVideoRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * With no session, the activity is finished. Otherwise, true attaches the local preview and
     * false removes it.
     */
    private void startStopVideo(boolean bStart) {
        Log.d(TAG, "startStopVideo =" + bStart);

        if (mAVSession == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        Log.d(TAG, "isRemoteHeld =" + mAVSession.isRemoteHeld());

        if (bStart) {
            addLocalVideoToView();
        } else {
            removeLocalVideoFromView();
        }
    }

    /**
     * Subscribes to Bluetooth, headset and routing changes, reads the current Bluetooth and
     * headset state, and registers the chat broadcast receiver. onDetach reverses each of these
     * steps.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        getEngine().getZangiMediaRoutingService().getZangiBluetoothObservable().addBluetoothListener(this);
        getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().addHeadsetListener(this);
        getEngine().getZangiMediaRoutingService().getZangiMediaRoutingObservable().addMediaRoutingListener(this);
        bluetoothAudioAvailable = getEngine().getZangiMediaRoutingService().getZangiBluetoothObservable().isBluetoothAudioConnected();
        headSetAvailable = getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().isHeadsetConnected();

        getActivity().registerReceiver(showChatReciver, new IntentFilter(Constants.SHOW_CHAT_IN_VIDEO_CALL));

        Log.i(TAG, "!!!!!onAttach");


    }


    /**
     * The statistic listener added here is removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProjectWrapper.addStatisticListener(this);
        setHasOptionsMenu(true);
    }

    /**
     * The speaker and switch icons may be chosen before the menu exists. At that point the setters
     * only store the id, so the stored speackerImg and switchImg values are applied here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_call_menu, menu);
        switcherMenu = menu.findItem(R.id.switch_camera_button);
        speakerMenu = menu.findItem(R.id.speaker_button);
        setSpeackerIcon(speackerImg);
        setSwitchIcon(switchImg);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "!!!!!onCreateView");

        // The window flag and setKeepScreenOn both keep the display awake during the call.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mView = (SoftKeyboardHandledLinearLayout) inflater.inflate(R.layout.view_call_incall_video, container, false);
        Bundle bundle = new Bundle();
        bundle.putBoolean("ankap", true);


        toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (!mView.getKeepScreenOn()) {
            mView.setKeepScreenOn(true);
        }

        // This is the one point where the session is obtained. A null session skips all setup
        // below and finishes the activity.
        mAVSession = AVSession.getCurrentAvSession();
        screenHeight = BaseScreen.getConfigurationService().getScreenHeight();
        screenWidth = BaseScreen.getConfigurationService().getScreenWidth();
        // For example, 1920 − 540 − 0 − 63 = 1317 pixels of chat panel above the keyboard area,
        // with 1080 as the width, no navigation bar counted and a 63-pixel status bar.
        chatFragmentMaxSize = screenHeight - screenWidth / 2 - getNavigationBarHeight(MainApplication.Companion.getMainContext(), Configuration.ORIENTATION_PORTRAIT) - getStatusBarHeight();

        mView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
            int firstDelta = 0;

            @Override
            public void onSoftKeyboardShow() {

                // check on small keyboard
                if (mView.delta > 100 && mView.delta < 200) {
                    mView.delta = 0;
                }
                if (mView.delta > 300) {
                    mView.delta = mView.delta - firstDelta;
                }

                resizeChatLayout(Math.min(dragView.getHeight(), chatFragmentMaxSize) - mView.delta);

            }

            @Override
            public void onSoftKeyboardHide() {
                firstDelta = 0;
                // A keyboard that left a positive delta is given back its space after a 200 ms
                // delay. Otherwise the panel returns to full height at once.
                if (mView.delta > 0) {
                    keyboardTimer = new ZangiTimer("keyboard_timer");
                    keyboardTimer.schedule(getSuggestionKeyboardTimer(), 200);
                } else {

                    resizeChatLayout(chatFragmentMaxSize);
                }
            }
        });

        dragView = (RelativeLayout) mView.findViewById(R.id.dragView);
        frameLayout = (FrameLayout) mView.findViewById(R.id.frame_layout);
        remoteAbsLayout = (AbsoluteLayout) mView.findViewById(R.id.remote_abs_layout);
        mLayout = (RelativeLayout) mView.findViewById(R.id.sliding_layout);

        localVideoRelativeLayout = (RelativeLayout) mView.findViewById(R.id.local_video_relative_layout);
        if (localVideoRelativeLayout != null) {
            // The local preview either drags or passes touches to the chat swipe handling, as
            // decided in localVideoTouchListener.
            localVideoRelativeLayout.setOnTouchListener(localVideoTouchListener);
        }

        createPoorConnectionLayout();
        toggleCamera = (ImageView) mView.findViewById(R.id.toggle_camera_image_view);
        dividerLine = mView.findViewById(R.id.video_vertical_divider_line);
        cameraSwitcher = (ImageView) mView.findViewById(R.id.turn_on_camera_in_swipe);
        maximizeView = (ImageView) mView.findViewById(R.id.maximize_view);
        videoCallScreenUnderline = (ImageView) mView.findViewById(R.id.video_call_underline);

        // The preview drag starts from margin 0,0 each time the view is built.
        m_prevX = 0;
        m_prevY = 0;

        m_imgXB = 50;
        m_imgYB = 100;
        m_imgXC = 150;
        m_imgYC = 100;
        tabLayout = (LinearLayout) mView.findViewById(R.id.layout_options);


        lowDataInfoLayout = (TextView) mView.findViewById(R.id.low_data_tv);
        TextView bubble = (TextView) mView.findViewById(R.id.low_data_bubble);
        // Tapping the low-data label shows or hides its explanation bubble.
        lowDataInfoLayout.setOnClickListener((view) -> {
            if (bubble.getVisibility() == View.VISIBLE) {
                bubble.setVisibility(View.GONE);
            } else {
                bubble.setVisibility(View.VISIBLE);
            }
        });

        tabLayoutNested = (LinearLayout) mView.findViewById(R.id.layout_options_nested);
        lowDataLayout = (LinearLayout) mView.findViewById(R.id.layout_low_data_info);
        if (usageIsBundWidth) {
            lowDataLayout.setVisibility(View.VISIBLE);
        }
        frameLayout = (FrameLayout) mView.findViewById(R.id.frame_layout);
        callTiime = (TextView) mView.findViewById(R.id.timer_text_view);

        chooseCamera = (ImageView) mView.findViewById(R.id.choose_camera_button);

        speakerOptions = (RelativeLayout) mView.findViewById(R.id.speaker_options);
        speakerImage = (ImageView) mView.findViewById(R.id.speaker_opt);

        endCall = (LinearLayout) mView.findViewById(R.id.end_call_button);
        mickButton = (ImageView) mView.findViewById(R.id.microphone_button);
        remoteFrameLayout = (FrameLayout) mView.findViewById(R.id.remote_frame_layout);
        bluetoothLayout = (RelativeLayout) mView.findViewById(R.id.bluetooth_layout);
        headsetLayout = (RelativeLayout) mView.findViewById(R.id.headset_layout);
        headsetImage = (ImageView) mView.findViewById(R.id.headset_opt);
        bluetoothImage = (ImageView) mView.findViewById(R.id.bluetooth_tm);
        speakerLayout = (RelativeLayout) mView.findViewById(R.id.speaker_layout);
        selectedImage = (ImageView) mView.findViewById(R.id.selected_img);
        RelativeLayout videoSettings = (RelativeLayout) mView.findViewById(R.id.video_settings_layout);
        bcCount = (TextView) mView.findViewById(R.id.bc_count);
        p2pCount = (TextView) mView.findViewById(R.id.p2p_count);
        videoP2pCount = (TextView) mView.findViewById(R.id.video_p2p_count);
        // The peer-to-peer counters and video settings are visible only in debug builds. They show
        // the last stored value, or "_" when none is stored.
        if (Constants.IS_DEBUG) {
            p2pCount.setVisibility(View.VISIBLE);
            videoP2pCount.setVisibility(View.VISIBLE);
            videoP2pCount.setText(ZangiConfigurationService.getInstance().getString("updateP2PStatistic_video", "_"));
            p2pCount.setText(ZangiConfigurationService.getInstance().getString("updateP2PStatistic", "_"));
        } else {
            p2pCount.setVisibility(View.GONE);
            videoP2pCount.setVisibility(View.GONE);
        }
        rxTextView = (TextView) mView.findViewById(R.id.rx_text_view);
        txTextView = (TextView) mView.findViewById(R.id.tx_text_view);
        avTextView = (TextView) mView.findViewById(R.id.av_text_view);
        chooseCamera.setOnClickListener(cameraClickListener);
        endCall.setOnClickListener(endCallListener);
        mickButton.setOnClickListener(mickButtonClickListener);
        bluetoothLayout.setOnClickListener(bluetoothClickListener);
        headsetLayout.setOnClickListener(headsetClickListener);
        speakerLayout.setOnClickListener(speakerClickListener);

        if (Constants.IS_DEBUG) {
            videoSettings.setVisibility(View.VISIBLE);
        } else {
            videoSettings.setVisibility(View.GONE);
        }

        mView.setKeepScreenOn(true);
        fromVideo = true;


        // The video area consumes every touch and sends it to the swipe detection that opens and
        // closes the chat.
        frameLayout.setOnTouchListener((v, event) -> {
            handleTouchEventForChat(event);
            return true;
        });

        cameraSwitcher.setOnClickListener(cameraSwitcherClickListener);

        maximizeView.setOnClickListener(maximizeViewClickListener);
        // Shows the last stored bc value, with 6 as the default until updateBCStatistic stores
        // one.
        bcCount.setText(String.format("bc: %d", getConfigurationService().getInt("BC_COUNT", 6)));

        Engine.getInstance().getMessagingService().setShowNotification(true);
        setSwitchIcon(R.drawable.switch_camera);
        if (mAVSession != null) {
            // If audio has not arrived yet, the title changes to "answering" after 1.5 s unless
            // audio arrives first. Otherwise the call clock starts now.
            if (!mAVSession.isAudioEventReceived()) {
                audioTimer = new ZangiTimer("Audio Waiting Timer");
                audioTimerTask = getAudioTimerTask();
                audioTimer.schedule(audioTimerTask, 1500);
            } else {
                timerInCall();
            }
            if (mAVSession != null && mAVSession.isMicrophoneMute()) {
                mAVSession.setMicrophoneMute(true);
                mickButton.setImageResource(R.drawable.mic_select);
            }
            // The mic mute and button image are synced to the session's mute flag.
            if (mAVSession != null) {
                if (mAVSession.isOnMute()) {
                    mAVSession.setMicrophoneMute(true);
                    mickButton.setImageResource(R.drawable.mic_select);
                } else {
                    mAVSession.setMicrophoneMute(false);
                    mickButton.setImageResource(R.drawable.mic_video);
                }

            } else {
                getActivity().finish();
            }
            Contact contact = ContactsManager.INSTANCE.getContactByNumber(mAVSession.getDialNumber());
            // Sets ownerJid from the dialled number, which the chat panel needs before it can
            // open.
            initChatFromVideoCall(mAVSession.getDialNumber(), contact);
        } else {
            getActivity().finish();
        }

        addObservers();
        screenCreationTime = updatedTime;
        return mView;
    }

    /**
     * On camera rotation, the preview is laid out again and its surface-size callback is run
     * directly. onDestroy removes this observer.
     */
    private void addObservers(){
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CAMERA_ROTATED, o -> {
            rotate();
            if (mViewLocalVideoPreview != null){
                mViewLocalVideoPreview.onSurfaceTextureSizeChanged(null, 0, 0);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * An upward swipe of more than 300 pixels that starts more than 100 pixels above the bottom
     * opens the chat. A downward swipe of more than 100 pixels closes it. For example, with a
     * 1920-pixel screen, down at 1500 and up at 1100 gives 400 > 300 and 1500 < 1820, so the chat
     * opens.
     */
    private void handleTouchEventForChat(MotionEvent event) {
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_lastTouchY = y;
                Log.i(TAG, "!!!!!m_lastTouchY =" + m_lastTouchY);
                break;

            case MotionEvent.ACTION_MOVE:
                m_prevY = y;
                break;

            case MotionEvent.ACTION_UP:

                if (!chatShown && m_lastTouchY - y > 300 && m_lastTouchY < screenHeight - 100) {
                    animateChatLayout(true);
                    return;
                }
                if (chatShown) {
                    if (y - m_lastTouchY > 100) {
                        animateChatLayout(false);
                    }
                }

                break;
        }
    }

    /**
     * When remote video is off or the chat is open, the preview cannot be dragged: a lift toggles
     * the overlay controls and the gesture is handled as a chat swipe. Otherwise a move sets the
     * preview's margin to the previous accepted position plus the distance from the down point.
     * The move is applied only if the preview stays fully inside mLayout, and the X direction is
     * mirrored in right-to-left layouts.
     */
    private View.OnTouchListener localVideoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View p_v, MotionEvent p_event) {
            float eventX = p_event.getX();
            if (!mAVSession.isRemoteVideoOn() || chatFragmentIsVisible) {
                if (p_event.getAction() == MotionEvent.ACTION_UP) {
                    Log.i("VIDEO_CALL_SCREEN", "p_event.getAction()");
                    viewTouchHandler(chatFragmentIsVisible);
                }
                handleTouchEventForChat(p_event);
                return true;
            }

            switch (p_event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    m_lastTouchX = p_event.getX();
                    m_lastTouchY = (int) p_event.getY();


                    break;

                case MotionEvent.ACTION_MOVE:
                    if (OrientationManager.INSTANCE.isRtl()) {
                        m_dx = m_lastTouchX - p_event.getX();
                    } else {
                        m_dx = p_event.getX() - m_lastTouchX;
                    }
                    m_dy = p_event.getY() - m_lastTouchY;

                    // For example, a previous margin of 20 and a 60-pixel move to the right give
                    // 80. That position is kept only if 80 plus the view width still fits inside
                    // mLayout's width.
                    m_posX = m_prevX + m_dx;
                    m_posY = m_prevY + m_dy;
                    if (m_posX > 0 && m_posY > 0 && m_posX + p_v.getWidth() < mLayout.getWidth() && m_posY + p_v.getHeight() < mLayout.getHeight()) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(p_v.getMeasuredWidth(), p_v.getMeasuredHeight());
                        layoutParams.setMargins((int) m_posX, (int) m_posY, 0, 0);
                        if (OrientationManager.INSTANCE.isRtl()) {
                            layoutParams.setMarginStart((int) m_posX);
                        }
                        p_v.setLayoutParams(layoutParams);
                        m_prevX = m_posX;
                        m_prevY = m_posY;
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Runs on the timer thread and switches to the UI thread to reset the chat panel to full
     * height and clear keyboardTimer. It returns quietly if the fragment is no longer attached.
     */
    private TimerTask getSuggestionKeyboardTimer() {
        return new TimerTask() {

            public void run() {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    int height = chatFragmentMaxSize;
                    resizeChatLayout(height + 0);
                    if (keyboardTimer != null) {
                        keyboardTimer.cancel();
                        keyboardTimer = null;
                    }
                });
            }
        };
    }

    /**
     * Hides the chat-mode controls (time, camera switch, maximize) and the route picker 12 seconds
     * after they were shown.
     */
    private TimerTask getSuggestionButtondTimer() {
        return new TimerTask() {

            public void run() {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    hideCameraLayout();
                    callTiime.setVisibility(View.GONE);
                    cameraSwitcher.setVisibility(View.GONE);
                    maximizeView.setVisibility(View.GONE);
                    if (suggestionTimer != null) {
                        suggestionTimer.cancel();
                        suggestionTimer = null;
                    }
                });
            }
        };
    }

    /**
     * Hides the full-screen control bar, toolbar, time and route picker 12 seconds after they were
     * shown, starting a 100-pixel, 200 ms slide-down of the bar.
     */
    private TimerTask getSuggestionTabTimer() {
        return new TimerTask() {

            public void run() {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    hideCameraLayout();
                    callTiime.setVisibility(View.GONE);
                    tabLayoutNested.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    speakerOptions.setVisibility(View.GONE);
                    final Animation animation = new TranslateAnimation(/*fromXDelta*/0, /*toXDelta*/0, /*fromYDelta*/0, /*toYDelta*/100);
                    animation.setDuration(200);
                    tabLayoutNested.startAnimation(animation);
                    if (suggestionTimer != null) {
                        suggestionTimer.cancel();
                        suggestionTimer = null;
                    }

                });
            }
        };
    }

    /**
     * Changes the panel height only while the chat is visible and the height actually differs.
     * Keyboard events while the chat is closed therefore do not reopen the panel.
     */
    private void resizeChatLayout(int newSize) {
        if (dragView.getHeight() != newSize && chatFragmentIsVisible) {
            RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newSize);
            parameter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dragView.setLayoutParams(parameter);
        }
    }

    /**
     * Turns the speakerphone off, closes the keyboard and removes the statistic listener and the
     * camera-rotation observer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAVSession != null && SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
            mAVSession.setSpeakerphoneOn(false);
        }
        chatFragmentIsVisible = false;
        hideKeyPad(mView);
        Log.i(TAG, "!!!!!onDestroy");

        ProjectWrapper.removeStatisticListener(this);
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    /**
     * Reverses onAttach, stops the clock and keyboard timers, locks portrait, switches call video
     * mode off and turns message notifications back on. The conversation fragment is removed only
     * when it belongs to this activity, and an error from that commit is logged rather than
     * thrown. In every case where a screen belongs to this activity, its reference is then
     * cleared.
     */
    @Override
    public void onDetach() {
        hideKeyPad(mView);
        Log.i(TAG, "!!!!!onDetach");
        CallingFragmentActivity.chatScreenButtonsState = false;
        if (mTimerInCall != null) {
            mTimerInCall.cancel();
        }
        if (keyboardTimer != null) {
            keyboardTimer.cancel();
            keyboardTimer = null;
        }


        fromVideo = false;
        if (mAVSession != null && SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
            mAVSession.setSpeakerphoneOn(false);
        }


        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getEngine().getZangiMediaRoutingService().getZangiBluetoothObservable().removeBluetoothListener(this);
        getEngine().getZangiMediaRoutingService().getZangiHeadsetObservable().removeHeadsetListener(this);
        getEngine().getZangiMediaRoutingService().getZangiMediaRoutingObservable().removeMediaRoutingListener(this);

        getActivity().unregisterReceiver(showChatReciver);
        hideKeyPad(mView);
        CallHelper.callVideo(false);

        chatFragmentIsVisible = false;
        Engine.getInstance().getMessagingService().setShowNotification(true);

        if (ConversationManager.INSTANCE.getConversationScreenRef() != null && ConversationManager.INSTANCE.getConversationScreenRef().get() != null && getActivity() == ConversationManager.INSTANCE.getConversationScreenRef().get().getActivity()) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().remove((Fragment) ConversationManager.INSTANCE.getConversationScreenRef().get()).commit();
            } catch (Exception e) {
                Log.e(TAG, "error -> " + e);
            }
            ConversationManager.INSTANCE.setConversationScreenRef(null);
        }

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the remote and local views from the session, then unpauses local video and
        // restores the camera saved for this call.
        addVideoStates();
        enableDisableVideoWhenGoOtherScreen(0);
        Log.i(TAG, "!!!!!onResume");
        // Rotation is unlocked only if portrait is still the requested orientation. If the chat
        // later opens, it locks portrait again.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        getActivityArgs().putInt(Constants.CALL_SCREEN_STATE, 3);
        speakerState();

        if (ImageLoader.getImageCache() != null) {
            ImageLoader.getImageCache().clearCache();
        }

        if (mAVSession != null) {

            WindowManager windowManager_ = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display_ = windowManager_.getDefaultDisplay();
            int rotation_ = display_.getRotation();
            // camRotation(true) is called for rotation values 0, 1 and 3, which is every rotation
            // except ORIENTATION_180.
            if (rotation_ == ORIENTATION_90 || rotation_ == ORIENTATION_270 || rotation_ == ORIENTATION_0) {
                if (rotation_ == ORIENTATION_90) {
                    mAVSession.camRotation(true);
                }
                if (rotation_ == ORIENTATION_0) {
                    mAVSession.camRotation(true);
                }
                if (rotation_ == ORIENTATION_270) {
                    mAVSession.camRotation(true);
                }
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Expects mAVSession to be set. It shows the local preview and the matching camera image for
     * the session's video flags, and shows the pause overlay if remote video is paused.
     */
    private void addVideoStates() {
        if (mAVSession.isRemoteVideoOn()) {
            startStopRemoteVideo(true);
        }
        if (mAVSession.isLocalVideoOn()) {
            startStopVideo(true);
            if (getCameraPermission()) {
                chooseCamera.setImageResource(R.drawable.video_select);
            } else {
                chooseCamera.setImageResource(R.drawable.video_unselect);
            }
        } else {
            chooseCamera.setImageResource(R.drawable.video_unselect);
        }
        if (mAVSession.isRemoteVideoPause()) {
            videoPauseOn();
        }
    }

    /**
     * Checks routes in order: Bluetooth, then headset, then speakerphone. A stored headset route
     * with no headset connected falls back to the speakerphone and tells the routing service. If
     * none of the routes matches, the views stay as they are.
     */
    private void speakerState() {
        boolean value = getEngine().getZangiMediaRoutingService().isAudioGoesByBluetooth();
        if (value) {
            setSpeackerIcon(R.drawable.bluetooth);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            if (mAVSession != null) {
                mAVSession.setSpeakerphoneOn(false);
            }
            return;
        }
        value = getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset();
        if (value) {
            if (headSetAvailable) {
                setSpeackerIcon(R.drawable.headset);
                bluetoothLayout.setVisibility(View.VISIBLE);
                speakerOptions.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.GONE);
                speakerLayout.setVisibility(View.VISIBLE);
                if (mAVSession != null) {
                    mAVSession.setSpeakerphoneOn(false);
                }

            } else {
                setSpeackerIcon(R.drawable.speaker);
                bluetoothLayout.setVisibility(View.VISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.GONE);
                if (mAVSession != null) {
                    mAVSession.setSpeakerphoneOn(true);
                    getEngine().getZangiMediaRoutingService().setSpeakerPhoneOn();
                }
            }
            return;
        }
        value = getEngine().getZangiMediaRoutingService().isAudioGoesBySpeakerPhone();
        if (value) {
            setSpeackerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (mAVSession != null) {
                mAVSession.setSpeakerphoneOn(true);
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saves the local-video flag for this call, pauses local video and may drop a one-sided
        // video call to audio.
        enableDisableVideoWhenGoOtherScreen(1);

        // store the call start time for a restart
        if (mAVSession != null) {
            ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", mAVSession.getStartRelativeTime(), true);
        }
        // A pending auto-hide is cancelled so it does not change views while the screen is paused.
        if (suggestionTimer != null) {
            suggestionTimer.cancel();
        }


    }

    /**
     * If local video is on with the back camera, it switches to the front camera. In both cases
     * the camera button shows selected only when permission is held.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "!!!!!onViewCreated");
        Log.i("video CALL SCREEN", "!!!!!onViewCreated");
        if (mAVSession != null && mAVSession.isLocalVideoOn()) {
            if (mAVSession.isFrontFacingCameraEnabled()) {
                if (getCameraPermission()) {
                    chooseCamera.setImageResource(R.drawable.video_select);
                }
            } else {
                toggleCamera(true);
                if (getCameraPermission()) {
                    chooseCamera.setImageResource(R.drawable.video_select);
                }
            }
        }
    }

    /**
     * Fires once after the delay set in onCreateView and checks the session again. The title
     * changes to "answering" only if no audio has arrived by then.
     */
    private TimerTask getAudioTimerTask() {
        TimerTask timerTask = new TimerTask() {

            public void run() {
                if (!mAVSession.isAudioEventReceived()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            toolbar.setTitle(R.string.answering);
                        });
                    }
                }
            }
        };
        return timerTask;
    }

    /**
     * Starts a clock only when none is running and the session is connected. It ticks every 1000
     * ms from now and sets the title to a hold message or the elapsed time. For example, 125000 ms
     * gives 2 minutes and 125 − 120 = 5 seconds, shown as "02:05".
     */
    private void timerInCall() {
        final Activity activity = getActivity();
        if (mAVSession != null && mTimerTaskInCall == null && mAVSession.isConnected() == true) {
            mTimerInCall = new ZangiTimer("Timer In Call");
            mTimerTaskInCall = new TimerTask() {

                public void run() {
                    String message = "";
                    if (mAVSession != null) {
                        if (mAVSession.isLocalHeld()) {
                            message = getString(R.string.call_on_hold);
                            activity.runOnUiThread(() -> {
                                // A phone call during local hold disables the audio and camera
                                // controls once. isFroomGSMCall blocks repeats until a normal tick
                                // re-enables them.
                                if (getEngine().getZangiMediaRoutingService().isInGSMCall() && !isFroomGSMCall) {
                                    disableAudioWhileCall();
                                }
                            });
                        } else if (mAVSession.isRemoteHeld()) {
                            message = getString(R.string.is_on_anoter_call_hold);
                        } else {
                            if (callTiime != null) {
                                updatedTime = SystemClock.elapsedRealtime() - mAVSession.getStartRelativeTime();
                                message = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(updatedTime), TimeUnit.MILLISECONDS.toSeconds(updatedTime)
                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
                                activity.runOnUiThread(() -> {
                                    if (isFroomGSMCall) {
                                        enableAudioWhileCall();
                                    }
                                });


                            }
                        }
                        final String time = message;
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                if (time != null) {
                                    toolbar.setTitle(time);
                                }
                            });
                        }
                    }
                }


            };

            mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
        }
    }

    /**
     * The underline is shown only in portrait. Each of the four rotation values calls
     * camRotation(true) and lays the preview out again, so any getRotation result reaches
     * rotate().
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (mAVSession != null) {
            WindowManager windowManager_ = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display_ = windowManager_.getDefaultDisplay();
            int rotation_ = display_.getRotation();
            boolean portrait = display_.getHeight() > display_.getWidth() ? true : false;

            if (portrait) {
                videoCallScreenUnderline.setVisibility(View.VISIBLE);
            } else {
                videoCallScreenUnderline.setVisibility(View.GONE);
            }

            if (rotation_ == ORIENTATION_90) {
                mAVSession.camRotation(true);
                rotate();
            }
            if (rotation_ == ORIENTATION_180) {
                mAVSession.camRotation(true);
                rotate();
            }
            if (rotation_ == ORIENTATION_270) {
                mAVSession.camRotation(true);
                rotate();
            }
            if (rotation_ == ORIENTATION_0) {
                mAVSession.camRotation(true);
                rotate();
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home (up) button opens or closes the chat panel instead of navigating away.
        if (itemId == android.R.id.home) {
            sendMessageAction();
        } else if (itemId == R.id.switch_camera_button) {
            switchCameraAction();
        } else if (itemId == R.id.speaker_button) {
            speakerChangeAction();
        }
        return super.onOptionsItemSelected(item);

    }

    private void sendMessageAction() {
        if (speakerOptions.getVisibility() == View.VISIBLE) {
            speakerOptions.setVisibility(View.INVISIBLE);
        }
        Log.i(TAG, "sendMessageClickListener");
        animateChatLayout(!chatShown);
        fromVideo = true;
    }

    /**
     * Same camera toggle as the in-strip button. When local video is off, it turns the preview on
     * and lays it out in the half-width box with the switch icon shown.
     */
    private void switchCameraAction() {
        if (mAVSession.isLocalVideoOn()) {
            if (mAVSession.isFrontFacingCameraEnabled() == false) {
                toggleCamera(true);
            } else {
                toggleCamera(false);
            }
        } else {
            localVideoOn();
            startStopVideo(true);
            scaleVideoInSwipe(screenWidth / 2, screenWidth / 2);
            cameraSwitcher.setBackgroundResource(R.drawable.switch_camera);
            cameraSwitcher.bringToFront();

        }
    }


    /**
     * Closes the route picker if it is showing. Otherwise it enables the headset and Bluetooth
     * options only when each is available, dimming unavailable ones to alpha 125, and then opens
     * the picker.
     */
    private void speakerChangeAction() {

        if (speakerOptions.isShown()) {
            speakerOptions.setVisibility(View.GONE);
        } else {

            if (headSetAvailable) {
                headsetImage.getBackground().setAlpha(250);
                headsetLayout.setEnabled(true);
            } else {
                headsetImage.getBackground().setAlpha(125);
                headsetLayout.setEnabled(false);
            }

            if (ZangiMediaRoutingServiceImpl.getInstance().isBlutoothAvalaible()) {
                bluetoothImage.getBackground().setAlpha(250);
                bluetoothLayout.setEnabled(true);

            } else {
                bluetoothImage.getBackground().setAlpha(125);
                bluetoothLayout.setEnabled(false);

            }
            speakerOptions.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows the overlay with the paused text and brings it in front of the remote renderer.
     */
    @Override
    public void videoPauseOn() {
        if (mViewRemoteVideoPreview != null) {
            mViewRemoteVideoPreview.setBackgroundResource(0);
        }
        if (poorConnectionLayout != null) {
            poorConnectionLayout.setVisibility(View.VISIBLE);
        }
        if (getContext() != null) {
            poorConnectionTextView.setText(getContext().getResources().getString(R.string.video_paused));
        }
        if (poorConnectionLayout != null) {
            poorConnectionLayout.bringToFront();
        }

    }

    /**
     * Hides the overlay and lays the video out again for the current mode.
     */
    @Override
    public void videoPauseOff() {
        if (mViewRemoteVideoPreview != null) {
            mViewRemoteVideoPreview.setBackgroundResource(0);
        }
        if (poorConnectionLayout != null) {
            poorConnectionLayout.setVisibility(View.GONE);
        }
        if (chatFragmentIsVisible) {
            scaleVideoInSwipe(screenWidth / 2, screenWidth / 2);
        } else {
            rotate();
        }
    }


    /**
     * May be called from any thread, so the update is posted to the UI thread. The values are
     * shown only in debug builds, and nothing happens once the fragment is detached.
     */
    @Override
    public void updateStatistic(final int rx, final int tx, final double av1, final double av2, final double av3, final int frames, final int level) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Constants.IS_DEBUG) {
                    rxTextView.setText(String.format("rx: %d", rx));
                    txTextView.setText(String.format("tx: %d", tx));
                    avTextView.setText(String.format("av: %.2f, %.2f, %.2f [%d]{%d}", av1, av2, av3, frames, level));
                }
            }
        });
    }

    /**
     * Encoder and decoder values are shown divided by 1000, for example 256000 as 256. bc is
     * stored under BC_COUNT even when detached, and onCreateView reads it back.
     */
    @Override
    public void updateBCStatistic(final int bc, final int enc, final int dec) {
        Log.i("statisticsBCHandler", "ScreenVideoCall");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (Constants.IS_DEBUG) {
                    bcCount.setText(String.format("bc: %d, %d, %d", bc, enc / 1000, dec / 1000));
                } else {
                    bcCount.setVisibility(View.GONE);
                }
            });
        }

        BaseScreen.getConfigurationService().putInt("BC_COUNT", bc);
    }

    /**
     * The video flag picks which debug label receives the message.
     */
    @Override
    public void updateP2PStatistic(String message, boolean video) {
        Log.i("updateP2PStatistic", "ScreenVideoCall_ " + message);
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (Constants.IS_DEBUG) {
                if (video) {
                    videoP2pCount.setText(message);
                } else {
                    p2pCount.setText(message);
                }
            }
        });
    }


    /**
     * Shows the overlay with the poor-connection text while remote video data is awaited.
     */
    @Override
    public void waitingVideoData() {
        if (poorConnectionLayout != null) {
            poorConnectionLayout.setVisibility(View.VISIBLE);
        }
        if (getContext() != null) {
            poorConnectionTextView.setText(getContext().getResources().getString(R.string.poor_connection));
        }
    }

    /**
     * Only closes the audio-route picker (speakerOptions) if it is open.
     */
    private void hideCameraLayout() {
        if (speakerOptions.getVisibility() == View.VISIBLE) {
            speakerOptions.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In full-screen mode, if the control bar is showing it hides the bar, toolbar, time and
     * picker. If the bar is hidden it shows them with a 200-pixel slide-up and starts a 12-second
     * auto-hide. In chat mode it always hides the bar, then toggles the maximize, camera and time
     * controls, starting a 12-second auto-hide whenever they become visible.
     */
    private void viewTouchHandler(boolean chatFragmentIsVisible) {
        if (chatFragmentIsVisible == false) {
            maximizeView.setVisibility(View.GONE);
            cameraSwitcher.setVisibility(View.GONE);
            if (tabLayoutNested.isShown()) {
                callTiime.setVisibility(View.GONE);
                hideCameraLayout();
                if (suggestionTimer != null) {
                    suggestionTimer.cancel();
                    suggestionTimer = null;
                }
                tabLayoutNested.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.GONE);


            } else {

                callTiime.setVisibility(View.VISIBLE);
                tabLayoutNested.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                final Animation animation = new TranslateAnimation(/*fromXDelta*/0, /*toXDelta*/0, /*fromYDelta*/200, /*toYDelta*/0);
                animation.setDuration(100);
                tabLayout.startAnimation(animation);

                suggestionTimer = new ZangiTimer("Video call Timer");
                suggestionTimer.schedule(getSuggestionTabTimer(), 12000);
            }


        } else {

            if (tabLayoutNested.isShown()) {
                hideCameraLayout();
                callTiime.setVisibility(View.GONE);
                if (suggestionTimer != null) {
                    suggestionTimer.cancel();
                    suggestionTimer = null;
                }
                tabLayoutNested.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.GONE);
            }
            if (maximizeView.isShown()) {
                if (suggestionTimer != null) {
                    suggestionTimer.cancel();
                    suggestionTimer = null;
                }
                callTiime.setVisibility(View.GONE);
                maximizeView.setVisibility(View.GONE);
                cameraSwitcher.setVisibility(View.GONE);
            } else {
                callTiime.setVisibility(View.VISIBLE);
                maximizeView.setVisibility(View.VISIBLE);
                cameraSwitcher.setVisibility(View.VISIBLE);
                suggestionTimer = new ZangiTimer("Video call Timer");
                suggestionTimer.schedule(getSuggestionButtondTimer(), 12000);

            }
        }


    }


    /**
     * Sizes the local preview for the chat strip. tempHeight is the view height times the
     * long-to-short video ratio, and dy moves the taller preview up by half the overflow. For
     * example, a 540 square with 480-by-640 video gives tempHeight 540 × 640 / 480 = 720, both
     * scale factors 1.125, pivot (270, 360) and dy −90.
     */
    private void updateTextureViewSizeSwipe(int viewWidth, int viewHeight, float mVideoWidth, float mVideoHeight) {
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        int tempHeight = 0;
        if (mVideoHeight > mVideoWidth) {
            tempHeight = (int) ((viewHeight * (mVideoHeight / mVideoWidth)));
        } else {
            tempHeight = (int) (viewHeight * (mVideoWidth / mVideoHeight));
        }
        // a video larger than the view on both sides is left unscaled
        if (!((mVideoWidth > viewWidth) && (mVideoHeight > tempHeight))) {
            if (mVideoHeight < tempHeight && mVideoWidth < viewWidth) {
                scaleX = tempHeight / mVideoHeight;
                scaleY = viewWidth / mVideoWidth;
            } else if (mVideoHeight < tempHeight) {
                scaleX = tempHeight / mVideoHeight;
            } else if (mVideoWidth < viewWidth) {
                scaleY = viewWidth / mVideoWidth;
            }
        }
        int pivotPointX = viewWidth / 2;
        int pivotPointY = tempHeight / 2;

        int dy = -(tempHeight - viewHeight) / 2;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, tempHeight);
        layoutParams.setMargins(0, dy, 0, 0);
        FrameLayout.LayoutParams framLayoutParams = new FrameLayout.LayoutParams(viewWidth, tempHeight);
        localVideoRelativeLayout.setLayoutParams(framLayoutParams);
        if (mViewLocalVideoPreview != null) {
            mViewLocalVideoPreview.setLayoutParams(layoutParams);
            mViewLocalVideoPreview.setTransform(matrix);
            mViewLocalVideoPreview.invalidate();
        }
    }

    /**
     * Sizes the local preview for full screen. For rotations 90 and 270, it maps the view onto a
     * centred buffer rectangle with the video dimensions swapped, scales by the larger of the two
     * ratios to cover the view, and rotates by 90 × (angle − 2). That gives −90 degrees for
     * ROTATION_90 (1) and +90 for ROTATION_270 (3). ROTATION_180 only rotates by 180, and
     * ROTATION_0 uses the identity.
     */
    private void updateTextureViewSize(int viewWidth, int viewHeight, float mVideoWidth, float mVideoHeight) {
        int rotationAngle = ZangiProxyVideoProducer.getRotateAngle();

        Matrix txform = new Matrix();

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, mVideoHeight, mVideoWidth);

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotationAngle || Surface.ROTATION_270 == rotationAngle) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            txform.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

            // For example, a 1080-by-1920 view with 1920-by-1080 video gives max(1920/1080,
            // 1080/1920), about 1.78, so the video covers the whole view and any overflow is
            // cropped.
            float scale = Math.max(
                    (float) viewHeight / mVideoHeight,
                    (float) viewWidth / mVideoWidth);
            txform.postScale(scale, scale, centerX, centerY);
            txform.postRotate(90 * (rotationAngle - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotationAngle) {
            txform.postRotate(180, centerX, centerY);
        }
        txform.postScale(1f, 1f, centerX, centerY);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        FrameLayout.LayoutParams framLayoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        localVideoRelativeLayout.setLayoutParams(framLayoutParams);
        if (mViewLocalVideoPreview != null) {
            mViewLocalVideoPreview.setLayoutParams(layoutParams);
            mViewLocalVideoPreview.setTransform(txform);
            mViewLocalVideoPreview.invalidate();

        }
    }

    /**
     * A newly connected wired headset takes the audio route at once: speakerphone off, headset
     * option hidden, others shown.
     */
    @Override
    public void onHeadsetConnected() {
        headSetAvailable = true;
        Engine.getInstance().getZangiMediaRoutingService().setHeadsetOn();
        setSpeackerIcon(R.drawable.headset);
        mAVSession.setSpeakerphoneOn(false);
        bluetoothLayout.setVisibility(View.VISIBLE);
        speakerOptions.setVisibility(View.INVISIBLE);
        headsetLayout.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only if audio was going through the headset does it switch to the speakerphone. Other routes
     * are left as they are.
     */
    @Override
    public void onHeadsetDisconnected() {
        headSetAvailable = false;

        if (getEngine().getZangiMediaRoutingService().isAudioGoesByHeadset()) {
            setSpeackerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (mAVSession != null) {
                mAVSession.setSpeakerphoneOn(true);
                getEngine().getZangiMediaRoutingService().setSpeakerPhoneOn();
            }

        }
    }

    /**
     * Updates the icon and options only when the routing service reports that audio is actually on
     * Bluetooth.
     */
    @Override
    public void onScoAudioConnected() {
        bluetoothAudioAvailable = true;

        if (getEngine().getZangiMediaRoutingService().isAudioGoesByBluetooth()) {
            setSpeackerIcon(R.drawable.bluetooth);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            mAVSession.setSpeakerphoneOn(false);
        }
    }


    /**
     * If audio was on Bluetooth, it falls back to the speakerphone and tells the routing service.
     */
    @Override
    public void onScoAudioDisconnected() {
        bluetoothAudioAvailable = false;

        if (getEngine().getZangiMediaRoutingService().isAudioGoesByBluetooth()) {
            setSpeackerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (mAVSession != null) {
                mAVSession.setSpeakerphoneOn(true);
                getEngine().getZangiMediaRoutingService().setSpeakerPhoneOn();
            }
        }
    }

    @Override
    public void onBluetoothHeadsetConnected() {
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {

    }


    @Override
    public void audioRoutedToBluetooth() {
    }

    @Override
    public void audioRoutedToHeadset() {
    }

    @Override
    public void audioRoutedToSpeakerPhone() {
    }

    /**
     * Stores the id even when the menu does not exist yet, so onCreateOptionsMenu can apply it.
     */
    private void setSwitchIcon(int imgId) {
        if (switcherMenu != null) {
            switcherMenu.setIcon(imgId);
        }
        switchImg = imgId;
    }

    /**
     * Only the Bluetooth, headset and speaker ids change the selected-route image. Any other id,
     * including the initial 0, only updates the menu and the stored value.
     */
    private void setSpeackerIcon(int imgId) {
        if (speakerMenu != null) {
            speakerMenu.setIcon(imgId);
        }
        if (imgId == R.drawable.bluetooth) {
            selectedImage.setBackgroundResource(R.drawable.bluetooth_video_choose);
        } else if (imgId == R.drawable.headset) {
            selectedImage.setBackgroundResource(R.drawable.headset_video_choose);
        } else if (imgId == R.drawable.speaker) {
            selectedImage.setBackgroundResource(R.drawable.speaker_video_choose);
        }
        speackerImg = imgId;
    }

    /**
     * The camera-switch item is visible only while local video is on. It relies on switcherMenu
     * having been set in onCreateOptionsMenu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mAVSession != null && mAVSession.isLocalVideoOn()) {
            switcherMenu.setVisible(true);
        } else {
            switcherMenu.setVisible(false);
        }

    }
}
