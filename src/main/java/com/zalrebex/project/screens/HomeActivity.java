/*
 * Hosts the main four-tab screen (messages, recent calls, contacts, settings) in a ViewPager
 * linked to a TabLayout. It routes incoming intents from notifications, contact-app actions and
 * navigation extras to chats, calls or fragments. The current tab is shared in three places, which
 * onCreate, onResume, the tab listener and onPause all read or write: the screen service's
 * argument bundle under CURRENT_TAB_POSITION, the static currentTabId, and the persisted
 * "currentTabId" setting. onResume registers broadcast and NotificationCenter observers that
 * onPause removes, and onStart and onStop create and dispose the in-app billing helper. A
 * return-to-call bar with a per-second timer appears while an AV session is active.
 */
package com.zalrebex.project.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.AbstractZangiActivity;
import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.HomeActivityPagerAdapter;
import com.zalrebex.project.billing.utils.IabHelper;
import com.zalrebex.project.billing.utils.IabResult;
import com.zalrebex.project.billing.utils.Inventory;
import com.zalrebex.project.billing.utils.Purchase;
import com.zalrebex.project.billing.utils.SkuDetails;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.endtoend.services.CryptManager;
import com.zalrebex.project.core.events.RegistrationEventArgs;
import com.zalrebex.project.core.events.ZangiUIEventArgs;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.SignallingSession;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiTimer;
import com.zalrebex.project.enums.ActivityAction;
import com.zalrebex.project.enums.ActivityNavigation;
import com.zalrebex.project.extended.BadgeView;
import com.zalrebex.project.extended.ScrollingFABBehavior;
import com.zalrebex.project.interfaces.SetVisibilityListener;
import com.zalrebex.project.items.BlockListItem;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.managers.LoginManager;
import com.zalrebex.project.screens.contacts.ContactInfoFragmentView;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.phone.ScreenDialerActivity;
import com.zalrebex.project.screens.recent.ScreenTabRecent;
import com.zalrebex.project.screens.settings.more.settings.ChooseLanguageFragment;
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.project.screens.settings.more.settings.ServicesFragment;
import com.zalrebex.project.screens.settings.more.settings.VirtualNetworkFragment;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ScreenTabSMS;
import com.zalrebex.project.screens.sms.ScreenTabSMSDelegate;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.DateTimeUtils;
import com.zalrebex.project.utils.FastDataTimeUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.ProtectedAppHandler;
import com.zalrebex.project.utils.ProtectedAppHandlerKt;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * The overridden setVisibilityMenu, setVisibilityToolbar and onItemLongClicked let the messages
 * fragment, which gets this activity as its delegate, swap the normal toolbar for the extended
 * selection bar and back.
 */
