/*
 * Shows one incoming chat message in a small popup and lets the user act on it without opening the
 * full app. The user can page through the chat's unread messages, reply with text, emoji or a
 * hold-to-record voice note, call the sender, or open the whole conversation. onCreateView loads
 * the message whose id comes in the activity intent, builds the unread list for that chat and
 * passes each shown message to setMessage. setMessage picks the views by message type and, for a
 * file still uploading, registers a progress callback. A timer closes the activity after ten
 * seconds unless a user action stops it first, and setMessageReaded marks the shown message seen
 * and refreshes unread counts and badges. Broadcast receivers are registered in onResume and
 * removed in onPause; they re-render on a finished sticker download and swap the voice play icon.
 */
package com.zalrebex.project.screens.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.NavigationManagerActivity;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.QuickChatSmileAdapter;
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.FileWorker.VoiceTransferModel;
import com.zalrebex.project.core.FileWorker.VoiceTransferModelParametrs;
import com.zalrebex.project.core.enums.FileExtensionType;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.CenteredImageSpan;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.model.sms.SmileGetterItem;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.impl.IStorageService;
import com.zalrebex.project.core.services.impl.MessagingService;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.utils.ZangiTimer;
import com.zalrebex.project.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.project.extended.circularprogressbar.CircularProgressBarAdapter;
import com.zalrebex.project.items.ChatItem;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder;
import com.zalrebex.project.screens.utils.GroupChatAvatarLoader;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.screens.utils.StickerLoader;
import com.zalrebex.project.screens.utils.StickerMarketLoader;
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener;
import com.zalrebex.project.screens.widget.VisualizerView;
import com.zalrebex.project.services.impl.MediaRecordAndPlay;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.DateTimeUtils;
import com.zalrebex.project.utils.P2PUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.QuickChatSmileItemsList;
import com.zalrebex.project.utils.SearchUtils;
import com.zalrebex.project.utils.UIUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimerTask;

/**
 * Fragment screen that fills the quick-chat activity; every handler reads and writes the shared
 * currentMessage, currentConversation and currentMsgIndex fields below, so they must stay
 * consistent with quickMessages.
 */
public class ZangiMessageDialog extends BaseScreen {

	private final static String TAG = ZangiMessageDialog.class.getCanonicalName();

	private View mainView;
	private View bottomMenuView;

	private RelativeLayout groupLayout;
	private TextView groupName;
	private TextView groupContactName;

	private TextView contactName;
	private ImageView contactAvatar;
	private TextView recordTimerText;
	private ImageView sendButton;
	private ImageView sendVoiceButton;
	private TextView textMessage;
	private ImageView messageLocation;
	private ImageView callButton;
	private ImageView prevBotton;
	private ImageView nextBotton;
	private GridView quickChatSmileGrid;
	private LinearLayout editText;
	private QuickChatSmileAdapter smileImageAdapter;

	private AudioWaveView progressSeekBar;
	private LinearLayout voiceRecordLayout;
	private View recordBottomView;
	private RelativeLayout fileMessageLayout;
	private ImageView fileMessage;
	private RelativeLayout voiceLayout;
	private ImageView voice_play_button;
	private TextView incoming_voice_duration;
	private TextView message_incoming_date;
	private ImageView playButton;
	private ImageView stickerHolder;


	/**
	 * Message now on screen. It is set from storage in onCreateView and replaced by each
	 * setMessage call, and the click, send, record and read handlers all act on it.
	 */
	private ZangiMessage currentMessage;

	private StickerLoader stickerLoader;
	private StickerMarketLoader stickerMarketLoader;
	private ImageLoader mFileImageLoader;
	/**
	 * Both receivers are created anew on every onResume and unregistered in onPause, so each
	 * registration is paired with exactly one unregistration.
	 */
	private BroadcastReceiver stickerDownloadReciver;
	private BroadcastReceiver voiceMsgUpdateResiver;
	private EditText messageInput;

