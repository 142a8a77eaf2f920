package com.zalrebex.project.screens.groupcall;

import static com.zalrebex.project.screens.phone.CallsJobsTest.waitFor;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.ME;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.phone.CallsJobsTest;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Job 55 through the member picker: a group chat of more than 4 calls only the members picked. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersPickerJobsTest {

    private ActivityController<CallingFragmentActivity> screen;

    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    @After
    public void end() throws Exception {
        if (AVSession.getActiveSession() != null) {
            AVSession.getActiveSession().hangUpCall();
            waitFor(() -> AVSession.getSize() == 0);
        }
        if (screen != null) screen.pause().stop().destroy();
        new ConversationJobsTest().signOut();
    }

    @Test
    public void theCallButtonOfABigGroupCallsTheMembersPickedInANewGroup() throws Exception {
        CallsJobsTest.hostSounds();
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String big = "gid1700000000001-" + PEER; // PEER's group of five, as the server tells it to ME
        AppStart.backend().relay(PEER, ME, 310, 7, "{\"roomUid\":\"" + big + "\",\"title\":\"Five\",\"owners\":[\"" + PEER
                + "\"],\"admins\":[],\"members\":[\"" + ME + "\",\"37491000013\",\"37491000014\",\"37491000015\"]}");
        assertTrue("group", waitFor(() -> groups().size() == 1 && groups().get(0).getZangiGroup().getActualMembers().size() == 5));

        ConversationView chat = ConversationJobsTest.open(big);
        chat.onOptionsItemSelected(new RoboMenuItem(ConversationView.MenuIds.CALL_MENU_ID.ordinal()));
        GroupMembersFragment[] shown = new GroupMembersFragment[1];
        assertTrue("picker", waitFor(() -> (shown[0] = (GroupMembersFragment) ConversationJobsTest.home.get()
                .getSupportFragmentManager().findFragmentByTag(GroupMembersFragment.Companion.getTAG())) != null && shown[0].isResumed()));
        GroupMembersFragment picker = shown[0];
        RecyclerView list = picker.getRootView().groupMembersRecyclerView;

        GroupCallJobsTest.waitForRow(list, 0).performClick();
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.group_call_menu_button)); // one picked: refused
        assertEquals(picker.getString(R.string.group_call_members_count_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, groups().size());

        GroupCallJobsTest.waitForRow(list, 1).performClick();
        TreeSet<String> called = picker.getModel().getMAdapter().getSelectedMembersList().stream().map(ChatMember::getMemberJid)
                .collect(Collectors.toCollection(TreeSet::new));
        called.add(ME);
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.group_call_menu_button));
        assertTrue("call", waitFor(() -> AVSession.getActiveSession() != null && AVSession.getActiveSession().isConference()
                && AVSession.getActiveSession().isConnected()));
        Conversation made = groups().stream().filter(c -> !big.equals(c.getConversationJid())).findFirst().get();
        assertEquals(made.getZangiGroup().getFiledUid(), ConferenceManager.INSTANCE.getRoomName());
        assertEquals(called, made.getZangiGroup().getActualMembers().stream().map(ChatMember::getMemberJid)
                .collect(Collectors.toCollection(TreeSet::new)));

        screen = Robolectric.buildActivity(CallingFragmentActivity.class, GroupCallJobsTest.started()).setup();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE") instanceof ConferenceCallFragment);
    }

    private static List<Conversation> groups() {
        return Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).collect(Collectors.toList());
    }
}
