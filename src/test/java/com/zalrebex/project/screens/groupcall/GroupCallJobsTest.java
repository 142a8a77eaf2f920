package com.zalrebex.project.screens.groupcall;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.phone.CallsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.phone.CallsJobsTest;
import com.zalrebex.project.screens.phone.ScreenIncomingCall;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import org.robolectric.fakes.RoboMenuItem;
import java.util.Collections;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Group call jobs (55, 56), started from Home by a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallJobsTest {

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
    public void theCallButtonOfAGroupChatStartsTheGroupCall() throws Exception {
        startGroupCall();
    }

    @Test
    public void theHostMutesAMemberFromTheMembersPage() throws Exception {
        ConferenceCallFragment call = startGroupCall();
        String info = "{\\\"joinedMemberList\\\":[\\\"" + PEER + "\\\"],\\\"participantMuteMap\\\":{\\\"" + PEER + "\\\":\\\"0\\\"}}";
        AppStart.backend().relay(PEER, ConversationJobsTest.ME, 301, 0, "{\"msgId\":\"p-members\",\"to\":\"" + ConversationJobsTest.ME
                + "\",\"msg\":\"\",\"msgType\":\"CURRENT_MEMBERS_GROUP_CALL\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis()
                + "\",\"msgInfo\":\"" + info + "\"}"); // the room reports PEER in the call, unmuted
        assertTrue("joined", waitFor(() -> ConferenceManager.INSTANCE.getCallMembersMap().get(PEER).getCallState() == ChatMember.CallState.IN_CALL));

        call.getModel().addToCallBtnClick(); // the members page
        java.util.List<MembersViewItemObj> items = call.getModel().getMMembersViewRecyclerAdapter().getItems();
        int at = 0;
        while (items.get(at).getMember() == null || !PEER.equals(items.get(at).getMember().getMemberJid())) at++;
        RecyclerView list = call.getView().getMembersView().membersRecycler;
        MembersViewRecyclerItemView row = (MembersViewRecyclerItemView) waitForRow(list, at);
        assertEquals(screen.get().getString(R.string.mut_member), row.getMuteOrUnMute());

        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888))); // its label's touch area
        float x = row.getWidth() - 31 * row.getResources().getDisplayMetrics().density - 4;
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, row.getHeight() / 2f, 0));
        assertTrue("muted", waitFor(() -> screen.get().getString(R.string.anmute_member).equals(row.getMuteOrUnMute())));
        assertEquals("1", ConferenceManager.INSTANCE.getParticipantMuteMap().get(PEER));
    }

    private static View waitForRow(RecyclerView list, int at) throws Exception {
        waitFor(() -> list.getLayoutManager().findViewByPosition(at) != null);
        return list.getLayoutManager().findViewByPosition(at);
    }

    /** A group with PEER made from Home, its call started from the chat's call button: the call screen's fragment. */
    private ConferenceCallFragment startGroupCall() throws Exception {
        CallsJobsTest.hostSounds();
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ContactNumber picked = new ContactNumber(); // a group with PEER, as the member picker makes it
        picked.setNumber(PEER);
        picked.setFullNumber(PEER);
        ConferenceManager.INSTANCE.createGroup(Collections.singletonList(picked), "Call team");
        assertTrue("group", waitFor(() -> Engine.getInstance().getStorageService().getConversations().stream().anyMatch(Conversation::isGroup)));
        Conversation group = Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).findFirst().get();

        ConversationView chat = ConversationJobsTest.open(group.getConversationJid());
        chat.onOptionsItemSelected(new RoboMenuItem(ConversationView.MenuIds.CALL_MENU_ID.ordinal()));
        assertTrue("call", waitFor(() -> AVSession.getActiveSession() != null && AVSession.getActiveSession().isConference()
                && AVSession.getActiveSession().isConnected()));
        assertEquals(group.getZangiGroup().getFiledUid(), ConferenceManager.INSTANCE.getRoomName());
        assertTrue(ConferenceManager.INSTANCE.isInitiateByMy());

        screen = Robolectric.buildActivity(CallingFragmentActivity.class, started()).setup();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE") instanceof ConferenceCallFragment);
        return (ConferenceCallFragment) screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE");
    }

    @Test
    public void anInvitedUserJoinsMutesAndLeavesTheGroupCall() throws Exception {
        CallsJobsTest.hostSounds();
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowChoreographer.setPaused(true); // the ringing screen's pulse never ends: frames only as the clock moves (waitFor)
        String room = "gid1700000000000-" + PEER;
        AppStart.backend().relayCall(PEER + "/" + room, ConversationJobsTest.ME, 122, "conf-in-1", null);
        assertTrue("invited", waitFor(() -> AVSession.getActiveSession() != null && AVSession.getActiveSession().isConference()));
        assertFalse(ConferenceManager.INSTANCE.isInitiateByMy());

        screen = Robolectric.buildActivity(CallingFragmentActivity.class, started()).setup();
        assertTrue("ringing", waitFor(() -> CallsJobsTest.shown(screen.get()) instanceof ScreenIncomingCall && CallsJobsTest.ringing(screen.get())));
        CallsJobsTest.drag(screen.get(), R.id.accept);
        assertTrue("joined", waitFor(() -> AVSession.getActiveSession().isConnected()
                && screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE") != null));
        assertEquals(room, ConferenceManager.INSTANCE.getRoomName());

        ConferenceCallViewModel model = ((ConferenceCallFragment) screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE")).getModel();
        model.mutBtnClick("1");
        assertTrue(AVSession.getActiveSession().isOnMute());
        model.closeCallBtnClick();
        assertTrue("left", waitFor(() -> AVSession.getSize() == 0));
    }

    /** The call screen the app starts (other activities started meanwhile are skipped). */
    private static Intent started() throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = CallingFragmentActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        assertNotNull("call screen", found[0]);
        return found[0];
    }
}
