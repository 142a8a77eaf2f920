/*
 * Shows the server's list of blocked numbers and lets the user unblock one number, unblock all, or
 * open a picker to block more. downloadBlockedContactsList fetches the list on a background
 * executor, clears and refills the local block store, builds one BlockListItem per number through
 * getBlockidItem, then binds the adapter and refreshes the delete menu item on the main thread.
 * Both unblock paths send a "remove" request and, on success, call downloadBlockedContactsList
 * again, so the screen always reflects the server. The same reload runs when a block or unblock
 * notification arrives, from the moment the view is created until it is destroyed.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.adapter.BlockContactsListAdapter;
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.enums.MultySelectType;
import com.zalrebex.project.items.BlockListItem;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.contacts.MultiSelectListFragment;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class BlockListFragment extends BaseScreen {

	private static final String TAG = SettingsFragment.class.getCanonicalName();
	private ListView blockedContactsListView;
	private FrameLayout progressLayout;
	/**
	 * Kept from onCreateOptionsMenu so computeMenuItems can update the menu after a download; it
	 * stays null until the menu is created.
	 */
	private Menu mMenu;
	/**
	 * True only after a download returns at least one item; it controls whether the delete-all
	 * menu item is visible.
	 */
	private boolean isDeleteIconVisible = false;

	private BlockContactsListAdapter blockContactsListAdapter;
	Contact zangiContact;

	private AdapterView.OnItemClickListener blockedContactListItemClock = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			// The list's own adapter is used because position also counts header and footer
			// views.
			ListView listView = (ListView) adapterView;

			// The row is cast straight to BlockListItem, and its display number is passed as the
			// name argument of the confirmation dialog.
			BlockListItem blockListItem = (BlockListItem) listView.getAdapter().getItem(position);
			String contacName = (blockListItem.getDisplayNumber());
			String contactNumber = (blockListItem.getContactNumber());
			unblockContact(contacName,contactNumber);

		}
	};

	/**
	 * Opens the multi-select contacts screen in BLOCK_CONTACTS mode, passed under the
	 * LOAD_ONLY_NOT_ZANGI_CONTACTS extra key.
	 */
	private void addContactToBlockListClickFunctional() {
		Intent intent = new Intent();
		intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.BLOCK_CONTACTS);
		BaseScreen.getScreenService().showFragment(MultiSelectListFragment.class, intent, null, false);
	}

	/**
	 * The anonymous AsyncTask keeps a reference to this fragment and runs on the app's main
	 * executor.
	 */
	@SuppressLint("StaticFieldLeak")
	private void downloadBlockedContactsList(){
		progressLayout .setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, List<BlockListItem>>() {

			@Override
			protected List<BlockListItem>  doInBackground(Void... voids) {
				List<BlockListItem> list = null;
				try {
					List<String> blockContactList = new ArrayList<>();
					blockContactList.add("66666666");
					ServiceResult<List<String>> result = ZangiHTTPServices.getInstance().getBlockContactsList(blockContactList, "get", true);
					if (result != null && result.getBody() != null){
						// Local block records are wiped only after a non-null body arrives, so a
						// failed request leaves the old local list intact; each number is then
						// re-added below.
						getEngine().getZangiBlockContactService().deletAllBlockedNumbers();
						list = new ArrayList<>();
						ZangiEngineUtils.getZipCode();
						for (int i=0; i<result.getBody().size(); i++){
							BlockListItem item =new BlockListItem();
							ZangiBlockNumber num=new ZangiBlockNumber();
							Contact contactByKey = ContactsManagerHelper.INSTANCE.getContactByKey(result.getBody().get(i));
							item.setContactNumber(result.getBody().get(i));
							BlockListItem blockListItem = getBlockidItem(contactByKey, result.getBody().get(i));
							// The contact's identifier goes in the extra field when it is
							// non-empty; otherwise the field is set to an empty string.
							if (contactByKey!=null && !contactByKey.getIdentifire().equals("")){
								num.setBlockedExField(contactByKey.getIdentifire());
							}
							else {
								num.setBlockedExField("");
							}
							if (blockListItem != null){
								item.setDisplayNumber(blockListItem.getDisplayNumber());
								// With email display turned off, a contact where isZangi is true
								// shows the raw number instead of the display value that
								// getBlockidItem resolved.
								if (!Constants.IS_DISPLAY_EMAIL_TURN_ON && contactByKey != null && contactByKey.isZangi()){
									item.setDisplayNumber(result.getBody().get(i));
								}
								if (contactByKey != null) {
									getStorageService().addOrUpdateContact(contactByKey);
								}
								item.setContactName(blockListItem.getContactName());
								num.setBlockedNumber(result.getBody().get(i));
								item.setNumberType(blockListItem.getNumberType());
							} else {
								item.setContactNumber(result.getBody().get(i));
								// getString needs the fragment attached to a context, so the label
								// is read only while the screen is not destroyed.
								if (!isDestroyed()) {
									item.setNumberType(getString(R.string.title_mobile));
								}
							}
							getEngine().getZangiBlockContactService().addNewBlockNumber(num);
							list.add(item);
						}

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<BlockListItem> blockListItemList) {
				super.onPostExecute(blockListItemList);
                                progressLayout .setVisibility(View.GONE);
				// A null list means the request failed or threw IOException; the user sees a
				// server error and the screen closes through back().
				if (blockListItemList != null) {
					blockContactsListAdapter = new BlockContactsListAdapter(blockListItemList, getContext());
					blockedContactsListView.setAdapter(blockContactsListAdapter);
					blockContactsListAdapter.notifyDataSetChanged();
					// Three returned items make the icon visible; an empty list hides it.
					isDeleteIconVisible = blockListItemList.size() > 0;
					computeMenuItems(mMenu);
				} else {
                                	showInfoMessage(R.string.not_connected_server_error);
					back();
				}
			}
		}.executeOnExecutor(MainApplication.Companion.getMainExecutor());
	}

	/**
	 * Returns the contact number of every adapter row, or null before the first successful
	 * download has created the adapter.
	 */
	private List<String> getBlockedNumbers() {
		if (blockContactsListAdapter != null && blockContactsListAdapter.getItems() != null) {
			List<String> numbersList = new ArrayList<>();
			for (BlockListItem item : blockContactsListAdapter.getItems()) {
				numbersList.add(item.getContactNumber());
			}
			return numbersList;
		}
		return null;
	}

	/**
	 * Sends every currently listed number in a single "remove" request; on success the list is
	 * downloaded again, and on failure nothing is shown.
	 */
	private void removeAllBlockContacts(final List<String> numbersList) {
		new AsyncTask<Void, Void, ServiceResult<Boolean>>() {

			@Override
			protected ServiceResult<Boolean> doInBackground(Void... voids) {
				try {
					ServiceResult<Boolean> result = ZangiHTTPServices.getInstance().blockOrRemoveBlockContact(numbersList, "remove", true);
					return result;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(ServiceResult<Boolean> result) {
				super.onPostExecute(result);
				if (result != null && result.isOk()) {
					downloadBlockedContactsList();
				}
			}
		}.executeOnExecutor(MainApplication.Companion.getMainExecutor());
	}

	/**
	 * Asks the user to confirm before one number is unblocked; only the positive button starts the
	 * request.
	 */
	private void unblockContact(final String contacName, final String contactNumber){


		AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
		String string = getString(R.string.unbloc_button);
		if (contacName != null && contacName.contains("@")) {
			builder.setTitle(string + " " + contacName);
		} else {
			builder.setTitle(string + " +" + ProjectUtils.localeFormatNumber(contacName));
		}
		builder.setMessage(R.string.unblock_contact_text);
		builder.setCancelable(true);
		builder.setPositiveButton(getActivity().getString(R.string.unbloc_button).toUpperCase(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<String> numbersList = new ArrayList<>();
				numbersList.add(contactNumber);
				unblockContact(numbersList, ZangiEngineUtils.getZipCode());
			}
		});
		builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		// Once the dialog is shown, its window is set to the width from getAlertSize and to a
		// height that wraps the content.
		alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(),ViewGroup.LayoutParams.WRAP_CONTENT);
		AlertDialogUtils.setCurrentDialog(alert);
	}

	/**
	 * Removes the given numbers on the server; a null result, from IOException, shows a server
	 * error, while a result where isOk is false shows nothing.
	 */
	private void unblockContact(final List<String> numbersList, final String zipCode) {

		new AsyncTask<Void, Void, ServiceResult<Boolean>>() {

			@Override
			protected ServiceResult<Boolean> doInBackground(Void... voids) {
				try {
					ServiceResult<Boolean> result = ZangiHTTPServices.getInstance().blockOrRemoveBlockContact(numbersList, "remove", true);
					return result;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
			@Override
			protected void onPostExecute(ServiceResult<Boolean> result) {
				super.onPostExecute(result);
				if (result != null) {
					if (result.isOk()) {
						downloadBlockedContactsList();
					}
				} else {
					showCustomAlert(R.string.not_connected_server_error);
				}
			}
		}.executeOnExecutor(MainApplication.Companion.getMainExecutor());
	}

	/**
	 * Safe to call before the menu exists: with a null menu it only logs and returns, and the flag
	 * keeps its value.
	 */
	public void computeMenuItems(Menu menu) {
		if (menu == null) {
			Log.d(TAG, "BLOCK_NULL");
			return;
		}
		MenuItem deleteBlockMenuItem = menu.findItem(R.id.delete_all_block_contacts);
		deleteBlockMenuItem.setVisible(isDeleteIconVisible);
	}
	/**
	 * Does nothing while the adapter has not been built yet.
	 */
	public void deleteAllButtonClickFunctional(){
		List<String> contactList = getBlockedNumbers();
		if (contactList != null) {
			removeAllBlockContacts(contactList);
		}
	}
	/**
	 * Resolves the name, number, label and display value for a blocked number, checking the stored
	 * contact first, then the conversation, then the recent entry, then the profile, and finally
	 * the number itself. It never returns null; if a contact has no matching number, the empty
	 * item created first is returned.
	 */
	public BlockListItem getBlockidItem(Contact contact, String damyNumber) {
		BlockListItem blockListItem = new BlockListItem();
		if (contact != null){
			List<ContactNumber> contactNumbers = contact.getContactNumbers();
			// Every ContactNumber is checked and a later match overwrites an earlier one. The
			// fourth argument is the email when the number has one, otherwise the full number.
			for (int i=0; i< contactNumbers.size(); i++){
				if (contactNumbers.get(i)!= null){
					if (contactNumbers.get(i).isHaveEmail() && !TextUtils.isEmpty(contactNumbers.get(i).getFullNumber()) && contactNumbers.get(i).getFullNumber().equals(damyNumber)) {
						blockListItem = new BlockListItem(contact.getName(), contactNumbers.get(i).getFullNumber(),
								ProjectUtils.localisationLabels(contactNumbers.get(i).getLabel(), getActivity()), contactNumbers.get(i).getEmail());
					} else {
						if (!TextUtils.isEmpty(contactNumbers.get(i).getFullNumber()) && contactNumbers.get(i).getFullNumber().equals(damyNumber) && !contactNumbers.get(i).isHaveEmail()) {
							blockListItem = new BlockListItem(contact.getName(), contactNumbers.get(i).getFullNumber(),
									ProjectUtils.localisationLabels(contactNumbers.get(i).getLabel(), getActivity()), contactNumbers.get(i).getFullNumber());
						}
					}
				}
			}
		} else{
			String name = "";
			Profile profileDetail = BaseScreen.getStorageService().getUserProfile(damyNumber);
			Conversation conversation = BaseScreen.getStorageService().getConversationItemByChat(damyNumber);

			// A stored conversation supplies the name and display number, and its display email is
			// used when non-empty.
			if (conversation != null) {
				name = conversation.getName();
				if (conversation.getDisplayEmail() != null && !conversation.getDisplayEmail().isEmpty()) {
					blockListItem = new BlockListItem(name, conversation.getDisplayNumber(), ProjectUtils.localisationLabels("", getActivity()), conversation.getDisplayEmail());
				} else {
					blockListItem = new BlockListItem(name, conversation.getDisplayNumber(), ProjectUtils.localisationLabels("", getActivity()), conversation.getDisplayNumber());
				}
			} else {
				ZangiRecent recent = BaseScreen.getStorageService().getRecentInfo(damyNumber);
				if (recent != null) {
					// The name is taken from the profile display name, then the recent email, then
					// the recent display number. With no profile at all, the name stays an empty
					// string.
					if (profileDetail != null) {
						if (profileDetail.getDisplayName() != null && !profileDetail.getDisplayName().isEmpty()) {
							name = profileDetail.getDisplayName();
						} else if (recent.getEmail() != null && !recent.getEmail().isEmpty()) {
							name = recent.getEmail();
						} else {
							name = recent.getDisplayNumber();
						}
					}
					if (recent.getEmail() != null && !recent.getEmail().isEmpty()) {
						blockListItem = new BlockListItem(name, recent.getDisplayNumber(), ProjectUtils.localisationLabels("", getActivity()), recent.getEmail());
					} else {
						blockListItem = new BlockListItem(name, recent.getDisplayNumber(), ProjectUtils.localisationLabels("", getActivity()), recent.getDisplayNumber());
					}
				} else {
					// Last fallback: the profile display name, or the number itself, so an unknown
					// number appears as its own name and display value.
					if (profileDetail != null && profileDetail.getDisplayName() != null && !profileDetail.getDisplayName().isEmpty()) {
						name = profileDetail.getDisplayName();
					} else {
						name = damyNumber;
					}
					blockListItem = new BlockListItem(name, damyNumber, ProjectUtils.localisationLabels("", getActivity()), damyNumber);
				}
			}
		}
		return blockListItem;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates the block menu and stores it; item visibility is applied by computeMenuItems
		// after a download.
		inflater.inflate(R.menu.block_contact, menu);
		setMenu(menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.block_contact_list_fragment, container, false);
		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.blocked_contacts);
		blockedContactsListView = (ListView) view.findViewById(R.id.blocked_contact_list);
		progressLayout=view.findViewById(R.id.loader_progress_bar);
		// The footer layout is added below the list rows.
		View footerView = inflater.inflate(R.layout.block_contact_list_footer, null);
		footerView.setOnClickListener(null);
		blockedContactsListView.addFooterView(footerView);

		blockedContactsListView.setOnItemClickListener(blockedContactListItemClock);
		// Any block or unblock notification reloads the list from the server; the observer is
		// removed in onDestroyView.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.BLOCK_AND_UNBLOCK_CONTACT, (o) -> {
			Intent intent = (Intent) o;
			downloadBlockedContactsList();
			return Unit.INSTANCE;
		});
		// The first download starts as soon as the view is built, showing the progress layout
		// until it finishes.
		downloadBlockedContactsList();

		return view;
	}

	public BlockListFragment() {
		super();
		// Registers this screen under TAG and as a MORE_T screen type.
		setScreenId(TAG);
		setScreenType(SCREEN_TYPE.MORE_T);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		NotificationCenter.INSTANCE.removeObserver(this);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The block item opens the picker, the delete item unblocks all listed numbers, and both
		// still reach the superclass call.
		switch (item.getItemId()) {
			case R.id.block_contact:
				addContactToBlockListClickFunctional();
				break;
			case R.id.delete_all_block_contacts:
				deleteAllButtonClickFunctional();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onResume() {
		super.onResume();

	}

	public void setMenu(Menu menu) {
		this.mMenu = menu;
	}

}
