/*
 * A contact list screen that works in several modes chosen by forWhichScreen: the plain contacts
 * tab, pickers for single chat, group chat, group call, group info and group creation, and a
 * forward list. Rows come from ContactList into a ContactTabAdapter. The adapter is filtered by
 * the search text and by a filter type saved under "lastSelectedMenuOption". A tap either opens
 * contact info or a conversation, or toggles a number in selectedContactList. That map also drives
 * a horizontal strip of avatar chips and the title counts. Free text typed into search is checked
 * with a blocking HTTP lookup on a worker thread before it can be selected. The confirm menu item
 * then acts on the selection according to the mode. onCreateView builds the adapter and reads the
 * intent extras. onViewCreated then adds the observers and the confirm listener.
 * onPrepareOptionsMenu creates searchItem and confirmItem, which setContactSelection and
 * changeForWithScreen dereference.
 */
package com.zalrebex.project.screens.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.AbstractZangiActivity;
import com.zalrebex.project.Engine;
import com.zalrebex.project.ExtensionsKt;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.AledtDialogAdapter;
import com.zalrebex.project.adapter.ContactTabAdapter;
import com.zalrebex.project.adapter.NumbersBottomSheetAdapter;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.enums.SearchFilterType;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.managers.GroupCommand;
import com.zalrebex.project.core.managers.RoomManager;
import com.zalrebex.project.core.managers.RoomModel;
import com.zalrebex.project.core.model.ModelForContactInfoFragment;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactFavoriteNumber;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.ContactWrapper;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.ProfileInfo;
import com.zalrebex.project.core.model.http.ResultBody;
import com.zalrebex.project.core.model.http.SearchWithNickNameRequestUserModel;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberConfigeState;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.ImportContactsManager;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.enums.MultySelectType;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.interfaces.ClickCallBacksObj;
import com.zalrebex.project.items.ILoadingView;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.managers.InviteController;
import com.zalrebex.project.screens.AvatarImageView;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.ConversationTitleView;
import com.zalrebex.project.screens.GroupChatRoundAvatar;
import com.zalrebex.project.screens.GroupMembersActivity;
import com.zalrebex.project.screens.interfaces.ContactTabAdapterDelegate;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.utils.AvatarLoader;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ChatUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.jsoup.helper.StringUtil;

/**
 * Three roles: BaseClickListeners receives row taps from the adapter, RoomModel receives
 * group-room callbacks (registered with RoomManager only in GROUP_INFO mode), and
 * ContactTabAdapterDelegate receives adapter events such as isEmptyContact and inviteOnClick.
 */
public class ScreenTabContacts extends BaseScreen implements BaseClickListeners, RoomModel, ContactTabAdapterDelegate {
	public static String TAG = ScreenTabContacts.class.getCanonicalName();

	private TextView tvNoFound;
	private TextView tvNoContact;
	/**
	 * The active mode. It starts as CONTACTS_TAB and can be replaced by setForWhichScreen,
	 * changeForWithScreen or the "FOR_WHICH_SCREEN" extra of the host activity's intent, which
	 * onCreateView reads.
	 */
	public ForWhichScreen forWhichScreen = ForWhichScreen.CONTACTS_TAB;

	/**
	 * Extra data for the mode, set only by setForWhichScreen; in GROUP_INFO the confirm handler,
	 * isKicked and infoChanged treat it as the Conversation being edited.
	 */
	private Object additionalObjForScreen = null;
	private BroadcastReceiver contactLoadFailReceiver;
	private BroadcastReceiver singleContactAvatarUpdateReceiver;
	private Toolbar baseActivityToolBar;
	/**
	 * Last query typed into the search view; createRecyclerListWithAdapter reapplies it so a list
	 * rebuild keeps the current filter, and onSearchClose resets it to empty.
	 */
	private String searachText = "";

	private MenuItem searchItem;
	private MenuItem confirmItem;

	/**
	 * Built in onViewCreated and attached to confirmItem in onPrepareOptionsMenu, so the menu must
	 * be prepared after the view is created for the confirm button to do anything.
	 */
	MenuItem.OnMenuItemClickListener confirmClickListener;

	private ScreenTabContactsDelegate mChatScreenListener;

	private Menu menu;
	/**
	 * Handler handed out through getOnFavoriteClickLsitener for favorite rows; tap behaviour
	 * depends on the mode, long press offers removal.
	 */
	onFavoriteClick onFavoriteClick;
	ClickCallBacksObj mClickCallBacksObj;
	private boolean mIsForChat;
	/**
	 * Dialog width in dp; dialogs convert it with ProjectUtils.dpToPx and set it after show().
	 */
	private static final int alertSize = 310;
	/**
	 * Maximum number of selected entries: 3 in GROUP_CALL, 1000 otherwise. onCreateView and
	 * setTitleSubtitle assign it, and fillSelectedContactList refuses a new pick once the map size
	 * equals it.
	 */
	int zContCount;

	/**
	 * Decides whether an empty contact list shows the invite layout; createRecyclerListWithAdapter
	 * sets it to all only for the NON_ZANGI filter and to zangi for every other filter.
	 */
	private ScreenState currentScreen = ScreenState.zangi;
	private BroadcastReceiver contactListUpdateUIReceiver;
	private SearchFilterType selectedContactFilterType = SearchFilterType.ALL;
	private LinearLayout loaderBar;
	private LinearLayout not_con_layout;
	private RecyclerView recyclerView;
	private TextView letter;
	private LinearLayout inviteLayout;
	private ScrollView permissionLayout;
	private LinearLayout groupChatMembersLayout;
	private HorizontalScrollView groupChatMembersScrollView;

	private LinearLayout progressLayout;
	private AvatarLoader mImageLoader;

	/**
	 * Current selection. Keys come from the index counter and double as the view ids of the chips
	 * in groupChatMembersLayout, so removing a key also finds the matching chip. The same map
	 * instance is handed to the adapter in onCreateView.
	 */
	private Map<Integer, ContactNumber> selectedContactList = new HashMap<>();

	/**
	 * Existing group members passed in by the caller before the fragment is created; onCreateView
	 * moves them into currentActualMembers and nulls this static so each hand-off is consumed
	 * once.
	 */
	public static List<ChatMember> actualMembers = null;
	/**
	 * Members of the group being edited; used to strip them from the selection on confirm and to
	 * stop their chips from being deselected.
	 */
	private List<ChatMember> currentActualMembers;
	private Conversation channelConversation;
	/**
	 * Filled by setActualContactList with only the entries whose isZangi() is 1.
	 */
	private List<ContactNumber> actualContactList = new ArrayList<>();
	/**
	 * Numbers of the existing members, built in onCreateView only when actualMembers was supplied
	 * and null otherwise; in GROUP_INFO, fillSelectedContactList uses it to warn instead of
	 * deselecting a current member.
	 */
	private List<ContactNumber> actualContactListForCheck;
	private LinearLayoutManager linearLayoutManager;
	private boolean isAnyContacts;
	/**
	 * These three come from the intent extras and drive the delayed preselection at the end of
	 * onCreateView.
	 */
	private String mSelectedNumber = null;
	private String mSelectedEmail = null;
	private String mSelectedContactId = null;
	/**
	 * Cleared before the confirm handler leaves the screen; onPrepareOptionsMenu then makes the
	 * search text field non-focusable so the keyboard does not reopen.
	 */
	private boolean isFoqusSearchTextView = true;

	private TextView zangiContactPlace;
	private TextView zangiContactTitle;
	private TextView zangiContactText;
	private ContactTabAdapter mAdapter;


	/**
	 * Checkbox state per contact id, created on first use in setContactSelection and passed to the
	 * adapter after every change.
	 */
	private HashMap<Long, Boolean> checkBoxSelectedMap;

	/**
	 * Sets up the favorite click handler and registers the screen id and type with the base
	 * screen.
	 */
	public ScreenTabContacts() {
		super();

		onFavoriteClick = new onFavoriteClick() {

			@Override
			public void onClick(Contact favoritContact) {
				// In the picker modes a favorite tap toggles the contact in the selection;
				// elsewhere the identifier goes to a registered callback, or contact info opens
				// when none is registered.
				switch (forWhichScreen) {
					case GROUP_INFO:
					case SINGLE_CHAT:
					case GROUP_CHAT:
					case GROUP_CALL:
						contactItemClickFunctional(favoritContact);
						break;
					default:
						String numberAndEmail = favoritContact.getIdentifire();
						if (mClickCallBacksObj != null) {
							mClickCallBacksObj.onClick(numberAndEmail, null);
						} else {
							openInfoView(favoritContact);
						}
						break;
				}
			}

			// Long press opens the remove-from-favorites dialog.
			@Override
			public void onLongClick(Contact favoritContact) {
				itemFavoriteClickFunctional(favoritContact);
			}
		};
		setScreenId(TAG);
		setScreenType(SCREEN_TYPE.TAB_CONTACTS);
	}

