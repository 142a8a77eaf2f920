/*
 * Shows and edits a group chat's details. For an existing group it reloads the conversation from
 * storage, lists the members and offers leave, add-member, shared media, mute, rename and avatar
 * change. For a new group it builds an unsaved ZangiGroup from the members handed over by
 * ConversationManager and stores and sends it on confirm. onCreateView wires views, state and
 * listeners, and the single confirm menu item does one of three things: run
 * createNewGroupConversation, save edits through the enterEditMode/leaveEditMode pair, or enter
 * edit mode. Avatar changes go camera or gallery, then a square crop, then makeGroupAvatar, and
 * confirmEditGroupAva writes and uploads the result. A broadcast receiver and NotificationCenter
 * observers keep members, name, avatar and mute text current, and onDestroyView removes them.
 */
package com.zalrebex.project.screens.sms.groupchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zalrebex.project.AbstractZangiActivity;
import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.BottomSheetAdapter;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.mute.Mute;
import com.zalrebex.project.core.model.recent.ZangiRecentGroup;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType;
import com.zalrebex.project.core.utils.ZangiContactUtils;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.interfaces.BottomSheetClickListener;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.EmptyActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.ProfileImageActivity;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.shared.media.SharedMediaActivity;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.EsyLoader;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.SortedChatMembersArray;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public class GroupChatContactsInfoScreen extends BaseScreen {

    /**
     * Request code for the gallery picker result, matched in onActivityResult; it must differ from
     * the camera code and from the crop result code so each result reaches its own branch.
     */
    private final int GROUP_AVA_PICKER_REQUEST_CODE = 1946;
    /**
     * Request code passed to dispatchTakePictureIntent for a camera capture; under this code
     * onActivityResult reads the file at mCurrentPhotoPath.
     */
    private final int GROUP_AVA_PICKER_REQUEST_CODE_FROM_CAMERA = 1955;
    /**
     * Normalized numbers queued by the single-number row click; the confirm_button branch of
     * onOptionsItemSelected sends a join request for each of them.
     */
    List<String> newMembersPhoneNumber = new ArrayList<String>();
    /**
     * For an existing group this is reloaded from storage in onCreateView; in new-group mode it
     * starts as an unsaved Conversation and is replaced by the stored one in
     * createNewGroupConversation.
     */
    private Conversation conversation;
    private TextView groupName;
    private EditText groupNameEdit;
    private ImageView groupImage;
    private LinearLayout leaveGroupLayout;
    private LinearLayout addGroupMember;
    private LinearLayout groupContactsLayout;
    /**
     * Current group model. The broadcast receiver swaps in the stored copy when the room changes,
     * so member rows and the name are read from here rather than from conversation.
     */
    private ZangiGroup zangiGroup;
    private EditText contactSearchInput;
    private TextView editPhoto;
    private LinearLayout groupChatMembersLayout;
    /**
     * Set once a crop succeeds; it tells confirmEditGroupAva to delete the cropped temp file after
     * the avatar has been written and uploaded.
     */
    boolean destroyTakenPhoto = false;
    private BroadcastReceiver groupReceiver;
    private TextView singleContactNumber;
    private RelativeLayout singleMessageContactLayout;
    private MenuItem mMenuConfirmBtn;
    private TextView membersSize;
    private HorizontalScrollView membersHorizontalScrollView;
    private RelativeLayout muteLayout;
    private TextView muteTillText;


    // Shared Media Layout
    private LinearLayout sharedMediaLayout;

    private ContactAvatarAndInitialLoder avatarInitialLoader = null;
    /**
     * Results of the latest search-field edit, recomputed on every text change.
     */
    private List<Contact> searchContacts;

    /**
     * Contact numbers of the current members. buildMembersLayout clears it and createNewContactRow
     * refills it, and it is then handed to the contacts screen when members are added.
     */
    private List<ContactNumber> actualContactList = new ArrayList<ContactNumber>();

    private static String TAG = GroupChatContactsInfoScreen.class.getCanonicalName();
    /**
     * True while building a group that does not exist yet. It picks the confirm flow, hides leave,
     * add, mute and shared media, and skips the mute timer in onPause and onResume.
     */
    private boolean newGroupMode = true;

    /**
     * Registers this screen under its canonical class name as the screen id.
     */
    public GroupChatContactsInfoScreen() {
        super();
        this.setScreenId(GroupChatContactsInfoScreen.TAG);
    }

    public LinearLayout contactListHolder;
    private RelativeLayout listPlaceHolder;

    //OnClickListeners
    private View.OnClickListener leaveGroupLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A two-item bottom sheet with no title; the item order matters because onClick maps
            // positions to the delete flag.
            BottomSheetMenu menu = new BottomSheetMenu();
            menu.setHasTitle(false);
            List<BottomSheetAdapter.BottomSheetAdapterItem> list = new ArrayList<>();
            list.add(new BottomSheetAdapter.BottomSheetAdapterItem(0, R.string.leave_and_keep_history));
            list.add(new BottomSheetAdapter.BottomSheetAdapterItem(0, R.string.leave_and_delete_group));
            menu.setAdapter(new BottomSheetAdapter(getActivity(), list));
            menu.setOnItemClickListener(new BottomSheetClickListener() {
                @Override
                public void onClick(int position) {
                    // Position 0 (keep history) passes false and position 1 (delete group) passes
                    // true to sendLeaveGroup. Both re-read the group first and do nothing if the
                    // user is no longer a member, and back() runs before the request is sent.
                    switch (position){
                        case 0 :
                            zangiGroup = conversation.getZangiGroup();
                            if(zangiGroup.containsMember(getUsername())){
                                back();
                                ZangiEngine.getInstance().getMessagingService().sendLeaveGroup(conversation, false);
                            }
                            break;
                        case 1 :
                            zangiGroup = conversation.getZangiGroup();
                            if(zangiGroup.containsMember(getUsername())){
                                back();
                                ZangiEngine.getInstance().getMessagingService().sendLeaveGroup(conversation, true);
                            }
                            break;

                    }
                }
            });
            // The sheet is shown only while the host activity exists and is not finishing.
            if (GroupChatContactsInfoScreen.this.getActivity() != null
                    && !GroupChatContactsInfoScreen.this.getActivity().isFinishing()) {
                menu.show(getChildFragmentManager(), TAG);
            }
        }
    };
    private View.OnClickListener addGroupMemberClickListener = v -> {
        // Adding members first goes through the contacts permission check, with this screen
        // wrapped in ContactsInfoScreenInvoker.
        ContactsManager.INSTANCE.askContactPermissionIfNeeded(true, new ContactsInfoScreenInvoker(this));
    };

    /**
     * Replaces main_layout_general with the contacts screen in group-info mode. It passes the
     * conversation and actualContactList so that screen can tell which numbers are already
     * members; addToBackStack lets back return here.
     */
    void _addGroupMemberClick() {
            ScreenTabContacts screenTabContacts = new ScreenTabContacts();
            screenTabContacts.setForWhichScreen(ScreenTabContacts.ForWhichScreen.GROUP_INFO, conversation);
            screenTabContacts.setActualContactList(actualContactList);
            GroupChatContactsInfoScreen.this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, screenTabContacts).addToBackStack("").commit();
    }

    private TextWatcher searchTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Each edit re-runs the contact search on the whole field text, not just the changed
            // range.
            String search = contactSearchInput.getText().toString();
            searchContacts = ZangiContactUtils.searchContacts(search, 1, true);


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    //--------------------------------------------------------------------------------------------------------------------------
    //Overrides

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_chat_contacts_info_screen, container, false);
        // Needed so that onCreateOptionsMenu is called and the confirm item appears.
        setHasOptionsMenu(true);
        groupName = (TextView) view.findViewById(R.id.group_name);
        groupNameEdit = (EditText) view.findViewById(R.id.group_name_edit);
        membersSize = (TextView) view.findViewById(R.id.member_size);
        groupImage = (ImageView) view.findViewById(R.id.group_image);
        groupImage.setBackgroundResource(R.drawable.add_contact_background);
        groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the avatar opens the full image when the group's avatar.png exists and
                // is non-empty; otherwise it falls through to the take/choose photo dialog.
                if (conversation != null) {

                    String filedUid = conversation.getZangiGroup().getFiledUid();
                    String filePath = PathManager.INSTANCE.getGROUP_CHAT_DIR() + filedUid + "/avatar.png";
                    File file = new File(filePath);
                    if (file.exists() && file.length() > 0) {
                        Intent intent = new Intent(getActivity(), ProfileImageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("FiledUid", filedUid);
                        startActivity(intent);
                    } else {
                        editPhotoClickFunctional();
                    }

                }
            }
        });

        addGroupMember = (LinearLayout) view.findViewById(R.id.add_group_member);
        groupContactsLayout = (LinearLayout) view.findViewById(R.id.group_contacts_layout);
        leaveGroupLayout = (LinearLayout) view.findViewById(R.id.leave_group_layout);
        contactListHolder = (LinearLayout) view.findViewById(R.id.contact_list_holder);
        editPhoto = (TextView) view.findViewById(R.id.edit_photo);
        editPhoto.setText(R.string.my_account_photo_edit);
        contactSearchInput = (EditText) view.findViewById(R.id.contacts_search_et);
        groupChatMembersLayout = (LinearLayout) view.findViewById(R.id.group_chat_members_layout);
        sharedMediaLayout = (LinearLayout) view.findViewById(R.id.shared_media_holder);
        membersHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.members_horizontal_scroll_view);
        listPlaceHolder = (RelativeLayout) view.findViewById(R.id.contact_list_layout);

        singleContactNumber = (TextView) view.findViewById(R.id.single_contact_number);
        singleMessageContactLayout = (RelativeLayout) view.findViewById(R.id.single_message_contact_layout);
        avatarInitialLoader = new ContactAvatarAndInitialLoder(this.getActivity(), R.drawable.ic_default_contact_avatar);

        muteLayout = (RelativeLayout) view.findViewById(R.id.mute_layout);
        muteTillText = (TextView) view.findViewById(R.id.mute_layout_till_text);

        // A conversation in the launching intent selects existing-group mode; null means a new
        // group is being built.
        conversation = (Conversation) getActivity().getIntent().getSerializableExtra("com.voltamovement.org.voltasecurecommunications.GET_GROUP_CHAT");
        ConversationManager conversationManager = ConversationManager.INSTANCE;
        // Members picked for a new group are read from ConversationManager and cleared at once, so
        // the hand-off is used only once and a later opening of this screen does not reuse it.
        List<ContactNumber> actualContacts = conversationManager.getGroupChatMembersForTransfer();
        conversationManager.setGroupChatMembersForTransfer(null);
        if (conversation != null) {
            // Reloaded by id so the screen works on the stored state rather than on the serialized
            // copy from the intent.
            conversation = getStorageService().getConversationItemById(conversation.getConversationFildId());
            zangiGroup = conversation.getZangiGroup();


            groupName.setText(zangiGroup.getFiledName());
            // Only actual members are counted here, the same list that buildMembersLayout shows.
            membersSize.setText(String.valueOf(zangiGroup.getActualMembers().size()));
            EsyLoader instance = EsyLoader.INSTANCE;
            Context context = getContext();
            ImageView imageView = groupImage;
            instance.loadAvatar(context, imageView, zangiGroup.getFiledUid(), null, true, R.drawable.group_chat_default_avatar_info, null);
            leaveGroupLayout.setOnClickListener(leaveGroupLayoutClickListener);
            addGroupMember.setOnClickListener(addGroupMemberClickListener);
            newGroupMode = false;
            checkForSharedMedia();

            // With no stored mute the till-text stays as laid out; the layout is shown either way,
            // and checkMuteLayout below may hide it again.
            Mute mute = getZangiMuteService().getMute(conversation);
            if (mute != null) {
                formatMuteTillText(mute.getMuteType(), mute.getWhenMuteEnding(), muteTillText, false);
            }
            muteLayout.setVisibility(View.VISIBLE);

        } else {

            // With no conversation and no handed-over members there is nothing to show. The host
            // activity is closed and the bare view is returned before any listener, receiver or
            // observer is set up.
            if (actualContacts == null) {
                if (this.getActivity() != null) {
                    this.getActivity().finish();
                }
                return view;
            }
            newGroupMode = true;
            enterEditMode();
            leaveGroupLayout.setVisibility(View.GONE);
            addGroupMember.setVisibility(View.GONE);
            sharedMediaLayout.setVisibility(View.GONE);
            muteLayout.setVisibility(View.GONE);

            conversation = new Conversation();
            zangiGroup = new ZangiGroup();
            // createGroupChat builds the member list from the picked contacts with empty strings;
            // the name is filled in only at confirm time in createNewGroupConversation.
            zangiGroup.createGroupChat(actualContacts, "", "");

            // One is added for the creator, who is not in the picked list: picking 3 contacts
            // shows 4.
            int members_count = actualContacts.size() + 1;
            membersSize.setText(String.valueOf(members_count));
            // The group's uid doubles as the conversation jid, which the receiver later compares
            // with the stored conversation on the created action.
            conversation.setConversationJid(zangiGroup.getFiledUid());
            conversation.setZangiGroup(zangiGroup);
            if (conversation != null) {
                zangiGroup.setFiledId(conversation.getZangiGroup().getFiledId());
                for (int i = 0; i < zangiGroup.getAllMembers().size(); i++) {
                    zangiGroup.getAllMembers().get(i).setGroupId(conversation.getZangiGroup().getFiledId());
                }
                conversation.setZangiGroup(zangiGroup);

                conversation.setLastUpdateDate(System.currentTimeMillis());
                conversation.setGroup(true);
            }

            Log.i("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== " + conversation.getConversationJid());
        }

        // Runs in both modes once zangiGroup is set; checkMuteLayout then hides mute for new
        // groups and for users who are no longer members.
        buildMembersLayout();
        checkMuteLayout();
        editPhoto.setOnClickListener(editPhotoClickListener);
        singleMessageContactLayout.setOnClickListener(singleMessageContactLayoutClickListener);
        contactSearchInput.addTextChangedListener(searchTextChangedListener);
        // Reacts only when the broadcast's room id matches this group's uid and a stored
        // conversation exists for it. It then takes the stored group and rebuilds the member rows.
        groupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String roomId = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID");
                Conversation conversationItem = getStorageService().getConversationItemByChat(roomId);
                if (conversationItem != null && zangiGroup != null && zangiGroup.getFiledUid().equals(roomId)) {
                    ZangiGroup temp = conversationItem.getZangiGroup();
                    if (temp != null) {
                        zangiGroup = temp;
                        buildMembersLayout();
                    }
                    // Of the four registered actions, only the created action does more than
                    // refresh. When it concerns this conversation, the screen is popped and the
                    // new chat is opened.
                    switch (intent.getAction()) {
                        case "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_CREATED":
                            if (conversation.getConversationJid().equals(conversationItem.getConversationJid())) {
                                ConversationManager conversationManager = ConversationManager.INSTANCE;
                                conversationManager.setIsFromConversation(false);
                                // This screen is popped first, then the conversation opens in the
                                // home activity's drawer_layout.
                                getActivity().onBackPressed();
                                conversationManager.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false);
                            }
                            break;
                    }

                }
            }
        };

        // One menu item serves three steps: create a new group, save edits, or enter edit mode. It
        // always returns true.
        confirmClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                hideKeyPad(groupNameEdit);
                if (newGroupMode) {

                    if (HomeActivity.getInstance() != null) {
                        // The home screen is moved to its chat page before the group is created.
                        HomeActivity.getInstance().scrollToChatScreen();
                    }
                    createNewGroupConversation();

                } else if (isInEditMode) {

                    // An empty name keeps edit mode open with a message. The name is sent only
                    // when checkGroupNameForChanges reports a change, while the avatar step runs
                    // on every save and does nothing if no photo was picked.
                    if (groupNameEdit.getText().toString().length() == 0) {
                        showInfoMessage(R.string.set_group_name_text);
                        return true;
                    } else {
                        if (checkGroupNameForChanges()) {
                            confirmEditGroupName();
                        }
                        confirmEditGroupAva(false);
                        leaveEditMode();
                    }

                } else {
                    enterEditMode();
                }

                return true;
            }
        };

        sharedMediaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zangiGroup != null && zangiGroup.getFiledUid() != null) {
                    // SharedMediaActivity receives the group uid as a one-element array under the
                    // media key.
                    String[] filedUID =  new String[1];
                    filedUID[0] = zangiGroup.getFiledUid();
                    Intent intent = new Intent(getActivity(), SharedMediaActivity.class);
                    intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, filedUID);
                    startActivity(intent);
                }
            }
        });


        // One receiver is registered for four group actions, and onDestroyView unregisters it.
        getActivity().registerReceiver(groupReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_JOIN_ROOM"));
        getActivity().registerReceiver(groupReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM"));
        getActivity().registerReceiver(groupReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_CREATED"));
        getActivity().registerReceiver(groupReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER"));
        NotificationCenter notificationCenter = NotificationCenter.INSTANCE;
        // Observers are keyed by this screen, so removeObserver(this) in onDestroyView drops all
        // three at once; returning Unit.INSTANCE satisfies the Kotlin callback type.
        notificationCenter.addObserver(this, NotificationType.GROUP_CHANGED, f -> {
            groupName.setText(zangiGroup.getFiledName());
            return Unit.INSTANCE;
        });
        // The cache entry is removed first so that loadAvatar reads the new file instead of the
        // cached image.
        notificationCenter.addObserver(this, NotificationType.GROUP_AVATAR_CHANGED, f -> {
            EsyLoader instance = EsyLoader.INSTANCE;
            Context context = getContext();
            ImageView imageView = groupImage;
            instance.removeFromCache(zangiGroup.getFiledUid());
            instance.loadAvatar(context, imageView, zangiGroup.getFiledUid(), null, true, R.drawable.group_chat_default_avatar_info, null);
            return Unit.INSTANCE;
        });
        muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMuteDialogList(conversation, null);
            }
        });
        notificationCenter.addObserver(this, NotificationType.MUTE_CHANGED, f -> {
            Intent intent = (Intent) f;
            // Mute type and end time come from the notification intent; a missing end time reads
            // as 0.
            Mute.MuteType mMuteType = (Mute.MuteType) (intent.getSerializableExtra("com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_TYPE"));
            Long mWhenMuteEnding = intent.getLongExtra("com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_TILL_WHEN", 0);
            formatMuteTillText(mMuteType, mWhenMuteEnding, muteTillText, false);
            return Unit.INSTANCE;
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // groupReceiver is still null when onCreateView returned early, and then there is nothing
        // to unregister.
        if (groupReceiver != null) {
            getActivity().unregisterReceiver(groupReceiver);
        }
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroyView();
    }

    /**
     * Created in onCreateView and attached in onCreateOptionsMenu, which relies on onCreateView
     * having run first.
     */
    MenuItem.OnMenuItemClickListener confirmClickListener;

    @Override
    public void onPause() {
        // The mute check timer runs only for existing groups; it is started in onResume and
        // stopped here, so the two calls must stay paired.
        if (!newGroupMode) {
            getZangiMuteService().stopMuteCheckTimer();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!newGroupMode) {
            getZangiMuteService().startMuteCheckTimer(conversation);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_member_menu, menu);
        mMenuConfirmBtn = menu.findItem(R.id.confirm_button).setVisible(true);
        menu.findItem(R.id.edit_contact_button).setVisible(false);
        menu.findItem(R.id.leaveGroup_button).setVisible(false);
        // Restores the confirm icon when the menu is built while already editing, as in new-group
        // mode, where enterEditMode ran before mMenuConfirmBtn existed.
        if (isInEditMode) {
            mMenuConfirmBtn.setIcon(R.drawable.confirm);
        }
        mMenuConfirmBtn.setOnMenuItemClickListener(confirmClickListener);
        // Runs here because mMenuConfirmBtn exists only after inflation, and its visibility
        // depends on membership.
        checkIfNotKicked();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case R.id.confirm_button:
                // Sends a join request for every queued number, then resets the pending UI through
                // closeButtonClickHandler.
                for (int i = 0; i < newMembersPhoneNumber.size(); i++) {
                    addMemberAction(newMembersPhoneNumber.get(i));
                }
                closeButtonClickHandler();
                break;
            case android.R.id.home:
                back();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    //----------------------------------------------------------------------------------------------------------------------
    //Methods

    private void confirmEditGroupName() {
        // The trimmed name is shown locally before the change is sent for the conversation.
        String groupNameText = groupNameEdit.getText().toString().trim();
        groupName.setText(groupNameText);
        getMessagingService().sendChangeGroupName(conversation, groupNameText);
    }

    private boolean checkGroupAvatarForChanges() {

        return true;
    }

    /**
     * Compares the trimmed edit text with the shown name. A shown name that starts with a space is
     * kept untrimmed, so " Team" against an edited "Team" counts as a change, while "Team "
     * against "Team" does not.
     */
    private boolean checkGroupNameForChanges() {
        String newGroupName = groupNameEdit.getText().toString().trim();
        String oldGroupName;
        if (groupName.getText().length() > 0 && groupName.getText().toString().charAt(0) == ' ') {
            oldGroupName = groupName.getText().toString();
        } else {
            oldGroupName = groupName.getText().toString().trim();
        }
        if (newGroupName.equals(oldGroupName)) {
            return false;
        }
        return true;
    }

    /**
     * Public entry point that opens the add-member contacts screen and returns null as its Unit
     * result.
     */
    public Unit openAddGroupMember() {

        _addGroupMemberClick();

        return null;
    }

    /**
     * Builds one member row: a divider line above an avatar and a name, with the member's index in
     * the sorted list as the row id. It also appends matching numbers to actualContactList, so it
     * should run only from buildMembersLayout after that list was cleared.
     */
    private LinearLayout createNewContactRow(final ChatMember contactNumber, int indentificator, boolean reverseButtons) {

        final LinearLayout newContactRow = new LinearLayout(getActivity());
        LinearLayout contactNameAndImage = new LinearLayout(getActivity());
        TextView contactRowName = new TextView(getActivity());
        contactRowName.setMaxLines(1);
        contactRowName.setEllipsize(TextUtils.TruncateAt.END);
        contactRowName.setPadding(0, 0, ProjectUtils.dpToPx(20), 0);
        ImageView contactRowImage = new ImageView(getActivity());
        ImageView horizontal_line = new ImageView(getActivity());

        newContactRow.setId(indentificator);
        String memberJid = contactNumber.getMemberJid();
        Contact zangiContact = null;
        // The current user is recognized when the member jid contains the username. That row gets
        // the "you" label and the local profile picture instead of a contact lookup.
        boolean userIsMine = contactNumber.getMemberJid().contains(getUsername());
        if (!userIsMine) {
            ContactNumber number = ZangiEngine.getInstance().getStorageService().getContactNumber(memberJid, null);
            if (number != null) {
                zangiContact = number.getFirstContact();
            }
            if (zangiContact == null) {
                // Fallback lookup by the part of the jid before the first "|": "12345|x" looks up
                // "12345".
                zangiContact = ContactsManagerHelper.INSTANCE.getContactByKey(memberJid.split("\\|")[0]);
            }
        }

        newContactRow.setOrientation(LinearLayout.VERTICAL);
        newContactRow.setClickable(true);

        LayoutParams contactRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        contactRowParams.gravity = Gravity.CENTER;
        horizontal_line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divider_color));

        LayoutParams circleParams = new LayoutParams(ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40));
        LayoutParams contactNameTextViewParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contactNameTextViewParams.gravity = Gravity.CENTER_VERTICAL;

        if (reverseButtons) {
            circleParams.setMargins(0, ProjectUtils.dpToPx(4), ProjectUtils.dpToPx(20), ProjectUtils.dpToPx(4));
            contactNameTextViewParams.setMargins(0, 0, ProjectUtils.dpToPx(12), 0);
        } else {
            contactNameTextViewParams.setMargins(ProjectUtils.dpToPx(10), 0, 0, 0);
            circleParams.setMargins(0, ProjectUtils.dpToPx(4), ProjectUtils.dpToPx(12), ProjectUtils.dpToPx(4));
        }

        contactRowName.setLayoutParams(contactNameTextViewParams);
        contactRowImage.setLayoutParams(circleParams);

        contactRowParams.gravity = Gravity.CENTER;
        contactRowName.setTextColor(ContextCompat.getColor(getContext(), R.color.color_black_text_color));
        contactRowName.setTextSize(16);
        if (userIsMine) {

            contactRowName.setText(R.string.you);
            setProfileBitmap(contactRowImage);
        } else {
            if (zangiContact != null) {

                zangiContact.setAddGroup(true);
                String groupNumber = ZangiEngineUtils.getNumberFromJidWithPlus(memberJid);
                String groupNumberE164 = ZangiEngineUtils.getE164(groupNumber, ZangiEngineUtils.getZipCode(), false);

                // Only the contact's numbers whose E.164 form equals the member's are recorded, so
                // a contact with several numbers adds just the one in the group, each with the
                // contact attached.
                List<ContactNumber> conctNumbers = zangiContact.getOnlyZangiNumbersList();
                for (ContactNumber cNumber : conctNumbers) {
                    String cNumberValue = cNumber.getNumber();
                    String contactNumberE164 = ZangiEngineUtils.getE164(cNumberValue, ZangiEngineUtils.getZipCode(), false);

                    if (contactNumberE164 != null && contactNumberE164.equals(groupNumberE164)) {
                        cNumber.addContactObject(zangiContact);
                        actualContactList.add(cNumber);
                    }
                }

                contactRowName.setText(zangiContact.getName());
                // The avatar key is the first contact number's E.164 value, else its full number,
                // else the E.164 form computed from the raw number with the current zip code.
                ContactNumber tmpNumber = zangiContact.getContactNumbers().get(0);
                String number = tmpNumber.getE164Number() != null ? tmpNumber.getE164Number() : tmpNumber.getFullNumber() != null ? tmpNumber.getFullNumber() : ZangiEngineUtils.getE164(tmpNumber.getNumber(), ZangiEngineUtils.getZipCode(), false);
                EsyLoader instance = EsyLoader.INSTANCE;
                Context context = getContext();
                ImageView imageView = contactRowImage;
                String displayName = zangiContact.getName();
                instance.loadAvatar(context, imageView, number, displayName, false, R.drawable.ic_default_contact_avatar, null);

            } else {
                // A member with no matching contact is recorded with the raw jid as both number
                // and full number, and is named from its profile or its plus-number.
                actualContactList.add(createSingleZangiNumber(memberJid));
                contactRowName.setText(ZangiProfileServiceImpl.setNameByProfile(ZangiEngine.getInstance().getZangiProfileService().getUserProfile(ProjectUtils.getPlusNumberFromJid(memberJid)), ProjectUtils.getPlusNumberFromJid(memberJid)));
                EsyLoader instance = EsyLoader.INSTANCE;
                Context context = getContext();
                ImageView imageView = contactRowImage;
                instance.loadAvatar(context, imageView, ProjectUtils.getPlusNumberFromJid(memberJid), null, false, R.drawable.ic_default_contact_avatar, null);
            }
        }

        contactNameAndImage.addView(contactRowImage);
        contactNameAndImage.addView(contactRowName);

        newContactRow.addView(horizontal_line);
        newContactRow.addView(contactNameAndImage);


        contactRowParams.setMargins(ProjectUtils.dpToPx(11), 0, 0, 0);
        newContactRow.setLayoutParams(contactRowParams);

        return newContactRow;
    }

    /**
     * Wraps a raw string as a ContactNumber, setting both number and full number without
     * normalizing.
     */
    private ContactNumber createSingleZangiNumber(String number) {
        ContactNumber actualContact = new ContactNumber();
        String validNumber = number;
        actualContact.setNumber(validNumber);
        actualContact.setFullNumber(validNumber);
        return actualContact;
    }

    /**
     * Normalizes the number and sends a join request with the group's default member role. It
     * always ends with closeButtonClickHandler, so invalid input also clears the pending UI after
     * its message.
     */
    private void addMemberAction(String number) {
        String validNumber = checkNumber(number);
        if (validNumber != null) {
            // Converted to E.164 without plus and short numbers using the current zip code; this
            // string becomes the new member's id.
            String e164Number = ZangiEngineUtils.getE164WithoutPlusAndShortNumbers(validNumber, ZangiEngineUtils.getZipCode());
            MemberRole role = MemberRole.ADMIN;
            if (zangiGroup != null) {
                role = zangiGroup.getDefaultMemberRole();
            }
            ChatMember chatMember = new ChatMember(e164Number, role);
            chatMember.setGroupUid(zangiGroup.getFiledUid());
            chatMember.setGroupId(zangiGroup.getFiledId());

            ZangiEngine.getInstance().getMessagingService().sendJoinToGroup(conversation, chatMember, true);

        } else {
            showInfoMessage(R.string.invalid_number);
        }
        closeButtonClickHandler();
    }

    private View.OnClickListener singleMessageContactLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The typed number must normalize and pass checkContactNumber before a chip is added.
            // It is then queued in newMembersPhoneNumber and sent only on confirm.
            String validNumber = checkNumber(singleContactNumber.getText().toString());
            if (validNumber != null) {
                if (checkContactNumber(validNumber)) {

                    Contact contact = new Contact();

                    List<ContactNumber> contNumberList = new ArrayList<ContactNumber>();
                    ContactNumber contactNumber = new ContactNumber();
                    contactNumber.setNumber(validNumber);
                    contactNumber.setFullNumber(validNumber);
                    contNumberList.add(contactNumber);
                    contact.addContactNumbers(contNumberList);

                    // Chip ids start at 100 plus the current child count, so the first chip gets
                    // 100.
                    groupChatMembersLayout.addView(createNewView(contact, groupChatMembersLayout.getChildCount() + 100));
                    newMembersPhoneNumber.add(validNumber);

                    contact.setAddGroup(true);
                    contactSearchInput.setText("");

                }
            } else {
                showInfoMessage(R.string.invalid_number);
            }
        }
    };

    private View.OnClickListener editPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editPhotoClickFunctional();
        }
    };

    /**
     * Builds a small vertical chip for a pending member, with a 40dp avatar keyed by the contact's
     * display number above its name.
     */
    private LinearLayout createNewView(Contact zangiContact, int indentificator) {

        LinearLayout newView = new LinearLayout(getActivity());
        newView.setId(indentificator);
        newView.setClickable(true);
        newView.setOrientation(LinearLayout.VERTICAL);

        ImageView groupMemberImage = new ImageView(getActivity());
        TextView groupMemberName = new TextView(getActivity());
        groupMemberName.setTextSize(12);

        // Layout Parameters
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        textParams.setMargins(ProjectUtils.dpToPx(3), 0, ProjectUtils.dpToPx(3), 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40));

        groupMemberName.setText(zangiContact.getName());
        EsyLoader instance = EsyLoader.INSTANCE;
        Context context = getContext();
        ImageView imageView = groupMemberImage;
        String displayNumber = zangiContact.getDisplayNumber();
        String displayName = zangiContact.getName();
        instance.loadAvatar(context, imageView, displayNumber, displayName, false, R.drawable.ic_default_contact_avatar, null);

        groupMemberImage.setLayoutParams(layoutParams);
        newView.addView(groupMemberImage);
        newView.addView(groupMemberName);

        newView.setLayoutParams(textParams);
        return newView;
    }

    /**
     * Returns null for null or empty input, otherwise the E.164 form without plus using the
     * current zip code; callers treat a null result as an invalid number.
     */
    private String checkNumber(String number) {
        String plusNumber = null;
        if (number != null && number.length() != 0) {
            plusNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
        }
        return plusNumber;
    }

    /**
     * Accepts a non-empty number that normalizes and is not the registered user's own id. Each
     * rejection shows its own message, and null or empty input returns false with no message.
     */
    private boolean checkContactNumber(String number) {

        boolean valid = false;
        if (number != null && number.length() != 0) {
            valid = true;
            String plusNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
            if (plusNumber == null) {
                showInfoMessage(R.string.invalid_number);
                valid = false;
            } else if (plusNumber.equals(ZangiEngineUtils.getCurrentRegisteredUserId())) {
                showInfoMessage(R.string.same_number_as_registred);
                valid = false;
            }
        }
        return valid;
    }

    private View.OnClickListener closeListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeButtonClickHandler();
        }
    };


    //----------------------------------------------------------------------------------------------------------------------

    private void createNewGroupConversation() {
        // Creation needs a non-empty trimmed name; otherwise only a message is shown and nothing
        // is stored or sent.
        if ((groupNameEdit.getText().toString().trim()).length() > 0) {
            zangiGroup.setFiledName(groupNameEdit.getText().toString().trim());
            // The stored conversation is looked up or created by the group uid, replacing the
            // unsaved one built in onCreateView.
            conversation = getStorageService().createOrGetConversationForGroup(zangiGroup.getFiledUid());

            if (conversation != null) {
                // The stored group's id and configuration are copied onto the in-memory group, and
                // every member gets that id, before the group table is written.
                zangiGroup.setFiledId(conversation.getZangiGroup().getFiledId());
                zangiGroup.setConfiguration(conversation.getZangiGroup().getConfiguration());
                for (int i = 0; i < zangiGroup.getAllMembers().size(); i++) {
                    zangiGroup.getAllMembers().get(i).setGroupId(conversation.getZangiGroup().getFiledId());
                }
                zangiGroup.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                // Must run before getGroupAvatarSize, because it writes the avatar file whose
                // length is then read. With no picked photo the size is 0, and only the plain
                // table update runs.
                confirmEditGroupAva(true);
                long avarageSize = getGroupAvatarSize(zangiGroup);
                if (avarageSize > 0) {
                    zangiGroup.setAvatarSize(avarageSize);
                    getStorageService().updatetGroupTable(zangiGroup);
                }
                getStorageService().updatetGroupTable(zangiGroup);
                conversation.setZangiGroup(zangiGroup);

                conversation.setLastUpdateDate(System.currentTimeMillis());
                conversation.setGroup(true);
                getStorageService().updateConversation(conversation);
            }

            Log.i("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== " + conversation.getConversationJid());
            // The create request goes out only after the conversation and group rows are stored,
            // followed by a request to refresh all conversations.
            getMessagingService().sendCreateGroup(conversation);
            NotificationCenter.INSTANCE.postNotificationName(NotificationType.UPDATE_ALL_CONVERSATIONS, null);
            // Both helper activities are closed if present; a missing instance raises
            // NullPointerException, which is logged and ignored.
            try {
                Activity activity = (Activity) EmptyActivity.Companion.getSInstance().get();
                ((EmptyActivity) activity).finish();
            } catch (NullPointerException e) {
                Log.i(TAG, e.toString());
            }
            try {
                BaseFragmentActivity.sInstance.finish();
            } catch (NullPointerException e) {
                Log.i(TAG, e.toString());
            }
        } else {
            showInfoMessage(R.string.set_group_name_text);
        }
    }

    /**
     * Reports whether the group's avatar folder exists. With create set, it calls mkdir, which
     * needs the group-chat parent folder to exist, and then reports true.
     */
    private boolean groupAvatarFolderExists(ZangiGroup zgc, Boolean create) {
        String DIR = PathManager.INSTANCE.getGROUP_CHAT_DIR() + zgc.getFiledUid();
        String FILE = PathManager.INSTANCE.getGROUP_CHAT_DIR() + zgc.getFiledUid() + "/avatar.png";
        File sdImageDir = new File(DIR);
        if (!sdImageDir.exists()) {
            if (create) {
                sdImageDir.mkdir();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the length in bytes of the group's avatar.png, or 0 when the folder or the file is
     * missing.
     */
    private long getGroupAvatarSize(ZangiGroup zgc) {
        if (groupAvatarFolderExists(zgc, false)) {
            String FILE = PathManager.INSTANCE.getGROUP_CHAT_DIR() + zgc.getFiledUid() + "/avatar.png";
            File extPicFile = new File(FILE);
            if (extPicFile.exists()) {
                return extPicFile.length();
            }
        }
        return 0;
    }

    /**
     * Shows the plain name, hides the editor and the photo link, sets the edit icon, and deletes
     * the camera temp file GROUP_CHAT_DIR/temp/avatar.png.
     */
    private void leaveEditMode() {
        isInEditMode = false;
        groupName.setVisibility(View.VISIBLE);
        editPhoto.setVisibility(View.INVISIBLE);
        groupNameEdit.setVisibility(View.GONE);
        hideKeyPad(groupNameEdit);
        if (mMenuConfirmBtn != null) {
            mMenuConfirmBtn.setIcon(R.drawable.edit_profile);
        }
        File mGroupAvatarPath = new File(PathManager.INSTANCE.getGROUP_CHAT_DIR() + "temp");
        if (mGroupAvatarPath.exists()) {
            File extPicFile = new File(mGroupAvatarPath.getPath() + "/avatar.png");
            if (extPicFile.exists()) {
                extPicFile.delete();
            }
        }

    }

    /**
     * Clears newPhotoUri so that a photo picked in an earlier session is not uploaded by the next
     * save, then copies the shown name into the editor with all its text selected.
     */
    private void enterEditMode() {
        isInEditMode = true;
        newPhotoUri = null;
        groupName.setVisibility(View.GONE);
        groupNameEdit.setVisibility(View.VISIBLE);
        groupNameEdit.setText(groupName.getText());
        groupNameEdit.requestFocus();
        groupNameEdit.selectAll();
        if (mMenuConfirmBtn != null) {
            mMenuConfirmBtn.setIcon(R.drawable.confirm);
        }
        showKeyPad(groupNameEdit);
    }

    /**
     * Read by the confirm listener, onCreateOptionsMenu and closeButtonClickHandler; only
     * enterEditMode and leaveEditMode change it.
     */
    private boolean isInEditMode = false;

    /**
     * Mute is offered only for an existing group that still contains the user.
     */
    private void checkMuteLayout() {
        if (!newGroupMode && zangiGroup.containsMember(getUsername())) {
            muteLayout.setVisibility(View.VISIBLE);
        } else {
            muteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shared media is shown only when storage holds at least one item for the group's uid.
     */
    private void checkForSharedMedia() {
        if (zangiGroup != null && zangiGroup.getFiledUid() != null) {
            String messageJid = zangiGroup.getFiledUid();
            if (Engine.getInstance().getStorageService().getSharedMediaCount(messageJid) > 0) {
                sharedMediaLayout.setVisibility(View.VISIBLE);
            } else {
                sharedMediaLayout.setVisibility(View.GONE);
            }
        } else {
            sharedMediaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For a new group or a current member, leave, add and confirm are visible. A user no longer in
     * the group loses all three, which also blocks edits.
     */
    private void checkIfNotKicked() {
        if (newGroupMode) {
            leaveGroupLayout.setVisibility(View.GONE);
            addGroupMember.setVisibility(View.GONE);
            if (mMenuConfirmBtn != null) {
                mMenuConfirmBtn.setVisible(true);
            }
        } else {
            if (zangiGroup.containsMember(getUsername())) {
                leaveGroupLayout.setVisibility(View.VISIBLE);
                addGroupMember.setVisibility(View.VISIBLE);
                if (mMenuConfirmBtn != null) {
                    mMenuConfirmBtn.setVisible(true);
                }
            } else {
                leaveGroupLayout.setVisibility(View.GONE);
                addGroupMember.setVisibility(View.GONE);
                if (mMenuConfirmBtn != null) {
                    mMenuConfirmBtn.setVisible(false);
                }
            }
        }
    }

    /**
     * In new-group mode this leaves the screen. In edit mode it only exits edit mode. Otherwise it
     * hides the confirm item and clears the search field and the pending chips.
     */
    public void closeButtonClickHandler() {
        if (newGroupMode) {
            back();
        }
        if (isInEditMode) {
            leaveEditMode();
            return;
        }
        mMenuConfirmBtn.setVisible(false);

        contactSearchInput.setText("");
        hideKeyPad(contactSearchInput);
        contactListHolder.setVisibility(View.GONE);
        groupChatMembersLayout.removeAllViews();

    }

    /**
     * Rebuilds all member rows from the group's actual members, sorted in place with
     * SortedChatMembersArray. actualContactList is cleared first because createNewContactRow
     * refills it.
     */
    private void buildMembersLayout() {

        groupContactsLayout.removeAllViews();
        // Row margins are mirrored for right-to-left layouts.
        boolean reverseButtons = OrientationManager.INSTANCE.isRtl();
        actualContactList.clear();
        List<ChatMember> actualChatMembers = zangiGroup.getActualMembers();
        Collections.sort(actualChatMembers, new SortedChatMembersArray());
        for (int count = 0; count < actualChatMembers.size(); count++) {
            ChatMember chatMeber = actualChatMembers.get(count);
            groupContactsLayout.addView(createNewContactRow(chatMeber, count, reverseButtons));
        }
    }

    /**
     * Opens contact info for a member. A stored contact is used when found; otherwise a recent
     * group whose display number matches the plus-number, or else a new one with userName and the
     * current time.
     */
    private void listItemClickHandler(String number, String userName) {
        String numberPlusedWith = ZangiEngineUtils.getNumberFromJidWithPlus(number);
        ZangiRecentGroup recentGroup = null;
        Contact zc = null;
        ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(number, null);
        if (contactNumber != null) {
            zc = contactNumber.getFirstContact();
        }

        if (zc == null) {
            List<ZangiRecentGroup> recentGroups = getRecentService().getRecentGroupList(false);
            for (ZangiRecentGroup zg : recentGroups) {
                if (zg.getDisplayNumber().equals(numberPlusedWith)) {
                    zg.setDisplayNumber(numberPlusedWith);
                    recentGroup = zg;
                    break;
                }
            }
            if (recentGroup == null) {
                recentGroup = new ZangiRecentGroup();
                recentGroup.setDisplayNumber(numberPlusedWith);
                recentGroup.setDisplayName(userName);
                recentGroup.setDate(System.currentTimeMillis());
            }
            ContactsManagerHelper.INSTANCE.setZangiRecentGroup(recentGroup);
        } else {
            ContactsManagerHelper.INSTANCE.setZangiCurrentContact(zc);
        }
        AbstractZangiActivity.startContactInfoACtivity(getActivity(), false);
    }

    //----------------------------------------------------------------------------------------------------------------------
    //PHOTO HANDLING
    private String mCurrentPhotoPath;
    private String newPhotoUri;

    /**
     * Offers take photo (index 0) and choose photo (index 1); the window width is set only after
     * show().
     */
    private void editPhotoClickFunctional() {
        AlertDialog.Builder alertDialog = AlertDialogUtils.getAlertDialog(getActivity());
        alertDialog.setTitle(R.string.profile_photo_alert_titile);
        CharSequence[] content = new CharSequence[]{getString(R.string.take_photo), getString(R.string.choose_photo)};
        DialogInterface.OnClickListener alertCallback = (di, i) -> {
            switch (i) {
                case 0:
                    openCamera();
                    break;
                case 1:
                    openGallery();
                    break;
            }
        };
        alertDialog.setItems(content, alertCallback);
        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(dialog);
    }

    private void openCamera() {
        // The camera opens either when hasPermission returns true or when its callback later
        // reports a grant.
        if (ZangiPermissionUtils.hasPermission(getActivity(), 1011, true, (deniedList, isGranted) -> {
            if (isGranted) {
                _openCamera();
            }
        })) {
            _openCamera();
        }
    }

    private void _openCamera() {
        dispatchTakePictureIntent(GROUP_AVA_PICKER_REQUEST_CODE_FROM_CAMERA);
    }


    private void openGallery() {
        // Same pattern as openCamera, for the gallery permission.
        if (ZangiPermissionUtils.hasPermission(getActivity(), 1007, true, (deniedList, isGranted) -> {
            if (isGranted) {
                _openGallery();
            }
        })) {
            _openGallery();
        }
    }

    private void _openGallery() {
        // The picker is opened for GROUP_AVA_PICKER_REQUEST_CODE, which onActivityResult reads
        // back as a file path extra.
        getScreenService().openZangiFileGalleryActivityForResult(this, DestinationType.SELECT_IMAGE_FOR_PROFILE, GROUP_AVA_PICKER_REQUEST_CODE, null);
    }

    /**
     * The capture is written to the fixed file GROUP_CHAT_DIR/temp/avatar.png. Its path is kept in
     * mCurrentPhotoPath because with EXTRA_OUTPUT the image goes to that file rather than being
     * returned in the result.
     */
    private void dispatchTakePictureIntent(int actionCode) {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            Log.e(TAG, "CAN NOT ACCESS STORAGE");
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File mGroupAvatarPath = new File(PathManager.INSTANCE.getGROUP_CHAT_DIR() + "temp");
        if (!mGroupAvatarPath.exists()) {
            mGroupAvatarPath.mkdirs();
        }
        File extPicFile = new File(mGroupAvatarPath.getPath() + "/avatar.png");
        mCurrentPhotoPath = extPicFile.getAbsolutePath();
        Uri extPicUri;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            extPicUri = Uri.fromFile(extPicFile);
        } else {
            extPicUri = FileProvider.getUriForFile(getActivity(), "com.voltamovement.org.voltasecurecommunications.provider", extPicFile);
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, extPicUri);
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
        takePictureIntent.putExtra("return-data", true);
        startActivityForResult(takePictureIntent, actionCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        try {
            // Gallery and camera results both go to beginCrop, and the crop result then goes to
            // handleCrop. Any exception here is logged and shown as a camera error toast.
            switch (requestCode) {
                case GROUP_AVA_PICKER_REQUEST_CODE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The picker returns a file path string, which is cropped only if that
                        // file exists.
                        String uri = data.getStringExtra("com.voltamovement.org.voltasecurecommunications.PHOTO_URI");
                        Log.d(TAG, "onActivityResult URI = " + uri);
                        File mGroupAvatarPath = new File(uri);
                        if (mGroupAvatarPath.exists()) {
                            Uri contentUri = Uri.fromFile(mGroupAvatarPath);
                            beginCrop(contentUri);
                        }
                    }
                    break;
                // crop result
                case 6709:
                    handleCrop(resultCode, data);
                    break;
                case GROUP_AVA_PICKER_REQUEST_CODE_FROM_CAMERA:
                    File f = new File(mCurrentPhotoPath);
                    Uri contentUri = Uri.fromFile(f);
                    if (resultCode == Activity.RESULT_OK) {
                        Log.i(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath);
                        Log.i(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath());
                        beginCrop(contentUri);
                    } else {
                        // A cancelled or failed capture removes any temp file left behind.
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during capture from camera e = " + e.getMessage());
            Toast.makeText(MainApplication.Companion.getMainContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces GROUP_CHAT_DIR/<uid>/avatar.png with the bitmap and copies the source image into
     * the same folder as "image". Returns false when storage is unavailable or an IOException
     * occurs.
     */
    private boolean writeGroupAvatarToDisk(ZangiGroup zgc, Bitmap profileSmall, String uri) {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            Log.e(TAG, "CAN NOT ACCESS STORAGE");
            return false;
        }
        groupAvatarFolderExists(zgc, true);
        String fileName = PathManager.INSTANCE.getGROUP_CHAT_DIR() + zgc.getFiledUid() + "/avatar.png";
        File f = new File(fileName);
        if (f.exists()) {
            Log.i(TAG, "Avatar overwritten");
            f.delete();
        }
        try {
            f.createNewFile();
            ZangiFileUtils.writeBitmapToFile(fileName, profileSmall, true);
            ZangiFileUtils.copyFileToPNG(uri, PathManager.INSTANCE.getGROUP_CHAT_DIR() + zgc.getFiledUid(), "image");
            Log.i(TAG, "Avatar created");
        } catch (IOException e) {
            Log.e(TAG, "Couldnt create file");
            return false;
        }
        return true;
    }

    /**
     * Shows the user's own avatar as a circle when the profile has an image and its file exists;
     * no image or a failed decode falls back to the default avatar.
     */
    private void setProfileBitmap(ImageView contactRowImage) {
        String profileDir = Engine.getInstance().getZangiProfileService().getProfileAvatarDir(getUsername());
        Profile myProfile = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
        if (myProfile != null && myProfile.getImg() != null && !myProfile.getImg().isEmpty() && getZangiProfileService().isFileExist(getUsername(), true)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = 160;
            Bitmap profileSmall = BitmapFactory.decodeFile(profileDir, options);
            if (profileSmall != null) {
                contactRowImage.setImageBitmap(ZangiFileUtils.CircleBitmap(profileSmall, 0));
                return;
            }
        }
        contactRowImage.setImageResource(R.drawable.ic_default_contact_avatar);
    }

    /**
     * Unsupported image types stop with an alert. Otherwise a square crop writes to
     * TEMP_DIR/cropped, started with this fragment so the result returns to its onActivityResult.
     */
    private void beginCrop(Uri source) {
        if (!ZangiFileUtils.isSupportedImageType(source.getPath())) {
            showCustomAlertText(getContext().getString(R.string.not_supported_image_type));
            return;
        }
        Crop.of(source, Uri.fromFile(getCroppedFile())).asSquare().start(getActivity(), this);
    }

    /**
     * A successful crop stores the cropped path in newPhotoUri for the later save, previews it as
     * a circle and flags the file for deletion after upload. A cancelled crop changes nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            Uri croppedUri = Crop.getOutput(result);
            newPhotoUri = croppedUri.getPath();
            Bitmap bitmap = makeGroupAvatar(newPhotoUri);
            groupImage.setImageBitmap(ZangiFileUtils.CircleBitmap(bitmap, 0));
            editPhoto.setVisibility(View.VISIBLE);
            destroyTakenPhoto = true;
        }
    }

    /**
     * Confirmation dialog that sends sendKickOrAddGroupUser for the member; it is shown only to a
     * current member of an existing group.
     */
    private void userKickDialog(final ChatMember contactNumber) {

        if (zangiGroup.containsMember(getUsername()) && !newGroupMode) {

            AlertDialog.Builder alertDialog = AlertDialogUtils.getAlertDialog(getActivity());
            AlertDialog dialog = alertDialog.create();
            dialog.setTitle(R.string.kick_dialog_title);
            dialog.setMessage(getResources().getString(R.string.kick_dialog_message));
            dialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), (di, i) -> {
                dialog.cancel();
            });
            dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(R.string.kick_button).toUpperCase(), (di, i) -> {
                getMessagingService().sendKickOrAddGroupUser(conversation, contactNumber);
            });
            dialog.show();
            dialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
            AlertDialogUtils.setCurrentDialog(dialog);

        }
    }

    /**
     * Fixed crop destination TEMP_DIR/cropped, creating TEMP_DIR if needed; the same path is
     * reused for every crop.
     */
    private File getCroppedFile() {
        File destinationFile = new File(PathManager.INSTANCE.getTEMP_DIR());
        if (!destinationFile.exists()) {
            destinationFile.mkdirs();
        }
        File croppedFile = new File(destinationFile.getPath() + "/" + "cropped");
        return croppedFile;
    }

    /**
     * Decodes a sample sized for 250x250, rotates it by the image's stored orientation, then
     * center-crops to exactly 250x250; OPTIONS_RECYCLE_INPUT recycles the rotated bitmap.
     */
    private Bitmap makeGroupAvatar(String imagePath) {
        Bitmap mBitmap = ZangiFileUtils.decodeSampledBitmapFromResource(imagePath, 250, 250);
        int rotation = Integer.parseInt(ZangiProfileServiceImpl.getImageOrientation(imagePath));
        mBitmap = ZangiFileUtils.rotateBitmap(mBitmap, rotation);
        return ThumbnailUtils.extractThumbnail(mBitmap, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Deletes TEMP_DIR/cropped if it exists, the file that beginCrop wrote.
     */
    private void deleteCroppedFile() {
        File destinationFile = new File(PathManager.INSTANCE.getTEMP_DIR());
        if (destinationFile.exists()) {
            File croppedFile = new File(destinationFile.getPath() + "/" + "cropped");
            if (croppedFile.exists()) {
                croppedFile.delete();
            }
        }
    }

    /**
     * Builds the 250x250 avatar and writes it, along with a copy of the source image, into the
     * group's folder.
     */
    private void makeGroupThumbnail(String imagePath) {

        Bitmap mBitmap = makeGroupAvatar(imagePath);
        writeGroupAvatarToDisk(zangiGroup, mBitmap, imagePath);
    }

    /**
     * Does nothing without a picked photo. Otherwise it writes the avatar files, reloads the
     * on-screen image past the cache, attaches the group to the conversation and uploads it.
     * onlyFileSize is true during creation and false on edit.
     */
    private void confirmEditGroupAva(boolean onlyFileSize) {

        String avaPath = newPhotoUri;

        if (avaPath != null && !ZangiStringUtils.isNullOrEmpty(avaPath)) {

            makeGroupThumbnail(avaPath);
            EsyLoader instance = EsyLoader.INSTANCE;
            instance.removeFromCache(zangiGroup.getFiledUid());

            Context context = getContext();
            ImageView imageView = groupImage;
            instance.loadAvatar(context, imageView, zangiGroup.getFiledUid(), null, true, R.drawable.group_chat_default_avatar_info, null);
            conversation.setZangiGroup(zangiGroup);
            getMessagingService().uploadGroupChatAvatars(conversation, onlyFileSize);
            if (destroyTakenPhoto) {
                deleteCroppedFile();
            }
        }
    }

    /**
     * Returns the edit-mode flag.
     */
    public boolean isListShown() {
        return isInEditMode;
    }
}