	/**
	 * Bound to the main looper so that runnables posted from the record timer run on the UI thread
	 * whatever thread posts them.
	 */
	private Handler currentHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			super.handleMessage(msg);
		}
	};

	private VisualizerView visualizerView;
	private RelativeLayout visualizerViewBackground;

	private ImageView cancelMediaButton;
	public FrameLayout musicButtonsContainer;
	public SeekBar playerSeekBar;
	public ImageView playMediaButton;
	public View incudedViewForFileMessage;
	public TextView fileExtension;
	public ImageView fileStatusImage;
	public TextView outgoingFileMessage;
	public TextView outgoingMediaFileMessage;
	public TextView messageOutgoingDate;
	public CircularProgressBar fileProgressBar;
	public LinearLayout bubbleContainer;
	public ImageView reloadImageIncoming;

	/**
	 * One-shot close timer; null means it was stopped by a user action. setMessage re-arms it only
	 * while it is non-null, so once the user interacts, paging between messages no longer brings
	 * auto-close back.
	 */
	private ZangiTimer suicideTimer;
	private ZangiTimer typingTimer;
	/**
	 * Delay in milliseconds before the popup closes itself: 10000 ms is ten seconds.
	 */
	private final int ACTIVITY_CLOSE_TIME = 10000;

	/**
	 * Conversation of the first loaded message; it stays null if the lookup fails, and setMessage
	 * then stops right after updating the navigation arrows.
	 */
	private Conversation currentConversation;

	/**
	 * Switches the send and mic buttons as text appears or disappears, and tracks typing bursts;
	 * lastTypingTime of -1 means no burst is in progress.
	 */
	private TextWatcher messageTextChangedListener = new TextWatcher() {
		long lastTypingTime = -1;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Any typing closes an open voice-record panel and restores the plain mic icon.
			if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
				voiceRecordLayout.setVisibility(View.GONE);
				sendVoiceButton.setImageResource(R.drawable.mic_icon);
			}
			// With text present the send button replaces the mic; with empty text the mic returns
			// only when no call session is active, so during a call the send button stays.
			if (s.length() > 0) {
				sendButton.setVisibility(View.VISIBLE);
				sendVoiceButton.setVisibility(View.GONE);
			} else {
				if (!AVSession.hasActiveSession()) {
					sendButton.setVisibility(View.GONE);
					sendVoiceButton.setVisibility(View.VISIBLE);
				}
			}

			// Typing tracking runs only while the SHOW_TYPING setting is on, which defaults to
			// true when the setting is missing.
			if (getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
				if (messageInput.getText().toString().length() > 0) {
					// First keystroke after an idle spell: the sender's number is turned into
					// E.164 form and checked against the block list before the conversation is
					// consulted.
					if (lastTypingTime < 0) {
						String number = ZangiEngineUtils.getNumberFromJidWithPlus(currentMessage.getFrom());
						String e164 = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(),
								false);
						if (Engine.getInstance()
								.getZangiBlockContactService()
								.getZangiBlockNumber(e164) == null) {
							currentConversation.isGroup();
						}
					}
					// Each change that leaves text in the box refreshes the burst timestamp, which
					// is what the idle check below compares against.
					lastTypingTime = System.currentTimeMillis();
				}

				// The idle checker is created once, on the first change, and polls every 5 s. With
				// the last keystroke at t=12 s, the check at t=15 s sees 3 s and keeps the burst;
				// the check at t=20 s sees 8 s and resets lastTypingTime to -1, so the next
				// keystroke starts a new burst.
				if (typingTimer == null) {
					typingTimer = new ZangiTimer("Typing timer");
					TimerTask timerTask = new TimerTask() {
						public void run() {
							if (lastTypingTime > 0
									&& (System.currentTimeMillis() - lastTypingTime) >= 5000L) {
								currentConversation.isGroup();
								lastTypingTime = -1;
							}
						}
					};
					typingTimer.schedule(timerTask, 5000, 5000);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private ObjectAnimator recordIconBlinkAnim = null;
	private CountDownTimer recordTimer = null;

	/**
	 * quickMessages starts as an empty list so that addNewMessage can run before onCreateView
	 * replaces it with the unread list from storage.
	 */
	public ZangiMessageDialog() {
		super();
		setScreenId(TAG);
		setScreenType(SCREEN_TYPE.ZNAGI_MESSAGE_DIALOG);
		quickMessages = new ArrayList<>();
	}

	/**
	 * Closing removes any half-made voice recording file, marks the shown message read and
	 * finishes the activity.
	 */
	private View.OnClickListener closeDialogBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			deleteRecord();
			setMessageReaded();
			finishActivity();
		}
	};

	public long recordStartTime = System.currentTimeMillis();
	/**
	 * True only between an ACTION_DOWN that reached the record path and its ACTION_UP. A DOWN
	 * rejected for full memory leaves it false, so the following UP is ignored.
	 */
	boolean isdown;

	/**
	 * Opens the full conversation for the shown message; it does nothing when currentConversation
	 * is null.
	 */
	private View.OnClickListener fileOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Activity activity = getActivity();
			if (activity != null) {
				// These window flags let the next screen appear over the lock screen and switch
				// the display on.
				Window window = activity.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}
			String number;
			// messages from the system chat keep their sender id as is
			if (currentMessage.getFrom().equalsIgnoreCase("12345678905")
					|| currentMessage.getFrom().equalsIgnoreCase("+12345678905")) {
				number = currentMessage.getFrom();
			} else {
				number = ZangiEngineUtils.getNumberFromJidWithPlus(currentMessage
						.getFrom());
			}
			IStorageService storageService = ZangiEngine.getInstance().getStorageService();
			Contact c = null;
			ContactNumber contactNumber = storageService
					.getContactNumber(number, null);
			if (contactNumber != null) {
				c = contactNumber.getFirstContact();
			}
			MsgNotification notification = new MsgNotification();
			notification.setJid(currentMessage.getChat());
			String incompleteText = messageInput.getText().toString();

			// Unsent text is kept as incomplete text so that it is not lost when the full
			// conversation opens.
			if (currentConversation != null) {
				if (!TextUtils.isEmpty(incompleteText)) {
					ConversationManager.INSTANCE.setIncompleteText(incompleteText);
				}
				// Group chats are labelled with the group name; one-to-one chats use the contact's
				// name, or fall back to the bare number when no contact matches.
				if (currentConversation.isGroup()) {
					notification.setDisplayName(currentConversation
							.getZangiGroup().getFiledName());
					notification.setDisplayNumber(number);
					openConversationClickListener(notification);
				} else {
					if (c != null) {
						notification.setDisplayName(c.getName());
						notification.setDisplayNumber(number);
					} else {
						notification.setDisplayName(number);
						notification.setDisplayNumber(number);
					}
					openConversationClickListener(notification);
				}
			}

		}
	};

	/**
	 * Shows a full-storage alert on the UI thread whose second button opens the internal storage
	 * settings. requireNonNull throws if the fragment has already lost its activity.
	 */
	private void memoryIsFull(){
		FragmentActivity activity = getActivity();
		Objects.requireNonNull(activity);
		activity.runOnUiThread(() -> AlertDialogUtils.showAlertWithMessage(getContext(),
				R.string.titel_zangi, R.string.full_memory_text, R.string.close, R.string.storage_settings_text, null, (dialogInterface, i) -> {
					Intent intent = new Intent(
							Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
					startActivityForResult(intent, 0);
				}, true));
	}


	/**
	 * Drags the mic button left to follow the finger while recording. newPos adds the touch x,
	 * taken relative to the button, to its translation and subtracts half its width. With start 0,
	 * half width 60 and touch x 20, newPos = 0 - 60 + 20 = -40, so the button moves 40 px left.
	 * Moves to the right of the start, and values within 1 px of zero, are ignored.
	 */
	private void recordViewsMovement(View recBtn, MotionEvent ev) {
		if (!recCanMove) {
			return;
		}
		recMoved = true;
		float sPos = recBtn.getTranslationX();
		float newPos = sPos - recBtnMedian + ev.getX();
		if (newPos < recBtnStartPos && Math.abs(newPos) > 1) {
			recBtn.setTranslationX(newPos);
		}
		// After the button has travelled at least cancelRange (150 dp), the recording counts as
		// slid away: animationCancelled blocks sending on ACTION_UP, and the button is animated
		// back.
		if (Math.abs(recBtnStartPos - recBtn.getTranslationX()) >= cancelRange) {
			animationCancelled = true;
			recordViewsStopAnims(recBtn);
			recBtn.onKeyDown(0, new KeyEvent(KeyEvent.ACTION_UP, 0));
		}
	}


	/**
	 * Mic button scale captured before it is enlarged, so that reScaleRecordBottomViewSize can
	 * shrink it back to the same size.
	 */
	private volatile float previousScalePosition;

	/**
	 * Records the drag origin, the 150 dp cancel distance and half the button width for
	 * recordViewsMovement, then shows the record panel and enlarges the mic; the enlarge
	 * animation's start is what launches the record timer.
	 */
	private void recordViewsStartAnims(final View recBtn) {
		recCanMove = true;
		animationCancelled = false;
		recBtnStartPos = recBtn.getTranslationX();
		cancelRange = ProjectUtils.dpToPx(150);
		recBtnMedian = recBtn.getMeasuredWidth() / 2;
		showRecordView(true);
		scaleMicButton(sendVoiceButton);
	}

	/**
	 * Turns off dragging and slides the button back to its start over 100 ms with deceleration;
	 * only when that slide ends is the button shrunk and the record panel hidden.
	 */
	private void recordViewsStopAnims(final View recBtn) {
		recCanMove = false;
		recMoved = true;
		boolean b = true;
		if (b) {
			ObjectAnimator moveToPlace = UIUtils.translateXAnimation(recBtn,
					recBtn.getTranslationX(), recBtnStartPos,
					100);

			moveToPlace.setInterpolator(new DecelerateInterpolator());
			moveToPlace.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					reScaleRecordBottomViewSize(recBtn);

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});

			moveToPlace.start();
		}
	}

	/**
	 * Set to true by setMessageReaded, which reports foreground mode to the server, and cleared
	 * when the full conversation is opened. onDetach checks it and reports background mode only
	 * when it is still true.
	 */
	boolean sendBackgrounStateOnFinish = false;

	/**
	 * Sends the trimmed input as a text message, so whitespace-only input sends nothing. On
	 * success it marks the current message read and closes the popup.
	 */
	private View.OnClickListener sendButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (messageInput != null && messageInput.getText() != null) {
				String textToSend = messageInput.getText().toString().trim();
				if (textToSend.length() > 0) {
					// If signalling is not registered it is woken first so the packet has a
					// connection to go out on.
					if (!ZangiEngine.getInstance().getSignallingService().isRegistered()) {
						ZangiEngine.getInstance().getSignallingService().wakeFromPush();
					}
					String tagRanges = "";
					// Member tag ranges come from the tag controller mapped to this conversation;
					// with no controller an empty string is sent.
					GroupMemberTagChooseViewController controller = GroupMemberTagChooseViewController.Companion.getMap().get(currentConversation);
					if (controller != null) {
						tagRanges = controller.getTagRanges();
					}
					getMessagingService().sendMessagePacket(currentMessage.getChat(), textToSend, AppUserManager.INSTANCE.getUserEmail(), currentMessage.isGroup(), null, null, tagRanges, false);
					setMessageReaded();
					finishActivity();
				}
			}

		}
	};

	/**
	 * Called from every onResume; the sticker receiver re-renders only when the finished
	 * download's msg_id equals the shown message's id.
	 */
	private void initBroadcastListener() {
		stickerDownloadReciver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra("download_complite", false)) {
					String msgId = intent.getStringExtra("msg_id");
					if (msgId != null && msgId.length() > 0) {
						if (currentMessage.getMsgId().equals(msgId)) {
							setMessage(currentMessage);
						}
					}
				}
			}
		};

		getActivity().registerReceiver(stickerDownloadReciver,
				new IntentFilter(Constants.DOWNLOAD_SINGL_STICKER));

		voiceMsgUpdateResiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "voiceMsgUpdateResiver");
				// A missing play-state extra counts as playing, which shows the pause icon.
				boolean play = intent.getBooleanExtra(
						"com.voltamovement.org.voltasecurecommunications.VOICE_MSG_PLAY_STATE", true);
				if (play) {
					voice_play_button.setImageResource(R.drawable.voice_pause);
				} else {
					voice_play_button.setImageResource(R.drawable.voice_play);
				}
			}
		};

		getActivity().registerReceiver(voiceMsgUpdateResiver,
				new IntentFilter("com.voltamovement.org.voltasecurecommunications.VOICE_MSG_UPDATE"));
	}

	/**
	 * Prefers the quick-chat image bytes cached under this message id and rounds their corners;
	 * without cached bytes it returns the message's own thumbnail, which may be null.
	 */
	private Bitmap fileThumb() {
		byte[] quickImageCache = ZangiEngine.getInstance().getMessagingService().getQuickCHatImageByteData(currentMessage.getMsgId());
		if (quickImageCache == null) {
			return currentMessage.getThumbnail(MainApplication.Companion.getMainContext());
		}
		return ZangiFileUtils.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(quickImageCache, 0, quickImageCache.length));
	}

	private ContactAvatarAndInitialLoder avatarInitialLoader = null;

	private GroupChatAvatarLoader groupChatAvatarLoader = null;

	/**
	 * Index of the shown message in quickMessages; prev and next move it, and setMessage uses it
	 * to decide which arrows are visible.
	 */
	private int currentMsgIndex;

	/**
	 * Ids of every message gathered for this chat; as a set it drops duplicate ids, and
	 * addNewMessage rebuilds quickMessages from it.
	 */
	private Set<String> messageSet = new HashSet<String>();

	private List<ZangiMessage> quickMessages;

	/**
	 * Shrinks the mic button from 1.2 back to the saved scale over 100 ms and hides the record
	 * panel when the shrink ends.
	 */
	private void reScaleRecordBottomViewSize(final View rec) {
		ObjectAnimator reScale = UIUtils.scaleAnimation(rec, 1.2f,
				previousScalePosition, 100);
		reScale.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				showRecordView(false);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		reScale.start();
	}

	/**
	 * Binds the file-bubble views inside the included placeholder layout. The bubble starts with
	 * its progress ring visible, play hidden and the reload button showing the download icon,
	 * until progress or completion callbacks change them.
	 */
	private void buildIncomingFileItem(View v) {
		incudedViewForFileMessage = v.findViewById(R.id.file_place_holder);
		visualizerView = v
				.findViewById(R.id.visualizer_view);
		visualizerViewBackground = v
				.findViewById(R.id.visualizer_view_background);
		bubbleContainer = (LinearLayout) incudedViewForFileMessage
				.findViewById(R.id.outgoing_message_layout);
		playerSeekBar = (SeekBar) incudedViewForFileMessage
				.findViewById(R.id.file_player_seek_bar);
		fileProgressBar = (CircularProgressBar) incudedViewForFileMessage
				.findViewById(R.id.music_progress_bar);
		fileProgressBar.setVisibility(View.VISIBLE);
		cancelMediaButton = (ImageView) incudedViewForFileMessage
				.findViewById(R.id.cancel_music_button);
		musicButtonsContainer = (FrameLayout) incudedViewForFileMessage
				.findViewById(R.id.music_buttons);
		playMediaButton = (ImageView) incudedViewForFileMessage
				.findViewById(R.id.play_music_button);
		fileStatusImage = (ImageView) incudedViewForFileMessage
				.findViewById(R.id.outgoing_file_status_image);
		fileExtension = (TextView) incudedViewForFileMessage
				.findViewById(R.id.file_extension);
		outgoingFileMessage = (TextView) incudedViewForFileMessage
				.findViewById(R.id.doc_file_name);
		outgoingMediaFileMessage = (TextView) incudedViewForFileMessage
				.findViewById(R.id.audio_file_name);
		UIUtils.setUITextDirection(outgoingFileMessage);
		UIUtils.setUITextDirection(outgoingMediaFileMessage);
		messageOutgoingDate = (TextView) incudedViewForFileMessage
				.findViewById(R.id.message_date);
		reloadImageIncoming = (ImageView) incudedViewForFileMessage
				.findViewById(R.id.reload_music_button);
		fileProgressBar.setVisibility(View.VISIBLE);
		playMediaButton.setVisibility(View.GONE);
		reloadImageIncoming.setImageResource(R.drawable.download_music);
	}

	/**
	 * Upload callbacks are kept per message id so that the instance passed to registerAwsCallback
	 * is the one stored here, and it can be dropped once the message is no longer sending.
	 */
	private AwsEventCallback getAwsEventCallback(String msgId) {
		return awsEventCallbacks.get(msgId);
	}

	private void setAwsEventCallback(String msgId, AwsEventCallback callback) {
		awsEventCallbacks.put(msgId, callback);
	}

	private void removeAwsEventCallback(String msgId) {
		if (awsEventCallbacks.containsKey(msgId))
			awsEventCallbacks.remove(msgId);
	}

	private Map<String, AwsEventCallback> awsEventCallbacks = new HashMap<String, AwsEventCallback>();

	/**
	 * Failure state for the file bubble: only the reload button stays visible, and the ring's
	 * animation is stopped.
	 */
	private void failedMedia() {
		fileProgressBar.setVisibility(View.GONE);
		reloadImageIncoming.setVisibility(View.VISIBLE);
		fileProgressBar.stopAnimation();
		cancelMediaButton.setVisibility(View.GONE);
		playMediaButton.setVisibility(View.GONE);
	}

	/**
	 * Ignores non-file messages. Progress below 5 is raised to 5 so that the ring is never drawn
	 * empty: 2 shows as 5, 40 shows as 40.
	 */
	private void setMediaProgress(ZangiMessage currentMessage, long progress) {
		if (currentMessage.getMessageType() != MessageType.file) {
			return;
		}
		fileProgressBar.setVisibility(View.VISIBLE);
		reloadImageIncoming.setVisibility(View.GONE);
		cancelMediaButton.setVisibility(View.VISIBLE);
		playMediaButton.setVisibility(View.GONE);
		if (progress > 5) {
			fileProgressBar.setProgress(progress);
		} else {
			fileProgressBar.setProgress(5);
		}
	}

	/**
	 * Fills the ring to 100 only when it has no listener attached, so repeated completion calls do
	 * not stack listeners. When the fill ends, the listener removes itself, hides the ring and
	 * cancel button, and reveals play for audio files.
	 */
	private void finishMediaProgress(final ZangiMessage message) {
		if (message.getMessageType() != MessageType.file) {
			return;
		}
		reloadImageIncoming.setVisibility(View.GONE);
		if (fileProgressBar.getListeners().size() == 0) {
			fileProgressBar.setProgress(100);
			fileProgressBar.addListener(new CircularProgressBarAdapter() {
				@Override
				public void onProgressUpdateEnd(float progress) {
					super.onProgressUpdateEnd(progress);
					fileProgressBar.removeListener(this);
					fileProgressBar.setVisibility(View.GONE);
					cancelMediaButton.setVisibility(View.GONE);
					if (message.getMessageType() == MessageType.file) {
						if (ZangiFileUtils.getFileExtensionType(
								message.getZangiFileInfo().getFileType()).equals(FileExtensionType.AUDIO)) {
							if (playMediaButton != null) {
								playMediaButton.setVisibility(View.VISIBLE);
							}
						}
					} else {
						if (playMediaButton != null) {
							playMediaButton.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}

	/**
	 * Adds a newly arrived message for this chat and stores its JID as the current quick-chat
	 * chat. A repeated id leaves the set unchanged. The list is rebuilt in string order of ids and
	 * skips ids that storage no longer returns: with {"b","a"} plus "c" the order is a, b, c and
	 * the index becomes 2. String order puts "10" before "9".
	 */
	public void addNewMessage(ZangiMessage newMessage) {
		getConfigurationService().putString(Constants.CURRENTJID_FROM_QUICK_CHAT, newMessage.getChat());
		messageSet.add(newMessage.getMsgId());
		List<String> sortedIds = new ArrayList<>(messageSet);
		Collections.sort(sortedIds);
		quickMessages.clear();
		for (int i = 0; i < sortedIds.size(); i++) {
			ZangiMessage message = getStorageService().getMessageById(sortedIds.get(i));
			if (message != null) {
				quickMessages.add(message);
			}
		}
		// The newest entry becomes current before setMessage runs, so the arrows computed there
		// match the rebuilt list.
		currentMsgIndex = quickMessages.size() - 1;
		setMessage(newMessage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.zangi_message_dialog, container,
				false);
		buildIncomingFileItem(mainView);
		// The message to show arrives by id as a string extra of the hosting activity's intent.
		Intent intent = getActivity().getIntent();
		String messageId = intent
				.getStringExtra("com.voltamovement.org.voltasecurecommunications.QUICK_SMS_VALUE");
		groupLayout = (RelativeLayout) mainView.findViewById(R.id.quick_chat_group_layout);
		groupName = (TextView) mainView.findViewById(R.id.group_name_text);
		groupContactName = (TextView) mainView.findViewById(R.id.group_contact_name_text);
		contactName = (TextView) mainView.findViewById(R.id.contact_name_text);
		UIUtils.setUITextDirection(contactName);
		contactAvatar = (ImageView) mainView.findViewById(R.id.contact_avatar);
		ImageView closeDialogBtn = (ImageView) mainView
				.findViewById(R.id.close_dialog);
		messageInput = (EditText) mainView.findViewById(R.id.message_input);
		recordTimerText = (TextView) mainView
				.findViewById(R.id.record_timer_text);
		sendButton = (ImageView) mainView.findViewById(R.id.send_button);
		callButton = (ImageView) mainView
				.findViewById(R.id.call_button_from_dialog);
		prevBotton = (ImageView) mainView.findViewById(R.id.prev_button_id);
		nextBotton = (ImageView) mainView.findViewById(R.id.next_button_id);
		quickChatSmileGrid = (GridView) mainView.findViewById(R.id.grid_view);
		editText = (LinearLayout) mainView.findViewById(R.id.edit_text);
		progressSeekBar = (AudioWaveView) this.mainView
				.findViewById(R.id.player_seek_bar);
		voiceRecordLayout = (LinearLayout) mainView
				.findViewById(R.id.voice_recording_layout);
		textMessage = (TextView) mainView.findViewById(R.id.text_message);
		messageLocation = (ImageView) mainView
				.findViewById(R.id.message_map_image);
		fileMessageLayout = (RelativeLayout) mainView
				.findViewById(R.id.file_message_layout);
		fileMessage = (ImageView) mainView.findViewById(R.id.file_message_image);
		voiceLayout = (RelativeLayout) mainView
				.findViewById(R.id.incoming_message_layout);
		voice_play_button = (ImageView) mainView
				.findViewById(R.id.voice_play_button);
		sendVoiceButton = (ImageView) mainView
				.findViewById(R.id.send_voice_button);
		incoming_voice_duration = (TextView) mainView
				.findViewById(R.id.incoming_voice_duration);
		message_incoming_date = (TextView) mainView
				.findViewById(R.id.message_date);
		playButton = (ImageView) mainView.findViewById(R.id.play_button_quick_message);
		stickerHolder = (ImageView) mainView.findViewById(R.id.file_message_sticker);
		recordBottomView = mainView.findViewById(R.id.bottom_record_container);
		bottomMenuView = mainView.findViewById(R.id.grid_view);

		ImageView fullScreenDialogBtn = (ImageView) mainView.findViewById(R.id.full_screen_dialog);

		fullScreenDialogBtn.setOnClickListener(fileOnClickListener);
		closeDialogBtn.setOnClickListener(closeDialogBtnListener);
		sendButton.setOnClickListener(sendButtonClickListener);
		sendVoiceButton.setOnTouchListener(recordeOntouchListener);

		recordMicIcon = mainView.findViewById(R.id.record_mic_icon);
		messageInput.setOnClickListener(textInputClickListener);
		callButton.setOnClickListener(callButtonClickListener);
		fileMessageLayout.setOnClickListener(fileOnClickListener);
		messageLocation.setOnClickListener(fileOnClickListener);
		textMessage.setOnClickListener(fileOnClickListener);
		stickerHolder.setOnClickListener(fileOnClickListener);
		prevBotton.setOnClickListener(prevBottonClickListener);
		nextBotton.setOnClickListener(nextBottonClickListener);
		messageInput.setOnLongClickListener(textInputLongClickListener);
		messageInput.addTextChangedListener(messageTextChangedListener);

		// The call button is hidden while the calling screen's chat-button flag is set.
		if (CallingFragmentActivity.chatScreenButtonsState) {
			callButton.setVisibility(View.GONE);
		} else {
			callButton.setVisibility(View.VISIBLE);
		}

		smileImageAdapter = new QuickChatSmileAdapter(getActivity(),
				new QuickChatSmileItemsList());

		quickChatSmileGrid.setAdapter(smileImageAdapter);
		quickChatSmileGrid.setOnItemClickListener(smileGridItemClickListener);

		// Decodes location images from a file path. It first reads the bounds and computes a
		// sample size that keeps width and height within MAX_TEXTURE_SIZE; if reading the bounds
		// throws IOException, the file is decoded with default options at full size.
		mFileImageLoader = new ImageLoader(getActivity(), 30) {

			@Override
			protected Bitmap processBitmap(Object resid) {
				Bitmap bitmap = null;
				BitmapFactory.Options options = null;
				String path = (String) resid;

				File file = new File(path);

				Uri uri = Uri.fromFile(file);
				try {
					options = ZangiFileUtils
							.getBitmapOptions(ZangiMessageDialog.this.getContext(), uri);
					int sampleSize = ZangiFileUtils.calculateInSampleSize(
							options.outWidth, options.outHeight,
							ZangiFileUtils.MAX_TEXTURE_SIZE,
							ZangiFileUtils.MAX_TEXTURE_SIZE);
					options.inSampleSize = sampleSize;
				} catch (IOException e) {
					options = new BitmapFactory.Options();
				}

				bitmap = BitmapFactory.decodeFile(path, options);
				return bitmap;
			}
		};

		// Gives the loader an image cache sized by a 0.05 fraction.
		mFileImageLoader.addImageCache(getActivity()
				.getSupportFragmentManager(), 0.05f);

		stickerLoader = new StickerLoader(getActivity());
		stickerMarketLoader = new StickerMarketLoader(getActivity());

		avatarInitialLoader = new ContactAvatarAndInitialLoder(getActivity(), R.drawable.ic_default_contact_avatar);
		groupChatAvatarLoader = new GroupChatAvatarLoader(getActivity(),
				R.drawable.group_chat_default_avatar);

		currentMessage = getStorageService().getMessageById(messageId);

		if (currentMessage != null) {

			// A deletion message has nothing to show, so the popup closes at once; the same
			// happens below when the id is not found.
			if (currentMessage.getMessageType() == MessageType.delete) {
				finishActivity();
				return mainView;
			}
			currentConversation = getStorageService()
					.getConversationItemById(currentMessage.getConvId());

			// The list is replaced with this chat's unread messages, and the index points at the
			// last one in the order storage returns.
			quickMessages = getStorageService().getUnrededMessages(currentMessage.getChat());

			for (int i = 0; i < quickMessages.size(); i++) {
				messageSet.add(quickMessages.get(i).getMsgId());
			}
			currentMsgIndex = quickMessages.size() - 1;
			getConfigurationService().putString(
					Constants.CURRENTJID_FROM_QUICK_CHAT,
					currentMessage.getChat());

			// The first setMessage runs before the close timer exists, so it skips the re-arm
			// branch; the timer is armed just after.
			setMessage(currentMessage);

			// system chat: no replies or calls, app icon as avatar
			if (currentMessage.getFrom().equalsIgnoreCase("12345678905")) {
				contactName.setText("Example Messenger");
				editText.setVisibility(View.GONE);
				quickChatSmileGrid.setVisibility(View.GONE);
				callButton.setVisibility(View.GONE);
				contactAvatar.setBackgroundResource(0);
				Bitmap bm = BitmapFactory.decodeResource(getActivity()
						.getResources(), R.drawable.zangi_icon);
				contactAvatar.setImageBitmap(bm);
			}
			suicideTimer = new ZangiTimer("QUICK CHAT FRAGMENT");
			suicideTimer.schedule(getTimerTaskSuicide(), ACTIVITY_CLOSE_TIME);
		} else {
			finishActivity();
		}

		return mainView;
	}

	/**
	 * Runs on the timer's thread: it hides the keyboard and then calls finishActivity, which moves
	 * the finish onto the UI thread.
	 */
	private TimerTask getTimerTaskSuicide() {
		return new TimerTask() {
			@Override
			public void run() {
				hideKeyPad(messageInput);
				finishActivity();
			}
		};
	}

	/**
	 * Unregisters the receivers registered in onResume and stops any playing media so that nothing
	 * keeps playing behind the popup.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(stickerDownloadReciver);
		getActivity().unregisterReceiver(voiceMsgUpdateResiver);
		getRecordService().stopMedia();
	}

	@Override
	public void onResume() {
		super.onResume();
		initBroadcastListener();
	}

	/**
	 * Stops playback and the close timer and marks the leaving message read. The index is lowered
	 * but not below 0, and the newly shown message is marked read as well.
	 */
	private View.OnClickListener prevBottonClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			getRecordService().stopMedia();
			stopSuicideTimer();
			setMessageReaded();
			if (currentMsgIndex != 0) {
				currentMsgIndex = currentMsgIndex - 1;
			}
			setMessage(quickMessages.get(currentMsgIndex));
			setMessageReaded();
		}
	};

	/**
	 * Steps forward without a bound check; the button is visible only while currentMsgIndex <
	 * quickMessages.size() - 1, as set in setMessage.
	 */
	private View.OnClickListener nextBottonClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			getRecordService().stopMedia();
			stopSuicideTimer();
			setMessageReaded();
			currentMsgIndex = currentMsgIndex + 1;
			setMessage(quickMessages.get(currentMsgIndex));
			setMessageReaded();
		}
	};

	/**
	 * Renders one message: it stops playback, hides every content view, shows the views for the
	 * message type, then updates the arrows, the header with name and avatar, and upload tracking
	 * for file messages.
	 */
	private void setMessage(ZangiMessage message) {
		if (getRecordService().getMediaPlayState().equals(MediaRecordAndPlay.MediaState.IN_PLAY)) {
			getRecordService().stopMedia();
		}
		// After the close timer has been stopped, a message from a different sender only refreshes
		// the arrows and leaves the shown message and its content unchanged.
		if (suicideTimer == null) {
			if (!message.getFrom().equals(currentMessage.getFrom())) {
				prevBotton.setVisibility(currentMsgIndex > 0 ? View.VISIBLE : View.INVISIBLE);
				nextBotton.setVisibility(currentMsgIndex < quickMessages.size() - 1 ? View.VISIBLE : View.INVISIBLE);
				return;
			}
		}
		// While the timer is still running, each shown message restarts the full ten-second
		// countdown.
		if (suicideTimer != null) {
			stopSuicideTimer();
			suicideTimer = new ZangiTimer("QUICK CHAT FRAGMENT");
			suicideTimer.schedule(getTimerTaskSuicide(),
					ACTIVITY_CLOSE_TIME);
		}
		currentMessage = message;
		// All content views are hidden first so that only the ones the switch below turns on
		// remain.
		textMessage.setVisibility(View.GONE);
		fileMessageLayout.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		messageLocation.setVisibility(View.GONE);
		stickerHolder.setVisibility(View.GONE);
		voiceLayout.setVisibility(View.GONE);
		incudedViewForFileMessage.setVisibility(View.GONE);

		switch (message.getMessageType()) {
			case video:
			case thumb_video:
				fileMessageLayout.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				Bitmap thumb = fileThumb();
				if (thumb != null) {
					fileMessage.setImageBitmap(ZangiFileUtils.getRoundedCornerBitmap(thumb));
				}
				break;
			case image:
			case thumb_image:
				fileMessageLayout.setVisibility(View.VISIBLE);
				Bitmap tnumb = fileThumb();
				if (tnumb != null) {
					fileMessage.setImageBitmap(ZangiFileUtils.getRoundedCornerBitmap(tnumb));
				}
				break;
			case text: {
				textMessage.setVisibility(View.VISIBLE);
				String msg = message.getMsg();

				String body = SmileGetterItem.Companion.parseEmojis(msg);
				textMessage.setText(body == null ? ZangiStringUtils.emptyValue()
						: Html.fromHtml(body, new SmileGetterItem(MainApplication.Companion.getMainContext().getResources(), false), null));
				break;
			}
			case location:
				messageLocation.setVisibility(View.VISIBLE);
				mFileImageLoader.loadImage(PathManager.INSTANCE.getTEMP_DIR() + message.getMsgId()
						+ ".png", messageLocation, R.drawable.map);
				break;
			case change_avatar:
			case changename:
				textMessage.setVisibility(View.VISIBLE);
				SearchUtils.setInfoText(getContext(), textMessage, message);
				break;
			case file:
				fileMessageLayout.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.GONE);
				incudedViewForFileMessage.setVisibility(View.VISIBLE);

				updateFileMessage(message);
				break;
			// For join and kick the conversation's group is asked whether the current user is a
			// member; if not, the input and emoji grid are hidden. The case then falls through to
			// leave to show the info text.
			case join:
			case kick:
				int index = 0;
				index = getStorageService().getConversationItemByChat(
						message.getChat()).getZangiGroup()
						.containsMember(getUsername()) ? 0 : -1;
				if (index == -1) {
					quickChatSmileGrid.setVisibility(View.GONE);
					editText.setVisibility(View.GONE);
				}
			case leave:
				textMessage.setVisibility(View.VISIBLE);
				SearchUtils.setInfoText(getContext(), textMessage, message);
				break;
			// The sticker pack id is parsed from the bucket name in the sticker info, and any
			// parse failure leaves it at 0. Ids of 2000 and up use the market loader and ids from
			// 1000 to 1999 the bundled loader with its height. Id 0 shows a sticker only when its
			// name is in the sticker-change map: "2005" goes to the market, "1500" is local, and 1
			// to 999 show nothing.
			case sticker: {
				stickerHolder.setVisibility(View.VISIBLE);
				int packId = 0;

				try {
					String packIdStr = getStickerService()
							.getStickerDataFromInfo(message.getMsgInfo()).getBuckName();
					packId = Integer.valueOf(packIdStr);
				} catch (Exception e) {
				}

				if (packId >= 2000) {
					stickerMarketLoader.loadImage(message, stickerHolder,
							R.drawable.sticker_loading);
				} else if (packId >= 1000) {
					stickerHolder.getLayoutParams().height = stickerLoader
							.getStickerHeight(message.getMsgInfo());
					stickerLoader.loadImage(message.getMsgInfo(),
							stickerHolder, 0);
				} else if (packId == 0) {
					String stickerName = message.getMsgInfo();
					if (stickerLoader.getStickerChanges().containsKey(stickerName)) {
						stickerName = stickerLoader.getStickerChanges().get(stickerName);
						stickerHolder.getLayoutParams().height = stickerLoader
								.getStickerHeight(stickerName);
						stickerLoader.loadImage(stickerName, stickerHolder, 0);
					}
				}
				break;
			}
			// When no display text can be built, the sender id is shown, or an empty string when
			// that is missing; the text is also written back into the message object.
			case group_create:
			case group_delete: {
				String text = SearchUtils.getDisplayMessage(getContext(), message);
				if (text == null || text.isEmpty()) {
					if (message.getFrom() != null && !message.getFrom().isEmpty()) {
						text = message.getFrom();
					} else {
						text = "";
					}
				}
				message.setMsg(text);
				textMessage.setVisibility(View.VISIBLE);
				textMessage.setText(text);
			}
			break;
			// The play icon mirrors the current play state. The button is enabled only while the
			// recorder is READY, and a failed transfer turns it into an enabled resend button. A
			// message whose transfer is done but whose status is still pending keeps the button
			// disabled.
			case voice: {
				fileMessageLayout.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.VISIBLE);
				if (getRecordService().getMediaPlayState().equals(
						MediaRecordAndPlay.MediaState.IN_PLAY)) {
					voice_play_button.setImageResource(R.drawable.voice_pause);
				} else {
					voice_play_button.setImageResource(R.drawable.voice_play);
				}
				setVoiceButtonState(voice_play_button, getRecordService()
						.getMediaRecordState().equals(MediaRecordAndPlay.MediaState.READY));
				if (currentMessage.isMessageTransferStatusFaild()) {
					setVoiceButtonState(voice_play_button, true);
					voice_play_button.setImageResource(R.drawable.vois_msg_resend);
				} else if (currentMessage.getTransferStatus() == MessageTransferStatus.transferDone
						&& currentMessage.getStatus() == MessageStatus.pending) {
					setVoiceButtonState(voice_play_button, false);
				} else {
					setVoiceButtonState(voice_play_button, getRecordService().getMediaRecordState()
							.equals(MediaRecordAndPlay.MediaState.READY));
				}
				UIUtils.setHumanReadableDuration(currentMessage.getMsg(),
						incoming_voice_duration);
				// The time label is set only when the message has a non-zero timestamp.
				if (currentMessage != null && currentMessage.getTime() != 0) {
					message_incoming_date.setText(DateTimeUtils
							.getTimeForConversation(currentMessage.getTime(),
									MainApplication.Companion.getMainContext()));
				}

				voice_play_button.setOnClickListener(playButtonClickListener);
				voiceLayout.setOnClickListener(fileOnClickListener);

				if (currentMessage != null) {
					initAudioWaveView(currentMessage, progressSeekBar,
							voice_play_button);
				}
				break;
			}
			default:
				String msg = message.getMsg();
				if (msg != null) {
					textMessage.setVisibility(View.VISIBLE);
					textMessage.setText(msg);
				}
				break;
		}
		// Sender lookup for the one-to-one header: the number with a plus from the JID, then the
		// first contact on that number if any.
		String number = ZangiEngineUtils.getNumberFromJidWithPlus(message.getFrom());
		ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(
				number, null);
		Contact c = null;
		if (contactNumber != null) {
			c = contactNumber.getFirstContact();
		}
		
		// Arrows follow the index: prev shows when an earlier entry exists, next when a later one
		// exists. INVISIBLE rather than GONE keeps their space in the layout.
		if (currentMsgIndex > 0) {
			prevBotton.setVisibility(View.VISIBLE);
		} else {
			prevBotton.setVisibility(View.INVISIBLE);
		}

		if (currentMsgIndex < quickMessages.size() - 1) {
			nextBotton.setVisibility(View.VISIBLE);
		} else {
			nextBotton.setVisibility(View.INVISIBLE);
		}
		
		if (currentConversation == null) {
			return;
		}

		String avatar = null;
		// Group header: group name and avatar from the group's uid, the sender's contact name
		// beneath, and the call button hidden.
		if (currentConversation.isGroup()) {
			groupLayout.setVisibility(View.VISIBLE);
			contactName.setVisibility(View.GONE);

			String name = currentConversation
					.getZangiGroup().getFiledName();
			avatar = currentConversation
					.getZangiGroup().getFiledUid();

			groupChatAvatarLoader.loadImage(avatar, contactAvatar, R.drawable.group_chat_default_avatar);


			callButton.setVisibility(View.INVISIBLE);
			groupName.setText(name);
			String contName = SearchUtils.getContactNameAsync(message.getFrom(), message.getEmail());
			groupContactName.setText(contName);

		} else {
			String name;
			// Without a matching contact the name comes from the stored user profile for the
			// sender's E.164 number.
			if (c == null) {
				String e164 = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
				name = ZangiProfileServiceImpl.setNameByProfile(Engine.getInstance()
						.getZangiProfileService().getUserProfile(e164), e164);
			} else {
				name = c.getName();
			}

			avatar = number;
			avatarInitialLoader.loadImage(avatar, contactAvatar, R.drawable.ic_default_contact_avatar);
			groupLayout.setVisibility(View.GONE);
			contactName.setVisibility(View.VISIBLE);
			contactName.setText(name);
		}

		// Upload tracking applies only to file messages that have a positive transfer id and are
		// still sending; otherwise any stored callback for the id is dropped. Every callback moves
		// its work to the UI thread through the screen service.
		if (message.isFileMessage()) {
			if (message.getFileTransferId() > 0
					&& message.isInSendingProcess()) {
				setAwsEventCallback(message.getMsgId(),
						new AwsEventCallback() {

							@Override
							public void onComplete(int msgId, String path) {
								if (getScreenService() != null) {
									getScreenService()
											.runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															finishMediaProgress(message);
															// On completion, if the shown message is the
															// finished transfer, the matching entry in
															// quickMessages is marked delivered and rendered
															// again; with several matches the last one wins.
															if (currentMessage
																	.getFileTransferId() == msgId) {
																ZangiMessage temp = null;
																for (int i = 0; i < quickMessages
																		.size(); i++) {
																	if (quickMessages
																			.get(i)
																			.getFileTransferId() == msgId) {
																		temp = quickMessages
																				.get(i);
																		temp.setStatus(MessageStatus.delivery);
																	}
																}
																if (temp != null) {
																	setMessage(temp);
																}
															}
														}
													});
								}
							}

							@Override
							public void onFailed(int msgId) {
								if (getScreenService() != null) {
									getScreenService()
											.runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															failedMedia();
														}
													});
								}
							}

							@Override
							public void onProgress(int msgId,
									long progress) {
								if (getScreenService() != null) {
									getScreenService()
											.runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															setMediaProgress(message, progress);
														}
													});
								}
							}

							@Override
							public void onLowMemory(int arg0) {
							}

							@Override
							public void onError(int arg0, Object arg1) {
							}

							@Override
							public void onCreateId(int id) {}

							@Override
							public void onFetchFailed() {}
						});
				ZangiEngine.getInstance().getMessagingService().registerAwsCallback(message,
						getAwsEventCallback(message.getMsgId()));
			} else {
				removeAwsEventCallback(message.getMsgId());
			}
		}
		mainView.invalidate();
	}

	/**
	 * Fills the file bubble by the file's extension type. It returns at once when the fragment is
	 * not attached, because the views and activity it uses may be gone.
	 */
	private void updateFileMessage(final ZangiMessage message) {
		if (!isAdded())
			return;
		FileExtensionType type = ZangiFileUtils.getFileExtensionType(message
				.getZangiFileInfo().getFileType());
		switch (type) {
			case AUDIO:
				// The seek bar is reset only when the recorder reports a position for this message
				// id, that is, when setCurrPos does not return -1.
				if (getRecordService().setCurrPos(message.getMsgId()) != -1) {
					playerSeekBar.setProgress(0);
				}
				if (message.getZangiFileInfo() != null) {
					this.outgoingFileMessage.setText(message
							.getZangiFileInfo().getFileName());
				}
				this.fileExtension.setVisibility(View.GONE);
				this.playerSeekBar.setVisibility(View.GONE);
				this.playMediaButton.setVisibility(View.VISIBLE);
				break;
			// For unsupported or unknown types the message text is shown as the label and the
			// extension badge is shown in place of a play button.
			case UNSUPPORTED_DOCUMENT:
			case UNKNOWN:
				if (message.getMsg() != null) {
					this.outgoingFileMessage.setText(message.getMsg());
				}
				this.fileExtension.setVisibility(View.VISIBLE);
				this.playerSeekBar.setVisibility(View.GONE);
				this.playMediaButton.setVisibility(View.GONE);
				break;
			default:
				if (message.getZangiFileInfo() != null) {
					this.outgoingFileMessage.setText(message
							.getZangiFileInfo().getFileName());
				}
				this.fileExtension.setVisibility(View.GONE);
				this.playerSeekBar.setVisibility(View.GONE);
				this.playMediaButton.setVisibility(View.GONE);
		}
		this.outgoingMediaFileMessage.setText(ZangiFileUtils
				.humanReadableByteCount(message.getFileSize(), false));
		// Tapping the status icon opens the file from the incoming directory by its name and type.
		this.fileStatusImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZangiFileUtils.openDocument(
						PathManager.INSTANCE.getINCOMING_DIR()
								+ message.getZangiFileInfo().getFileName(),
						message.getZangiFileInfo().getFileType(),
						getActivity());
			}
		});
		this.bubbleContainer.setOnClickListener(fileOnClickListener);
		// A failed transfer disables both play and status icons. Otherwise play is enabled only
		// while the recorder is READY, and it shows pause only when this message is the one now
		// playing.
		if (message.isMessageTransferStatusFaild()) {
			setVoiceButtonState(playMediaButton, false);
			setVoiceButtonState(fileStatusImage, false);
		} else {
			setVoiceButtonState(fileStatusImage, true);
			this.reloadImageIncoming.setVisibility(View.GONE);
			setVoiceButtonState(playMediaButton, getRecordService()
					.getMediaRecordState().equals(MediaRecordAndPlay.MediaState.READY));
			if (getRecordService().getCurrentVoiceId().equals(message.getMsgId())
					&& getRecordService().getMediaPlayState().equals(
					MediaRecordAndPlay.MediaState.IN_PLAY)) {
				this.playMediaButton.setImageResource(R.drawable.music_pause);
			} else {
				this.playMediaButton.setImageResource(R.drawable.music_play);
			}
		}
		if (this.playMediaButton != null) {
			this.playMediaButton.setOnClickListener(view -> {
				try {
					// The audio path is the incoming directory plus file name, a dot and the file
					// type. After playMedia, the pause state picks whether the file name or the
					// seek bar is shown.
					String fPath = PathManager.INSTANCE.getINCOMING_DIR()
							+ message.getZangiFileInfo().getFileName()
							+ "." + message.getZangiFileInfo().getFileType();
					getRecordService().playMedia(fPath, message.getMsgId(), playerSeekBar);
					boolean isPlayPaused = getRecordService().isPlayPaused();
					if (!isPlayPaused) {
						playMediaButton.setImageResource(R.drawable.music_pause);
						outgoingFileMessage.setVisibility(View.GONE);
						playerSeekBar.setVisibility(View.VISIBLE);
					} else {
						playMediaButton.setImageResource(R.drawable.music_play);
						outgoingFileMessage.setVisibility(View.VISIBLE);
						playerSeekBar.setVisibility(View.GONE);
					}
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			});
		}
		// The bubble is moved to the failed state and the transfer status is stored only when the
		// upload was actually cancelled.
		this.cancelMediaButton.setOnClickListener(view -> {
			boolean isCanceled = Engine.getInstance().getMessagingService().cancelUploadProcess(currentMessage);
			if (isCanceled) {
				currentMessage.setTransferStatus(MessageTransferStatus.transferFailed);
				Engine.getInstance().getStorageService().updateMessageTransferStatus(currentMessage);
				failedMedia();
			}
		});

		this.playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeking happens once, when the user lets go of the bar, using the bar's final
				// progress.
				getRecordService().seekToPos(message.getFilePath(),
						message.getMsgId(), seekBar, seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
			}
		});


		UIUtils.setFileBackgroundByType(MainApplication.Companion.getMainContext(), fileStatusImage, type);

	}

	/**
	 * Restarts the recording clock: a two-hour countdown (7,200,000 ms) that ticks every 50 ms.
	 * Elapsed time is the total minus the remaining time, so 7,195,000 ms remaining shows 5 s.
	 * Each tick posts to the UI thread a visualizer update with the recorder's max amplitude and a
	 * new label.
	 */
	private synchronized void startRecordTimer() {
		stopRecordTimer();

		visualizerView.recreate();
		visualizerViewBackground.setVisibility(View.VISIBLE);

		recordTimer = new CountDownTimer(1000 * 60 * 60 * 2, 50L) {
			public void onTick(long t) {
				long unfinished = (1000 * 60 * 60 * 2) - t;
				final String content = DateTimeUtils.millisToShortDHMS(unfinished);
				recordTimerText.post(new Runnable() {
					@Override
					public void run() {
						if (getRecordService().getMediaRecorder() != null) {
							int currentMaxAmp = getRecordService().getMediaRecorder().getMaxAmplitude();
							visualizerView.update(currentMaxAmp);
							recordTimerText.setText(content);
						}
					}
				});
			}

			public void onFinish() {
			}
		}.start();

		// Blinking is started through the main-looper handler because this method can be called
		// from an animator callback or another thread.
		currentHandler.post(new Runnable() {
			@Override
			public void run() {
				startRecordBlinking();
			}
		});
	}

	/**
	 * Fades the mic icon from 1 to 0 over 500 ms, reversing without end; any earlier blink is
	 * cancelled first so two animators never run at once.
	 */
	private void startRecordBlinking() {
		if (recordMicIcon == null)
			return;
		if (recordIconBlinkAnim != null)
			stopRecordBlinking();
		recordIconBlinkAnim = UIUtils.fadeAnimation(recordMicIcon,
				1.0f, 0.0f, 500);
		recordIconBlinkAnim.setRepeatMode(ValueAnimator.REVERSE);
		recordIconBlinkAnim.setRepeatCount(ValueAnimator.INFINITE);
		recordIconBlinkAnim.start();
	}

	/**
	 * Hides the visualizer and cancels the countdown; resetting the label to zero and stopping the
	 * blink are posted to the label's thread.
	 */
	private synchronized void stopRecordTimer() {
		visualizerViewBackground.setVisibility(View.GONE);
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
		if (recordTimerText != null) {
			recordTimerText.post(new Runnable() {
				@Override
				public void run() {
					final String content = DateTimeUtils.millisToShortDHMS(0);
					recordTimerText.setText(content);
					stopRecordBlinking();
				}
			});
		}
	}

	private void stopRecordBlinking() {
		if (recordIconBlinkAnim == null)
			return;
		recordIconBlinkAnim.cancel();
		recordIconBlinkAnim = null;
	}

	private void stopSuicideTimer() {
		if (suicideTimer != null) {
			suicideTimer.cancel();
			suicideTimer = null;
		}
	}

	/**
	 * Plays the shown voice message from the incoming directory as <msgId>.m4a; the record
	 * service's timer drives the duration label while it plays.
	 */
	private View.OnClickListener playButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopSuicideTimer();
			setMessageReaded();
			File file = new File(PathManager.INSTANCE.getINCOMING_DIR() + currentMessage.getMsgId() + ".m4a");
			getRecordService().setNewTimer(incoming_voice_duration, false);
			try {
				getRecordService().playMedia(file.getAbsolutePath(),
						currentMessage.getMsgId(), progressSeekBar);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	};

	/**
	 * Hold-to-record handling that always returns true, so the button keeps receiving MOVE and UP
	 * events after DOWN.
	 */
	private View.OnTouchListener recordeOntouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (ZangiFileUtils.isMemoryFull()) {
						memoryIsFull();
						return true;
					}
					isdown = true;
					// A DOWN that arrives while already recording does not start a second
					// recording.
					if (!getRecordService().getMediaRecordState().equals(MediaRecordAndPlay.MediaState.RECORDING)) {
						startRecord(view);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!isdown) {
						break;
					}
					isdown = false;
					if (recCanMove) {
						recordViewsStopAnims(view);
					} else {
						showRecordView(false);
					}
					// On release the recording stops and its length is rounded. It is sent and the
					// popup closed only when it lasts at least 1 s, was not slid away, and the
					// file exists. Shorter or slid-away recordings are deleted.
					getRecordService().stopRecording(null);
					int duration = ProjectUtils.roundDuration(getRecordService().getRecordDuration(getRecordService().getOutPutFileName()));
					if (duration >= 1 && !animationCancelled) {
						String filePath = getRecordService().getOutPutFileName();
						if (isFileExist(filePath)) {
							sendAudioMessage(filePath, duration, System.currentTimeMillis() + "");
							finishActivity();
						}
					} else {
						deleteRecord();
					}
					recordStartTime = 0;
					stopRecordTimer();
					break;
				case MotionEvent.ACTION_MOVE:
					recordViewsMovement(view, ev);
					break;
				default:
					break;
			}
			return true;
		}
	};

	private boolean isFileExist(String fileStrPath) {
		return (new File(fileStrPath)).exists();
	}

	/**
	 * Sends 50 amplitude samples as JSON together with the duration and path. The message id is
	 * "msgId" followed by the identifier, which the caller passes as the current milliseconds, and
	 * the target is the current message's chat JID.
	 */
	private void sendAudioMessage(String path, int duration, String identifier) {
		String amplituteString = P2PUtils.toJson(getRecordService().getWaveList(50));
		VoiceTransferModelParametrs transferParams = new VoiceTransferModelParametrs();
		transferParams.setAmplitudes(amplituteString);
		transferParams.setMsgId("msgId" + identifier + "");
		transferParams.setDuration(String.valueOf(duration));
		transferParams.setPath(path);
		VoiceTransferModel transferModel = new VoiceTransferModel();
		transferModel.setVoiceParametrs(transferParams);
		transferModel.setConversationId(currentMessage.getChat());
		transferModel.createMessageToDBAndSendFile();
	}

	private ImageView recordMicIcon;
	private boolean recCanMove;
	private float recBtnStartPos;
	private float cancelRange;
	private boolean recMoved;
	private boolean animationCancelled = false;
	/**
	 * Calls the sender on the number from the JID with a leading plus. A failed call also stops
	 * the close timer, and the popup closes in either case.
	 */
	private View.OnClickListener callButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setMessageReaded();
			String num = ZangiEngineUtils.getNumberFromJid(currentMessage.getFrom());
			String number = "+" + num;
			boolean res = CallHelper.makeCall(getActivity(), number,
					currentMessage.getEmail());
			if (!res) {
				// call is unsuccessful
				stopSuicideTimer();
			}
			finishActivity();
		}
	};
	private float recBtnMedian;

	/**
	 * Asks for the permission behind request code 1001. If it is already granted, recording starts
	 * at once; otherwise the callback starts it when the user grants it.
	 */
	private void startRecord(View vw) {
		Boolean result = ZangiPermissionUtils.hasPermission(getActivity(), 1001,
				true, (list, granted) -> {
					if (granted) {
						beginRecording(vw);
					}
				});
		if (result) {
			beginRecording(vw);
		}
	}

	/**
	 * Animations come first because the mic enlarge animation starts the record clock; then the
	 * close timer is stopped, the message is marked read and the recorder starts.
	 */
	private void beginRecording(View vw) {
		recordViewsStartAnims(vw);
		stopSuicideTimer();
		setMessageReaded();
		getRecordService().startRecord();
	}

	private void deleteRecord() {
		if (getRecordService().getOutPutFileName() != null) {
			getRecordService().deleteRecord(getRecordService().getOutPutFileName());
		}
	}

	/**
	 * Can be called from timer threads: the finish is posted to the UI thread, and the activity is
	 * checked again there because the fragment may be detached before the runnable runs.
	 */
	private void finishActivity() {
		Log.i(TAG, "finishActivity");
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.finish();
			}
		});
	}

	/**
	 * Fades from the view's current alpha to fully opaque over 200 ms; a null view is ignored.
	 */
	private void fadeInView(View view) {
		if (view == null) {
			return;
		}
		UIUtils.fadeAnimation(view, view.getAlpha(), 1.0f, 200).start();
	}

	private void fadeOutView(View view) {
		if (view == null) {
			return;
		}
		UIUtils.fadeAnimation(view, view.getAlpha(), 0.0f, 200).start();
	}

	/**
	 * When showing, the record panel's alpha is set to 0 before it becomes visible so that the
	 * fade-in starts transparent. When hiding, the panel is set GONE at once, so its fade-out is
	 * not seen.
	 */
	private void showRecordView(boolean isVisible) {
		if (isVisible) {
			recordBottomView.setAlpha(0.0f);
			recordBottomView.setVisibility(View.VISIBLE);
			fadeOutView(bottomMenuView);
			fadeOutView(messageInput);
			fadeInView(recordBottomView);
		} else {
			recordBottomView.setVisibility(View.GONE);
			messageInput.setVisibility(View.VISIBLE);
			fadeOutView(recordBottomView);
			fadeInView(messageInput);
			fadeInView(bottomMenuView);
		}
	}

	/**
	 * Clipping is turned off on the parent so the enlarged button can draw outside it. The
	 * animation's start swaps the text input for the record panel and starts the clock, and a
	 * cancel reverses both.
	 */
	private void scaleMicButton(final View view) {
		ViewGroup vg = (ViewGroup) view.getParent();
		vg.setClipChildren(false);

		ObjectAnimator scaleAnimation;

		previousScalePosition = view.getScaleX();
		scaleAnimation = UIUtils.scaleAnimation(view, view.getScaleX(), 1.2f, 100);

		scaleAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
				messageInput.setVisibility(View.VISIBLE);
				recordBottomView.setVisibility(View.GONE);
				stopRecordTimer();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				messageInput.setVisibility(View.GONE);
				recordBottomView.setVisibility(View.VISIBLE);
				startRecordTimer();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}
		});
		scaleAnimation.start();
	}

	/**
	 * Touching the input counts as interaction: it stops the close timer, marks the message read
	 * and closes an open voice panel.
	 */
	private View.OnClickListener textInputClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopSuicideTimer();
			setMessageReaded();
			if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
				voiceRecordLayout.setVisibility(View.GONE);
				sendVoiceButton.setImageResource(R.drawable.mic_icon);
			}
		}
	};

	private View.OnLongClickListener textInputLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			stopSuicideTimer();
			setMessageReaded();
			if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
				voiceRecordLayout.setVisibility(View.GONE);
				sendVoiceButton.setImageResource(R.drawable.mic_icon);
			}
			// Returning false lets the default long-press handling, such as text selection, still
			// run.
			return false;
		}
	};

	/**
	 * Inserts the tapped emoji as its description text carrying an image span scaled to two thirds
	 * with integer maths: a 48 px drawable becomes 48/3*2 = 32 px.
	 */
	private AdapterView.OnItemClickListener smileGridItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parentView, View itemView,
								int position, long id) {
			stopSuicideTimer();
			setMessageReaded();
			EditText currentFocusInputText = messageInput;

			ChatItem item = (ChatItem) smileImageAdapter.getItem(position);

			CharSequence cs = item.getDescription();
			SpannableString ss = new SpannableString(cs);

			Drawable d = getResources().getDrawable(item.getResource());
			d.setBounds(0, 0, d.getIntrinsicWidth() / 3 * 2,
					d.getIntrinsicHeight() / 3 * 2);
			ss.setSpan(
					new CenteredImageSpan(d, item
							.getDescription()), 0, item
							.getDescription().length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			int selectionStart = currentFocusInputText.getSelectionStart();
			int selectionEnd = currentFocusInputText.getSelectionEnd();

			// A negative selection start means there is no cursor, so the emoji is appended;
			// otherwise it replaces the selected range, taken in either direction.
			if (selectionStart < 0) {
				currentFocusInputText.append(ss);
			} else {
				currentFocusInputText.getText().replace(
						Math.min(selectionStart, selectionEnd),
						Math.max(selectionStart, selectionEnd), ss, 0,
						ss.length());
			}

		}
	};

	/**
	 * Starts the main activity with a new-task flag, as it is launched from the application
	 * context, passing action code 4 and the notification. Clearing the flag keeps onDetach from
	 * reporting background mode as this popup goes away.
	 */
	private void openConversationClickListener(
			final MsgNotification msgNotification) {
		sendBackgrounStateOnFinish = false;
		Intent mainActivity = new Intent(MainApplication.Companion.getMainContext(),
				NavigationManagerActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.putExtra(Constants.ZANGI_ACTION, 4);
		mainActivity.putExtra(Constants.NOTIFY_UNREAD_MSG, msgNotification);
		MainApplication.Companion.getMainContext().startActivity(mainActivity);
	}

	/**
	 * Stops both timers, reports background mode only if setMessageReaded set the flag and no
	 * conversation was opened, and clears the cached quick-chat images that fileThumb reads.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		stopSuicideTimer();

		if (typingTimer != null) {
			typingTimer.cancel();
			typingTimer = null;
		}

		if (currentConversation != null) {
			currentConversation.isGroup();
		}

		if (sendBackgrounStateOnFinish)
			getSignalingService().sendBkgModeToServer(true);

		ZangiEngine.getInstance().getMessagingService().removeMessageImagesByteList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Lowers the conversation's unread count only for an unread message and never below zero.
	 * Every call then hides the chat's notification, sends a seen receipt, reports foreground
	 * mode, saves the message and recalculates badges. It needs currentMessage and
	 * currentConversation to be non-null.
	 */
	private void setMessageReaded() {
		if (this.currentMessage.isUnread()) {
			this.currentMessage.setUnread(false);
			if (this.currentConversation.getUnreadMsgCount() > 0) {
				this.currentConversation
						.setUnreadMsgCount(this.currentConversation
								.getUnreadMsgCount() - 1);
			}
			Engine.getInstance()
					.getStorageService()
					.updateConversationUnreadMesssageCount(
							this.currentConversation);
		}
		Log.i(TAG, "!!!!!stopSuicideTimer()" + currentMessage.getChat());
		getEngine().hideMSGNotification(currentMessage.getChat());
		MessagingService.INSTANCE.sendSeen(currentMessage.getMsgId());
		getSignalingService().sendBkgModeToServer(false);
		sendBackgrounStateOnFinish = true;
		Engine.getInstance().getStorageService().updateMessage(this.currentMessage);
		BadgeManager.INSTANCE.calculateMessageBadges();
		BadgeManager.INSTANCE.notifyBadgeChanges(currentConversation.getConversationJid());
	}
	/**
	 * Disabled controls are shown at half opacity as well as made unclickable.
	 */
	private void setVoiceButtonState(final View btn, boolean isActive) {
		if (isActive) {
			btn.setAlpha(1.0f);
			btn.setEnabled(true);
		} else {
			btn.setAlpha(0.5f);
			btn.setEnabled(false);
		}
	}

	/**
	 * Returns without changes when the message lacks its info or byte data. Otherwise the wave
	 * view gets the amplitudes and 2 dp bars, seeking happens when the user releases the wave, and
	 * the progress resets to 0 only when the recorder knows this message id.
	 */
	private void initAudioWaveView(final ZangiMessage msg,
								   final AudioWaveView audioWaveView, final ImageView play) {
		if (msg.getZangiMessageInfo() == null) {
			return;
		}
		if (msg.getByteData() == null) {
			return;
		}
		if (msg != null) {
			if (msg.getByteData() != null) {
				audioWaveView.setRawData(msg.getAmplitudes());
			}
			audioWaveView.setMinWaveheight(ProjectUtils.dpToPx(2f));
			audioWaveView.setChunkWidth(ProjectUtils.dpToPx(2));
			audioWaveView.setOnProgressListener(new OnProgressListener() {

				@Override
				public void onStartTracking(float currentItemPercent) {
					play.setImageResource(R.drawable.voice_play);
				}

				@Override
				public void onStopTracking(float currentItemPercent) {
					getRecordService()
							.seekToPos(msg.getFilePath(), msg.getMsgId(),
									audioWaveView,
									(int) audioWaveView.getProgress());
				}

				@Override
				public void onProgressChanged(float currentItemPercent,
											  boolean fromUser) {
				}
			});
			int res = getRecordService().setCurrPos(msg.getMsgId());

			if (res != -1) {
				audioWaveView.setProgress(0);
			}
		}
	}
}