	/**
	 * Turns a tapped item into a ContactNumber and toggles it in the selection. Four shapes are
	 * handled: a ContactFavoriteNumber, a wrapper with a contact, a wrapper with a favorite, or a
	 * wrapper with raw typed text (getNotFinded). Null input and unknown shapes do nothing.
	 */
	private void contactItemClickFunctional(Object _obj) {
		if (_obj == null) {
			return;
		}

		if (_obj instanceof ContactFavoriteNumber) {
			ContactFavoriteNumber fContactWrapper = (ContactFavoriteNumber) _obj;

			// Only entries flagged with isZangi() equal to 1 can be picked; others are ignored
			// without a message.
			if (fContactWrapper.isZangi() == 1) {
				final Contact finalContact = fContactWrapper.getFirstContact();

				if (finalContact != null) {
					setContactSelection(null, fillSelectedContactList(null, finalContact, fContactWrapper));
				}
			}
		} else if (_obj instanceof ContactWrapper) {
			final ContactWrapper contactWrapper = (ContactWrapper) _obj;

			if (contactWrapper.getContactObj() != null) {
				final Contact finalContact = contactWrapper.getContactObj();
				// Only numbers from getOnlyZangiNumbersList are offered. One number is toggled
				// directly. Several numbers open a chooser, and an empty or null list does
				// nothing.
				List<ContactNumber> contactNumberList = finalContact.getOnlyZangiNumbersList();

				// The user's own contact is refused with a toast before any selection change.
				if (finalContact.isMe()) {
					showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat));
					return;
				}

				if (contactNumberList != null && contactNumberList.size() == 1) {
					boolean fill = fillSelectedContactList(contactWrapper, finalContact, contactNumberList.get(0));
					setContactSelection(contactWrapper, fill);
				} else if (contactNumberList != null && contactNumberList.size() > 0) {
					final AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), finalContact, AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS);
					AlertDialog.Builder alertDialog = AlertDialogUtils.getAlertDialog(getActivity());
					alertDialog.setTitle(R.string.choose_number);
					alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The tapped dialog index is used directly as an index into
							// contactNumberList.
							boolean fill = fillSelectedContactList(contactWrapper, finalContact, contactNumberList.get(which));
							setContactSelection(contactWrapper, fill);
						}
					});
					AlertDialog alert = alertDialog.create();
					alert.setCanceledOnTouchOutside(true);

					alert.show();
					// The width is set after show(), fixing the dialog at alertSize dp converted
					// to pixels with wrap-content height.
					alert.getWindow().setLayout(ProjectUtils.dpToPx(alertSize), ViewGroup.LayoutParams.WRAP_CONTENT);

					// Registered with AlertDialogUtils as the current dialog.
					AlertDialogUtils.setCurrentDialog(alert);
				}
			} else if (contactWrapper.getFavoriteObj() != null) {
				Contact favoriteContact = contactWrapper.getFavoriteObj();

				// Every number of the favorite is toggled in order, and the loop stops at the
				// first one fillSelectedContactList rejects. With three numbers where the second
				// is blocked, the first is toggled, the loop stops and the checkbox receives
				// false.
				if (favoriteContact != null && favoriteContact.isZangi() && favoriteContact.getContactNumbers().size() > 0) {
					boolean fill = false;
					for (ContactNumber contactNumber : favoriteContact.getContactNumbers()) {
						fill = fillSelectedContactList(contactWrapper, favoriteContact, contactNumber);
						if (!fill) {
							break;
						}
					}
					setContactSelection(contactWrapper, fill);
					return;
				}
			} else if (contactWrapper.getNotFinded() != null) {
				// Raw text the user typed in the search, which matched no stored contact.
				String phoneNumber = contactWrapper.getNotFinded();
				if (phoneNumber != null && phoneNumber.contains("@") && phoneNumber.contains(" ")) {
					phoneNumber = phoneNumber.replace(" ", "");
				}
				// The text is kept as typed when contacts are sent to the server or when it
				// contains letters or special characters; otherwise ContactsManager normalizes it
				// as a phone number.
				String fullNumber = Constants.IS_CONTACTS_SEND_TO_SERVER || ContactsManager.INSTANCE.isNumberContainsLetterOrSpecialCharacter(phoneNumber) ? phoneNumber
						: ContactsManager.INSTANCE.getAndReChangeNumberIfNeeded(phoneNumber);

				// Text with "@" is looked up as an email, anything else as a number.
				ContactNumber contactNumber = phoneNumber.contains("@") ? getStorageService().getContactNumber(null, fullNumber) :
						getStorageService().getContactNumber(fullNumber, null);
				// A stored number that belongs to no contact in ContactList is discarded, so it
				// goes through the server check below instead.
				if (contactNumber != null && ContactList.INSTANCE.getContactByFullNumberOrEmail(contactNumber.getFullNumber(), contactNumber.getEmail()) == null) {
					contactNumber = null;
				}
				if (contactNumber == null) {
					// check and add contact (the code below)
					String jid = ZangiEngineUtils.getE164WithoutPlus(fullNumber, ZangiEngineUtils.getZipCode(), false);
					// The registered username from configuration; a jid containing it is the
					// user's own number and is refused.
					String regZangiUsername = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
					if (jid != null && jid.contains(regZangiUsername)) {
						showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat));
						return;
					}

					// Text that is neither a phone number nor contains "@" gets a message: numeric
					// text reports an invalid number, anything else an invalid email.
					if (jid == null && (TextUtils.isEmpty(fullNumber) || !fullNumber.contains("@"))) {
						if (StringUtil.isNumeric(fullNumber)) {
							showInfoMessage(R.string.invalid_number);
						} else {
							showInfoMessage(R.string.invalid_email);
						}
						return;
					}
					// The progress overlay stays up until the worker thread posts it hidden once
					// the response arrives, whatever the result.
					progressLayout.setVisibility(View.VISIBLE);
					String finalNumberOrEmail = fullNumber;
					// The HTTP check blocks, so it runs on a plain thread; every view change below
					// is posted back with runOnUiThread or the main handler.
					new Thread(() -> {
						List<String> numbers = new ArrayList<>();
						List<String> emails = new ArrayList<>();
						String balagataJid = fullNumber;
						// 1 means the lookup goes by email and 0 by number; this later decides how
						// the new ContactNumber is filled.
						int useKeyName = 1;
						if (jid != null) {
							useKeyName = 0;
							numbers.add(jid);
							balagataJid = jid;
						} else {
							emails.add(fullNumber);
						}
						// Exactly one list is non-empty: numbers holds the jid or emails holds the
						// text.
						ServiceResult<List<ResultBody>> response = ZangiHTTPServices.getInstance().checkUserIsZangi(emails, numbers, false);
						// getActivity() can turn null while the request is pending if the fragment
						// detaches, so every UI post from this thread is guarded.
						if (getActivity() != null) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
							}
						}

						// A null or failed response shows a connection error and stops.
						if (response == null || !response.isOk()) {
							if (getActivity() != null) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(() -> showInfoMessage(R.string.not_connected_system_error));
								}
							}
							return;
						}

						// A first result with no profile info counts as invalid input; the message
						// names email when the lookup went by email and number otherwise.
						if ((response.getBody().equals("INVALID") || (!response.getBody().isEmpty() && response.getBody().get(0).getProfileInfo() == null)) && getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (emails != null && emails.size() != 0) {
										showInfoMessage(R.string.invalid_email);
									} else {
										showInfoMessage(R.string.invalid_number);
									}
								}
							});
							return;
						}

						// A non-empty body means the server knows this user; an empty body shows
						// the not-a-user message at the end.
						boolean isZangi = response.getBody().size() > 0;
						if (isZangi) {
							// The server may resolve an email to the user's own account, so the
							// returned username is checked against the registered one again.
							if (response.getBody().get(0).getUsername() != null && response.getBody().get(0).getUsername().contains(regZangiUsername)) {
								MainApplication.Companion.getMainHandler().post(() -> showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat)));
								return;
							}
							// Blocked entries are refused; the block lookup uses the jid for
							// numbers and the raw text for emails.
							boolean isContactBlocked = Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(balagataJid) != null;
							if (isContactBlocked && getActivity() != null) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(() -> showCustomToast(getActivity(), R.string.could_not_add_blocked_num));
								}
								return;
							}
							// For an email lookup, number and full number both come from the
							// server username and the typed email is kept. For a number lookup,
							// the typed text is the number and the jid is the full number.
							ContactNumber zn = new ContactNumber();
							if (useKeyName != 0) {
								zn.setNumber(response.getBody().get(0).getUsername());
								zn.setEmail(finalNumberOrEmail);
								zn.setFullNumber(response.getBody().get(0).getUsername());
							} else {
								zn.setNumber(finalNumberOrEmail);
								zn.setFullNumber(jid);
							}
							zn.setZangi(1);

							// Profile sync. An unknown user is saved with state 2 and its avatar
							// download starts. A known user has the names updated only if they
							// changed, and the avatar is fetched again only when the image hash
							// differs.
							if (response.getBody().get(0).getProfileInfo() != null) {
								ProfileInfo pInfo = response.getBody().get(0).getProfileInfo();
								Profile profile = new Profile();
								profile.setFirstName(pInfo.getFirstName());
								profile.setLastName(pInfo.getLastName());
								profile.setImg(pInfo.getImageHash());
								Profile prof = getStorageService().getUserProfile(zn.getFullNumber());
								if (prof == null) {
									profile.setState(2);
									ZangiEngine.getInstance().getZangiProfileService().saveUserProfileValues(profile, zn.getFullNumber());
									ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, zn.getFullNumber(), "avatar");
								} else {
									if (!TextUtils.equals(profile.getFirstName(), prof.getFirstName()) || (!TextUtils.equals(profile.getLastName(), prof.getLastName()))) {
										profile.setState(2);
										getStorageService().updateProfile(profile, zn.getFullNumber());
									}
									// A null stored image is turned into an empty string so the
									// equals check below treats a missing stored image as
									// different from any new hash.
									if (prof.getImg() == null) {
										prof.setImg("");
									}

									if (profile.getImg() != null && (!profile.getImg().equals(prof.getImg()))) {
										ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, zn.getFullNumber(), "avatar");
									}
								}
								zn.setProfile(profile);
							}

							// The selection touches views and the adapter, so it runs on the UI
							// thread.
							if (getActivity() != null) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(() -> setContactSelection(contactWrapper, fillSelectedContactList(contactWrapper, null, zn)));
								}
							}
							ArrayList<String> contacts = new ArrayList<>();
							contacts.add(jid);
						} else {
							if (getActivity() != null) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(() -> showInfoMessage(R.string.titel_not_zangi_number));
								}
							}
						}
					}).start();
				} else {
					// The matching contact is attached to the wrapper so setContactSelection can
					// record checkbox state by contact id; only numbers with isZangi() equal to 1
					// are toggled.
					Contact receiverContact = ContactList.INSTANCE.getContactByFullNumberOrEmail(contactNumber.getFullNumber(), contactNumber.getEmail());
					if (receiverContact != null) {
						contactWrapper.setContactObj(receiverContact);
					}
					if (contactNumber.isZangi() == 1) {
						boolean fill = fillSelectedContactList(contactWrapper, null, contactNumber);
						setContactSelection(contactWrapper, fill);
					}
				}
			}
		}
	}

	/**
	 * Marks the call as voice only, places it and stores the dialed number in configuration under
	 * the given key.
	 */
	private void _audioCall(String phoneNumber, String emal) {
		boolean isVideoCall = false;
		CallHelper.callVideo(isVideoCall);
		CallHelper._makeCall(getActivity(), phoneNumber, emal);

		getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);
	}

	/**
	 * The call is placed directly when hasPermission returns true, and otherwise from the
	 * permission callback once the user grants recording.
	 */
	private void audioCall(final String dialNumber, final String email) {
		boolean has = ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true, (acceptedPermissionList, granted) -> {
			if (granted) {
				_audioCall(dialNumber, email);
			}
		});

		if (has) {
			_audioCall(dialNumber, email);
		}
	}

	@Override
	public void destroy() {

	}

	/**
	 * Builds the broadcast receivers and NotificationCenter observers. contactLoadFailReceiver is
	 * registered in onResume and singleContactAvatarUpdateReceiver in onViewCreated. The
	 * NotificationCenter observers are keyed to this fragment and all removed in onDestroy.
	 */
	private void addObservers() {
		contactLoadFailReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "!!!!!INFO_CONTACT_LOAD_FAILED");
				inviteLayoutVisibilty();
			}
		};

		// A new favorite is shown by rerunning the adapter filter with an empty query.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.ADD_FAVORITE, o -> {
			mAdapter.getFilter().filter("");
			return Unit.INSTANCE;
		});

		contactListUpdateUIReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// When the broadcast carries updated keys, the recycled views are dropped and
				// UpdateItemListAsync rebuilds the rows off the main thread; an updated contact id
				// only redraws that row's avatar.
				String updatedContactId = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.updatedcontactextid");
				ArrayList<Integer> sucsessKeysList = intent.getIntegerArrayListExtra("com.voltamovement.org.voltasecurecommunications.updateContactListUI_EXTID");

				if (sucsessKeysList != null && sucsessKeysList.size() > 0) {
					recyclerView.getRecycledViewPool().clear();
					new UpdateItemListAsync().executeOnExecutor(MainApplication.Companion.getMainExecutor(), mAdapter, sucsessKeysList, selectedContactFilterType);
				}
				Log.i(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + updatedContactId);
				if (updatedContactId != null) {
					updateAvatar(updatedContactId);
				}
				inviteLayoutVisibilty();
			}
		};

		// A changed list redraws the updated avatar, removes a deleted user (-1 means none) and
		// rebuilds the rows without resetting the adapter's search type or flags.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, (o) -> {
			Intent intent = (Intent)o;
			String updatedContactId = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.updatedcontactextid");
			Long deletedUser = intent.getLongExtra("deleteUser", -1L);
			Log.i(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + updatedContactId);
			Log.i(TAG, "!!!!!////////////// " + deletedUser);
			if (updatedContactId != null) {
				updateAvatar(updatedContactId);
			}
			inviteLayoutVisibilty();
			if (deletedUser != -1L) {
				isDeleteContact(String.valueOf(deletedUser));
			}
			createRecyclerListWithAdapter(false);

			return Unit.INSTANCE;
		});

		// After an import finishes the list is rebuilt, and the loader bar stays visible if
		// another import is still running.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONTACT_FINISH_IMPORT, (o) -> {
			inviteLayoutVisibilty();
			createRecyclerListWithAdapter(false);
			ImportContactsManager importContactsManager = ImportContactsManager.INSTANCE;
			if (importContactsManager.getImportingContacts()) {
				loaderBar.setVisibility(View.VISIBLE);
			} else {
				loaderBar.setVisibility(View.GONE);
			}
			return Unit.INSTANCE;
		});

		// An avatar change for one contact redraws every row, since the receiver does not know
		// which position changed.
		singleContactAvatarUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 7879 is the request code used by itemCreateChannelClick; a successful result carries the new
	 * channel conversation in a "data" bundle and switches the screen into CREATE_CHANNEL mode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 7879 && data != null) {
			Bundle bundle = data.getBundleExtra("data");
			if (bundle != null) {
				channelConversation = (Conversation) bundle.getSerializable("conversation");
				changeForWithScreen(ForWhichScreen.CREATE_CHANNEL, true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void OnLongClickListener(View v, int position) {

	}

	/**
	 * Row taps from the adapter go straight to onItemClickFunctional by position.
	 */
	@Override
	public void OnClickListener(View v, int position) {
		onItemClickFunctional(position);
	}

	/**
	 * Picker modes toggle the row in the selection, CONTACTS_TAB_With_BUTTONS opens a
	 * conversation, and the remaining modes open contact info or forward the identifier to the
	 * registered callback.
	 */
	private void onItemClickFunctional(int position) {
		ContactWrapper item = (ContactWrapper) mAdapter.getItem(position);
		switch (forWhichScreen) {
			case GROUP_CALL:
			case SINGLE_CHAT:
			case GROUP_CHAT:
			case GROUP_INFO:
			case CREATE_CHANNEL:
			case CREATE_GROUP:
				contactItemClickFunctional(item);
				break;
			case CONTACTS_TAB_With_BUTTONS:
				openConversationWithItemClick(item);
				break;
			// The identifier comes from the contact, the favorite or the raw text, in that order.
			// A registered callback receives it even when it is null. Without a callback, contact
			// info opens only for rows backed by a contact, since openInfoView returns on null.
			default:
				if (item != null) {
					Contact contact;
					String identifier;
					if (item.getContactObj() != null) {
						contact = item.getContactObj();
						identifier = item.getContactObj().getIdentifire();
					} else if (item.getFavoriteObj() != null) {
						contact = item.getFavoriteObj();
						identifier = item.getFavoriteObj().getIdentifire();
					} else if (item.getNotFinded() != null) {
						identifier = item.getNotFinded();
						contact = null;
					} else {
						identifier = null;
						contact = null;
					}
					if (mClickCallBacksObj != null) {
						mClickCallBacksObj.onClick(identifier, null);
					} else if (identifier != null) {
						openInfoView(contact);
					}
				}
				break;
		}
	}

	/**
	 * Mirrors contactItemClickFunctional for the same four item shapes, but opens a conversation
	 * with the chosen number instead of toggling it.
	 */
	private void openConversationWithItemClick(Object _obj) {
		if (_obj == null)
			return;
		if (_obj instanceof ContactFavoriteNumber) {
			final ContactFavoriteNumber fContactWrapper = (ContactFavoriteNumber) _obj;
			if (fContactWrapper.isZangi() == 1) {
				final Contact finalContact = fContactWrapper.getFirstContact();
				if (finalContact != null) {
					openConversationWithContactNumber(finalContact.getFirstContactNumber());
				}
			}
		} else if (_obj instanceof ContactWrapper) {
			final ContactWrapper contactWrapper = (ContactWrapper) _obj;
			if (contactWrapper.getContactObj() != null) {
				final Contact finalContact = contactWrapper.getContactObj();
				List<ContactNumber> contactNumberList = finalContact.getOnlyZangiNumbersList();

				if (finalContact.isMe()) {
					showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat));
					return;
				}
				if (contactNumberList != null && contactNumberList.size() == 1) {
					openConversationWithContactNumber(contactNumberList.get(0));
				} else if (contactNumberList != null && contactNumberList.size() > 0) {
					 new AledtDialogAdapter(getActivity(), finalContact, AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS);
					openConversationWithContactNumber(contactNumberList.get(0));
				}
			} else if (contactWrapper.getFavoriteObj() != null) {
				Contact favoriteContact = contactWrapper.getFavoriteObj();

				// Each number still goes through fillSelectedContactList, stopping at the first
				// rejection, before the conversation opens with the contact's first number.
				if (favoriteContact != null && favoriteContact.isZangi() && favoriteContact.getContactNumbers().size() > 0) {
					for (ContactNumber contactNumber : favoriteContact.getContactNumbers()) {
						boolean fill = fillSelectedContactList(contactWrapper, favoriteContact, contactNumber);
						if (!fill) {
							break;
						}
					}
					openConversationWithContactNumber(favoriteContact.getFirstContactNumber());
				}
			} else if (contactWrapper.getNotFinded() != null) {
				String phoneNumber = contactWrapper.getNotFinded();
				if (phoneNumber != null && phoneNumber.contains("@") && phoneNumber.contains(" ")) {
					phoneNumber = phoneNumber.replace(" ", "");
				}
				String fullNumber = Constants.IS_CONTACTS_SEND_TO_SERVER || ContactsManager.INSTANCE.isNumberContainsLetterOrSpecialCharacter(phoneNumber) ? phoneNumber
						: ContactsManager.INSTANCE.getAndReChangeNumberIfNeeded(phoneNumber);
				ContactNumber contactNumber = phoneNumber.contains("@") ? getStorageService().getContactNumber(null, fullNumber) :
						getStorageService().getContactNumber(fullNumber, null);
				if (contactNumber != null && ContactList.INSTANCE.getContactByFullNumberOrEmail(contactNumber.getFullNumber(), contactNumber.getEmail()) == null) {
					contactNumber = null;
				}
				// Same server lookup as in contactItemClickFunctional; on success the built number
				// opens a conversation instead of being selected.
				if (contactNumber == null) {
					String jid = ZangiEngineUtils.getE164WithoutPlus(fullNumber, ZangiEngineUtils.getZipCode(), false);
					String regZangiUsername = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
					if (jid != null && jid.contains(regZangiUsername)) {
						showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat));
						return;
					}

					if (jid == null && (TextUtils.isEmpty(fullNumber) || !fullNumber.contains("@"))) {
						if (StringUtil.isNumeric(fullNumber)) {
							showInfoMessage(R.string.invalid_number);
						} else {
							showInfoMessage(R.string.invalid_email);
						}
						return;
					}
					progressLayout.setVisibility(View.VISIBLE);
					String finalNumberOrEmail = fullNumber;
					new Thread(() -> {
						List<String> numbers = new ArrayList<>();
						List<String> emails = new ArrayList<>();
						String balagataJid = fullNumber;
						int useKeyName = 1;
						if (jid != null) {
							useKeyName = 0;
							numbers.add(jid);
							balagataJid = jid;
						} else {
							emails.add(fullNumber);
						}
						ServiceResult<List<ResultBody>> response = ZangiHTTPServices.getInstance().checkUserIsZangi(emails, numbers, false);
						if (getActivity() != null) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
							}
						}

						if (response == null || !response.isOk()) {
							if (getActivity() != null) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(() -> showInfoMessage(R.string.not_connected_system_error));
								}
							}
							return;
						}

						if ((response.getBody().equals("INVALID") || (!response.getBody().isEmpty() && response.getBody().get(0).getProfileInfo() == null)) && getActivity() != null) {
							getActivity().runOnUiThread(() -> {
								if (emails != null && emails.size() != 0) {
									showInfoMessage(R.string.invalid_email);
								} else {
									showInfoMessage(R.string.invalid_number);
								}
							});
							return;
						}

						boolean isZangi = response.getBody().size() > 0;
						if (isZangi) {
							if (response.getBody().get(0).getUsername() != null && response.getBody().get(0).getUsername().contains(regZangiUsername)) {
								MainApplication.Companion.getMainHandler().post(() -> showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat)));
								return;
							}
							boolean isContactBlocked = Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(balagataJid) != null;
							if (isContactBlocked && getActivity() != null) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(() -> showCustomToast(getActivity(), R.string.could_not_add_blocked_num));
								}
								return;
							}
							ContactNumber zn = new ContactNumber();
							if (useKeyName != 0) {
								zn.setNumber(response.getBody().get(0).getUsername());
								zn.setEmail(finalNumberOrEmail);
								zn.setFullNumber(response.getBody().get(0).getUsername());
							} else {
								zn.setNumber(finalNumberOrEmail);
								zn.setFullNumber(jid);
							}
							zn.setZangi(1);

							if (response.getBody().get(0).getProfileInfo() != null) {
								ProfileInfo pInfo = response.getBody().get(0).getProfileInfo();
								Profile profile = new Profile();
								profile.setFirstName(pInfo.getFirstName());
								profile.setLastName(pInfo.getLastName());
								profile.setImg(pInfo.getImageHash());
								Profile prof = getStorageService().getUserProfile(zn.getFullNumber());
								if (prof == null) {
									profile.setState(2);
									ZangiEngine.getInstance().getZangiProfileService().saveUserProfileValues(profile, zn.getFullNumber());
									ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, zn.getFullNumber(), "avatar");
								} else {
									if (!TextUtils.equals(profile.getFirstName(), prof.getFirstName()) || (!TextUtils.equals(profile.getLastName(), prof.getLastName()))) {
										profile.setState(2);
										getStorageService().updateProfile(profile, zn.getFullNumber());
									}
									if (prof.getImg() == null) {
										prof.setImg("");
									}

									if (profile.getImg() != null && (!profile.getImg().equals(prof.getImg()))) {
										ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, zn.getFullNumber(), "avatar");
									}
								}
								zn.setProfile(profile);
							}

							if (getActivity() != null) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(() -> openConversationWithContactNumber(zn));
								}
							}
							ArrayList<String> contacts = new ArrayList<>();
							contacts.add(jid);
						} else {
							if (getActivity() != null) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(() -> showInfoMessage(R.string.titel_not_zangi_number));
								}
							}
						}
					}).start();

				} else {
					Contact receiverContact = ContactList.INSTANCE.getContactByFullNumberOrEmail(contactNumber.getFullNumber(), contactNumber.getEmail());
					if (receiverContact != null) {
						contactWrapper.setContactObj(receiverContact);
					}
					if (contactNumber.isZangi() == 1) {
						openConversationWithContactNumber(contactNumber);
					}
				}
			}
		}
	}

	/**
	 * Switches the running screen into group-creation picking and shows the confirm button.
	 */
	public void itemCreateGroupClick() {
		changeForWithScreen(ForWhichScreen.CREATE_GROUP, true);
	}

	/**
	 * Switches the running screen into group-call picking, which caps the selection at 3.
	 */
	public void itemGroupCallClick() {
		changeForWithScreen(ForWhichScreen.GROUP_CALL, true);
	}

	public void itemInviteFrinedsClick(ILoadingView item) {
		inviteFriends(getActivity());
	}

	/**
	 * Starts member picking with the channel flag; the created conversation comes back through
	 * onActivityResult with request code 7879.
	 */
	public void itemCreateChannelClick() {

		Intent intent = new Intent(getContext(), GroupMembersActivity.class);
		intent.putExtra("ABC", "FROM_HOME_ACTIVITY");
		intent.putExtra("IS_CHANNEL_BUTTON_CLICKED", true);
		startActivityForResult(intent, 7879);
	}

	/**
	 * Asks before removing a favorite. On removal the favorite flag is cleared in ContactList, a
	 * broadcast is sent, the empty-state and permission layouts are re-evaluated and the row is
	 * rebuilt in the background.
	 */
	public void itemFavoriteClickFunctional(final Contact item) {

		AlertDialog.Builder alertDialog = AlertDialogUtils.getAlertDialog(getActivity());

		alertDialog.setTitle(R.string.favorites);
		alertDialog.setMessage(R.string.favorite_long_click_text);
		alertDialog.setCancelable(true);

		alertDialog.setPositiveButton(getActivity().getString(R.string.remove).toUpperCase(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (item == null) return;
				ContactList.INSTANCE.updateFavorite(item, false);
				getActivity().sendBroadcast(new Intent("com.voltamovement.org.voltasecurecommunications.info_contact_delete_favorite_success"));
				inviteLayoutVisibilty();
				askContactPermission();
				recyclerView.getRecycledViewPool().clear();
				// The recycled views are cleared first so rebound rows do not keep the old
				// favorite state.
				new UpdateItemListAsync().executeOnExecutor(MainApplication.Companion.getMainExecutor(), mAdapter, new ArrayList<>(Collections.singletonList(item.getIdentifire())), selectedContactFilterType);
			}
		});

		alertDialog.setNegativeButton(getActivity().getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alert = alertDialog.create();

		alert.show();
		alert.getWindow().setLayout(ProjectUtils.dpToPx(alertSize), ViewGroup.LayoutParams.WRAP_CONTENT);

		AlertDialogUtils.setCurrentDialog(alert);
	}

	/**
	 * Opens the multi-select list in add-to-favorites mode, limited to one contact type when the
	 * ZANGI filter is active and covering all contacts otherwise.
	 */
	public void itemAddToFavoriteClick() {

		Intent intent = new Intent();
		intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, selectedContactFilterType == SearchFilterType.ZANGI ? MultySelectType.ADD_TO_FAVORITES_ZANGI : MultySelectType.ADD_TO_FAVORITES_All);
		Engine.getInstance().getScreenService().showFragment(MultiSelectListFragment.class, intent, null, false);
	}

	/**
	 * Handles a row found by nickname search in picker modes: own number and blocked numbers are
	 * refused, and otherwise a ContactNumber is built from the result and toggled. The row is then
	 * redrawn.
	 */
	public void notFondedItemClickWhenCreateChannelAndGroup(int position) {
		ContactWrapper contactItem = (ContactWrapper) mAdapter.getItem(position);
		SearchWithNickNameRequestUserModel searchWithNickNameRequestUserModel = contactItem.getSearchWithNickNameRequestUserModel();

        if (searchWithNickNameRequestUserModel == null) return;

        String regZangiUsername = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        if (searchWithNickNameRequestUserModel.getNumber() != null && searchWithNickNameRequestUserModel.getNumber().contains(regZangiUsername)) {
            showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat));
            return;
        }

        boolean isContactBlocked = Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(searchWithNickNameRequestUserModel.getNumber()) != null;
        if (isContactBlocked && getActivity() != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showCustomToast(getActivity(), R.string.could_not_add_blocked_num));
            }
            return;
        }

        //create contact number
        ContactNumber zn = createAndGetContactNumberBySearchRequest(searchWithNickNameRequestUserModel);
        if (getActivity() != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    setContactSelection(contactItem, fillSelectedContactList(contactItem, null, zn));
                    mAdapter.notifyItemChanged(position);
                });
            }
        }
    }

	/**
	 * Sends an invite share message to the number or email chosen in the bottom sheet.
	 */
	private void buttonSheetAction(ContactNumber zangiNumber, ILoadingView item) {
		InviteController.INSTANCE.showInviteShareMessage(zangiNumber.getE164Number(), zangiNumber.getEmail(), true, this, item, null, null);
	}

	/**
	 * The bottom-sheet position i indexes into the adapter's getZangiNumbers list, which must
	 * match the order the sheet displays.
	 */
	private void showDialog(final NumbersBottomSheetAdapter adapter, FragmentActivity activity, ILoadingView item) {
		BottomSheetMenu bottomSheetMenu = new BottomSheetMenu();
		bottomSheetMenu.setOnItemClickListener(i -> buttonSheetAction(adapter.getZangiNumbers().get(i), item));
		bottomSheetMenu.setAdapter(adapter);
		bottomSheetMenu.show(activity.getSupportFragmentManager(), "Numbers Bottom Sheet");
	}

	/**
	 * Switches mode at runtime: the confirm button is shown, the adapter is reconfigured and
	 * refiltered with an empty query, and the title is updated. confirmItem and mAdapter must
	 * already exist, so this needs the menu prepared.
	 */
	public void changeForWithScreen(ForWhichScreen _forScreen, boolean _isForChat) {
		forWhichScreen = _forScreen;
		mIsForChat = _isForChat;
		confirmItem.setVisible(true);
		mAdapter.setForWhichScreen(_forScreen);
		mAdapter.setForChat(mIsForChat);
		mAdapter.setContactTabWithButtons(_forScreen == ForWhichScreen.CONTACTS_TAB_With_BUTTONS);
		mAdapter.getFilter().filter("");
		setTitleSubtitle();
	}

	/**
	 * Rebuilds the rows from ContactList. Chat modes get only internal contact wrappers, the
	 * others get all of them. The current search text is applied again. Passing true also pushes
	 * the filter type and mode flags into the adapter, which happens only from onCreateView.
	 */
	private void createRecyclerListWithAdapter(Boolean isCreateNewAdapter) {
		ContactList contactList = ContactList.INSTANCE;
		int listSize = contactList.getSize();

		// Remembered for showInviteLayout, which shows the no-contacts text only when ContactList
		// is empty.
		isAnyContacts = listSize != 0;
		ConversationManager.INSTANCE.onContactsChanged();

		ArrayList<ContactWrapper> contactWrappers;
		if (mIsForChat) {
			recyclerView.setPadding(0, 0, 0, 0);
			contactWrappers = contactList.getInternalContactWrappers();
		} else {
			recyclerView.setPadding(0, 0, 0, 0);
			contactWrappers = contactList.getAllContactWrappers();
		}
		inviteLayoutVisibilty();
		mAdapter.setItems(contactWrappers);
		// Only the NON_ZANGI filter counts as the all state; ALL and ZANGI both count as zangi for
		// the invite layout decision.
		currentScreen = selectedContactFilterType == SearchFilterType.NON_ZANGI ? ScreenState.all : ScreenState.zangi;

		if (isCreateNewAdapter) {
			mAdapter.setSearchType(selectedContactFilterType);
			mAdapter.setForChat(mIsForChat);
			mAdapter.setContactTabWithButtons(forWhichScreen == ForWhichScreen.CONTACTS_TAB_With_BUTTONS);
		}

		mAdapter.getFilter().filter(searachText);
		recyclerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Applies a new filter type, saves its ordinal so the next screen starts with it, and
	 * refilters with an empty query.
	 */
	public void changeShowContactType(SearchFilterType type) {
		selectedContactFilterType = type;
		inviteLayoutVisibilty();
		askContactPermission();
		ZangiConfigurationService.getInstance().putInt("lastSelectedMenuOption", type.getOrdinal());
		mAdapter.setSearchType(type);
		mAdapter.getFilter().filter("");
	}

	/**
	 * With non-short-circuit &, both sides are always evaluated. The invite layout appears only
	 * when the list is empty in the zangi state. Otherwise the secondary layouts are hidden,
	 * unless the no-results text is showing, so a search's empty state is not cleared.
	 */
	private void showInviteZangiDialog(int size) {
		boolean isVisibleInvite = size == 0 & currentScreen == ScreenState.zangi;
		if (isVisibleInvite) {
			showInviteLayout();
		} else {
			if (tvNoFound.getVisibility() != View.VISIBLE) {
				hideSecondaryLayouts();
			}
		}
	}

	/**
	 * The decision uses the total ContactList size, not the filtered count.
	 */
	@SuppressLint("StaticFieldLeak")
	private void inviteLayoutVisibilty() {
		showInviteZangiDialog(ContactList.INSTANCE.getSize());
	}

	/**
	 * Opens the conversation screen with an empty bundle.
	 */
	public void createGroupClickFunctionality() {
		Bundle bundle = new Bundle();
		getScreenService().showFragment(ConversationView.class, bundle);
	}

	/**
	 * Callbacks for tap and long press on a favorite contact.
	 */
	public interface onFavoriteClick {
		void onClick(Contact favoritContact);

		void onLongClick(Contact favoritContact);
	}

	public onFavoriteClick getOnFavoriteClickLsitener() {
		return onFavoriteClick;
	}

	/**
	 * If the view is created again, the avatar receiver from the previous view is still
	 * registered; it is unregistered before addObservers replaces the field, and the new one is
	 * registered at the end.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i(TAG, "!!!!!onViewCreated");
		recyclerView.setVisibility(View.VISIBLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			recyclerView.setNestedScrollingEnabled(true);
		}

		if (singleContactAvatarUpdateReceiver != null) {
			getActivity().unregisterReceiver(singleContactAvatarUpdateReceiver);
		}
		addObservers();

		// The confirm button's action depends on the mode; returning true consumes the click,
		// false lets the default menu handling continue.
		confirmClickListener = new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (forWhichScreen) {
					case FORWARD_SCREEN:
						break;
					case SINGLE_CHAT: {
						String email = null;
						// Offline is checked only when something is selected; with an empty
						// selection the user gets the enter-a-number message below instead.
						if (selectedContactList.size() > 0 && !Engine.getInstance().getNetworkService().isOnline()) {
							showInfoMessage(R.string.not_connected);
							return true;
						}
						// The focus flag is cleared and the keypad hidden before navigating, so
						// the next menu preparation does not refocus the search field.
						isFoqusSearchTextView = false;
						hideKeyPad(searchItem.getActionView());
						// Exactly one pick starts a one-to-one chat. The user's own number is
						// refused unless personal messages are enabled.
						if (selectedContactList.size() == 1) {
							ContactNumber zn = selectedContactList.values().iterator().next();
							if (!Constants.IS_PERSONAL_MESSAGES_ENABLED && zn.getFullNumber().contains(ZangiEngineUtils.getCurrentRegisteredUserId())) {
								showInfoMessage(R.string.same_number_as_registered_chat);
								return false;
							}

							String number = zn.getNumber();
							if (!TextUtils.isEmpty(zn.getEmail())) {
								email = zn.getEmail();
							}
							// A registered callback receives number and email. Otherwise the
							// conversation starts, and a BaseFragmentActivity host is closed.
							if (mClickCallBacksObj != null && number != null) {
								mClickCallBacksObj.onClick(number, email);
							} else {
								startConversation(number, false);
								if (getActivity() instanceof BaseFragmentActivity) {
									getActivity().finish();
								}
							}

						} else if (selectedContactList.size() > 0) {
							List<ContactNumber> list = new ArrayList<>();
							for (ContactNumber item1 : selectedContactList.values()) {
								list.add(item1);
							}
							ConversationManager.INSTANCE.setGroupChatMembersForTransfer(list);
							Intent intent = new Intent(MainApplication.Companion.getMainContext(), GroupMembersActivity.class);
							intent.putExtra("ABC", "FROM_HOME_ACTIVITY");
							startActivity(intent);
							if ((ContactInfoFragmentView.Companion.getSInstance() != null) && (ContactInfoFragmentView.Companion.getSInstance().get() != null) && (((ContactInfoFragmentView) ContactInfoFragmentView.Companion.getSInstance().get()).getActivity() != null)) {
								Activity activity = ((ContactInfoFragmentView) ContactInfoFragmentView.Companion.getSInstance().get()).getActivity();
								Objects.requireNonNull(activity);
								activity.finish();
							}
						} else {
							showInfoMessage(R.string.enter_contact_number);
						}

						break;
					}
					// Behaves exactly like SINGLE_CHAT: one pick opens a chat, several start group
					// creation.
					case GROUP_CHAT: {
						String email = null;
						if (selectedContactList.size() > 0 && !Engine.getInstance().getNetworkService().isOnline()) {
							showInfoMessage(R.string.not_connected);
							return true;
						}
						isFoqusSearchTextView = false;
						hideKeyPad(searchItem.getActionView());
						if (selectedContactList.size() == 1) {
							ContactNumber zn = selectedContactList.values().iterator().next();
							if (!Constants.IS_PERSONAL_MESSAGES_ENABLED && zn.getFullNumber().contains(ZangiEngineUtils.getCurrentRegisteredUserId())) {
								showInfoMessage(R.string.same_number_as_registered_chat);
								return false;
							}

							String number = zn.getNumber();
							if (!TextUtils.isEmpty(zn.getEmail())) {
								email = zn.getEmail();
							}
							if (mClickCallBacksObj != null && number != null) {
								mClickCallBacksObj.onClick(number, email);
							} else {
								startConversation(number, false);
								if (getActivity() instanceof BaseFragmentActivity) {
									getActivity().finish();
								}
							}

						} else if (selectedContactList.size() > 0) {
							List<ContactNumber> list = new ArrayList<>();
							for (ContactNumber item1 : selectedContactList.values()) {
								list.add(item1);
							}
							ConversationManager.INSTANCE.setGroupChatMembersForTransfer(list);
							Intent intent = new Intent(MainApplication.Companion.getMainContext(), GroupMembersActivity.class);
							intent.putExtra("ABC", "FROM_HOME_ACTIVITY");
							startActivity(intent);
							if ((ContactInfoFragmentView.Companion.getSInstance() != null) && (ContactInfoFragmentView.Companion.getSInstance().get() != null) && (((ContactInfoFragmentView) ContactInfoFragmentView.Companion.getSInstance().get()).getActivity() != null)) {
								Activity activity = ((ContactInfoFragmentView) ContactInfoFragmentView.Companion.getSInstance().get()).getActivity();
								Objects.requireNonNull(activity);
								activity.finish();
							}
						} else {
							showInfoMessage(R.string.enter_contact_number);
						}
						break;
					}
					case GROUP_CALL:
						// A group call needs the signalling service online and at least one pick.
						if (!ZangiEngine.getInstance().getSignallingService().isOnline()) {
							showInfoMessage(R.string.not_connected_system_error);
							break;
						}

						if (selectedContactList.isEmpty()) {
							showInfoMessage(R.string.select_contact);
							break;
						}

						hideKeyPad(searchItem.getActionView());
						// The overlay is hidden by a timer after 7 seconds rather than by the call
						// result.
						progressLayout.setVisibility(View.VISIBLE);
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								progressLayout.setVisibility(View.GONE);
							}
						}, 7 * 1000);
						// An active call only triggers a message; the conference is still created
						// with a name derived from the selected numbers.
						if (AVSession.hasActiveSession()) {
							showInfoMessage(R.string.is_on_anoter_call);
						}
						String groupName = ConferenceManager.INSTANCE.getGroupNameByContactsNumber(selectedContactList.values());
						ConferenceManager.INSTANCE.createGroup(new ArrayList<>(selectedContactList.values()), groupName);

						break;
					// Adding members to a group. If the user was kicked or the conversation is not
					// a group, the screen just goes back. Otherwise the current members are
					// removed from the selection and a join request is sent for each remaining
					// number.
					case GROUP_INFO:
						if (additionalObjForScreen != null) {
							if (isKicked()) {
								back();
								break;
							}
							Conversation conversation = (Conversation) additionalObjForScreen;
							if (!conversation.isGroup()) {
								back();
								break;
							}
							ZangiGroup group = conversation.getZangiGroup();
							if (currentActualMembers != null) {
								for (ChatMember member : currentActualMembers) {
									String number = ZangiEngineUtils.getNumberFromJid(member.getMemberJid());
									for (ContactNumber selectedItem : selectedContactList.values()) {
										if (number.equals(selectedItem.getE164Number())) {
											// The break right after removal stops iterating
											// values() of the map that was just changed.
											int position = mapGetIndexOfValue(selectedContactList, selectedItem);
											selectedContactList.remove(position);
											break;
										}
									}
								}
							}
							// Cleared so a second confirm does not try to strip the members again.
							currentActualMembers = null;

							List<ContactNumber> numbers = new ArrayList<>(selectedContactList.values());

							// isLast is true only for the final number. With 3 picks of which 1
							// was already a member, 2 join requests go out and the second has
							// isLast set.
							for (int i = 0; i < numbers.size(); i++) {
								ContactNumber number = numbers.get(i);
								String jid = ZangiEngineUtils.getE164WithoutPlus(number.getNumber(), ZangiEngineUtils.getZipCode(), false);
								if (jid != null) {
									ChatMember cmem = new ChatMember(jid, MemberRole.MEMBER);
									cmem.setGroupUid(group.getFiledUid());
									cmem.setGroupId(group.getFiledId());
									if (number.isHaveEmail()) {
										if (cmem.getMemberEmail() == null || cmem.getMemberEmail().isEmpty())
											cmem.setMemberEmail(number.getEmail());
									}
									boolean isLast = i == numbers.size() - 1;
									ZangiEngine.getInstance().getMessagingService().sendJoinToGroup(conversation, cmem, isLast);
								} else {
									// A number that does not parse only shows a message; the loop
									// continues with the rest.
									showInfoMessage(R.string.invalid_number);
								}
							}
							back();
						}

						break;
					case CONTACTS_TAB_With_BUTTONS: {
						break;
					}
					case CREATE_CHANNEL: {
						Conversation conversation = channelConversation;

						break;
					}

					// Unlike the chat modes, any non-empty selection, even a single pick, goes to
					// group creation.
					case CREATE_GROUP:

						if (selectedContactList.size() > 0 && !Engine.getInstance().getNetworkService().isOnline()) {
							showInfoMessage(R.string.not_connected);
							return true;
						}
						isFoqusSearchTextView = false;
						hideKeyPad(searchItem.getActionView());
						if (selectedContactList.size() > 0) {
							List<ContactNumber> list = new ArrayList<>();
							for (ContactNumber item1 : selectedContactList.values()) {
								list.add(item1);
							}
							ConversationManager.INSTANCE.setGroupChatMembersForTransfer(list);
							Intent intent = new Intent(MainApplication.Companion.getMainContext(), GroupMembersActivity.class);
							intent.putExtra("ABC", "FROM_HOME_ACTIVITY");
							startActivity(intent);
							if ((ContactInfoFragmentView.Companion.getSInstance() != null) && (ContactInfoFragmentView.Companion.getSInstance().get() != null) && (((ContactInfoFragmentView) ContactInfoFragmentView.Companion.getSInstance().get()).getActivity() != null)) {
								Activity activity = ((ContactInfoFragmentView) ContactInfoFragmentView.Companion.getSInstance().get()).getActivity();
								Objects.requireNonNull(activity);
								activity.finish();
							}
						} else {
							showInfoMessage(R.string.enter_contact_number);
						}
						break;
				}
				return false;
			}

		};

		// Registers the receiver created by addObservers above; onDestroy unregisters it.
		getActivity().registerReceiver(singleContactAvatarUpdateReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.UPDATE_SINGLE_CONTACT_AVATAR"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Touching the list hides the keyboard. Returning false leaves the touch to the
		// RecyclerView so scrolling still works.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyPad(v);
				return false;
			}
		});
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// pause avatar loading while the list is flinging
				if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
					mImageLoader.setPauseWork(true);
				} else {
					mImageLoader.setPauseWork(false);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// The letter view shows the name of the first visible contact row, and is left
				// alone while the member chip strip is visible.
				ContactWrapper item = (ContactWrapper) mAdapter.getItem(linearLayoutManager.findFirstVisibleItemPosition());
				if (item != null && item.getContactObj() != null) {
					String name = item.getName();
					if (!name.isEmpty() && !name.equals(" ") && groupChatMembersScrollView.getVisibility() != View.VISIBLE) {
						letter.setText(name);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the menu from the stored reference; until the first preparation the menu is null
	 * and onPrepareOptionsMenu does nothing.
	 */
	public void prepareMenu() {
		onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns false when the search item has not been created yet.
	 */
	public boolean expandSearchView() {
		return searchItem != null && MenuItemCompat.expandActionView(searchItem);
	}

	public boolean collapseSearchView() {
		if (searchItem != null) {
			MenuItemCompat.collapseActionView(searchItem);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * False when there is no search item yet.
	 */
	public boolean isSearchViewExpanded() {
		return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
	}

	/**
	 * Returns an empty string when the search item or its SearchView does not exist yet, which
	 * noFoundContactSetVisibility relies on.
	 */
	public String getSearchText() {
		if (searchItem != null && searchItem.getActionView() != null && searchItem.getActionView() instanceof SearchView) {
			return ((SearchView) searchItem.getActionView()).getQuery().toString();
		} else {
			return "";
		}
	}

	/**
	 * The resize input mode is restored one second later, and only if the fragment is still
	 * attached then.
	 */
	private void onSearchClose() {
		searachText = "";
		if (getActivity() != null) {
			MainApplication.Companion.getMainHandler().postDelayed(() -> {
				if (getActivity() != null) {
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}, 1000);
		}
	}

	/**
	 * While searching, the keyboard does not resize the window.
	 */
	private void onSearchStart() {
		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
	}

	/**
	 * Builds a text form of the selection: a single entry gives its full number, or its number
	 * when the full number is empty. Several entries are joined with a trailing comma, so "111"
	 * and "222" give "111,222,". Empty gives "".
	 */
	private String getSelectedMembers() {
		String cont = "";
		if (selectedContactList != null && !selectedContactList.isEmpty()) {
			if (selectedContactList.size() == 1) {
				ContactNumber cn = selectedContactList.values().iterator().next();

				if (cn.getFullNumber() != null && !cn.getFullNumber().isEmpty()) {
					cont = cn.getFullNumber();
				} else if (cn.getNumber() != null && !cn.getNumber().isEmpty()) {
					cont = cn.getNumber();
				}
			} else {
				for (ContactNumber cn : selectedContactList.values()) {
					if (cn.getFullNumber() != null && !cn.getFullNumber().isEmpty()) {
						cont = cont + cn.getFullNumber() + ",";
					} else if (cn.getNumber() != null && !cn.getNumber().isEmpty()) {
						cont = cont + cn.getNumber() + ",";
					}
				}
			}
		}
		return cont;
	}

	@Override
	public void onMembersChanged() {

	}

	/**
	 * Adapter callback that acts only in CREATE_GROUP. An empty result hides the list and
	 * messages, and shows the no-contacts layout unless the member chips are visible.
	 */
	@Override
	public void isEmptyContact(boolean isEmpty) {
		if (forWhichScreen == ForWhichScreen.CREATE_GROUP) {
			if (isEmpty) {
				recyclerView.setVisibility(View.GONE);
				tvNoContact.setVisibility(View.GONE);
				tvNoFound.setVisibility(View.GONE);
				if (groupChatMembersLayout.getVisibility() == View.VISIBLE) {
					not_con_layout.setVisibility(View.GONE);
				} else {
					not_con_layout.setVisibility(View.VISIBLE);
				}
			} else {
				recyclerView.setVisibility(View.VISIBLE);
				not_con_layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the stored group no longer contains the user. Any exception, such as a missing
	 * conversation, counts as not kicked.
	 */
	private boolean isKicked() {
		boolean kicked = true;
		try {
			kicked = !getStorageService().getConversationItemById(((Conversation) additionalObjForScreen).getConversationFildId()).getZangiGroup().containsMember(getUsername());
		} catch (Exception e) {
			kicked = false;
		}
		return kicked;
	}

	/**
	 * Starts a conversation with the given value and closes a BaseFragmentActivity host.
	 */
	public void personalClickFunctionality(String name) {
		startConversation(name, false);
		if (getActivity() instanceof BaseFragmentActivity) {
			getActivity().finish();
		}
	}

	/**
	 * Opens contact info for a nickname search result. The number is saved first. An existing
	 * contact found by number, or else by nickname as email, gets the result's names and number
	 * and becomes the current contact. Then the info model is handed to ContactsManagerHelper.
	 */
	public void openContactInfoPage(ContactWrapper contactWrapper) {
		SearchWithNickNameRequestUserModel searchWithNickNameRequestUserModel = contactWrapper.getSearchWithNickNameRequestUserModel();
		if (searchWithNickNameRequestUserModel == null) return;

		ModelForContactInfoFragment model = new ModelForContactInfoFragment();
		model.setDate(System.currentTimeMillis());
		model.setDisplayName(searchWithNickNameRequestUserModel.getNickname());
		model.setDisplayNumber(searchWithNickNameRequestUserModel.getNumber());
		model.setInternal(true);
		model.setEmail(searchWithNickNameRequestUserModel.getNickname());
		String nameText = "";
		if (!TextUtils.isEmpty(searchWithNickNameRequestUserModel.getFirstname()) && !TextUtils.isEmpty(searchWithNickNameRequestUserModel.getLastname())) {
			nameText = searchWithNickNameRequestUserModel.getFirstname() + " " + searchWithNickNameRequestUserModel.getLastname();
		} else if (!TextUtils.isEmpty(searchWithNickNameRequestUserModel.getFirstname())) {
			nameText = searchWithNickNameRequestUserModel.getFirstname();
		} else if (!TextUtils.isEmpty(searchWithNickNameRequestUserModel.getLastname())) {
			nameText = searchWithNickNameRequestUserModel.getLastname();
		}
		model.setName(nameText);
		ArrayList<ContactNumber> models = new ArrayList<>();
		ContactNumber zn = createAndGetContactNumberBySearchRequest(searchWithNickNameRequestUserModel);
		models.add(zn);
		ZangiEngine.getInstance().getStorageService().addOrUpdateContactNumber(zn);
		Contact contact = ContactsManager.INSTANCE.getContactByNumber(searchWithNickNameRequestUserModel.getNumber());
		if (contact == null) {
			contact = ContactsManager.INSTANCE.getContactByEmail(searchWithNickNameRequestUserModel.getNickname());
		}
		if (contact != null) {
			model.setIdentifier(contact.getIdentifire());
			contact.setFirstName(searchWithNickNameRequestUserModel.getFirstname());
			contact.setLastName(searchWithNickNameRequestUserModel.getLastname());
			contact.addContactNumbers(models);
			ContactsManagerHelper.INSTANCE.setZangiCurrentContact(contact);
			ZangiEngine.getInstance().getStorageService().addOrUpdateContact(contact);
		}
		model.setNumbers(models);
		ContactsManagerHelper.INSTANCE.setContactInfo(model);
		AbstractZangiActivity.startContactInfoACtivity(MainApplication.Companion.getMainContext(), true);
	}

	/**
	 * Reuses the stored ContactNumber for the result's number and email, or creates one, then
	 * overwrites its fields and marks it with zangi 1. Its profile is synced the same way as after
	 * the HTTP lookup.
	 */
	private ContactNumber createAndGetContactNumberBySearchRequest(SearchWithNickNameRequestUserModel searchWithNickNameRequestUserModel) {
		ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(searchWithNickNameRequestUserModel.getNumber(), searchWithNickNameRequestUserModel.getEmail());
		if (contactNumber == null) {
			contactNumber = new ContactNumber();
		}
		contactNumber.setFullNumber(searchWithNickNameRequestUserModel.getNumber());
		contactNumber.setNumber(searchWithNickNameRequestUserModel.getNumber());
		contactNumber.setEmail(searchWithNickNameRequestUserModel.getEmail());
		contactNumber.setZangi(1);
		Profile profile = new Profile();
		profile.setFirstName(searchWithNickNameRequestUserModel.getFirstname());
		profile.setLastName(searchWithNickNameRequestUserModel.getLastname());
		profile.setImg(searchWithNickNameRequestUserModel.getAvatarHash());
		Profile prof = getStorageService().getUserProfile(contactNumber.getFullNumber());
		if (prof == null) {
			profile.setState(2);
			ZangiEngine.getInstance().getZangiProfileService().saveUserProfileValues(profile, contactNumber.getFullNumber());
			ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, contactNumber.getFullNumber(), "avatar");
		} else {
			// Here the last name counts as changed only when the new one is non-empty, so a result
			// with first name "A" and an empty last name never overwrites a stored "A B".
			if (!TextUtils.equals(profile.getFirstName(), prof.getFirstName()) || (!TextUtils.isEmpty(profile.getLastName()) && !profile.getLastName().equals(prof.getLastName()))) {
				profile.setState(2);
				getStorageService().updateProfile(profile, contactNumber.getFullNumber());
			}
			if (prof.getImg() == null) {
				prof.setImg("");
			}

			if (profile.getImg() != null && (!profile.getImg().equals(prof.getImg()))) {
				ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, contactNumber.getFullNumber(), "avatar");
			}
		}
		contactNumber.setProfile(profile);
		return contactNumber;
	}

	/**
	 * Saves the search result's number and starts a conversation. The identifier passed to
	 * startConversation comes from applying getNumberFromJidWithPlus twice to the result's number.
	 */
	public void openConversationInContactsSearch(ContactWrapper contactWrapper) {
		SearchWithNickNameRequestUserModel searchWithNickNameRequestUserModel = contactWrapper.getSearchWithNickNameRequestUserModel();
		if (searchWithNickNameRequestUserModel == null) return;
		ArrayList<ContactNumber> models = new ArrayList<>();
		ContactNumber zn = createAndGetContactNumberBySearchRequest(searchWithNickNameRequestUserModel);
		models.add(zn);
		ZangiEngine.getInstance().getStorageService().addOrUpdateContactNumber(zn);
		String email = ZangiEngineUtils.getNumberFromJidWithPlus(ZangiEngineUtils.getNumberFromJidWithPlus(searchWithNickNameRequestUserModel.getNumber()));
		startConversation(email, false, true);
	}

	/**
	 * The user's own number is refused unless personal messages are enabled. A registered callback
	 * gets number and email; otherwise a conversation starts and a BaseFragmentActivity host is
	 * closed.
	 */
	private void openConversationWithContactNumber(ContactNumber contactNumber) {
		if (!Constants.IS_PERSONAL_MESSAGES_ENABLED && contactNumber.getFullNumber().contains(ZangiEngineUtils.getCurrentRegisteredUserId())) {
			showInfoMessage(R.string.same_number_as_registered_chat);
			return;
		}
		String email = null;
		String number = contactNumber.getNumber();
		if (!TextUtils.isEmpty(contactNumber.getEmail())) {
			email = contactNumber.getEmail();
		}

		if (mClickCallBacksObj != null && number != null) {
			mClickCallBacksObj.onClick(number, email);
		} else {
			startConversation(number, false);
			if (getActivity() instanceof BaseFragmentActivity) {
				getActivity().finish();
			}
		}
	}

	/**
	 * The info activity reads the contact from ContactsManagerHelper, so it is stored there before
	 * the launch; a null contact does nothing.
	 */
	private void openInfoView(Contact contact) {
		if (contact == null) {
			return;
		}
		ContactsManagerHelper.INSTANCE.setZangiCurrentContact(contact);
		ContactsManagerHelper.INSTANCE.setZangiCurrentContactId(contact.getIdentifire());
		ContactsManagerHelper.INSTANCE.setRecentInfo(false);
		AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
	}

	/**
	 * Runs on the AsyncTask thread while holding the ContactList lock. Nothing is sent when
	 * storage has no contacts. Each known identifier triggers a picture-update broadcast, and one
	 * list-update broadcast follows; unknown identifiers are skipped.
	 */
	private static void updateContactList(ArrayList<String> identifiers) {
		synchronized (ContactList.INSTANCE.getContactListLock()) {
			if (ZangiEngine.getInstance().getStorageService().getContactsList().isEmpty()) return;
			for (String identifire : identifiers) {
				Contact contactByIdentifire = ZangiEngine.getInstance().getStorageService().getContactByIdentifire(identifire);
				if (contactByIdentifire == null) {
					continue;
				}
				String phoneNumber = contactByIdentifire.getPpUriSuffix();
				Intent intent = new Intent("com.voltamovement.org.voltasecurecommunications.updateContactAfterNativeChange");
				intent.putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER", phoneNumber);
				MainApplication.Companion.getMainContext().sendBroadcast(intent);
			}
			Intent intent = new Intent("com.voltamovement.org.voltasecurecommunications.updateContactList");
			MainApplication.Companion.getMainContext().sendBroadcast(intent);
		}
	}

	/**
	 * Acts only while the fragment is attached and askContactPermissionIfNeeded(false, null)
	 * returns true, the case where askContactPermission does not show the permission layout.
	 */
	private void showInviteLayout() {
		if (getActivity() == null) {
			return;
		}
		if (ContactsManager.INSTANCE.askContactPermissionIfNeeded(false, null)) {
			inviteLayout.setVisibility(View.VISIBLE);
			zangiContactPlace.setVisibility(View.GONE);
			zangiContactTitle.setVisibility(View.GONE);
			zangiContactText.setVisibility(View.GONE);
			tvNoFound.setVisibility(View.GONE);
			permissionLayout.setVisibility(View.GONE);
			if (isAnyContacts) {
				tvNoContact.setVisibility(View.GONE);
			} else {
				tvNoContact.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The permission layout replaces the list only while nothing is selected, so an ongoing pick
	 * is not hidden.
	 */
	private void askContactPermission() {
		if (!ContactsManager.INSTANCE.askContactPermissionIfNeeded(false, null)) {
			if (selectedContactList.size() < 1) {
				showPermissionLayout();
			}
		}
	}

	public void registerItemClicksCallBack(ClickCallBacksObj _clickCallBacksObj) {
		mClickCallBacksObj = _clickCallBacksObj;
	}

	/**
	 * Null or empty input is ignored; otherwise only entries with isZangi() equal to 1 are
	 * appended, keeping any earlier ones.
	 */
	public void setActualContactList(List<ContactNumber> contList) {
		if (contList == null || contList.size() == 0) {
			return;
		}

		for (ContactNumber zNum : contList) {
			if (zNum.isZangi() == 1) {
				actualContactList.add(zNum);
			}
		}
	}

	/**
	 * Sets the title and a "picked / limit members" subtitle, sent to the delegate when one is set
	 * and to the host toolbar otherwise. In GROUP_CALL with 2 picks the subtitle reads "2 / 3"
	 * plus the members text. It returns early when the fragment is not added, since getString
	 * needs a context.
	 */
	private void setTitleSubtitle() {
		if (!isAdded()) {
			return;
		}
		int contCount = selectedContactList.size();

		String title = "";
		String subTitle = "";

		if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_CALL.ordinal()) {
			title = getString(R.string.new_call);
			// Also resets the selection cap for the mode.
			zContCount = 3;
			subTitle = String.format("%s / %s", contCount, zContCount + " " + getResources().getString(R.string.members_lowercase_text));
		} else if (forWhichScreen.ordinal() == ForWhichScreen.CREATE_GROUP.ordinal()) {
			title = getString(R.string.new_chat);
			zContCount = 1000;
			subTitle = String.format("%s / %s", contCount, zContCount + " " + getResources().getString(R.string.members_lowercase_text));
		} else {
			title = getString(R.string.new_chat);
		}

		// These modes have no member count, so the subtitle is blanked.
		if (forWhichScreen == ForWhichScreen.CREATE_CHANNEL || forWhichScreen == ForWhichScreen.SINGLE_CHAT || forWhichScreen == ForWhichScreen.CONTACTS_TAB_With_BUTTONS) {
			subTitle = "";
		}

		if (mChatScreenListener != null) {
			mChatScreenListener.setTitle(title);
			mChatScreenListener.hideConversationTitleContactAvatar();
			if (TextUtils.isEmpty(subTitle)) {
				// An empty subtitle hides the status line; a count shows it in group style.
				mChatScreenListener.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.NOT_SHOW_STATUS, subTitle);
			} else {
				mChatScreenListener.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, subTitle);
			}
		} else if (baseActivityToolBar != null) {
			baseActivityToolBar.setTitle(title);
			if (forWhichScreen == ForWhichScreen.CREATE_CHANNEL || forWhichScreen == ForWhichScreen.SINGLE_CHAT) {
				baseActivityToolBar.setSubtitle("");
			} else {
				baseActivityToolBar.setSubtitle(subTitle);
			}
		}
	}

	public void clearMenu() {
		if (menu != null) {
			menu.clear();
		}
	}

	/**
	 * Meant to be called before the view exists. It does not touch the adapter;
	 * changeForWithScreen does that for a running screen.
	 */
	public void setForWhichScreen(ForWhichScreen _forScreen, Object _objForScreen) {
		forWhichScreen = _forScreen;
		additionalObjForScreen = _objForScreen;
	}

	public SearchFilterType getContactFilterType() {
		return selectedContactFilterType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "OnCreateView");
		setHasOptionsMenu(true);
		Activity activity = getActivity();
		if (activity instanceof BaseFragmentActivity) {
			baseActivityToolBar = ((BaseFragmentActivity) activity).toolbar;
		}
		View retView = inflater.inflate(R.layout.screen_tab_contacts, container, false);
		loaderBar = (LinearLayout) retView.findViewById(R.id.loader_bar);
		not_con_layout = (LinearLayout) retView.findViewById(R.id.not_con_layout);

		recyclerView = (RecyclerView) retView.findViewById(R.id.rv_contacts);
		recyclerView.setHasFixedSize(true);

		letter = (TextView) retView.findViewById(R.id.abc_letter);
		inviteLayout = (LinearLayout) retView.findViewById(R.id.invite_layout);
		permissionLayout = (ScrollView) retView.findViewById(R.id.contacts_permission_layout);

		Button settingsBtn = (Button) retView.findViewById(R.id.permission_settings_button);

		groupChatMembersLayout = (LinearLayout) retView.findViewById(R.id.group_chat_members_layout);
		groupChatMembersScrollView = (HorizontalScrollView) retView.findViewById(R.id.members_horizontal_scroll_view);

		progressLayout = (LinearLayout) retView.findViewById(R.id.progress_layout);

		zangiContactPlace = (TextView) retView.findViewById(R.id.zangi_contact_place);
		zangiContactTitle = (TextView) retView.findViewById(R.id.zangi_contact_invite_title);
		zangiContactText = (TextView) retView.findViewById(R.id.zangi_contact_invite_text);
		tvNoFound = (TextView) retView.findViewById(R.id.tv_no_found);
		tvNoContact = (TextView) retView.findViewById(R.id.tv_no_contact);

		settingsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContactsManager.INSTANCE.askContactPermissionIfNeeded(getContext(), true, null);
			}
		});

		mImageLoader = AvatarLoader.getInstance(getActivity(), UIUtils.getListPreferredItemHeight(getActivity()), R.drawable.ic_default_contact_avatar);
		// Initial selection cap, matching setTitleSubtitle: 3 for a group call, 1000 otherwise.
		if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_CALL.ordinal()) {
			zContCount = 3;
		} else {
			zContCount = 1000;
		}
		// Extras of the host activity's intent override the mode set earlier and supply the
		// preselected number, email and contact id.
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("FOR_WHICH_SCREEN")) {
					forWhichScreen = (ForWhichScreen) bundle.get("FOR_WHICH_SCREEN");
				}
				if (bundle.containsKey("KEY_SELECTED_NUMBER")) {
					mSelectedNumber = bundle.getString("KEY_SELECTED_NUMBER", null);
				}
				if (bundle.containsKey("KEY_SELECTED_EMAIL")) {
					mSelectedEmail = bundle.getString("KEY_SELECTED_EMAIL", null);
				}
				if (bundle.containsKey("com.voltamovement.org.voltasecurecommunications.selectedcontactextid")) {
					mSelectedContactId = bundle.getString("com.voltamovement.org.voltasecurecommunications.selectedcontactextid", null);
				}
			}
		}

		// Current group members are preselected. Each member with a parseable number becomes a
		// chip, and GROUP_INFO confirm later strips them again. This runs before mAdapter exists;
		// fillSelectedContactList here only touches the map, chips and title.
		if (actualMembers != null) {
			currentActualMembers = actualMembers;

			actualMembers = null;

			actualContactListForCheck = new ArrayList<>();

			for (int i = 0; i < currentActualMembers.size(); i++) {
				String jid = currentActualMembers.get(i).getMemberJid();
				String number = ZangiEngineUtils.getNumberFromJid(jid);
				ContactNumber zn = ChatUtils.createSingleZangiNumber(number, currentActualMembers.get(i).getMemberEmail());
				actualContactListForCheck.add(zn);
				ContactWrapper contactWrapper = new ContactWrapper();
				contactWrapper.setNotFinded(number);
				ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(jid, null);
				Contact contact = null;
				if (contactNumber != null) {
					contact = contactNumber.getFirstContact();
				}

				if (ZangiEngineUtils.getE164WithoutPlus(zn.getNumber(), ZangiEngineUtils.getZipCode(), false) != null) {
					fillSelectedContactList(contactWrapper, contact, zn);
				}
			}
		}

		// The adapter gets the same selection map, so it sees every change made here.
		mAdapter = new ContactTabAdapter(this, getActivity(), forWhichScreen, this);
		mAdapter.setSelectedContactList(selectedContactList);
		linearLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.getRecycledViewPool().clear();
		recyclerView.setAdapter(mAdapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// Chat-like modes list only internal contacts and force the ZANGI filter below.
		mIsForChat = (forWhichScreen.ordinal() == ForWhichScreen.SINGLE_CHAT.ordinal() || forWhichScreen.ordinal() == ForWhichScreen.GROUP_CHAT.ordinal()
				|| forWhichScreen.ordinal() == ForWhichScreen.GROUP_INFO.ordinal() || forWhichScreen.ordinal() == ForWhichScreen.FORWARD_SCREEN.ordinal()
				|| forWhichScreen.ordinal() == ForWhichScreen.GROUP_CALL.ordinal());

		if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_INFO.ordinal()) {
			// Only GROUP_INFO receives room callbacks such as infoChanged; onDestroy removes the
			// model.
			RoomManager.INSTANCE.addModel(this);
		}

		// Restores the last filter. Chat modes and the button tab always use ZANGI and save it as
		// the new default.
		int selectedMenuId = ZangiConfigurationService.getInstance().getInt("lastSelectedMenuOption", SearchFilterType.ALL.getOrdinal());
		selectedContactFilterType = SearchFilterType.fromOrdinal(selectedMenuId);

		if (mIsForChat || forWhichScreen == ForWhichScreen.CONTACTS_TAB_With_BUTTONS) {
			selectedContactFilterType = SearchFilterType.ZANGI;
			ZangiConfigurationService.getInstance().putInt("lastSelectedMenuOption", selectedContactFilterType.getOrdinal());
		}

		createRecyclerListWithAdapter(true);

		// Only GROUP_INFO shows the member chips from the start; the chat and call modes leave the
		// layout as inflated, and others hide it.
		switch (forWhichScreen) {
			case GROUP_CALL:
			case SINGLE_CHAT:
			case GROUP_CHAT:
				break;
			case GROUP_INFO:
				groupChatMembersLayout.setVisibility(View.VISIBLE);
				break;
			default:
				groupChatMembersLayout.setVisibility(View.GONE);
				break;
		}

		// Three preselection cases. A contact id selects the contact's number matching the jid. An
		// email builds a number directly. Otherwise a parseable number is fed in as if it had been
		// typed. All are posted with a delay, and setContactSelection reads the search menu item,
		// which only exists once the menu is prepared.
		if (mSelectedNumber != null) {
			String iso = ZangiEngineUtils.getZipCode();
			String jid = ZangiEngineUtils.getE164WithoutPlus(mSelectedNumber, iso, false);

			if (mSelectedContactId != null) {
				ContactsManagerHelper contactsManagerHelper = ContactsManagerHelper.INSTANCE;
				Contact zangiContact = contactsManagerHelper.getContactByKey(mSelectedNumber);
				ContactNumber zangiNumber = null;

				if (jid != null) {
					if (zangiContact != null) {
						for (ContactNumber zn : zangiContact.getContactNumbers()) {
							String tempJid = ZangiEngineUtils.getE164WithoutPlus(zn.getNumber(), iso, false);
							if (jid.equals(tempJid)) {
								zangiNumber = zn;
								break;
							}
						}
					}
				}

				if (zangiNumber != null) {
					final Contact fZangiContact = zangiContact;
					final ContactNumber fZangiNumber = zangiNumber;
					retView.postDelayed(new Runnable() {

						@Override
						public void run() {
							final ContactWrapper contactWrapper = new ContactWrapper();
							contactWrapper.setContactObj(fZangiContact);
							setContactSelection(contactWrapper, fillSelectedContactList(contactWrapper, fZangiContact, fZangiNumber));
						}
					}, 500);
				}
			} else if (!TextUtils.isEmpty(mSelectedEmail)) {
				ContactNumber zn = new ContactNumber();
				zn.setNumber(mSelectedNumber);

				if (Constants.IS_CONTACTS_SEND_TO_SERVER && zn.isZangi() != 1) {
					zn.setEmail(mSelectedEmail);
				} else {
					zn.setEmail(mSelectedNumber);
				}

				zn.setZangi(1);
				zn.setFullNumber(jid);

				final ContactWrapper contactWrapper = new ContactWrapper();

				if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
					contactWrapper.setNotFinded(mSelectedEmail);
				} else {
					contactWrapper.setNotFinded(mSelectedNumber);
				}

				retView.postDelayed(new Runnable() {

					@Override
					public void run() {
						setContactSelection(contactWrapper, fillSelectedContactList(contactWrapper, null, zn));
					}
				}, 500);
			} else if (jid != null) {
				retView.postDelayed(new Runnable() {

					@Override
					public void run() {
						ContactWrapper contactWrapper = new ContactWrapper();
						contactWrapper.setNotFinded(mSelectedNumber);
						contactItemClickFunctional(contactWrapper);
					}
				}, 1000);
			}
		}
		// The loader bar reflects an import that is still running when the view is created.
		ImportContactsManager importContactsManager = ImportContactsManager.INSTANCE;
		if (importContactsManager.getImportingContacts()) {
			loaderBar.setVisibility(View.VISIBLE);
		} else {
			loaderBar.setVisibility(View.GONE);
		}
		return retView;

	}

	/**
	 * With a delegate set, titles go to it instead of the host toolbar.
	 */
	public void setListener(ScreenTabContactsDelegate _ChatScreenListener) {
		mChatScreenListener = _ChatScreenListener;
	}

	private void showSelectedMembers() {
		groupChatMembersScrollView.setVisibility(View.VISIBLE);
	}

	private void hideSelectedMembers() {
		groupChatMembersScrollView.setVisibility(View.GONE);
	}

	/**
	 * Builds the avatar chip for a selected number, with the selection key as its view id. The
	 * name comes from the contact's first name or full name, then the stored profile, then the
	 * email or number. In GROUP_INFO the profile is looked up by number. In other modes it is
	 * looked up by full number, falling back to the number's own profile, and needs a non-empty
	 * display name.
	 */
	private LinearLayout createNewView(final ContactWrapper contactWrapper, final Contact contact, final ContactNumber number, int id) {
		final GroupChatRoundAvatar mCustomView = new GroupChatRoundAvatar(getContext());
		mCustomView.setId(id);
		mCustomView.setClickable(true);

		AvatarImageView avatarImageView = mCustomView.avatarImageView;
		final ImageView deleteIcon = mCustomView.deleteImage;
		final TextView name = mCustomView.contactName;
		name.setTextColor(ContextCompat.getColor(getContext(), R.color.contact_name_color));

		if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_INFO.ordinal()) {

			Profile profile = getZangiProfileService().getUserProfile(number.getNumber());
			if (contact != null) {
				String displayName = !TextUtils.isEmpty(contact.getFirstName()) ? contact.getFirstName() : contact.getName();
				name.setText(displayName);
				avatarImageView.loadAvatar(number.getFullNumber(), false);
			} else if (profile != null) {
				if (!TextUtils.isEmpty(profile.getFirstName())) {
					name.setText(profile.getFirstName());
				} else if (!TextUtils.isEmpty(profile.getDisplayName())) {
					name.setText(profile.getDisplayName());
				} else {
					name.setText(profile.getKey());
				}
				avatarImageView.loadAvatar(profile.getKey(), false);
			} else {
				// The email is shown when it exists and email display is on, or when there is no
				// number at all.
				if (!TextUtils.isEmpty(number.getEmail()) && Constants.IS_DISPLAY_EMAIL_TURN_ON || TextUtils.isEmpty(number.getNumber())) {
					name.setText(number.getEmail());
					avatarImageView.loadAvatar(number.getEmail(), false);
				} else {
					name.setText(number.getNumber());
					avatarImageView.loadAvatar(number.getNumber(), false);
				}
			}
		} else {

			Profile profile = getZangiProfileService().getUserProfile(number.getFullNumber());
			if (profile == null) {
				profile = number.getProfile();
			}
			if (contact != null) {
				String displayName = !TextUtils.isEmpty(contact.getFirstName()) ? contact.getFirstName() : contact.getName();
				name.setText(displayName);

				avatarImageView.loadAvatar(number.getFullNumber(), false);
			} else if (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
				if (!TextUtils.isEmpty(profile.getFirstName())) {
					name.setText(profile.getFirstName());
				} else if (!TextUtils.isEmpty(profile.getDisplayName())) {
					name.setText(profile.getDisplayName());
				} else {
					name.setText(profile.getKey());
				}
				avatarImageView.loadAvatar(profile.getKey(), false);
			} else {
				if (!TextUtils.isEmpty(number.getEmail()) && Constants.IS_DISPLAY_EMAIL_TURN_ON || TextUtils.isEmpty(number.getNumber())) {
					name.setText(number.getEmail());
					avatarImageView.loadAvatar(number.getEmail(), false);
				} else {
					name.setText(number.getNumber());
					avatarImageView.loadAvatar(number.getNumber(), false);
				}
			}
		}

		mCustomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping a chip deselects its number, except for members already in the group,
				// which stay.
				if (deleteIcon.isShown()) {
					deleteIcon.setVisibility(View.VISIBLE);
				} else {
					if (number != null && number.getNumber() != null && currentActualMembers != null) {
						for (ChatMember member : currentActualMembers) {
							String actualMember = ZangiEngineUtils.getNumberFromJid(member.getMemberJid());
							if (number.getNumber().equals(actualMember)) {
								return;
							}
						}
					}

					setContactSelection(contactWrapper, fillSelectedContactList(contactWrapper, contact, number));
				}
			}
		});

		return mCustomView;
	}

	/**
	 * Toggles number in the selection and returns whether the entry is now selected; false also
	 * covers every refusal. With a contact given, the result is true while any of its numbers is
	 * still selected. So a contact with two picked numbers stays checked after one is removed.
	 */
	private Boolean fillSelectedContactList(final ContactWrapper contactWrapper, final Contact contact, final ContactNumber number) {
		boolean added = false;
		String e164Number;
		// Validation runs only when getFullNumber is non-null and then checks getNumber. Blocked
		// numbers are refused outside GROUP_INFO, and numbers that do not parse get a toast.
		if ((e164Number = number.getFullNumber()) != null) {
			e164Number = number.getNumber();
			if (e164Number != null) {
				boolean isContactBlocked = Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(e164Number) != null;
				if (isContactBlocked && forWhichScreen.ordinal() != ForWhichScreen.GROUP_INFO.ordinal()) {
					CallHelper.blockedContactCallOrSendMessageAlert(getActivity(), e164Number, null);
					return false;
				}
				if (ZangiEngineUtils.getE164WithoutPlus(e164Number, ZangiEngineUtils.getZipCode(), false) == null) {
					showCustomToast(getActivity(), R.string.invalid_number_for_message);
					return false;
				}
			}
		}

		int oldSize = selectedContactList.size();
		// An already selected number is removed along with its chip. In GROUP_INFO a current
		// member is kept and a notice is shown instead.
		if (selectedContactList.values().contains(number)) {
			if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_INFO.ordinal() && actualContactListForCheck.contains(number)) {
				AlertDialog.Builder alertDialog = AlertDialogUtils.getAlertDialog(getActivity());

				alertDialog.setMessage(R.string.number_is_member_of_group);
				alertDialog.setCancelable(true);

				alertDialog.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				AlertDialog alert = alertDialog.create();

				alert.show();
				alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);

				AlertDialogUtils.setCurrentDialog(alert);
			} else {
				int pos = mapGetIndexOfValue(selectedContactList, number);
				groupChatMembersLayout.removeView(groupChatMembersLayout.findViewById(pos));
				selectedContactList.remove(pos);
			}
		} else {
			// A new pick is refused once the selection reaches zContCount, or when its number does
			// not parse as E.164.
			if (selectedContactList.size() == this.zContCount) {
				showCustomToast(getContext(), getContext().getString(R.string.group_members_limit, 4));
				return false;
			} else {
				if (ZangiEngineUtils.getE164WithoutPlus(number.getNumber(), ZangiEngineUtils.getZipCode(), false) == null) {
					return false;
				}
			}

			// The new key is also the chip's view id, which lets removal find the chip by key.
			int selectId = index.addAndGet(1);
			selectedContactList.put(selectId, number);
			if (getActivity() != null) {
				LinearLayout newView = createNewView(contactWrapper, contact, number, index.get());
				groupChatMembersLayout.setVisibility(View.VISIBLE);
				groupChatMembersLayout.addView(newView);
				// The strip scrolls to its right end after 100 ms so the newest chip is visible
				// once it is laid out.
				groupChatMembersScrollView.postDelayed(new Runnable() {

					@Override
					public void run() {
						groupChatMembersScrollView.fullScroll(ScrollView.FOCUS_RIGHT);
					}
				}, 100);
			}
			added = true;
		}
		// The chip strip is shown or hidden only on the change between zero and one selected
		// entries.
		if (selectedContactList.size() == 0 && oldSize == 1) {
			hideSelectedMembers();
		} else if (selectedContactList.size() == 1 && oldSize == 0) {
			showSelectedMembers();
		}

		setTitleSubtitle();

		if (contact != null) {
			for (ContactNumber zNum : contact.getContactNumbers()) {
				if (selectedContactList.containsValue(zNum)) {
					return true;
				}
			}
			return added;
		}
		return added;
	}

	/**
	 * Returns the key of the first entry equal to value, or 0 when none matches. Keys start at 1
	 * because index is incremented before use, so 0 never names a real entry.
	 */
	private static int mapGetIndexOfValue(Map<Integer, ContactNumber> map, ContactNumber value) {
		for (Map.Entry<Integer, ContactNumber> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return 0;
	}

	/**
	 * Key source for selectedContactList and chip view ids; it only increases, so keys are never
	 * reused while the fragment lives.
	 */
	private AtomicInteger index = new AtomicInteger();

	/**
	 * Records the checkbox state for the row's contact and refreshes it. A null result is ignored.
	 * In GROUP_INFO the contact is also marked for adding. Rows are redrawn directly only when the
	 * query is empty; otherwise clearing the query below refilters the list.
	 */
	private void setContactSelection(ContactWrapper item, Boolean selected) {
		if (selected == null) return;

		if (item != null && item.getContactObj() != null) {
			if (checkBoxSelectedMap == null) checkBoxSelectedMap = new HashMap<>();
			checkBoxSelectedMap.put(item.getContactObj().getId(), selected);
			mAdapter.setCheckBoxSelectedMap(checkBoxSelectedMap);
			Contact contactObj = item.getContactObj();

			if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_INFO.ordinal()) {
				contactObj.setAddGroup(selected);
			}
			// Dereferences searchItem, so this needs the options menu already prepared.
			CharSequence query = ((SearchView) searchItem.getActionView()).getQuery();
			if (query.length() == 0) {
				int pos = mAdapter.getPosition(item.getIdentifier());
				recyclerView.getRecycledViewPool().clear();
				mAdapter.notifyItemChanged(pos);
			}
		}

		if (isSearchViewExpanded()) {
			((SearchView) searchItem.getActionView()).setQuery("", true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageLoader.setPauseWork(false);
		Activity activity = getActivity();
		if (contactLoadFailReceiver != null && activity != null) {
			activity.unregisterReceiver(contactLoadFailReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AVSession.hasActiveSession() || ConversationManager.INSTANCE.isConversationOpened()) {
			return;
		}
		Log.i(TAG, "!!!!!onResume");
		getActivity().registerReceiver(contactLoadFailReceiver,
				new IntentFilter("com.voltamovement.org.voltasecurecommunications.info_contact_load_failed"));
		ContactsManager.INSTANCE.loadOrInportContacts();
		inviteLayoutVisibilty();
		askContactPermission();
		if (ConversationManager.INSTANCE.getConversationScreenRef() != null && ConversationManager.INSTANCE.getConversationScreenRef().get() != null) {
			ConversationManager.INSTANCE.getConversationScreenRef().get().cleareFocuse();
		}

		ImportContactsManager importContactsManager = ImportContactsManager.INSTANCE;
		if (importContactsManager.getImportingContacts()) {
			loaderBar.setVisibility(View.VISIBLE);
		} else {
			loaderBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationCenter.INSTANCE.removeObserver(this);
		getActivity().unregisterReceiver(singleContactAvatarUpdateReceiver);
		RoomManager.INSTANCE.removeModel(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (menu != null && getActivity() != null) {
			menu.clear();
			getActivity().getMenuInflater().inflate(R.menu.tab_contact_menu, menu);

			final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

			searchItem = menu.findItem(R.id.search);
			MenuItem invite_friends_item = menu.findItem(R.id.invite_friends);
			if (!Constants.HAS_INVITE_FRIENDS) {
				invite_friends_item.setVisible(false);
			}
			SearchView searchView = (SearchView) searchItem.getActionView();
			searchView.setMaxWidth(Integer.MAX_VALUE);
			SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);

			// Losing focus while the search is expanded counts as closing the search; any other
			// focus change counts as starting it. A delegate is also told whether to animate.
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (mChatScreenListener != null) {
						if (!hasFocus && isSearchViewExpanded()) {
							mChatScreenListener.isChangeWithAnimation(true);
							onSearchClose();
						} else {
							mChatScreenListener.isChangeWithAnimation(false);
							onSearchStart();
						}
					}

					if (!hasFocus && isSearchViewExpanded()) {
						onSearchClose();
					} else {
						onSearchStart();
					}
				}
			});
			LinearLayout search_layout = (LinearLayout)searchView.findViewById(R.id.search_edit_frame);
			if (search_layout != null) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) search_layout.getLayoutParams();
				// Side margins of the edit frame are dropped and its params copied onto the text
				// field.
				params.setMargins(0, params.topMargin, 0, params.bottomMargin);
				searchAutoComplete.setLayoutParams(params);
			}

			searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
			searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
			searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
			if (!isFoqusSearchTextView) {
				searchAutoComplete.setFocusable(false);
			}
			// This later hint color replaces the one set two lines above.
			searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
			searchAutoComplete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {
					searachText = newText;
					if (newText != null && !newText.isEmpty()) {
						if (forWhichScreen == ForWhichScreen.SINGLE_CHAT
								|| forWhichScreen == ForWhichScreen.GROUP_CHAT
								|| forWhichScreen == ForWhichScreen.CREATE_GROUP
								|| forWhichScreen == ForWhichScreen.GROUP_CALL) {
							mAdapter.setSearchType(selectedContactFilterType);
						} else if (forWhichScreen == ForWhichScreen.CONTACTS_TAB_With_BUTTONS) {
							mAdapter.setSearchType(SearchFilterType.ZANGI);
						} else {
							mAdapter.setSearchType(SearchFilterType.ALL);
						}
					} else {
						mAdapter.setSearchType(selectedContactFilterType);
					}
					// The filter reports the result count, which switches between the list and the
					// no-results text.
					mAdapter.getFilter().filter(newText, filteredSize -> {
						if (filteredSize > 0) {
							hideSecondaryLayouts();
						} else {
							noFoundContactSetVisibility();
						}
					});
					// When numbers are not sent to the server and the text has no letters or
					// special characters, the field is reformatted with dividers.
					if (!Constants.IS_CONTACTS_SEND_TO_SERVER && !ContactsManager.INSTANCE.isNumberContainsLetterOrSpecialCharacter(searachText)) {
						EditText editText = (EditText)searchView.findViewById(R.id.search_src_text);
						ExtensionsKt.setTextWithDividerIfNeeded(editText, searachText);
					}
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					mAdapter.getFilter().filter(query);
					return false;
				}
			});

			// Both expanding and collapsing the search item are always allowed.
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					return true;
				}
			});

			confirmItem = menu.findItem(R.id.confirm_button);
			confirmItem.setOnMenuItemClickListener(confirmClickListener);
			if (forWhichScreen == ForWhichScreen.CONTACTS_TAB_With_BUTTONS) {
				confirmItem.setVisible(false);
			}
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			MenuItem zangiAll = menu.findItem(R.id.zangi_all);
			// The saved filter is read again so the toggle item names the other option: under ALL
			// it offers the zangi_contacts text, under any other filter the all_contacts text.
			selectedContactFilterType = SearchFilterType.fromOrdinal(ZangiConfigurationService.getInstance().getInt("lastSelectedMenuOption", SearchFilterType.ALL.getOrdinal()));
			if (selectedContactFilterType == SearchFilterType.ALL) {
				zangiAll.setTitle(R.string.zangi_contacts);
			} else {
				zangiAll.setTitle(R.string.all_contacts);
			}

			MenuItem invite_friends = menu.findItem(R.id.invite_friends);

			// Per-mode menu: picker modes hide the filter toggle and invite item, and modes
			// without a selection action hide the confirm button.
			switch (forWhichScreen) {
				case GROUP_CALL:
					searchAutoComplete.setHint(R.string.enter_name_or_num_or_email_text);
					setTitleSubtitle();
					zangiAll.setVisible(false);
					invite_friends.setVisible(false);
					break;
				case SINGLE_CHAT:
				case GROUP_CHAT:
				case GROUP_INFO:
				case CONTACTS_TAB_With_BUTTONS:
					searchAutoComplete.setHint(R.string.enter_name_or_num_or_email_text);
					setTitleSubtitle();
					// The search opens automatically only in GROUP_CHAT and GROUP_INFO.
					if (forWhichScreen.ordinal() != ForWhichScreen.SINGLE_CHAT.ordinal() && forWhichScreen.ordinal() != ForWhichScreen.CONTACTS_TAB_With_BUTTONS.ordinal()) {
						expandSearchView();
					}
					zangiAll.setVisible(false);
					invite_friends.setVisible(false);
					break;
				case FORWARD_SCREEN:
					zangiAll.setVisible(false);
					confirmItem.setVisible(false);
					searchAutoComplete.setHint(R.string.search);
					break;
				default:
					confirmItem.setVisible(false);
					searchAutoComplete.setHint(R.string.search);
			}
			this.menu = menu;
			super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle switches only between ALL and ZANGI; under NON_ZANGI it does nothing.
		switch (item.getItemId()) {
			case R.id.zangi_all:
				if (selectedContactFilterType == SearchFilterType.ALL) {
					ZangiConfigurationService.getInstance().putInt("lastSelectedMenuOption", SearchFilterType.ZANGI.getOrdinal());
					item.setTitle(R.string.all_contacts);
					selectedContactFilterType = SearchFilterType.ZANGI;
					changeShowContactType(SearchFilterType.ZANGI);

				} else if (selectedContactFilterType == SearchFilterType.ZANGI) {
					ZangiConfigurationService.getInstance().putInt("lastSelectedMenuOption", SearchFilterType.ALL.getOrdinal());
					item.setTitle(R.string.zangi_contacts);
					selectedContactFilterType = SearchFilterType.ALL;
					changeShowContactType(SearchFilterType.ALL);
				}
				break;
			case R.id.invite_friends:
				itemInviteFrinedsClick(null);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void infoChanged(Conversation conversation) {
		MainApplication.Companion.getMainHandler().post(() -> {
			if (additionalObjForScreen instanceof Conversation) {
				Conversation conv = (Conversation) additionalObjForScreen;
				if (conv.getConversationJid() != null && conv.getConversationJid().equals(conversation.getConversationJid()) &&
						conversation.getAddMemberState() == MemberConfigeState.ONLY_ADMINS &&
						conversation.getMe() != null && conversation.getMe().getMemberType() == MemberRole.MEMBER && getActivity()
						!= null) {
					getActivity().onBackPressed();
					getActivity().onBackPressed();
				}
			}
		});
	}

	@Override
	public void inviteOnClick(Contact contact, ILoadingView item) {
		if (contact == null) {
			return;
		}
		if (contact.getContactNumbers().size() == 1) {
			if (!TextUtils.isEmpty(contact.getContactNumbers().get(0).getEmail())) {
				inviteByEmail(contact.getContactNumbers().get(0).getEmail(), getContext());
			} else {
				inviteBySMS(contact.getContactNumbers().get(0).getE164Number());
			}
		} else if (contact.getContactNumbers().size() > 1) {
			List<ContactNumber> numbers = new ArrayList<>();
			for (int i = 0; i < contact.getContactNumbers().size(); i++) {
				if (!TextUtils.isEmpty(contact.getContactNumbers().get(i).getEmail())
						|| !TextUtils.isEmpty(contact.getContactNumbers().get(i).getNumber())) {
					numbers.add(contact.getContactNumbers().get(i));
				}
			}
			if (numbers.size() == 1) {
				if (!TextUtils.isEmpty(numbers.get(0).getEmail())) {
					inviteByEmail(numbers.get(0).getEmail(), getContext());
				} else {
					inviteBySMS(numbers.get(0).getE164Number());
				}
			} else if (numbers.size() > 1) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					showDialog(new NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, false, false), activity, item);
				}
			}
		}
	}

	@Override
	public void requestResponce(GroupCommand requestCommand, Conversation conv, String reason) {
	}

	@Override
	public void requestFaild(GroupCommand requestCommand, String jid, String reason) {
	}

	@Override
	public void rollChanged(String jid) {

	}

	/**
	 * Views are changed on the UI thread, since this can be reached from the permission check on
	 * any path; a detached fragment does nothing.
	 */
	private void showPermissionLayout() {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				permissionLayout.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				inviteLayout.setVisibility(View.GONE);
				tvNoFound.setVisibility(View.GONE);
				tvNoContact.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Shows the list and hides the permission, invite and empty-state views.
	 */
	private void hideSecondaryLayouts() {
		permissionLayout.setVisibility(View.GONE);
		inviteLayout.setVisibility(View.GONE);
		tvNoFound.setVisibility(View.GONE);
		tvNoContact.setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
	}

	private void listViewSetVisibility() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideSecondaryLayouts();
				}
			});
		}
	}

	/**
	 * Acts only while there is search text, so an empty list without a query keeps the invite or
	 * permission layout.
	 */
	private void noFoundContactSetVisibility() {
		if (getSearchText().length() != 0) {
			tvNoContact.setVisibility(View.GONE);
			inviteLayout.setVisibility(View.GONE);
			zangiContactPlace.setVisibility(View.GONE);
			zangiContactTitle.setVisibility(View.GONE);
			zangiContactText.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			permissionLayout.setVisibility(View.GONE);
			tvNoFound.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Implemented by a hosting conversation screen; when set, titles and search animation go
	 * through it instead of the toolbar.
	 */
	public interface ScreenTabContactsDelegate {
		void setTitle(String title);

		void setOnlineStatus(ConversationTitleView.OnlineStatusEnum statusEnum, Object description);

		void showWaitingNetwork(Boolean isLoader);

		void hideConversationTitleContactAvatar();

		void isChangeWithAnimation(boolean isChange);

		void onContactClickListener(View v, int position, Contact item);

		void onContactEmailClick(String email);
	}

    /**
     * Finds the row by user number through the adapter and redraws it after clearing recycled
     * views.
     */
    public void updateAvatar(String userNumber) {
        recyclerView.getRecycledViewPool().clear();
        mAdapter.notifyItemChanged(mAdapter.getPosition(userNumber));
    }

	/**
	 * Static so a running task holds no reference to the fragment. Arguments are adapter, key list
	 * and filter type. The list is rebuilt off the main thread, then the filter type is applied
	 * again and the adapter refiltered with an empty query. A failed cast is only logged.
	 */
	private static class UpdateItemListAsync extends AsyncTask<Object, Void, Boolean> {
		ArrayList<String> sucsessKeysList = null;
		ContactTabAdapter adapter;
		SearchFilterType type;

		@Override
		protected Boolean doInBackground(Object... objects) {

			adapter = (ContactTabAdapter) objects[0];

			try {
				sucsessKeysList = (ArrayList<String>) objects[1];
				type = (SearchFilterType) objects[2];
			} catch (Exception e) {
				Log.d(TAG, "UpdateItemListAsync cast exception = " + e.getMessage());
			}

			updateContactList(sucsessKeysList);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isNeedToUpdate) {
			super.onPostExecute(isNeedToUpdate);
			if (isNeedToUpdate) {
				adapter.setSearchType(type);
				adapter.getFilter().filter("");
			}
		}
	}

	/**
	 * Screen state; createRecyclerListWithAdapter assigns only all and zangi.
	 */
	private enum ScreenState {all, zangi, favorite, search}

	/**
	 * Screen modes; each changes row taps, the confirm action, the menu and the selection limit.
	 */
	public enum ForWhichScreen {
		CONTACTS_TAB,
		FORWARD_SCREEN,
		SINGLE_CHAT,
		GROUP_CHAT,
		GROUP_INFO,
		GROUP_CALL,
		CONTACTS_TAB_With_BUTTONS,
		CREATE_CHANNEL,
		CREATE_GROUP
	}


}