public class HomeActivity extends AppModeNotifierActivity implements
		SetVisibilityListener, ScreenTabSMSDelegate {


	private final static String TAG = HomeActivity.class.getCanonicalName();

	/**
	 * Added to the active AVSession in onResume and dropped in onPause through deleteObservers. A
	 * TERMINATED state hides the return-to-call bar, posted to the UI thread because
	 * hideReturnToCall changes views.
	 */
	private Observer avSessionObserver = (observable, o) -> {
		final AVSession session = (AVSession) o;
		final SignallingSession.ConnectionState cs = session
				.getConnectionState();

		if (cs == SignallingSession.ConnectionState.TERMINATED) {
			runOnUiThread(() -> hideReturnToCall());
		}

	};
	private BroadcastReceiver loginSuccess;
	private BroadcastReceiver mMissedCallReceiver;
	/**
	 * Weak reference to the live instance, so static getInstance() callers such as the FAB
	 * listeners can reach it without holding a finished activity. It is set near the end of
	 * onCreate and cleared in onDestroy.
	 */
	private static WeakReference<HomeActivity> thisWeak = new WeakReference<>(
			null);
	/**
	 * Public and static so other classes can reach the tab bar; it is reassigned each time
	 * setupTabsWithBadge runs.
	 */
	public static TabLayout tabLayout;
	/**
	 * Call start time in SystemClock.elapsedRealtime milliseconds, loaded from the TIMER_VALUE
	 * setting in onResume. A value of -1 means no timed call, and the timer task then shows the
	 * 00:00 text.
	 */
	public static long startedTime = -1;

	/**
	 * Static, so it keeps the last tab chosen through the tab listener even across activity
	 * instances. onStop saves it when contacts are not sent to the server, and it decides FAB and
	 * update-button visibility.
	 */
	public static int currentTabId = 0;
	private FloatingActionButton mFABButton;
	private FloatingActionButton mFABButtonGroupCall;

	private ViewPager viewPager;
	private HomeActivityPagerAdapter mTabsAdapter;
	private BadgeView recentBadge;
	private BadgeView settingsBadge;
	private BadgeView smsBadge;
	private ActionBar actionBar;
	private Toolbar toolbar;
	private String title;
	private AppBarLayout appbarLayout;
	private CoordinatorLayout rootLayout;

	private TextView returnToCallTimerTextView;
	private View returnToCallContainer;
	private View returnToCall;
	private View enabletNotification;

	private Bundle bundle;
	private AVSession avSession;
	private RelativeLayout extendBarContainer;
	private AppBarLayout.Behavior behavior;

	private BroadcastReceiver mTimeAndTimeZoneChangedReceiver;

	private Button updateButton = null;
	private boolean isUpdateNeeded = false;
	private Handler handler = new Handler();
	private boolean showFloatingBtn = true;
	/**
	 * Set by loadTabPosition, so onResume restores the persisted tab once per instance rather than
	 * on every resume.
	 */
	private boolean isLoaded = false;

	private IabHelper iabHelper;
	/**
	 * Becomes true only in the successful billing setup callback; queryIab and destroyIab check it
	 * before using the helper.
	 */
	private Boolean iabStarted = false;
	/**
	 * Product ids requested from billing, refilled by initIab. skudLst gathers the details
	 * returned for them so that validatePurchase can look up price and currency by SKU.
	 */
	List skus = new ArrayList();
	List<SkuDetails> skudLst = new ArrayList<SkuDetails>();

	/**
	 * Latest connection flag written by connectionStatusChanged; the delayed recheck reads it to
	 * see whether the connection came back in the meantime.
	 */
	private Boolean isNetwork = true;

	private Runnable runnable = null;
	/**
	 * Drive the return-to-call timer: startTimer creates both and clearTimer cancels them.
	 */
	TimerTask mTimerTaskInCall;
	ZangiTimer mTimerInCall;

	/**
	 * Opens the system contact editor in insert mode; the finishActivityOnSaveCompleted extra asks
	 * the editor to close after saving so control returns here.
	 */
	private void createNewContact() {
		Intent intentInsertEdit = new Intent(Intent.ACTION_INSERT);
		intentInsertEdit.setType("vnd.android.cursor.dir/contact");
		intentInsertEdit.putExtra("finishActivityOnSaveCompleted", true);
		startActivity(intentInsertEdit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Creates fresh receiver objects. onResume calls it right before registerBroadcastRecvs, and
	 * onPause's unRegisterBroadcastRecvs removes those same instances.
	 */
	private void initBroadcastRecvs() {


		mMissedCallReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				setMissedBadge();
			}
		};

		loginSuccess = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on a manual login or while IS_FROM_FIRST_LOGIN is set. The flag is cleared
				// only when the screen arguments also carry fromLogin, the same test
				// actionRegisterEvent makes.
				if (!LoginManager.INSTANCE.getAutoLogin() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
					if (Engine.getInstance().getScreenService().getArguments().getBoolean("com.voltamovement.org.voltasecurecommunications.fromLogin", false)) {
						getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
					}
				}
			}
		};

	}

	/**
	 * True restores the stored tab title at once. False waits 7000 ms, then acts only if no later
	 * true call has reset isNetwork: a still-registered signalling service counts as connected,
	 * otherwise the waiting-network title appears. Example: the connection drops and returns 3 s
	 * later, isNetwork is true again, and the delayed block changes nothing.
	 */
	void connectionStatusChanged(Boolean status) {
		if (status) {
			isNetwork = true;
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		} else {
			isNetwork = false;
			// re-check the registration after a delay before showing the waiting title
			MainApplication.Companion.getMainHandler().postDelayed(() -> {
				if (!isNetwork) {
					if (actionBar != null) {
						if (ZangiEngine.getInstance().getSignallingService().isRegistered()) {
							isNetwork = true;
							actionBar.setTitle(title);
						} else {
							actionBar.setTitle(R.string.waiting_network);
						}
					}
				}
			
			}, 7000);

		}
	}



	/**
	 * Must follow a registerBroadcastRecvs call, because unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private void unRegisterBroadcastRecvs() {
		NotificationCenter.INSTANCE.removeObserver(this, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED);
		unregisterReceiver(mMissedCallReceiver);
		unregisterReceiver(loginSuccess);
	}

	/**
	 * Only a notification tab extra of exactly 0 is stored as the current tab. The -10 default
	 * marks the extra as absent, and other values are ignored.
	 */
	private void checkScreenWithIntent(Intent _intent) {
		if (_intent != null) {
			int tab = _intent.getIntExtra("com.voltamovement.org.voltasecurecommunications.TAB_POSITION_WITH_NOTIFICATION", -10);
			if (tab == 0) {
				Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", tab);
			}
		}
	}

	/**
	 * Checks ZANGI_ACTION first. Any set action other than show-SMS, show-missed-call or
	 * show-contact-share, while a calling screen exists, finishes this activity and returns to the
	 * call. Missed-call and contact-share actions pick tab 1 or 2. Otherwise an ACTION_VIEW intent
	 * from the contacts app starts an audio, video or out call by MIME type, or first requests
	 * contacts permissions.
	 */
	private void checkCalling(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		int action = intent.getIntExtra(Constants.ZANGI_ACTION, -1);

		if (CallingFragmentActivity.getInstance() != null && action != -1 && action != ActivityAction.ACTION_SHOW_SMS.ordinal()
				&& action != ActivityAction.ACTION_SHOW_MISSED_CALL.ordinal() && action != ActivityAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal()
		) {
			finish();
			getScreenService().showCallScreen();
		} else if (ActivityAction.ACTION_SHOW_MISSED_CALL.ordinal() == action) {
			String msg = "!!!!!Missed notification";
			Log.i(TAG, msg);
			Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 1);
			// Closes any open conversation so the recent tab is visible, then broadcasts the badge
			// action that mMissedCallReceiver turns into setMissedBadge.
			backConversationView();
			MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge"));

		} else if (ActivityAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal() == action) {
			Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 2);
		} else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			// Kept in the field so onRequestPermissionsResult can pass it to checkBundle after
			// request 145 is fully granted.
			bundle = intent.getExtras();
			if (bundle.getBoolean("contactsPermissinon", false)) {
				String callNumber = intent.getStringExtra("callNumber");
				String email = intent.getStringExtra("email");

				if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.volta.audio")) {
					// The call is placed on one of two paths: directly when the check returns
					// true, or from the callback when it reports verify as true.
					if (ZangiPermissionUtils.hasPermissionForRegistration(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, (permissions, verify) -> {
						if (verify) {
							audioVideoCall(callNumber, email, false);
						}
					})) {
						audioVideoCall(callNumber, email, false);
					}
				} else if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.volta.video")) {
					if (ZangiPermissionUtils.hasPermissionForRegistration(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO, (permissions, verify) -> {
						if (verify) {
							audioVideoCall(callNumber, email, true);
						}
					})) {
						audioVideoCall(callNumber, email, true);
					}
				} else if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.volta.out")) {

					if (ZangiPermissionUtils.hasPermissionForRegistration(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, (permissions, verify) -> {
						if (verify) {
							CallHelper.zangiOut(this, callNumber, "", new ConversationView.blockNumberCallback() {
								@Override
								public void callback(boolean isCallBlock) {

								}
							});
						}
					})) {
						CallHelper.zangiOut(this, callNumber, "", new ConversationView.blockNumberCallback() {
							@Override
							public void callback(boolean isCallBlock) {

							}
						});
					}
				}
			} else {
				// Request code 145 is matched in onRequestPermissionsResult, which re-runs the
				// saved extras through checkBundle rather than this method.
				ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 145);
			}
		}

	}

	/**
	 * A video call stops when CallHelper.callVideo(true) returns false; the result of
	 * callVideo(false) is not checked for audio. The number is normalised to E.164 without the
	 * plus sign using the stored zip code and looked up in the block list, and a blocked number
	 * places no call. After dialling, IDENTITI_CALL_NUMBER holds the number, or an empty string
	 * when an email identity was given.
	 */
	private void audioVideoCall(String callNumber, String email, boolean isVidepCall) {
		if (isVidepCall) {
			if (!CallHelper.callVideo(true)) {
				return;
			}
		} else {
			CallHelper.callVideo(false);
		}
		String e164 = ZangiEngineUtils.getE164WithoutPlus(callNumber, ZangiEngineUtils.getZipCode(), true);
		ZangiBlockNumber blockNumber = Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(e164);
		if (blockNumber == null) {
			CallHelper._makeCall(this, callNumber, email);
			if (!TextUtils.isEmpty(email)) {
				BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true);
			} else {
				BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", callNumber, true);
			}
		}
	}

	/**
	 * Handles a contact-app row the user tapped. The content URI is queried for its DATA3 text,
	 * the action label (message, free call, video call, call out) is stripped to leave the
	 * address, and intentType decides whether a chat or a call starts. A failed query is logged
	 * and leaves the text null, so chat, audio and video then show the no-contact alert.
	 */
	private void checkBundle(Bundle bundle) {
		Uri uri = null;
		Cursor c = null;
		// Missing keys default to empty strings, so a bundle without uriData or intentType does
		// nothing.
		String typeActivity = bundle.getString("intentType", "");
		String numbar = null;
		String zangiNumber = null;
		String email = "";

		String uriData = bundle.getString("uriData", "");

		if (!uriData.isEmpty()) {
			uri = Uri.parse(uriData);
			String uriString = null;
			// read the contact data row the intent points to
			try {
				c = getContentResolver().query(uri, null, null, null, null);
				// Only the first row of the cursor is read; the finally block closes the cursor on
				// every path.
				if (c != null && c.moveToFirst()) {
					uriString = c.getString(c.getColumnIndex("DATA3"));
				}
			} catch (Exception e) {
				Log.i(TAG, e.getMessage());
			} finally {
				if (c != null) {
					c.close();
				}
			}

			if (!typeActivity.isEmpty()) {

				if (typeActivity.equals("vnd.android.cursor.item/vnd.com.volta.chat")) {

					String chatEmail = null;
					numbar = getNumber(uriString, getString(R.string.message_from_message));
					// An address containing @ is an email identity: the stored contact number for
					// it becomes the chat id and the email is passed on separately. Any other text
					// is used as the number itself.
					if (numbar != null && numbar.contains("@")) {
						ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(null, numbar);
						if (contactNumber != null) {
							zangiNumber = contactNumber.getFullNumber();
						}
						chatEmail = numbar;
					} else {
						zangiNumber = numbar;
					}

					if (zangiNumber != null && !zangiNumber.isEmpty()) {
						ConversationManager.INSTANCE.openConversationWithJid(zangiNumber, chatEmail, this, false, "", "", null, false);
					} else {
						AlertDialogUtils.showAlertWithMessage(this, R.string.info_message_in_popap_when_no_contact_permission, true);
					}

				} else if (typeActivity.equals("vnd.android.cursor.item/vnd.com.volta.audio")) {

					numbar = getNumber(uriString, getString(R.string.free_call));
					if (numbar != null && numbar.contains("@")) {
						ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(null, numbar);
						if (contactNumber != null) {
							zangiNumber = contactNumber.getFullNumber();
						}
						// For calls the email is kept as the identity and the number becomes the
						// stored full number. That number is null when no contact number matches,
						// which leads to the alert branch.
						email = numbar;
						numbar = zangiNumber;
					}

					if (numbar != null && !numbar.isEmpty()) {
						// Effectively final copies are needed because the permission callback
						// lambda captures them, and numbar and email are reassigned above.
						String finalNumbar = numbar;
						String finalEmail = email;
						if (ZangiPermissionUtils.hasPermissionForRegistration(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, (permissions, verify) -> {
							if (verify) {
								audioVideoCall(finalNumbar, finalEmail, false);
							}
						})) {
							audioVideoCall(numbar, email, false);
						}
					} else {
						AlertDialogUtils.showAlertWithMessage(this, R.string.info_message_in_popap_when_no_contact_permission, true);
					}

				} else if (typeActivity.equals("vnd.android.cursor.item/vnd.com.volta.video")) {

					numbar = getNumber(uriString, getString(R.string.video_call));
					if (numbar != null && numbar.contains("@")) {
						ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(null, numbar);
						if (contactNumber != null) {
							zangiNumber = contactNumber.getFullNumber();
						}
						email = numbar;
						numbar = zangiNumber;
					}

					if (numbar != null && !numbar.isEmpty()) {
						String finalNumbar = numbar;
						String finalEmail = email;
						if (ZangiPermissionUtils.hasPermissionForRegistration(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO, (permissions1, verify1) -> {
							if (verify1) {
								audioVideoCall(finalNumbar, finalEmail, true);
							}
						})) {
							audioVideoCall(numbar, email, true);
						}
					} else {
						AlertDialogUtils.showAlertWithMessage(this, R.string.info_message_in_popap_when_no_contact_permission, true);
					}
				} else if (typeActivity.equals("vnd.android.cursor.item/vnd.com.volta.out")) {

					numbar = getNumber(uriString, getString(R.string.call_out));
					String finalNumbar = numbar;

					// For call-out, short-circuit evaluation stops at an empty number before
					// permission is requested, and no alert is shown for a missing number.
					if (numbar != null && !numbar.isEmpty() && ZangiPermissionUtils.hasPermissionForRegistration(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, (permissions, verify) -> {
						if (verify) {
							CallHelper.zangiOut(this, finalNumbar, "", new ConversationView.blockNumberCallback() {
								@Override
								public void callback(boolean isCallBlock) {

								}
							});
						}
					})) {
						CallHelper.zangiOut(this, numbar, "", new ConversationView.blockNumberCallback() {
							@Override
							public void callback(boolean isCallBlock) {

							}
						});
					}
				}
			}
		}
	}

	/**
	 * Returns null when the text is null or lacks the label; otherwise every occurrence of the
	 * label is removed. Example: label "Call" and text "Call 555" give " 555", leading space kept.
	 */
	private String getNumber(String uriString, String contains) {
		if (uriString == null || !uriString.contains(contains)) {
			return null;
		}

		return uriString.replace(contains, "");
	}

	/**
	 * Defaults to tab 2 when nothing is saved; marks isLoaded so onResume does not restore it
	 * again.
	 */
	private int loadTabPosition() {
		isLoaded = true;
		return Engine.getInstance().getConfigurationService()
				.getInt("currentTabId", 2);

	}

	/**
	 * Written from onStop and read back by loadTabPosition in a later instance.
	 */
	private void saveTabPosition(int currentTabId) {
		Engine.getInstance()
				.getConfigurationService()
				.putInt("currentTabId", currentTabId, true);
	}

	/**
	 * Only recomputes counts inside BadgeManager; setMessagesBadge reads them to update the view.
	 */
	private void notifyUnreadMessages() {
		BadgeManager.INSTANCE.calculateMessageBadges();
	}

	/**
	 * Shows a fixed "1" on the settings tab with a two-stage pop, both stages centred on the badge
	 * (pivot 0.5 of its own size). The first scales from 0 to 1.2 over 300 ms, the second from 1.2
	 * back to 1 over 150 ms. It returns early until createBadgeAndUpdateButtonIfHasNewVersion has
	 * created settingsBadge.
	 */
	private void setSettingsBadge() {

		if (settingsBadge == null) {
			return;
		}

		settingsBadge
				.setText("1");

		final ScaleAnimation scaleAnimation = new ScaleAnimation(0F, 1.2F, 0F,
				1.2F, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		final ScaleAnimation scaleAnimation1 = new ScaleAnimation(1.2F, 1F,
				1.2F, 1F, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);

		scaleAnimation.setFillAfter(false);
		scaleAnimation.setDuration(300L);
		scaleAnimation1.setDuration(150L);

		settingsBadge.show(scaleAnimation, scaleAnimation1);

	}

	/**
	 * A positive count shows the number with the same pop animation. A count of 0 hides the badge,
	 * re-selects the tab stored in the screen arguments and clears the recent notification.
	 * Negative counts change nothing. Because the zero path calls setCurrentItem, callers that
	 * reset the count also re-apply the stored tab.
	 */
	private void setMissedBadge() {
		if (recentBadge == null) {
			return;
		}

		int badgeText = BadgeManager.INSTANCE.getMissedCallsCount();

		// With these two checks the method does nothing before setupTabsWithBadge has created the
		// badge and the pager.
		if (viewPager == null) {
			return;
		}
		if (badgeText > 0) {
			recentBadge.setText(Integer.toString(badgeText));
			final ScaleAnimation scaleAnimation = new ScaleAnimation(0F, 1.2F,
					0F, 1.2F, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);
			final ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.2F, 1F,
					1.2F, 1F, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);

			scaleAnimation.setFillAfter(false);
			scaleAnimation.setDuration(300L);
			scaleAnimation2.setDuration(150L);

			recentBadge.show(scaleAnimation, scaleAnimation2);
		}

		if (badgeText == 0) {
			recentBadge.hide();
			int currentTab = Engine.getInstance().getScreenService()
					.getArguments()
					.getInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);
			viewPager.setCurrentItem(currentTab);
			setBarTitleByTab(currentTab);
			// hideRecentNotif runs on the application's shared executor rather than inline.
			MainApplication.Companion.getMainExecutor().execute(() -> getEngine().hideRecentNotif());
		}

	}

	/**
	 * Unlike setMissedBadge, any count of 0 or below hides the badge, and the current tab is left
	 * alone.
	 */
	private void setMessagesBadge() {

		if (smsBadge == null) {
			return;
		}
		int badgeText = BadgeManager.INSTANCE.getTotalUnreadMessages();

		if (badgeText > 0) {
			smsBadge.setText(Integer.toString(badgeText));

			final ScaleAnimation scaleAnimation = new ScaleAnimation(0F, 1.2F,

					0F, 1.2F, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);
			final ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.2F, 1F,
					1.2F, 1F, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);
			scaleAnimation.setFillAfter(false);
			scaleAnimation.setDuration(300L);
			scaleAnimation2.setDuration(150L);
			smsBadge.show(scaleAnimation, scaleAnimation2);

		} else {
			smsBadge.hide();
		}
	}

	/**
	 * Does nothing below API 21, where Window.setStatusBarColor is unavailable.
	 * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the colour to take effect.
	 */
	private void setStatusBarColor(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, color));
		}
	}

	/**
	 * Tab order here fixes the indices used everywhere in the class: 0 messages, 1 recent, 2
	 * contacts, 3 profile/settings. Pager and tabs are linked both ways:
	 * TabLayoutOnPageChangeListener moves the tab on a swipe, and the tab listener moves the pager
	 * on a tap. It must run after the FAB views are found in onCreate.
	 */
	private void setupTabsWithBadge() {

		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		// A height of 0 hides the indicator line, so selection shows only through the custom tab
		// views.
		tabLayout.setSelectedTabIndicatorHeight(0);

		tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
		tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
		tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts_ind));
		tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_proffile).setIcon(R.drawable.tab_proffile));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int _position, float _positionOffset, int _positionOffsetPixels) {
				// The messages fragment is looked up on every scroll callback and receives this
				// activity as delegate; a null fragment is skipped.
				ScreenTabSMS selectedFragmentTab = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
				// Offset and pixels both 0 means the pager has settled on a page; the toolbar is
				// then restored unless messages are still selected.
				if (_positionOffset == 0 && _positionOffsetPixels == 0 && selectedFragmentTab != null) {
					if (selectedFragmentTab.getSelectedItems() == null || selectedFragmentTab.getSelectedItems().size() < 1) {
						setVisibilityToolbar();
					}
				}

				if (selectedFragmentTab != null) {
					selectedFragmentTab.setDelegate(HomeActivity.this);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Coming back to the messages page re-opens the extended bar if conversations are
				// still selected.
				if (position == 0) {
					checkOpenExtendBarInSmsScreenOrNo();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		mTabsAdapter = new HomeActivityPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(mTabsAdapter);
		// A limit of 4 keeps the pages of all four tabs alive once created, instead of destroying
		// pages far from the current one.
		viewPager.setOffscreenPageLimit(4);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		int currentItem = Engine.getInstance().getScreenService().getArguments().getInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);

		if (currentItem == 1) {
			mFABButtonGroupCall.getVisibility();
		}
		viewPager.setCurrentItem(currentItem);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab _tab) {
				expandToolbar();

				ScrollingFABBehavior.hideShow(mFABButton,-1);

				int currentTab = _tab.getPosition();
				// Selecting tab 3 clears the menu of the contacts fragment at adapter position 2;
				// any exception from that call is swallowed.
				if (currentTab == 3) {
					ScreenTabContacts selectedFragmentTab = (ScreenTabContacts) mTabsAdapter.getFragmentByTabPosition(2);

					try {
						selectedFragmentTab.clearMenu();

					} catch (java.lang.Exception _ex) {

					}
				}
				setBarTitleByTab(currentTab);
				setFABButtonByTab(currentTab);
				viewPager.setCurrentItem(_tab.getPosition());
				currentTabId = currentTab;
				Engine.getInstance()
						.getScreenService()
						.getArguments()
						.putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", currentTab);

				// Opening the recent tab counts missed calls as seen: the count is zeroed, and
				// setMissedBadge hides the badge.
				if (currentTab == 1) {
					BadgeManager.INSTANCE.setMissedCallsCount(0);
					setMissedBadge();
				}
				// Contacts are loaded or imported each time the contacts tab is selected.
				if (currentTab == 2) {
					Engine.getInstance().getContactsManager().loadOrInportContacts();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab _tab) {

				int currentTab = _tab.getPosition();
				if (currentTab == 0) {
					ScreenTabSMS selectedFragmentTab = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
					if (selectedFragmentTab != null) {
						if (selectedFragmentTab.isAnySelectedItems()) {
							setVisibilityToolbar();
						}
					}
				} else if (currentTab == 3) {
					// Leaving tab 3 rebuilds the contacts fragment's menu that was cleared when
					// tab 3 was selected.
					ScreenTabContacts screenTabContacts = ((ScreenTabContacts) mTabsAdapter.getFragmentByTabPosition(2));
					if (screenTabContacts != null) {
						screenTabContacts.prepareMenu();
					}
				}

				// Leaving the recent tab also zeroes missed calls, but only when the count is
				// positive, which avoids an extra re-select through setMissedBadge.
				if (currentTab == 1) {
					BadgeManager badgeManager =  BadgeManager.INSTANCE;
					if (badgeManager.getMissedCallsCount() > 0) {
						badgeManager.setMissedCallsCount(0);
						setMissedBadge();
					}
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// A failed BadgeView construction is printed and leaves the badge null, so the badge
		// setters return early. The third argument matches the tab index each badge belongs to.
		try {
			recentBadge = new BadgeView(this, tabLayout,
					1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			smsBadge = new BadgeView(this, tabLayout, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Connection changes update the title, CRASH finishes the current instance, and registration
	 * events are passed to the application's shared executor before handling. Both receivers must
	 * already exist, so initBroadcastRecvs has to run first.
	 */
	private void registerBroadcastRecvs() {


		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, o -> {
			connectionStatusChanged((Boolean) o);
			return Unit.INSTANCE;
		});
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CRASH, (object) -> {
			if (getInstance() != null) {
				getInstance().finish();
			}
			return Unit.INSTANCE;
		});
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.REGISTRATION_EVENT,
				o -> {
					RegistrationEventArgs args = (RegistrationEventArgs) o;
					MainApplication.Companion.getMainExecutor().execute(new Runnable() {
						@Override
						public void run() {
							HomeActivity.this.actionRegisterEvent(args);
						}
					});
					return Unit.INSTANCE;
				});


		registerReceiver(mMissedCallReceiver, new IntentFilter(
				"com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge"));
		registerReceiver(loginSuccess, new IntentFilter("com.voltamovement.org.voltasecurecommunications.LOGIN_SUCCESS"));

	}

	/**
	 * True when the profile has a non-empty image name, the local avatar file is missing, and the
	 * state is 5 or 2. With a null argument it loads the user's own profile, which must then
	 * exist.
	 */
	private boolean isProfileStateOkButFileNotExist(final Profile p) {
		boolean result = false;
		String my = AppUserManager.INSTANCE.getUserNumber();
		Profile myProfile = p != null ? p : Engine.getInstance().getZangiProfileService().getUserProfile(my);
		result = myProfile.getImg() != null && !myProfile.getImg().equals("");
		if (result) {
			result = !Engine.getInstance().getZangiProfileService().isFileExist(my, true) && (myProfile.getState() == 5 || myProfile.getState() == 2);
		}
		return result;
	}

	/**
	 * Syncs the user's own profile by its stored state. No local profile means a fetch from the
	 * server. State 1, or an image whose file is missing, downloads the avatar bucket. State 8
	 * uploads the avatar from the temp directory, and state 4 re-sends names and image; other
	 * states do nothing.
	 */
	private void checkMyProfile() {
		final String my = AppUserManager.INSTANCE.getUserNumber();
		IZangiProfileService profileService = Engine.getInstance().getZangiProfileService();
		Profile myProfile = profileService.getUserProfile(my);
		if (myProfile == null) {
			profileService.getUserProfileFromServer(my);
		} else {
			if (myProfile.getState() == 1 || isProfileStateOkButFileNotExist(myProfile)) {
				profileService.downloadProfilesBucketFromAmazon(myProfile, my, "avatar");
			} else if (myProfile.getState() == 8) {
				profileService.uploadProfileImage(myProfile, profileService.getProfileAvatarTempDir(), myProfile.getKey(), "avatar");
			} else if (myProfile.getState() == 4) {
				profileService.editOrAddProfile(myProfile.getFirstName(), myProfile.getLastName(), myProfile.getImg(), false);
			}
		}
	}

	/**
	 * Only REGISTRATION_OK is handled. It restores the title on the UI thread and syncs the
	 * profile, then queries billing, where an error is logged without stopping the rest. It also
	 * downloads the block list when the helper flag is set, and clears the first-login flag under
	 * the same test as the loginSuccess receiver.
	 */
	public void actionRegisterEvent(RegistrationEventArgs regEventArgs) {
		switch (regEventArgs.getEventType()) {
			case REGISTRATION_OK:
				runOnUiThread(() -> connectionStatusChanged(true));
				checkMyProfile();

				try {
					queryIab();
				} catch (Exception err) {
					Log.e(TAG, err.getMessage());
				}

				if (ContactsManagerHelper.INSTANCE.getDownloadBlockedContacts()) {
					downloadBlockedContactsList();
					// The flag is cleared right after the async download starts, so later
					// registrations skip the fetch until something sets it again.
					ContactsManagerHelper.INSTANCE.setDownloadBlockedContacts(false);
				}
				if (!LoginManager.INSTANCE.getAutoLogin() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
					if (Engine.getInstance().getScreenService().getArguments().getBoolean("com.voltamovement.org.voltasecurecommunications.fromLogin", false)) {
						getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
					}
				}
				break;
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * An empty array counts as all granted, since no entry is DENIED. Example: {GRANTED, DENIED}
	 * returns false.
	 */
	public boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A contacts grant refreshes contact lists and the image cache. A storage result resets
	 * CryptManager's storage-permission state. Code 145 replays the saved bundle only when every
	 * permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean permission;
		switch (requestCode) {
			case ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS:
				NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, new Intent());
				sendBroadcast(new Intent("com.voltamovement.org.voltasecurecommunications.updateImageCache"));
				break;
			case ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE:
				if (grantResults != null) {
					CryptManager.INSTANCE.ressetIsStoragePermission();
				}
				break;
			case 145:
				permission = hasAllPermissionsGranted(grantResults);
				if (bundle != null && permission) {
					NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, new Intent());
					sendBroadcast(new Intent("com.voltamovement.org.voltasecurecommunications.updateImageCache"));
					checkBundle(bundle);
				}
				break;

		}
	}

	/**
	 * Order matters. The FAB and call timer are restored first; with an active call the
	 * return-to-call bar is shown, the session is observed and the method returns without running
	 * the rest. Otherwise it refreshes the badges, restores the tab, registers receivers, may open
	 * the dialer, and syncs the title with registration.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setFABButtonByTab(currentTabId);

		RegistrationService.INSTANCE.setOnBackground(false);
		startedTime = ZangiEngine.getInstance().getConfigurationService().getLong("TIMER_VALUE", -1);
		// -1 in TIMER_VALUE means no timed call; otherwise counting resumes from the stored start.
		if (startedTime == -1) {
			returnToCallTimerTextView.setText(R.string.timer_00_00_text);
		} else {
			startTimer();
		}

		if (AVSession.hasActiveSession()) {
			if (returnToCall != null) {
				returnToCall.setVisibility(View.VISIBLE);
				returnToCallTimerTextView.setVisibility(View.VISIBLE);
				avSession = AVSession.getActiveSession();
				if (avSession != null) {
					avSession.addObserver(avSessionObserver);
				}
				hideEnabletNotification();
				return;
			}
		}

		if (returnToCall != null && returnToCall.getVisibility() == View.VISIBLE) {
			returnToCall.setVisibility(View.GONE);
			returnToCallTimerTextView.setVisibility(View.GONE);
			clearTimer();
		}
		// Only up to API 18, and only in right-to-left layouts, the FAB is re-anchored to the
		// parent's end and bottom.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (OrientationManager.INSTANCE.isRtl()) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				ZangiRelativeLayoutParamsHelpersKt.safeAlignParentEnd(layoutParams);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mFABButton.setLayoutParams(layoutParams);
			}
		}

		setMessagesBadge();
		setMissedBadge();
		int currentItem;

		currentItem = Engine.getInstance().getScreenService().getArguments().getInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);
		// When contacts are not sent to the server, the persisted tab is restored once per
		// instance; otherwise the tab from the screen arguments is applied on every resume.
		if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
			if (!isLoaded) {
				int tabPosition = loadTabPosition();
				viewPager.setCurrentItem(tabPosition);
				setBarTitleByTab(tabPosition);
			}
		} else {
			viewPager.setCurrentItem(currentItem);
			setBarTitleByTab(currentItem);
		}

		initBroadcastRecvs();
		registerBroadcastRecvs();
		Log.i("TAG", "Screen Home Resume!!!!!");
		// A set FROM_CALL_ACTIVITY flag opens the dialer on top; the flag is not cleared here.
		if (getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
			Intent i = new Intent(HomeActivity.this, ScreenDialerActivity.class);
			startActivity(i);

		}
		// A false value starts the delayed 7000 ms recheck in connectionStatusChanged.
		connectionStatusChanged(getSignallingService().isRegistered());
	}

	/**
	 * Cancels timer and task, then writes -1 to TIMER_VALUE so the next onResume shows 00:00
	 * instead of resuming; startedTime itself is not changed.
	 */
	private void clearTimer() {
		if (mTimerInCall != null) {
			mTimerInCall.purge();
			mTimerInCall.cancel();
		}
		if (mTimerTaskInCall != null) {
			mTimerTaskInCall.cancel();
		}
		ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", -1, true);
	}

	/**
	 * Replaces any previous timer with a new one that ticks at once and then every 1000 ms,
	 * formatting the time since startedTime as mm:ss. Example: 125000 ms gives 2 minutes and 125 -
	 * 120 = 5 seconds, so 02:05. Minutes do not wrap at 60: 3725000 ms shows 62:05.
	 */
	private void startTimer() {

		if (mTimerInCall != null) {
			mTimerInCall.cancel();
		}
		mTimerInCall = new ZangiTimer("Timer In Call");
		mTimerTaskInCall = new TimerTask() {
			@Override
			public void run() {
				// Uses the same elapsedRealtime clock as the stored start, so the difference is
				// the call duration even across deep sleep.
				final long currentTime = SystemClock.elapsedRealtime();
				long timer = currentTime - startedTime;
				final String time = String.format("%02d:%02d",
						TimeUnit.MILLISECONDS.toMinutes(timer),
						TimeUnit.MILLISECONDS.toSeconds(timer) -
								TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timer)));
				runOnUiThread(() -> {
					if (returnToCallTimerTextView != null) {
						runOnUiThread(() -> {
							if (startedTime != -1) {
								returnToCallTimerTextView
										.setText(time);

							} else {
								returnToCallTimerTextView
										.setText(R.string.timer_00_00_text);
							}
						});
					}
				});
			}
		};
		mTimerInCall.purge();
		mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
	}

	/**
	 * Does nothing until setup has succeeded. For each requested product the callback first adds
	 * its details to skudLst, then validates any purchase still owned. Since details are added
	 * first in the same iteration, validatePurchase can find that product's price.
	 */
	private void queryIab() throws IabHelper.IabAsyncInProgressException {
		if (iabHelper != null && iabStarted) {
			Log.i(TAG, "Iab setup successful");
			iabHelper.queryInventoryAsync(true, skus, null,
					new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							if (result.isFailure()) {
								Log.e(TAG, "Query inventory error: " + result);
								return;
							}
							for (int i = 0; i < skus.size(); i++) {
								SkuDetails prod = inv.getSkuDetails((String) skus.get(i));
								if (prod != null) {
									skudLst.add(prod);
								}
								if (inv.hasPurchase((String) skus.get(i))) {
									Purchase pur = inv
											.getPurchase((String) skus.get(i));
									try {

										validatePurchase(pur, false);
									} catch (IabHelper.IabAsyncInProgressException e) {
										e.printStackTrace();
									}
									Log.i(TAG, "has not consumed prods");
								}
							}
						}
					});
		}


	}

	/**
	 * Looks up the product by SKU to get its price in micro-units as text (0.99 becomes "990000")
	 * and its currency, both null when not found. It then sends package, SKU and token to the
	 * server. On success it shows a toast, broadcasts a balance request and consumes the purchase;
	 * a thrown request or null result is logged as no connection.
	 */
	private void validatePurchase(final Purchase _pur, final boolean finishAct) throws IabHelper.IabAsyncInProgressException {
		if (_pur != null) {
			SkuDetails product = null;
			for (int i = 0; i < skudLst.size(); i++) {
				if (_pur.getSku().equals(skudLst.get(i).getSku())) {
					product = skudLst.get(i);
					break;
				}
			}

			String amount = null;
			String currency = null;
			if (product != null) {
				amount = String.valueOf(product.getPriceAmountMicros());
				currency = product.getPriceCurrencyCode();
			}

			String packageName = getPackageName();
			String sku = _pur.getSku();
			String purchaseToken = _pur.getToken();
			ServiceResult<Boolean> res = null;
			try {
				res = ZangiHTTPServices.getInstance().validatePurchase(
						packageName, sku, purchaseToken, amount, currency);

			} catch (Exception e) {
				Log.e(TAG, "Error" + e.getMessage());
			}

			if (res != null) {
				if (res.isOk()) {
					BaseScreen.showCustomToast(HomeActivity.this, R.string.iab_purchase_earlier_purchase);
					sendBroadcast(new Intent(
							"com.voltamovement.org.voltasecurecommunications.GET_BALANCE_REQUEST"));
					iabHelper.consumeAsync(_pur,
							new IabHelper.OnConsumeFinishedListener() {
								@Override
								public void onConsumeFinished(
										Purchase purchase, IabResult result) {

								}
							});
					Log.i(TAG, "purchase validated successfully");
				} else {
					Log.i(TAG, "!!!! purchase NOT validated successfully");
				}
			} else {
				Log.i(TAG, "no connection");
			}

		}
	}

	/**
	 * Builds the display entry for a blocked id. With a contact, the last number equal to the id
	 * wins, using its email as the fourth field when present and the number otherwise; no match
	 * leaves an empty item. Without a contact it tries a conversation, then a recent entry, then
	 * the profile display name or the raw id.
	 */
	public BlockListItem getBlockedItem(Contact contact, String number) {

		BlockListItem blockListItem = new BlockListItem();
		if (contact != null) {
			List<ContactNumber> list = contact.getContactNumbers();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) != null) {
					if (list.get(i).isHaveEmail() && !TextUtils.isEmpty(list.get(i).getFullNumber()) && list.get(i).getFullNumber().equals(number)) {
						blockListItem = new BlockListItem(contact.getName(), list.get(i).getFullNumber(), ProjectUtils.localisationLabels(list.get(i).getLabel(), this), list.get(i).getEmail());
					} else if (!TextUtils.isEmpty(list.get(i).getFullNumber()) && list.get(i).getFullNumber().equals(number) && !list.get(i).isHaveEmail()) {
						blockListItem = new BlockListItem(contact.getName(), list.get(i).getFullNumber(), ProjectUtils.localisationLabels(list.get(i).getLabel(), this), list.get(i).getFullNumber());
					}
				}

			}
		} else {
			String myUserId = number;
			Profile profile = getStorageService().getUserProfile(myUserId);
			Conversation conversation = getStorageService().getConversationItemByChat(number);
			String name = "";
			if (conversation != null) {
				name = conversation.getName();
				if (conversation.getDisplayEmail() != null && !conversation.getDisplayEmail().isEmpty())
					blockListItem = new BlockListItem(name, conversation.getDisplayNumber(), ProjectUtils.localisationLabels("", this), conversation.getDisplayEmail());
				else
					blockListItem = new BlockListItem(name, conversation.getDisplayNumber(), ProjectUtils.localisationLabels("", this), conversation.getDisplayNumber());
			} else {
				ZangiRecent recent = getStorageService().getRecentInfo(number);
				if (recent != null) {
					// In the recent branch the name stays empty when there is no profile.
					if (profile != null) {
						if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
							name = profile.getDisplayName();
						} else {
							if (recent.getEmail() != null && !recent.getEmail().isEmpty()) {
								name = recent.getEmail();
							} else {
								name = recent.getDisplayNumber();
							}
						}
					}

					if (recent.getEmail() != null && !recent.getEmail().isEmpty()) {
						blockListItem = new BlockListItem(name, recent.getDisplayNumber(), ProjectUtils.localisationLabels("", this), recent.getEmail());
					} else {
						blockListItem = new BlockListItem(name, recent.getDisplayNumber(), ProjectUtils.localisationLabels("", this), recent.getDisplayNumber());
					}
				} else {
					if (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
						name = profile.getDisplayName();
					} else {
						name = number;
					}
					blockListItem = new BlockListItem(name, number, ProjectUtils.localisationLabels("", this), number);
				}
			}

		}

		return blockListItem;
	}

	/**
	 * Fetches the server block list in doInBackground on the shared executor, wipes the local
	 * block table and re-adds one entry per returned id, with the contact identifier when known.
	 */
	@SuppressLint("StaticFieldLeak")
	private void downloadBlockedContactsList() {

		new AsyncTask<Void, Void, List<BlockListItem>>() {

			@Override
			protected List<BlockListItem> doInBackground(Void... params) {

				ServiceResult<List<String>> res = null;
				List<BlockListItem> userItemList = null;

				try {
					List<String> numberList = new ArrayList<>();
					numberList.add("66666666");
					res = ZangiHTTPServices.getInstance().getBlockContactsList(numberList, "get", true);

					// The table is cleared only after a non-null body arrives, so a failed request
					// or an IOException keeps the earlier blocks.
					if (res != null && res.getBody() != null) {
						getEngine().getZangiBlockContactService().deletAllBlockedNumbers();
						userItemList = new ArrayList<>();
						for (int i = 0; i < res.getBody().size(); i++) {
							BlockListItem userItem = new BlockListItem();
							ZangiBlockNumber number = new ZangiBlockNumber();
							Contact contact =  ContactsManagerHelper.INSTANCE.getContactByKey(res.getBody().get(i));
							userItem.setContactNumber(res.getBody().get(i));
							BlockListItem item = getBlockedItem(contact, res.getBody().get(i));


							if (contact != null && !contact.getIdentifire().equals("")) {
								number.setBlockedExField(contact.getIdentifire());
							} else {
								number.setBlockedExField("");
							}
							if (item != null) {
								userItem.setDisplayNumber(item.getDisplayNumber());
								if (contact != null) {
									getStorageService().addOrUpdateContact(contact);
								}
								userItem.setContactName(item.getContactName());
								number.setBlockedNumber(res.getBody().get(i));
								userItem.setNumberType(item.getNumberType());
							} else {
								userItem.setContactNumber(res.getBody().get(i));
								// isDestroyed needs API 17, hence the version check before reading
								// a string resource.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
									userItem.setNumberType(getString(R.string.title_mobile));
								}
							}
							getEngine().getZangiBlockContactService().addNewBlockNumber(number);
							userItemList.add(userItem);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return userItemList;
			}
		}.executeOnExecutor(MainApplication.Companion.getMainExecutor());
	}


	/**
	 * Clears IS_FROM_FIRST_LOGIN on a manual login or when it is set; unlike the similar checks it
	 * does not need the fromLogin argument.
	 */
	public void showFreeMinutes() {
		if (!LoginManager.INSTANCE.getAutoLogin() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
			getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);

		}
	}

	/**
	 * Saves the visible page as the current tab, unregisters what onResume registered, and removes
	 * the session's observers. Leaving while on the recent tab marks missed calls as seen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Engine.getInstance()
				.getScreenService()
				.getArguments()
				.putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION",
						viewPager.getCurrentItem());
		unRegisterBroadcastRecvs();
		if (avSession != null) {
			avSession.deleteObservers();
		}
		if (viewPager.getCurrentItem() == 1) {
			BadgeManager.INSTANCE.setMissedCallsCount(0);
			setMissedBadge();
		}
	}

	/**
	 * Handles an intent for the running instance much like onCreate, but missedCallChecker runs
	 * first here, and tab extra 0 also jumps to the chat tab.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent == null) {
			return;
		}
		missedCallChecker(intent);

		Log.i(TAG, "!!!!!onNewIntent=" + intent);
		checkCalling(intent);
		SwitchScreenIfNeeded(intent);
		int tabPosition = intent.getIntExtra("com.voltamovement.org.voltasecurecommunications.TAB_POSITION_WITH_NOTIFICATION", -10);
		if (tabPosition == 0) {
			checkScreenWithIntent(intent);
			scrollToChatScreen();
		}
	}

	/**
	 * An intent carrying tab position 2 is treated as a missed-call notification. It switches to
	 * the recent tab, removes the extra from the activity's own intent and posts
	 * MISSED_NOTIFICATION. If opened from the splash screen the post waits 2000 ms, and that flag
	 * is then reset; otherwise it runs on the next message-loop pass.
	 */
	private void missedCallChecker(Intent intent) {
		int currentTabPosition = intent.getIntExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);
		if (currentTabPosition == 2) {
			viewPager.setCurrentItem(1);
			mTabsAdapter.notifyDataSetChanged();
			setFABButtonByTab(1);
			getIntent().removeExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION");
			long delayMillis = 0;
			if (getConfigurationService().getBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN",false)) {
				delayMillis = 2000;
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MISSED_NOTIFICATION, intent);
					getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN",false,true);
				}
			}, delayMillis);

		}

	}

	/**
	 * Billing is set up before super.onStart and disposed in onStop, so each visible period gets a
	 * new helper and product list.
	 */
	@Override
	protected void onStart() {
		initIab();
		super.onStart();
	}

	@Override
	protected void onStop() {
		// An exception from destroyIab is printed, and super.onStop still runs.
		try {
			if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
				saveTabPosition(currentTabId);
			}
			destroyIab();
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	/**
	 * Skipped unless Play purchases are enabled. It resets both lists, adds four consumable
	 * product ids and starts async setup; queries before the success callback do nothing.
	 */
	private void initIab() {
		if (!Constants.IS_GOOG_PLAY_PURCHASE_ENABLED) {
			return;
		}
		skus.clear();
		skudLst.clear();
		skus.add("zangi.inapp.consumable_0");
		skus.add("zangi.inapp.consumable_1");
		skus.add("zangi.inapp.consumable_2");
		skus.add("zangi.inapp.consumable_3");
		String base64EncodedPublicKey = Constants.G_A_K;
		iabHelper = new IabHelper(this, base64EncodedPublicKey);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.e(TAG, "Problem setting up In-app Billing: " + result);
					iabStarted = false;
				} else {
					iabStarted = true;
				}
			}
		});
	}

	/**
	 * Disposes only a helper whose setup succeeded, but drops the reference in every case.
	 */
	private void destroyIab() throws IabHelper.IabAsyncInProgressException {
		if (!Constants.IS_GOOG_PLAY_PURCHASE_ENABLED) {
			return;
		}
		if (iabHelper != null && iabStarted) {
			iabHelper.dispose();
			iabStarted = false;
		}
		iabHelper = null;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearTimer();
		// clearTimer has just written -1, so this line writes startedTime back into TIMER_VALUE
		// and a running call's start time outlives the activity.
		ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", startedTime, true);
		unregisterReceiver(mTimeAndTimeZoneChangedReceiver);
		NotificationCenter.INSTANCE.removeObserver(this);
		setInstance(null);
	}



	/**
	 * Back-key handling where the first match wins. An active call returns to the call screen and
	 * clears the timer, and an open conversation is closed. Then the current tab may consume the
	 * key by clearing a selection or collapsing search. Anything not consumed goes to the base
	 * class; tab 3 never consumes it.
	 */
	@Override
	public boolean processKeyDown(int _keyCode, KeyEvent _event) {
		switch (_keyCode) {
			case KeyEvent.KEYCODE_BACK: {

				if (AVSession.hasActiveSession()) {
					getScreenService().showCallScreen();
					clearTimer();
					return true;
				}
				if (backConversationView()) {
					return true;
				}
				switch (viewPager.getCurrentItem()) {
					case 0:
						ScreenTabSMS tabContacts = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
						if (tabContacts.isAnySelectedItems()) {
							tabContacts.clearSelects();
							tabContacts.updateAdapter();
							setVisibilityToolbar();
							return true;
						} else if (tabContacts.isSearchViewExpanded()) {
							if (tabContacts.collapseSearchView()) {
								return true;
							}
						}
						break;
					case 1:
						ScreenTabRecent tabRecent = (ScreenTabRecent) mTabsAdapter
								.getFragmentByTabPosition(1);
						if (tabRecent != null && tabRecent.isSearchViewExpanded()) {
							if (tabRecent.collapseSearchView()) {
								return true;
							}
						}
						break;
					case 2:
						ScreenTabContacts tabMore = (ScreenTabContacts) mTabsAdapter
								.getFragmentByTabPosition(2);
						if (tabMore != null) {
							if (tabMore.isSearchViewExpanded()) {
								if (tabMore.collapseSearchView()) {
									return true;
								}
							}
						}
						break;
					case 3:
						ScreenTabMore screenTabMore = (ScreenTabMore) mTabsAdapter
								.getFragmentByTabPosition(3);

						break;
				}

			}
		}

		return super.processKeyDown(_keyCode, _event);
	}

	public void hideFABButton() {
		mFABButton.setVisibility(View.GONE);
	}

	/**
	 * Reads the tab from the screen arguments, not the pager, and keeps the FAB hidden on tab 3.
	 */
	public void showFABButton() {
		int currentItem = Engine.getInstance()
				.getScreenService()
				.getArguments()
				.getInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);
		if (currentItem == 3) {
			mFABButton.setVisibility(View.GONE);
		} else {
			mFABButton.setVisibility(View.VISIBLE);
		}
	}

	public void hideShowFABButton(boolean show) {
		if (mFABButton != null) {
			mFABButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void hideShowGroupFABButton(boolean ignore) {
		int currentItem = Engine.getInstance()
				.getScreenService()
				.getArguments()
				.getInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 1);
	}

	/**
	 * New-message icon on 0, keypad on 1, add-contact on 2, hidden on 3; any other id falls back
	 * to new message. fabClickLisnener performs the matching action.
	 */
	public void setFABButtonByTab(int tabId) {

		switch (tabId) {
			case 0:
				mFABButton.setImageResource(R.drawable.ic_new_message);
				mFABButton.setVisibility(View.VISIBLE);
				break;
			case 1:
				mFABButton.setImageResource(R.drawable.ic_keypad);
				mFABButton.setVisibility(View.VISIBLE);
				break;
			case 2:
				mFABButton.setImageResource(R.drawable.ic_add_contact);
				mFABButton.setVisibility(View.VISIBLE);
				break;
			case 3:
				mFABButton.setVisibility(View.GONE);
				break;
			default:
				mFABButton.setImageResource(R.drawable.ic_new_message);
				mFABButton.setVisibility(View.VISIBLE);
				break;
		}
	}

	public int getItemPosition() {
		return viewPager.getCurrentItem();
	}

	/**
	 * Stores the title for connectionStatusChanged to reuse, then writes it to the toolbar unless
	 * the contact info fragment is visible. It returns before changing anything when there is no
	 * action bar.
	 */
	public void setBarTitleByTab(int tabId) {

		actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}

		switch (tabId) {
			case 0:
				title = getResources().getString(R.string.indicator_messages);
				break;
			case 1:
				title = getResources().getString(R.string.indicator_recent);
				break;
			case 2:
				title = getResources().getString(
						R.string.indicator_contacts);
				break;
			case 3:
				title = getResources().getString(
						R.string.indicator_settings);
				break;
			default:
				title = getResources().getString(R.string.titel_zangi);
				break;
		}

		ContactInfoFragmentView isContactInfoFragmentView = (ContactInfoFragmentView) getSupportFragmentManager().findFragmentByTag(ContactInfoFragmentView.class.getCanonicalName());

		if (isContactInfoFragmentView == null || !isContactInfoFragmentView.isVisible()) {
			// keep the "waiting for network" title while it is shown
			if (!TextUtils.equals(actionBar.getTitle(), getResources().getString(R.string.waiting_network))) {
				toolbar.setTitle(title);
			}
		}

	}

	/**
	 * Same as tapping tab 0, and it also clears any selection in the messages tab and stores
	 * position 0 in the screen arguments.
	 */
	public void scrollToChatScreen() {
		expandToolbar();
		ScrollingFABBehavior.hideShow(mFABButton,-1);
		setBarTitleByTab(0);
		setFABButtonByTab(0);
		viewPager.setCurrentItem(0);

		Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 0);

		mFABButton.setImageResource(R.drawable.ic_new_message);
		mFABButton.setVisibility(View.VISIBLE);

		ScreenTabSMS selectedFragmentTab = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
		if (selectedFragmentTab != null) {
			if (selectedFragmentTab.isAnySelectedItems()) {
				selectedFragmentTab.clearSelects();
				setVisibilityToolbar();
			}
		}
	}

	/**
	 * Debounced through the shared Constants.lastTime, so clicks within 1000 ms of the last
	 * accepted one are dropped. Example: clicks at 5000 and 5600 ms drop the second; a click at
	 * 6100 ms passes. The pager page picks the action: new one-to-one conversation, dialer, or add
	 * contact; page 3 does nothing.
	 */
	View.OnClickListener fabClickLisnener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if ((SystemClock.elapsedRealtime() - Constants.lastTime) < 1000) {
				return;
			}
			Constants.lastTime = SystemClock.elapsedRealtime();
			switch (viewPager.getCurrentItem()) {
				case 0:
					Conversation conversation = new Conversation();
					conversation.setNew(true);
					conversation.setGroup(false);
					conversation.setGroupCall(false);
					Constants.IS_FAB_BUTTON_SELECTED = true;
					ConversationManager.INSTANCE.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false);
					ScreenTabSMS selectedFragmentTab = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
					if (selectedFragmentTab != null) {
						if (selectedFragmentTab.isAnySelectedItems()) {
							setVisibilityToolbar();
						}
					}
					break;
				case 1:
					Intent intent = new Intent(HomeActivity.this, ScreenDialerActivity.class);
					startActivity(intent);
					break;
				case 2:
					AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "", "", 2);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Opens a new, non-group conversation marked as a group call.
	 */
	View.OnClickListener fabGroupCallClickLisnener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Conversation conversation = new Conversation();
			conversation.setNew(true);
			conversation.setGroup(false);
			conversation.setGroupCall(true);
			ConversationManager.INSTANCE.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false);
		}
	};

	/**
	 * Simulates a fast nested fling on the AppBarLayout behavior: velocity 10000 collapses the
	 * bar, and expandToolbar uses -10000 to expand. Needs API 21+ and the app bar from the newer
	 * layout.
	 */
	public void collapseToolbar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (this.appbarLayout != null) {
				behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) this.appbarLayout.getLayoutParams())
						.getBehavior();
				if (behavior != null) {

					int velocity = 10000;

					behavior.onNestedFling(rootLayout, this.appbarLayout, null, 0, velocity, true);
				}
			}
		}
	}

	public void expandToolbar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (this.appbarLayout != null) {
				behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) this.appbarLayout.getLayoutParams())
						.getBehavior();
				if (behavior != null) {
					int velocity = -10000;
					behavior.onNestedFling(rootLayout, this.appbarLayout, null, 0, velocity, false);
				}
			}
		}
	}

	/**
	 * Shows the extended selection bar, optionally fading it in, and greys the status bar;
	 * setVisibilityToolbar reverses both.
	 */
	@Override
	public void setVisibilityMenu(boolean anim) {
		extendBarContainer.setVisibility(View.VISIBLE);
		if (anim) {
			Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha_swipe);
			extendBarContainer.startAnimation(alpha);
		}
		setStatusBarColor(R.color.status_bar_gray_color);
	}

	/**
	 * Views appended by onItemLongClicked stay in the container; only its visibility changes.
	 */
	@Override
	public void setVisibilityToolbar() {
		extendBarContainer.setVisibility(View.GONE);
		toolbar.setVisibility(View.VISIBLE);
		if (appbarLayout != null) {
			appbarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
		}
		setStatusBarColor(R.color.status_bar_color);
	}

	/**
	 * True only when a conversation view is referenced, still alive and visible; closing goes
	 * through ConversationManager.navigate.
	 */
	public boolean backConversationView() {
		if (ConversationManager.INSTANCE.getConversationScreenRef() != null) {
			ConversationView conversationView = ConversationManager.INSTANCE.getConversationScreenRef().get();
			if (conversationView != null && conversationView.isVisible()) {
				ConversationManager.INSTANCE.navigate(this, () -> {
					conversationView.onBack();
					return null;
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * A null bar changes nothing; otherwise the bar is appended to the container and shown.
	 */
	@Override
	public void onItemLongClicked(ExtendedBar _extendedBar) {
		if (_extendedBar != null) {
			extendBarContainer.setVisibility(View.VISIBLE);
			extendBarContainer.addView(_extendedBar);
		}
	}

	/**
	 * When conversations are still selected, the messages fragment redoes its long-click handling
	 * with a null item to bring the bar back.
	 */
	private void checkOpenExtendBarInSmsScreenOrNo() {
		ScreenTabSMS selectedFragmentTab = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
		if (selectedFragmentTab != null) {
			if (selectedFragmentTab.getSelectedItems().size() > 0) {
				selectedFragmentTab.onItemLongClicked(null);
			}
		}
	}

	/**
	 * A group-creation contact list inside a conversation is swapped back first. A playing video
	 * player fragment is removed with commitAllowingStateLoss. On tabs 0 or 3 the messages list is
	 * refreshed, and then the toolbar is reattached before default back handling.
	 */
	@Override
	public void onBackPressed() {

		if (canReplaceFromScreenTabContactsContactsList()) {
			return;
		}
		ConversationView conversationView = null;
		if (ConversationManager.INSTANCE.getConversationScreenRef() != null && (conversationView = ConversationManager.INSTANCE.getConversationScreenRef().get()) != null && conversationView.isVisible() && conversationView.getYoutubeVideoPlayingMode()) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("YoutubePlayerFragment");
			if (fragment != null) {
				getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
				return;
			}
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			setSupportActionBar(toolbar);
		}

		if (getItemPosition() == 0 || getItemPosition() == 3) {
			checkOpenExtendBarInSmsScreenOrNo();
			ScreenTabSMS screenTabSMS = ((ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0));
			screenTabSMS.updateConversationAllListIfNeeded();

		}

		setSupportActionBar(toolbar);

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


	}


	/**
	 * Also re-evaluates the notification banner, which may show only while the return-to-call bar
	 * is hidden.
	 */
	public void hideReturnToCall() {
		if (returnToCall.getVisibility() == View.VISIBLE) {
			returnToCall.setVisibility(View.GONE);
			returnToCallTimerTextView.setVisibility(View.GONE);
			clearTimer();
		}
		hideEnabletNotification();
	}

	/**
	 * A session count of 0 or less hides the bar and clears the timer; otherwise the bar shows and
	 * the banner hides. hideEnabletNotification runs in both cases.
	 */
	public void returnToCallSetVisibility() {
		if (AVSession.getSize() <= 0) {
			returnToCall.setVisibility(View.GONE);
			returnToCallTimerTextView.setVisibility(View.GONE);
			clearTimer();
		} else {
			if (enabletNotification.getVisibility() == View.VISIBLE) {
				enabletNotification.setVisibility(View.GONE);
			}
			returnToCall.setVisibility(View.VISIBLE);
			returnToCallTimerTextView.setVisibility(View.VISIBLE);
		}

		hideEnabletNotification();
	}

	/**
	 * The banner shows only when the protected-app popup is required and the return-to-call bar is
	 * not visible.
	 */
	public void hideEnabletNotification() {
		if (ProtectedAppHandler.Companion.getInstance().getIsPopupRequired() && returnToCall.getVisibility() != View.VISIBLE) {
			enabletNotification.setVisibility(View.VISIBLE);
		} else {
			enabletNotification.setVisibility(View.GONE);
		}
	}

	/**
	 * Queries the in-app update API asynchronously. When an immediate update is available, the
	 * listener adds the update button and a settings badge and sets isUpdateNeeded. rootLayout
	 * exists only with the API 21+ layout, so older layouts get neither.
	 */
	private boolean createBadgeAndUpdateButtonIfHasNewVersion() {
		AppUpdateManagerFactory.create(this).getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			try {
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
					if (rootLayout != null) {
						createUpdateButton(rootLayout);
						settingsBadge = new BadgeView(this, tabLayout, 3);
						setSettingsBadge();
						isUpdateNeeded = true;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		});

		return isUpdateNeeded;
	}

	/**
	 * A 188x48 dp button anchored bottom-centre, 32 dp above the edge. It is visible only if tab 3
	 * was current when it was created.
	 */
	private void createUpdateButton(ViewGroup view) {
		updateButton = new Button(this);
		updateButton.setTextColor(ContextCompat.getColor(this,R.color.color_white));
		updateButton.setBackgroundResource(R.drawable.update_button_background_drawable);
		updateButton.setText(getResources().getString(R.string.update_app_text).toUpperCase());
		updateButton.setOnClickListener(v -> {
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=YOUR_APP_ID"));
			startActivity(intent);
		});
		CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ProjectUtils.dpToPx(188),
				ProjectUtils.dpToPx(48));
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		layoutParams.bottomMargin = ProjectUtils.dpToPx(32);
		updateButton.setLayoutParams(layoutParams);
		if (currentTabId == 3) {
			updateButton.setVisibility(View.VISIBLE);
		} else {
			updateButton.setVisibility(View.GONE);
		}
		view.addView(updateButton);
	}

	/**
	 * An explicit NAVIGATION_TYPE extra wins. Otherwise one-shot flags in the screen arguments
	 * request the virtual network or services fragment, and those flags and the id are removed so
	 * they act once.
	 */
	private void SwitchScreenIfNeeded(Intent _intent) {
		Bundle bundle = _intent.getExtras();

		ActivityNavigation navType = null;
		String id = null;
		if (bundle != null && bundle.containsKey("com.voltamovement.org.voltasecurecommunications.NAVIGATION_TYPE")) {
			navType = (ActivityNavigation) bundle.get("com.voltamovement.org.voltasecurecommunications.NAVIGATION_TYPE");
		} else if (Engine.getInstance().getScreenService().getArguments().getBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", false)) {
			id = Engine.getInstance().getScreenService().getArguments().getString("id", null);
			navType = ActivityNavigation.VIRTUAL_NETWORK_SIGN_IN;
			Engine.getInstance().getScreenService().getArguments().remove("IS_SHOW_VIRTUAL_NETWORK_VIEW");
			Engine.getInstance().getScreenService().getArguments().remove("id");
		} else if (Engine.getInstance().getScreenService().getArguments().getBoolean("IS_SHOW_SERVICES_VIEW", false)) {
			id = Engine.getInstance().getScreenService().getArguments().getString("id", null);
			navType = ActivityNavigation.SHOW_SERVICES_FRAGMENT;
			Engine.getInstance().getScreenService().getArguments().remove("IS_SHOW_SERVICES_VIEW");
			Engine.getInstance().getScreenService().getArguments().remove("id");
		}
		if (navType == null) {
			return;
		}
		switch (navType) {
			case SHOW_CHAT:
				ConversationManager.INSTANCE.openConversationWithBundle(bundle, this, R.id.drawer_layout);
				return;

			case SHOW_CONTACT:
				ContactsManagerHelper.INSTANCE.setRecentInfo(false);
				AbstractZangiActivity.startContactInfoACtivity(this, false);
				return;
			case VIRTUAL_NETWORK_SIGN_IN:
				BaseScreen.getScreenService().showFragment(VirtualNetworkFragment.class, id);
				return;
			case SHOW_SERVICES_FRAGMENT:
				BaseScreen.getScreenService().showFragment(ServicesFragment.class, id);
				return;
		}
	}

	/**
	 * Synchronized together with getInstance so threads see the swapped reference consistently.
	 */
	public static synchronized void setInstance(HomeActivity ins) {
		thisWeak = new WeakReference<>(ins);
	}

	public static synchronized HomeActivity getInstance() {
		return thisWeak.get();
	}

	/**
	 * After a language change, the locale is applied to resources before super.onCreate and
	 * setContentView, so the layout inflates in the new language, and the FAB stays hidden. Then
	 * views are bound and the launch intent is dispatched. Finally the instance is published,
	 * app-wide observers are added, and the date and time receiver is registered.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (Engine.getInstance().getConfigurationService().getBoolean(Constants.IS_LANGUAGE_CHANGE, false)) {
			Engine.getInstance().getConfigurationService().putBoolean(Constants.IS_LANGUAGE_CHANGE, false, true);
			getScreenService().showFragment(ChooseLanguageFragment.class);
			String languageChanged = getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
			if (languageChanged.equals("default")) {
				languageChanged = Resources.getSystem().getConfiguration().locale.getLanguage();
			}
			Locale locale;
			// "br" maps to Portuguese (Brazil) and "pt" to Portuguese (Portugal); other codes use
			// the language alone, and "default" falls back to the system language.
			if (languageChanged.equals("br")) {
				locale = new Locale("pt", "BR");
			} else {
				if (languageChanged.equals("pt")) {
					locale = new Locale(languageChanged, "PT");
				} else {
					locale = new Locale(languageChanged);
				}
			}
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = locale;
			conf.setLayoutDirection(locale);
			res.updateConfiguration(conf, dm);

			showFloatingBtn = false;
		}

		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			setContentView(R.layout.home_activity_lollipop);
			appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
			rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				getWindow().setStatusBarColor(
						getColor(R.color.status_bar_color));
			} else {
				getWindow().setStatusBarColor(
						getResources().getColor(R.color.status_bar_color));
			}

		} else {
			setContentView(R.layout.home_activity);
		}

		toolbar = findViewById(R.id.toolbar);
		extendBarContainer = (RelativeLayout) findViewById(R.id.container_extend_bar);
		mFABButton = (FloatingActionButton) findViewById(R.id.fabButton);
		mFABButtonGroupCall = (FloatingActionButton) findViewById(R.id.group_call_button);
		mFABButtonGroupCall.setVisibility(View.GONE);
		mFABButton.setOnClickListener(fabClickLisnener);
		// currentTabId is static, so it may hold a previous instance's tab; landing on tab 3 keeps
		// the FAB hidden.
		showFloatingBtn = showFloatingBtn && currentTabId !=3;
		if (showFloatingBtn) {
			mFABButton.setVisibility(View.VISIBLE);
		}
		returnToCall = findViewById(R.id.return_to_call_tv);
		returnToCallContainer = findViewById(R.id.return_to_call_tv_container);

		returnToCallTimerTextView = findViewById(R.id.return_to_call_timer_tv);
		enabletNotification = findViewById(R.id.enablet_notification);
		// A click opens the autostart and permission prompts, and the banner hides once the popup
		// is no longer required.
		if (ProtectedAppHandler.Companion.getInstance().getIsPopupRequired()) {
			enabletNotification.setVisibility(View.VISIBLE);
			enabletNotification.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProtectedAppHandler.Companion.getInstance().showAutostartOption(HomeActivity.this);
					ProtectedAppHandlerKt.showXiaomiPermissionDialog(HomeActivity.this);
					if (!ProtectedAppHandler.Companion.getInstance().getIsPopupRequired()) {
						enabletNotification.setVisibility(View.GONE);
					}
				}
			});
		}
		// Tapping the bar opens the call screen and hides the bar; the timer keeps running until
		// something clears it.
		returnToCallContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getScreenService().showCallScreen();
				returnToCall.setVisibility(View.GONE);
				returnToCallTimerTextView.setVisibility(View.GONE);
			}
		});

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		setBarTitleByTab(0);

		// Must run before setupTabsWithBadge, which reads the tab this may store.
		checkScreenWithIntent(getIntent());
		checkCalling(getIntent());

		setupTabsWithBadge();


		notifyUnreadMessages();
		showFreeMinutes();
		if (!LoginManager.INSTANCE.getAutoLogin() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
			if (Engine.getInstance().getScreenService().getArguments().getBoolean("com.voltamovement.org.voltasecurecommunications.fromLogin", false)) {
				// After a fresh manual login the contacts tab opens. Below API 23, Play services
				// availability is checked and an error dialog is shown with request code 69.
				viewPager.setCurrentItem(2);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
					int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
					if (check != ConnectionResult.SUCCESS) {
						GooglePlayServicesUtil.getErrorDialog(check, this, 69).show();
					}
				}
			}
		}

		if (getIntent() != null) {
			SwitchScreenIfNeeded(getIntent());
		}

		if (getIntent() != null) {
			missedCallChecker(getIntent());
		}

		setInstance(this);
		ProtectedAppHandler.Companion.getInstance().showAutostartOption(this);
		ProtectedAppHandlerKt.showXiaomiPermissionDialog(this);
		Constants.KEYBOARD_HEIGHT_INT = BaseScreen.getConfigurationService().getInt(Constants.KEYBOARD_HEIGHT, 0);

		// A null mode uses the DARK_MODE_ENABLE setting, mode 32 forces night, and any other value
		// forces day; the activity is then recreated.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.RECREATE_HOME_BY_DARK_LIGHT_MODE_CHANGE, o -> {
			Integer mode = (Integer) o;
			if (mode == null) {
				if (ZangiConfigurationService.getInstance().getBoolean("DARK_MODE_ENABLE", false)) {
					getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				} else {
					getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				}
			} else if (mode == 32) {
				getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			} else {
				getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}
			recreate();
			return Unit.INSTANCE;
		});

		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONVERSATION_BADGES_CHANGED, o -> {
			setMessagesBadge();
			return Unit.INSTANCE;

		});

		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.BECOME_FOREGROUND, o -> {
			if (ProtectedAppHandler.Companion.getInstance().isDataSaverModeTurnOn()) {
				ProtectedAppHandlerKt.showDataSaverDialog(this);
			}
			return Unit.INSTANCE;

		});

		// Busy, term-wait and terminated UI events hide the return-to-call bar; intents without
		// the embedded event are ignored.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.ACTION_UI_EVENT, args -> {
			ZangiUIEventArgs uiEvent = ((Intent) args).getParcelableExtra(ZangiUIEventArgs.EXTRA_EMBEDDED);
			if (uiEvent == null) {
				return Unit.INSTANCE;
			}
			switch (uiEvent.getEventType()) {
				case BUSY:
				case TERMWAIT:
				case TERMINATED:
					hideReturnToCall();
					break;
			}
			return Unit.INSTANCE;
		});

		// A date change refreshes calendars and conversation dates. A time change also rebuilds
		// cached date formatting for the app language, and a time-zone change refreshes calendars
		// and notifies. Unregistered in onDestroy.
		mTimeAndTimeZoneChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action == null) return;

				if (action.equals(Intent.ACTION_DATE_CHANGED)) {
					DateTimeUtils.updateCalendars();

					NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_DATE_IN_CONVERSATION, null);
				}
				if (action.equals(Intent.ACTION_TIME_CHANGED)) {
					DateTimeUtils.updateCalendars();

					String languageChanged = getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
					if (languageChanged.equals("default")) {
						languageChanged = Resources.getSystem().getConfiguration().locale.getLanguage();
					}

					Locale locale = new Locale(languageChanged);

					FastDataTimeUtils.INSTANCE.resetFastDate(locale);

					NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_TIME_IN_CONVERSATION, null);
				}

				if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					DateTimeUtils.updateCalendars();

					NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_TME_ZONE, null);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeAndTimeZoneChangedReceiver, intentFilter);
		createBadgeAndUpdateButtonIfHasNewVersion();
	}

	/**
	 * Runs on tab 0 or 3 when a conversation fragment exists and the topmost fragment is a
	 * contacts list for group creation or group call. It switches that list back to contacts mode,
	 * shows the conversation's contact list and consumes the back press.
	 */
	private boolean canReplaceFromScreenTabContactsContactsList() {
		if (getItemPosition() == 0 || getItemPosition() == 3) {
			List<Fragment> fragments = this.getSupportFragmentManager().getFragments();

			Fragment convesationScreenFragment = getCurrentConversationViewFragmentIfExists(fragments);
			Fragment isInAddGroupFragment = null;

			if (fragments.size() > 0) {
				isInAddGroupFragment = fragments.get(fragments.size() - 1);
			}
			if ((convesationScreenFragment instanceof ConversationView) && isInAddGroupFragment instanceof ScreenTabContacts) {
				if (((ScreenTabContacts) isInAddGroupFragment).forWhichScreen == ScreenTabContacts.ForWhichScreen.CREATE_GROUP ||
						((ScreenTabContacts) isInAddGroupFragment).forWhichScreen == ScreenTabContacts.ForWhichScreen.GROUP_CALL) {
					((ScreenTabContacts) isInAddGroupFragment).changeForWithScreen(ScreenTabContacts.ForWhichScreen.CONTACTS_TAB_With_BUTTONS, true);
					((ConversationView) convesationScreenFragment).showContactList();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scans from the newest fragment down and returns the first ConversationView. With none, it
	 * returns the oldest fragment, or null for an empty list, and the caller's instanceof check
	 * rejects both.
	 */
	private Fragment getCurrentConversationViewFragmentIfExists(List<Fragment> array) {
		Fragment convesationScreenFragment = null;

		for (int i = array.size() - 1; i >= 0; i--) {
			convesationScreenFragment = array.get(i);
			if (convesationScreenFragment instanceof ConversationView) {
				break;
			}
		}
		return convesationScreenFragment;
	}

	/**
	 * Keeps the app-chosen language when the system configuration changes. If the new config's
	 * language differs, the chosen locale is reapplied ("br" mapped to pt-BR) and passed to super
	 * instead. Afterwards the messages list is refreshed when it is the current page.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		String languageChanged = getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
		if (languageChanged.equals("default")) {
			languageChanged = Resources.getSystem().getConfiguration().locale.getLanguage();
		}
		if (newConfig.locale.getLanguage().equals(languageChanged)) {
			super.onConfigurationChanged(newConfig);
		} else {
			Locale locale = languageChanged.equals("br") ? new Locale("pt", "BR") : new Locale(languageChanged);
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = locale;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				conf.setLayoutDirection(locale);
			}
			res.updateConfiguration(conf, dm);
			super.onConfigurationChanged(conf);

		}
		if (viewPager.getCurrentItem() == 0) {
			ScreenTabSMS screenTabSMS = ((ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0));
			if (screenTabSMS != null) {
				screenTabSMS.updateItems();
			}

		}

	}
}
