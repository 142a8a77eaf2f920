package com.zalrebex.project.screens.sms.groupchat;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.core.dataaccess.dao.MemberConfigurationDAO;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.sms.AdminState;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.utils.SimpleTextView;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowDialog;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.GroupMembersActivity;
import com.zalrebex.project.screens.groupcall.GroupMembersPickerJobsTest;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import java.util.Collections;
import android.view.ViewGroup;
import android.widget.EditText;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import org.robolectric.shadows.ShadowLooper;
import android.widget.TextView;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Group chat jobs (29-35), from the group screens a signed-in user opens. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobsTest {

    static final String OTHER = "37491000013";

    ActivityController<GroupMembersActivity> members;

    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    @After
    public void signOut() {
        if (members != null) members.pause().stop().destroy();
        new ConversationJobsTest().signOut();
    }

    @Test
    public void job29_createGroupWithAPickedContactAndAName() throws Exception {
        // Home's Chats button, "create group", PEER's row and the tick open GroupMembersActivity
        GroupMembersPickerJobsTest.pick(GroupMembersPickerJobsTest.pickerOfTheChatsButton(PEER, "Petra"), R.string.create_group, "Petra");
        members = Robolectric.buildActivity(GroupMembersActivity.class, started(GroupMembersActivity.class)).setup();
        GroupChatContactsInfoScreen screen = (GroupChatContactsInfoScreen) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);

        // a blank name is refused: nothing is created
        screen.confirmClickListener.onMenuItemClick(null);
        assertTrue(Engine.getInstance().getStorageService().getConversations().stream().noneMatch(Conversation::isGroup));

        ((EditText) screen.getView().findViewById(R.id.group_name_edit)).setText("Team");
        screen.confirmClickListener.onMenuItemClick(null);
        assertTrue("group not stored", waitFor(() -> Engine.getInstance().getStorageService().getConversations().stream()
                .anyMatch(c -> c.isGroup() && "Team".equals(c.getZangiGroup().getFiledName()))));
        Conversation group = Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).findFirst().get();
        assertNotNull(group.getZangiGroup().getFiledUid());
        assertTrue(group.getZangiGroup().getAllMembers().stream().anyMatch(m -> PEER.equals(m.getMemberJid())));
    }

    /** Creates the group "Team" with PEER as job 29 does; returns its stored conversation. */
    Conversation createTeam() throws Exception {
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        ContactNumber picked = new ContactNumber();
        picked.setFullNumber(PEER);
        ConversationManager.INSTANCE.setGroupChatMembersForTransfer(Collections.singletonList(picked));
        GroupChatContactsInfoScreen screen = openMembers(new Intent().putExtra("ABC", "FROM_HOME_ACTIVITY"));
        ((EditText) screen.getView().findViewById(R.id.group_name_edit)).setText("Team");
        screen.confirmClickListener.onMenuItemClick(null);
        assertTrue("group not stored", waitFor(() -> Engine.getInstance().getStorageService().getConversations().stream().anyMatch(Conversation::isGroup)));
        members.pause().stop().destroy();
        members = null;
        Conversation group = Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).findFirst().get();
        assertTrue("group not created", waitFor(() -> Engine.getInstance().getStorageService().hasCreatedGroupMessage(group.getConversationJid())));
        return group; // its "group created" row comes with the server's answer: before the test's own messages
    }

    GroupChatContactsInfoScreen openMembers(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class).putExtras(extras);
        members = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup();
        return (GroupChatContactsInfoScreen) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    @Test
    public void job31_groupInfoShowsNameAndMembers() throws Exception {
        GroupInfoFragmentView info = openGroupInfo(createTeam());
        assertNotNull(findText(info.getView(), "Team"));
        assertNotNull(findText(info.getView(), shown(ConversationJobsTest.ME) + " (" + info.getString(R.string.room_members_creator) + ")"));
        assertNotNull(findText(info.getView(), shown(PEER)));
    }

    @Test
    public void job33_renameTheGroup() throws Exception {
        Conversation group = createTeam();
        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.set_group_name_text));
        ActivityController<GroupAddMemberActivity> edit = Robolectric.buildActivity(GroupAddMemberActivity.class, started(GroupAddMemberActivity.class)).setup();
        View screen = edit.get().getWindow().getDecorView();
        find(screen, EditText.class).setText("Crew");
        find(screen, Toolbar.class).getMenu().performIdentifierAction(0, 0); // confirm
        assertTrue(edit.get().isFinishing());
        assertTrue("not renamed", waitFor(() -> "Crew".equals(Engine.getInstance().getStorageService()
                .getConversationItemByChat(group.getConversationJid()).getZangiGroup().getFiledName())));
    }

    @Test
    public void job30_textInTheGroupChat() throws Exception {
        Conversation group = createTeam();
        String uid = group.getConversationJid();
        ConversationManager.INSTANCE.openConversationWithJid(uid, null, ConversationJobsTest.home.get(), true, null, null, null, false);
        assertTrue("chat not shown", waitFor(() -> ConversationManager.INSTANCE.getCurrentJid() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get().isResumed()));
        ZangiMessage sent = ConversationJobsTest.sendAndWait(ConversationManager.INSTANCE.getConversationScreenRef().get(), uid, "hi all");
        assertTrue(sent.isGroup());
        assertTrue("no receipt", waitFor(() -> Engine.getInstance().getStorageService()
                .getMessageById(sent.getMsgId()).getStatus() == MessageStatus.serverRecived));
    }

    @Test
    public void job35_ownerPicksASuccessorThenLeavesKeepingHistory() throws Exception {
        Conversation group = createTeam();
        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.leave));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // leave_and_keep_history
        ShadowLooper.idleMainLooper();
        SelectOwnerFragment select = (SelectOwnerFragment) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        select.selectOwnerView.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick(); // PEER, the only other member
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("still a member", waitFor(() -> !isMember(group, ConversationJobsTest.ME)));
        assertEquals(MemberRole.OWNER, Engine.getInstance().getStorageService().getConversationItemByChat(group.getConversationJid()).getMemberType(PEER));
    }

    /** Opens the group's chat, then its info as a tap on the chat's title does; returns the info screen. */
    GroupInfoFragmentView openGroupInfo(Conversation group) throws Exception {
        ConversationManager.INSTANCE.openConversationWithJid(group.getConversationJid(), null, ConversationJobsTest.home.get(), true, null, null, null, false);
        assertTrue("chat not shown", waitFor(() -> ConversationManager.INSTANCE.getCurrentJid() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get().isResumed()));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // title taps within a second of the last are ignored
        ConversationManager.INSTANCE.getConversationScreenRef().get().onToolBarLayoutClick();
        members = Robolectric.buildActivity(GroupMembersActivity.class, started(GroupMembersActivity.class)).setup();
        return (GroupInfoFragmentView) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    public static Intent started(Class<?> screen) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** The first view of the type. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The innermost view showing the text. */
    public static View findText(View v, String text) {
        Object shown = v instanceof TextView ? ((TextView) v).getText() : v instanceof SimpleTextView ? ((SimpleTextView) v).getText() : null;
        if (shown != null && String.valueOf(shown).contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the row that shows text, as a finger on it does. */
    public static void tap(View root, String text) {
        View row = findText(root, text);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** How a member is named on screen: his contact's name, else his number. */
    static String shown(String number) {
        return new com.zalrebex.project.core.model.sms.ChatMember(number, MemberRole.MEMBER).getDisplayName();
    }

    boolean isMember(Conversation group, String number) {
        return Engine.getInstance().getStorageService().getConversationItemByChat(group.getConversationJid()).getZangiGroup().containsMember(number);
    }

    @Test
    public void job32_addAMemberFromGroupInfoThenRemoveHim() throws Exception {
        Conversation group = createTeam();
        Contact otto = new Contact(); // an app user among the contacts, as the contacts sync lists him
        otto.setIdentifire("grp-1");
        otto.setFirstName("Otto");
        ContactNumber number = new ContactNumber();
        number.setNumber("+" + OTHER);
        number.setFullNumber(OTHER);
        number.setZangi(1);
        otto.addContactNumberObject(number);
        ContactList.INSTANCE.addOrUpdateContact(otto);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.add_members_text));
        ActivityController<GroupAddMemberActivity> picker = Robolectric.buildActivity(GroupAddMemberActivity.class, started(GroupAddMemberActivity.class)).setup();
        View screen = picker.get().getWindow().getDecorView();
        assertTrue("contact not listed", waitFor(() -> findText(screen, "Otto") != null));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tap(screen, "Otto");
        find(screen, Toolbar.class).getMenu().performIdentifierAction(R.id.confirm_button, 0);
        assertTrue("not added", waitFor(() -> isMember(group, OTHER)));
        // the group is told with a join message, which the server acknowledges
        ZangiMessage join = ConversationJobsTest.lastMessage(group.getConversationJid());
        assertEquals(MessageType.join, join.getMessageType());
        assertTrue("no receipt", waitFor(() -> Engine.getInstance().getStorageService().getMessageById(join.getMsgId()).getStatus() == MessageStatus.serverRecived));
        picker.pause().stop().destroy();

        members.pause().resume(); // back on group info, which lists him; a long press offers his removal, cancel keeps him
        findText(info.getView(), shown(OTHER)).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(isMember(group, OTHER));
        findText(info.getView(), shown(OTHER)).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("not removed", waitFor(() -> !isMember(group, OTHER)));
        assertEquals(MessageType.kick, ConversationJobsTest.lastMessage(group.getConversationJid()).getMessageType());
        assertEquals(null, findText(info.getView(), shown(OTHER)));
    }

    @Test
    public void job34_ownerTurnsOffAllAdminsAndMakesAMemberAdmin() throws Exception {
        Conversation group = createTeam();
        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.group_settings_title));
        RoomSettingsFragment settings = (RoomSettingsFragment) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        settings.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick(); // "admins"
        ShadowLooper.idleMainLooper();
        View admins = members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        RecyclerView list = find(admins, RecyclerView.class);

        // a new group has every member admin; the owner switches that off
        SwitchCompat all = find(list, SwitchCompat.class);
        assertTrue(all.isChecked());
        all.setChecked(false);
        String jid = group.getConversationJid();
        assertTrue("setting not stored", waitFor(() -> MemberConfigurationDAO.INSTANCE.getByJid(jid) != null
                && MemberConfigurationDAO.INSTANCE.getByJid(jid).getAdminState() == AdminState.NONE));

        // then ticks the member, who becomes an admin
        assertTrue("member not listed", waitFor(() -> findText(list, shown(PEER)) != null));
        tap(list, shown(PEER));
        assertTrue("not admin", waitFor(() -> Engine.getInstance().getStorageService().getConversationItemByChat(jid)
                .getMemberType(PEER) == MemberRole.ADMIN));
    }
}
