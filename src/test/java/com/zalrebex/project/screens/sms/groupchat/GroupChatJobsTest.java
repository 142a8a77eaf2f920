package com.zalrebex.project.screens.sms.groupchat;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.GroupMembersActivity;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import java.util.Collections;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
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
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        // as the contacts picker's "next" in CREATE_GROUP mode: the picked numbers, then GroupMembersActivity
        ContactNumber picked = new ContactNumber();
        picked.setFullNumber(PEER);
        ConversationManager.INSTANCE.setGroupChatMembersForTransfer(Collections.singletonList(picked));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class).putExtra("ABC", "FROM_HOME_ACTIVITY");
        members = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup();
        GroupChatContactsInfoScreen screen = (GroupChatContactsInfoScreen) members.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_layout_general);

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
        return Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).findFirst().get();
    }

    GroupChatContactsInfoScreen openMembers(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class).putExtras(extras);
        members = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup();
        return (GroupChatContactsInfoScreen) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    @Test
    public void job31_groupInfoShowsNameAndMembers() throws Exception {
        Conversation group = createTeam();
        GroupChatContactsInfoScreen info = openMembers(new Intent().putExtra("ABC", "FROM_HOME_ACTIVITY")
                .putExtra("com.voltamovement.org.voltasecurecommunications.GET_GROUP_CHAT", group));
        assertEquals("Team", ((TextView) info.getView().findViewById(R.id.group_name)).getText().toString());
        assertEquals("2", ((TextView) info.getView().findViewById(R.id.member_size)).getText().toString());
    }

    @Test
    public void job33_renameTheGroup() throws Exception {
        Conversation group = createTeam();
        GroupChatContactsInfoScreen info = openMembers(new Intent().putExtra("ABC", "FROM_HOME_ACTIVITY")
                .putExtra("com.voltamovement.org.voltasecurecommunications.GET_GROUP_CHAT", group));
        info.confirmClickListener.onMenuItemClick(null); // edit
        ((EditText) info.getView().findViewById(R.id.group_name_edit)).setText("Crew");
        info.confirmClickListener.onMenuItemClick(null); // done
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
    public void job35_leaveTheGroupAndKeepItsHistory() throws Exception {
        Conversation group = createTeam();
        GroupChatContactsInfoScreen info = openMembers(new Intent().putExtra("ABC", "FROM_HOME_ACTIVITY")
                .putExtra("com.voltamovement.org.voltasecurecommunications.GET_GROUP_CHAT", group));
        info.getView().findViewById(R.id.leave_group_layout).performClick();
        ShadowLooper.idleMainLooper();
        BottomSheetMenu menu = null;
        for (Fragment f : info.getChildFragmentManager().getFragments()) {
            if (f instanceof BottomSheetMenu) menu = (BottomSheetMenu) f;
        }
        ListView choices = (ListView) ((ViewGroup) menu.getView()).getChildAt(0);
        choices.performItemClick(null, 0, 0); // leave_and_keep_history
        assertTrue("still a member", waitFor(() -> !Engine.getInstance().getStorageService()
                .getConversationItemByChat(group.getConversationJid()).getZangiGroup().containsMember(ConversationJobsTest.ME)));
    }
}
