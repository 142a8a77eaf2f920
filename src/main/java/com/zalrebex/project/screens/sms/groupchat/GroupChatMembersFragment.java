/*
 * Lets the user pick chat members from a contact list or by typing a number, then starts either a
 * one-to-one conversation or a new group. Tapping a list row toggles the contact in
 * chatmembersList and its number in zangiContactList, and adds or removes an avatar chip in the
 * horizontal member strip. Typing filters the list, and when nothing matches, the typed text
 * becomes a single-number row that can be added. The confirm menu item decides by member count
 * what to create. Group creation stores the conversation and sends a create request; a broadcast
 * carrying the new room id then opens the conversation screen and finishes the activity.
 */
package com.zalrebex.project.screens.sms.groupchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.SearchContactAdapter;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.services.impl.MessagingService;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiContactUtils;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.contacts.GroupChatContactsFragment;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder;
import com.zalrebex.project.utils.EsyLoader;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupChatMembersFragment extends BaseScreen {

    private static final String TAG = GroupChatMembersFragment.class.getCanonicalName();
    private ContactAvatarAndInitialLoder avatarInitialLoader = null;
    private SearchContactAdapter searchContactsAdapter;
    private MenuItem mMenuDoneBtn;
    private LinearLayout groupChatMembersLayout;
    private EditText searchContactPlase;
    private EditText groupNaneEditText;
    private TextView singleContactNumber;
    private RelativeLayout singleMessageContactLayout;
    private LinearLayout groupNameLayout;
    private HorizontalScrollView membersHorizontalScrollView;
    private GroupChatContactsFragment mContactsListFragment;
    private RelativeLayout listPlaceHolder;
    /**
     * chatmembersList and zangiContactList are kept in step: each add or remove touches both.
     * zangiContactList is what group creation and the one-to-one path read.
     */
    private List<Contact> chatmembersList;
    private List<ContactNumber> zangiContactList;
    private List<Contact> searchContacts;
    /**
     * Filled when a group is created, together with the title and description fields below; the
     * description is passed along later when the creation broadcast arrives.
     */
    private String currentRoomId;
    private String currentGroupTitle;
    private String currentGroupDescription;

    /**
     * Registered in onCreateView and unregistered in onDestroyView. The two must stay paired,
     * since unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    BroadcastReceiver groupReceiver;

    public GroupChatMembersFragment() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.GROUP_CHAT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_member_menu, menu);
        // Keeps the confirm item visible; selecting it runs startConversationFromGroupFragment.
        mMenuDoneBtn = menu.findItem(R.id.confirm_button).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_chat_members_layout, container, false);
        // Needed so onCreateOptionsMenu is called and the confirm item appears.
        setHasOptionsMenu(true);
        chatmembersList = new ArrayList<>();
        zangiContactList = new ArrayList<ContactNumber>();
        groupChatMembersLayout = (LinearLayout) v.findViewById(R.id.group_chat_members_layout);
        searchContactPlase = (EditText) v.findViewById(R.id.name_or_number_edit_text);
        groupNaneEditText = (EditText) v.findViewById(R.id.group_mane_edit_text);
        singleMessageContactLayout = (RelativeLayout) v.findViewById(R.id.single_message_contact_layout);
        singleContactNumber = (TextView) v.findViewById(R.id.single_contact_number);
        membersHorizontalScrollView = (HorizontalScrollView) v.findViewById(R.id.members_horizontal_scroll_view);
        groupNameLayout = (LinearLayout) v.findViewById(R.id.group_name_layout);
        mContactsListFragment = new GroupChatContactsFragment();

        listPlaceHolder = (RelativeLayout) v.findViewById(R.id.list_place_holder);
        // The contact list lives in a child fragment inside list_place_holder. Its list view is
        // only reachable later, which is why the item click listener is attached in onResume.
        getChildFragmentManager().beginTransaction().add(R.id.list_place_holder, mContactsListFragment).commit();
        avatarInitialLoader = new ContactAvatarAndInitialLoder(getActivity().getApplicationContext(), R.drawable.ic_default_contact_avatar);

        searchContactPlase.addTextChangedListener(searchTextChangedListener);

        singleMessageContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row shows whatever was typed when the search found no contacts, so this
                // number comes straight from the search field.
                String phoneNumber = singleContactNumber.getText().toString();
                if (phoneNumber != null) {
                    if (checkContactNumber(phoneNumber)) {
                        Contact newContact = new Contact();
                        List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
                        ContactNumber newNumber = new ContactNumber();
                        newNumber.setNumber(phoneNumber);
                        newNumber.setFullNumber(phoneNumber);
                        contactNumbers.add(newNumber);
                        newContact.addContactNumbers(contactNumbers);
                        // The view id is the member count plus 100, e.g. 102 when two chips
                        // already exist; tapping the chip later scrolls the list using that id as
                        // a position.
                        groupChatMembersLayout.addView(createNewView(newContact, (groupChatMembersLayout.getChildCount() + 100)));
                        chatmembersList.add(newContact);
                        zangiContactList.add(newNumber);
                        newContact.setAddGroup(true);
                        // Clearing the field triggers onTextChanged, which reruns the search with
                        // an empty query.
                        searchContactPlase.setText("");
                        showInfoPanel();
                    }
                } else {
                    showInfoMessage(R.string.invalid_number);
                }
            }
        });
        
        groupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The room id comes from the broadcast, while the member list and description come
                // from this fragment's state at creation time.
                String roomId = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID");
                stratGroupChat(zangiContactList, roomId, currentGroupDescription);
            }
        };
        getActivity().registerReceiver(groupReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_CREATED"));

        return v;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(groupReceiver);
        super.onDestroyView();
    }

    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The item at the tapped position. Its isAddGroup flag records whether it is already a
            // member, so each tap toggles membership.
            Contact zContact = (Contact) mContactsListFragment.mAdapter.getItem(position);
            if (zContact.isAddGroup()) {
                // member views carry their contact as tag
                for (int i = 0; i < groupChatMembersLayout.getChildCount(); i++) {
                    // Matching is by reference, so only a chip built for this same Contact
                    // instance is removed.
                    if (zContact == groupChatMembersLayout.getChildAt(i).getTag()) {
                        groupChatMembersLayout.removeView(groupChatMembersLayout.getChildAt(i));
                        // Removes the contact's first number from the number list, relying on
                        // ContactNumber equality.
                        zangiContactList.remove(zContact.getContactNumbers().get(0));
                        chatmembersList.remove(zContact);
                    }

                }
                zContact.setAddGroup(false);
            } else {
                // When adding, the number comes from the stored contact looked up by identifier
                // rather than from the list item, and only its first number is used.
                Contact contactItemByIdentifier = ZangiEngine.getInstance().getStorageService().getContactByIdentifire(zContact.getIdentifire());
                ContactNumber contactPhoneNumber = contactItemByIdentifier.getContactNumbers().get(0);
                // Invalid numbers and the user's own number are rejected here with a message,
                // leaving the member lists unchanged.
                if (checkContactNumber(contactPhoneNumber.getNumber())) {
                    groupChatMembersLayout.addView(createNewView(zContact, position));
                    chatmembersList.add(zContact);
                    zangiContactList.add(contactPhoneNumber);
                    zContact.setAddGroup(true);
                }
            }
            showInfoPanel();
            // Redraws the list so rows reflect the flipped isAddGroup state.
            mContactsListFragment.mAdapter.notifyDataSetChanged();

        }
    };

    private TextWatcher searchTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field rather than the change arguments. The search reruns on every
            // edit, including the clearing done after a number is added.
            String constraint = searchContactPlase.getText().toString();
            searchContacts = ZangiContactUtils.searchContacts(constraint, 1, true);
            mContactsListFragment.mAdapter.update(searchContacts, constraint);
            mContactsListFragment.mAdapter.notifyDataSetChanged();
            // With no matching contacts the list is hidden and the typed text is copied into the
            // single-number row, offering it as a raw number to add.
            if (searchContacts.size() == 0) {
                listPlaceHolder.setVisibility(View.GONE);
                singleContactNumber.setText(constraint);
            } else {
                listPlaceHolder.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public void startConversationFromGroupFragment() {
        // Zero members shows a prompt. More than one creates a group, which also needs a non-empty
        // name. Exactly one opens a direct conversation with that number and closes the activity.
        if (zangiContactList.size() == 0) {
            showInfoMessage(R.string.enter_name_or_number);
            return;
        }
        if (zangiContactList.size() > 1) {
            if (groupNaneEditText.getText().toString().length() > 0) {
                Conversation conversation = new Conversation();
                List<ContactNumber> list = zangiContactList;
                ZangiGroup zangiGroup = new ZangiGroup();
                // Builds the group from the chosen numbers and the typed name with an empty
                // description; the resulting uid, name and status are saved in fields for the
                // broadcast handler.
                zangiGroup.createGroupChat(list, groupNaneEditText.getText().toString(), "");
                currentRoomId = zangiGroup.getFiledUid();
                currentGroupTitle = zangiGroup.getFiledName();
                currentGroupDescription = zangiGroup.getFiledStatus();
                conversation.setConversationJid(zangiGroup.getFiledUid());

                // Stores or fetches the conversation for the group uid. Its stored group id is
                // then copied onto the new group and onto each of its members before the group
                // table and conversation are updated.
                Conversation newConversation = getStorageService().createOrGetConversationForGroup(zangiGroup.getFiledUid());
                if (newConversation != null) {
                    zangiGroup.setFiledId(newConversation.getZangiGroup().getFiledId());
                    for (int i = 0; i < zangiGroup.getAllMembers().size(); i++) {
                        zangiGroup.getAllMembers().get(i).setGroupId(newConversation.getZangiGroup().getFiledId());
                    }
                    getStorageService().updatetGroupTable(zangiGroup);
                    newConversation.setZangiGroup(zangiGroup);
                    newConversation.setLastUpdateDate(System.currentTimeMillis());
                    newConversation.setGroup(true);
                    getStorageService().updateConversation(newConversation);
                }
                Log.i("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== " + newConversation.getConversationJid());
                // Only sends the creation request; opening the chat waits for the
                // GROUP_CHAT_CREATED broadcast handled by groupReceiver.
                getMessagingService().sendCreateGroup(newConversation);
            } else {
                showInfoMessage(R.string.set_group_name_text);
            }
        } else {
            // With exactly one member, that member's number starts a plain conversation, not a
            // group.
            startConversation(zangiContactList.get(0).getNumber(), false);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The child list fragment's list view may not exist yet. When it does, the click listener
        // is attached, and on the first resume only, searchContacts is seeded with an empty query.
        if (mContactsListFragment.getListView() != null) {
            boolean notsort = true;
            mContactsListFragment.getListView().setOnItemClickListener(listItemClickListener);
            if (searchContacts == null) {
                searchContacts = ZangiContactUtils.searchContacts("", 1, notsort);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchContactsAdapter = new SearchContactAdapter(null, getActivity());
    }

    private void showInfoPanel() {
        // Any member shows both the group name field and the member strip; an empty list hides
        // both.
        if (chatmembersList.size() > 0) {

            if (chatmembersList.size() >= 1) {
                if (groupNameLayout.getVisibility() == View.GONE) {
                    groupNameLayout.setVisibility(View.VISIBLE);
                }
            } else {
                groupNameLayout.setVisibility(View.GONE);
            }
            if (membersHorizontalScrollView.getVisibility() == View.GONE) {
                membersHorizontalScrollView.setVisibility(View.VISIBLE);
            }
        } else {
            groupNameLayout.setVisibility(View.GONE);
            membersHorizontalScrollView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.confirm_button) {
            startConversationFromGroupFragment();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one member chip: a 40dp avatar over the contact name, with the contact as tag so list
     * taps can find and remove it. viewNumber becomes the view id, and clicking the chip
     * smooth-scrolls the contact list using that id as a position. For picked contacts the id is
     * the list position; for typed numbers it is the member count plus 100.
     */
    private LinearLayout createNewView(final Contact zangiContact, int viewNumber) {
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setId(viewNumber);
        layout.setTag(zangiContact);
        layout.setClickable(true);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContactsListFragment.getListView().smoothScrollToPosition(layout.getId());

            }
        });
        final ImageView img = new ImageView(getActivity());
        final TextView txt = new TextView(getActivity());
        txt.setTextSize(12.0f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(ProjectUtils.dpToPx(3), 0, ProjectUtils.dpToPx(3), 0);
        RelativeLayout.LayoutParams img_lp = new RelativeLayout.LayoutParams(ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40));

        txt.setText(zangiContact.getName());

        // The avatar is keyed by the first number's E.164 form, with the default avatar drawable
        // as fallback.
        EsyLoader.INSTANCE.loadAvatar(getContext(), img, zangiContact.getContactNumbers().get(0).getE164Number(), zangiContact.getName(), false, R.drawable.ic_default_contact_avatar, null);

        img.setLayoutParams(img_lp);
        layout.addView(img);
        layout.addView(txt);
        layout.setLayoutParams(lp);
        return layout;
    }

    /**
     * Returns false silently for null or empty input. Otherwise it converts the input to E.164
     * without the plus, using the current zip code. It shows a message and returns false when that
     * conversion yields null or matches the registered user's own id, e.g. typing the user's own
     * number shows same_number_as_registred.
     */
    private boolean checkContactNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return false;
        }
        String number = ZangiEngineUtils.getE164WithoutPlus(phoneNumber, ZangiEngineUtils.getZipCode(), false);
        if (number == null) {
            showInfoMessage(R.string.invalid_number);
            return false;
        } else if (number.equals(ZangiEngineUtils.getCurrentRegisteredUserId())) {
            showInfoMessage(R.string.same_number_as_registred);
            return false;
        }
        return true;
    }

    /**
     * Fetches the stored conversation for the room id, marks it as a complete group and requests
     * the online status for its jid; it always returns true.
     */
    private boolean initGroupChatData(List<ContactNumber> list, String groupUid, String groupDescription) {
        Conversation conversation = getStorageService().getConversationItemByChat(groupUid);
        conversation.setGroup(true);
        conversation.setComplete(true);
        ArrayList<String> jidlist = new ArrayList<String>();
        jidlist.add(conversation.getConversationJid());
        MessagingService.INSTANCE.requestUsersOnlineStatuses(jidlist);
        return true;
    }

    private String checkNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return null;
        }
        String number = ZangiEngineUtils.getE164WithoutPlus(phoneNumber, ZangiEngineUtils.getZipCode(), false);
        return number;
    }

    /**
     * Runs from the broadcast receiver: after initGroupChatData, the conversation screen is shown
     * and this activity is finished.
     */
    private void stratGroupChat(List<ContactNumber> list, String groupUid, String groupDescription) {
        if (initGroupChatData(list, groupUid, groupDescription)) {
            getScreenService().showFragment(ConversationView.class);
            getActivity().finish();
        }
    }
}
