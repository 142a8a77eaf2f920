/*
 * Drives the app's group calls through Robolectric. Each test signs in, gets a group shared with
 * PEER from a relayed 310 message, and then either starts a conference call from the chat or is
 * invited to one. It then builds CallingFragmentActivity from the intent the app started and works
 * its ConferenceCallFragment: the members page, muting, cancelling, leaving and handing the host
 * role over. Room events from PEER's side come in through relay as 301 messages carrying a msgInfo
 * JSON. Tests share state through ConferenceManager.INSTANCE, AVSession, Engine and the screen
 * field, so end calls endCall after every test to reset them.
 */
package com.zalrebex.project.screens.groupcall;

import static com.zalrebex.project.screens.settings.more.settings.AccountJobsTest.findText;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.ME;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.find;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.phone.CallsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.telephony.TelephonyManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalrebex.project.adapter.ContactTabAdapter;
import com.zalrebex.project.core.model.contact.ContactWrapper;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.screens.contacts.ContactsJobsTest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.Signaling.SignalingMessageFromConference;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.phone.CallsJobsTest;
import com.zalrebex.project.screens.phone.ScreenIncomingCall;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Group call jobs (55, 56), started from Home by a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallJobsTest {

    /**
     * A number that only ever appears as a RINGING entry of memberStatusMap; it never joins the
     * call or signs in here.
     */
    private static final String RINGER = "37491000013";
    /**
     * Set by startGroupCall or by the invited-user test; it stays null if a test fails before the
     * activity is built, and endCall skips the lifecycle steps in that case.
     */
    private ActivityController<CallingFragmentActivity> screen;

    @BeforeClass
    public static void backend() throws Exception {
        // Called once before any test for its effect; the returned backend is not kept, since each
        // use fetches it again through AppStart.backend().
        AppStart.backend();
    }

    @After
    public void end() throws Exception {
        // Runs after failing tests too, so the singletons' call state is cleared before the next
        // test signs in.
        endCall(screen);
    }

    /** Hangs up, closes the call screen, ends the room as its server would and signs out. */
    static void endCall(ActivityController<CallingFragmentActivity> screen) throws Exception {
        if (AVSession.getActiveSession() != null) {
            // Hanging up first lets the session count drop to zero before the activity is torn
            // down; waitFor's result is not asserted, so teardown goes on even if the session
            // lingers.
            AVSession.getActiveSession().hangUpCall();
            waitFor(() -> AVSession.getSize() == 0);
        }
        // Follows the order Android itself uses when an activity goes away: pause, then stop, then
        // destroy.
        if (screen != null) screen.pause().stop().destroy();
        ConferenceManager.INSTANCE.groupCallEventEnd(new SignalingMessageFromConference()); // the end of the room the server sends (its stand-in does not): the next call starts clean
        new ConversationJobsTest().signOut();
    }

    @Test
    public void theCallButtonOfAGroupChatStartsTheGroupCall() throws Exception {
        // startGroupCall asserts every step itself, so this test needs no checks of its own.
        startGroupCall();
    }

    @Test
    public void theHostMutesAMemberFromTheMembersPage() throws Exception {
        ConferenceCallFragment call = startGroupCall();
        relay("CURRENT_MEMBERS_GROUP_CALL", "{\"joinedMemberList\":[\"" + PEER + "\"],\"participantMuteMap\":{\"" + PEER + "\":\"0\"}}"); // PEER in, unmuted
        assertTrue("joined", waitFor(() -> ConferenceManager.INSTANCE.getCallMembersMap().get(PEER).getCallState() == ChatMember.CallState.IN_CALL));

        call.getModel().addToCallBtnClick(); // the members page
        MembersViewRecyclerItemView row = row(call, PEER);
        // Before the tap the row offers mut_member; afterwards it offers anmute_member and the
        // mute map holds "1" for PEER. The map uses the strings "0" and "1", not booleans.
        assertEquals(screen.get().getString(R.string.mut_member), row.getMuteOrUnMute());
        tapLabel(row);
        assertTrue("muted", waitFor(() -> screen.get().getString(R.string.anmute_member).equals(row.getMuteOrUnMute())));
        assertEquals("1", ConferenceManager.INSTANCE.getParticipantMuteMap().get(PEER));
    }

    @Test
    public void theHostCancelsARingingMemberMutesAllAndHandsTheCallOverToPeer() throws Exception {
        ConferenceCallFragment call = startGroupCall();
        relay("CURRENT_MEMBERS_GROUP_CALL", "{\"joinedMemberList\":[\"" + PEER + "\"],\"participantMuteMap\":{\"" + PEER + "\":\"0\"},"
                + "\"memberStatusMap\":{\"" + RINGER + "\":\"RINGING\"}}"); // PEER in, RINGER still ringing
        assertTrue("ringing", waitFor(() -> ConferenceManager.INSTANCE.getCallMembersMap().containsKey(RINGER)));
        call.getModel().addToCallBtnClick(); // the members page
        MembersViewRecyclerItemView ringer = row(call, RINGER);
        assertEquals(screen.get().getString(R.string.cancel), ringer.getMuteOrUnMute());
        tapLabel(ringer);
        // Cancelling a ringing member takes effect at once, so no wait is needed before reading
        // DECLINE.
        assertEquals(ChatMember.CallState.DECLINE, ConferenceManager.INSTANCE.getCallMembersMap().get(RINGER).getCallState());

        View members = call.getView().getMembersView();
        findText(members, screen.get().getString(R.string.mute_all)).performClick();
        // Mute all covers the local session as well as every joined member, so both ME's session
        // and PEER's map entry change.
        assertTrue(AVSession.getActiveSession().isOnMute());
        assertEquals(screen.get().getString(R.string.anmute_member), row(call, PEER).getMuteOrUnMute());
        assertEquals("1", ConferenceManager.INSTANCE.getParticipantMuteMap().get(PEER));

        find(members, ImageView.class).performClick(); // back from the members page
        // Because this side is the host, leaving first asks for confirmation and then opens a host
        // picker instead of ending the call straight away.
        call.getModel().closeCallBtnClick(); // the host leaves: first a new host is picked
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Leave"
        // The picker reuses the members view, so the wait needs both the host-changed flag and the
        // view attached to a parent again.
        assertTrue("host picker", waitFor(() -> call.getView().getMembersView().isHostChanged() && members.getParent() != null));
        row(call, PEER).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Confirm": PEER is the host
        // The handover is done once PEER is the initiator and no session is left on this side; the
        // activity is then finishing.
        assertTrue("handed over", waitFor(() -> PEER.equals(ConferenceManager.INSTANCE.getCallInitiator()) && AVSession.getSize() == 0));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theHostAddsAContactFromThePhoneBookAndAPhoneCallHoldsTheGroupCall() throws Exception {
        String cyd = "37491000023";
        // Signs the number in first so the backend knows it as a user of the app; startGroupCall
        // signs ME in again afterwards.
        AppStart.signIn("374", cyd.substring(3)); // a user of the app, in the phone's book
        ContactsJobsTest.usePhoneBook(new ContactsJobsTest.PhoneBook().add(1, "Cydonie", "+" + cyd));
        ConferenceCallFragment call = startGroupCall();
        // Only once the imported contact reports isZangi does the in-call picker have a row to
        // choose.
        assertTrue("imported", waitFor(() -> ContactList.INSTANCE.getContactByFullNumberOrEmail(cyd, null) != null
                && ContactList.INSTANCE.getContactByFullNumberOrEmail(cyd, null).isZangi()));

        ((ViewGroup) call.getView().getCallControllerTab()).getChildAt(0).performClick(); // "Members"
        find(call.getView().getMembersView(), FloatingActionButton.class).performClick(); // the add button: the contacts picker
        ContactScreenInCall picker = call.getView().getContactScreen();
        RecyclerView contacts = picker.contactsRecyclerView;
        // A one-element array lets the lambda report the index. It stays -1 until found, and if
        // several rows match, the last one wins.
        int[] at = {-1};
        assertTrue("listed", waitFor(() -> {
            for (int i = 0; i < contacts.getAdapter().getItemCount(); i++) {
                ContactWrapper w = (ContactWrapper) ((ContactTabAdapter) contacts.getAdapter()).getItem(i);
                if (w.getContactObj() != null && "Cydonie".equals(w.getContactObj().getName())) at[0] = i;
            }
            return at[0] >= 0;
        }));
        // The adapter index is known, but the row may not be laid out yet; waitForRow waits for
        // the layout manager to produce its view.
        waitForRow(contacts, at[0]).performClick();
        // The picker's first child is its top bar, and the tick is that bar's last child.
        ViewGroup top = (ViewGroup) picker.getChildAt(0);
        top.getChildAt(top.getChildCount() - 1).performClick(); // the tick: Cydonie is called in
        // Calling a contact in sets CALLING synchronously; the row's text only follows after the
        // main looper runs.
        assertEquals(ChatMember.CallState.CALLING, ConferenceManager.INSTANCE.getCallMembersMap().get(cyd).getCallState());
        ShadowLooper.idleMainLooper(); // the members page is refreshed
        assertEquals(screen.get().getString(R.string.calling), row(call, cyd).getCallStatus());

        // a phone call rings and is answered: the group call is held
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        // The shadow only records the state. The ACTION_PHONE_STATE_CHANGED broadcast is sent by
        // hand so the app's receivers hear of the ringing call.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "12025550100");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        // The call is answered without a further broadcast, and the group call must already report
        // itself held locally.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(AVSession.getActiveSession().isLocalHeld());
    }

    /** A message of the call's room from PEER's side to me, as the server relays it. */
    private static void relay(String msgType, String info) throws Exception {
        // msgInfo is nested as a JSON string, so every quote in info is escaped. For example,
        // {"a":"b"} is sent as {\"a\":\"b\"}. The nanoTime suffix keeps each msgId unique.
        AppStart.backend().relay(PEER, ME, 301, 0, "{\"msgId\":\"p-" + System.nanoTime() + "\",\"to\":\"" + ME + "\",\"msg\":\"\",\"msgType\":\""
                + msgType + "\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis() + "\",\"msgInfo\":\"" + info.replace("\"", "\\\"") + "\"}");
    }

    /** The member's row on the members page, laid out. */
    private static MembersViewRecyclerItemView row(ConferenceCallFragment call, String jid) throws Exception {
        // Items whose member is null are skipped while scanning. The jid must be in the list, or
        // the scan runs past its end and get throws IndexOutOfBoundsException.
        List<MembersViewItemObj> items = call.getModel().getMMembersViewRecyclerAdapter().getItems();
        int at = 0;
        while (items.get(at).getMember() == null || !jid.equals(items.get(at).getMember().getMemberJid())) at++;
        return (MembersViewRecyclerItemView) waitForRow(call.getView().getMembersView().membersRecycler, at);
    }

    /** A finger on the row's action label (mute, unmute or cancel): it is hit-tested where it was last drawn. */
    private static void tapLabel(MembersViewRecyclerItemView row) {
        // Drawing onto a throwaway bitmap of the row's size makes the label record where it sits.
        // The row must be laid out, since a zero width or height makes createBitmap throw.
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
        // The label is aimed at 31 dp plus 4 px from the right edge. With a width of 1080 and
        // density 2.0, that gives x = 1080 - 62 - 4 = 1014.
        float x = row.getWidth() - 31 * row.getResources().getDisplayMetrics().density - 4;
        // Only a DOWN event at mid-height is dispatched, with both times set to 0.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, row.getHeight() / 2f, 0));
    }

    static View waitForRow(RecyclerView list, int at) throws Exception {
        // The wait's result is not checked, so this returns null if the row never appears, and
        // callers then fail on their own use of it.
        waitFor(() -> list.getLayoutManager().findViewByPosition(at) != null);
        return list.getLayoutManager().findViewByPosition(at);
    }

    /** A group with PEER made from Home, its call started from the chat's call button: the call screen's fragment. */
    private ConferenceCallFragment startGroupCall() throws Exception {
        CallsJobsTest.hostSounds();
        assertTrue(waitFor(() -> Engine.getInstance().getSignallingService().getSignalingManager() != null)); // MainApp's start thread
        AppStart.signIn("374", ME.substring(3)); // with the access token the contacts import needs
        ConversationJobsTest.startEngine();
        // Stored in ConversationJobsTest's shared field, which its open and tapAction helpers work
        // through.
        ConversationJobsTest.home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The roomUid names PEER as the group's creator, and ME is listed only as a member, not as
        // an owner.
        AppStart.backend().relay(PEER, ME, 310, 7, "{\"roomUid\":\"gid1700000000002-" + PEER + "\",\"title\":\"Call team\",\"owners\":[\""
                + PEER + "\"],\"admins\":[],\"members\":[\"" + ME + "\"]}"); // PEER's group with me, as the server tells it
        assertTrue("group", waitFor(() -> Engine.getInstance().getStorageService().getConversations().stream().anyMatch(Conversation::isGroup)));
        // The first group conversation is taken; each test signs in afresh, so only the group just
        // relayed is expected.
        Conversation group = Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).findFirst().get();

        ConversationView chat = ConversationJobsTest.open(group.getConversationJid());
        // The call item of the chat's title bar menu is addressed by its enum ordinal.
        ConversationJobsTest.tapAction(chat.getConversationTitleView(), ConversationView.MenuIds.CALL_MENU_ID.ordinal());
        assertTrue("call", waitFor(() -> AVSession.getActiveSession() != null && AVSession.getActiveSession().isConference()
                && AVSession.getActiveSession().isConnected()));
        // The conference room is named after the group's uid, which ties the call to this chat.
        assertEquals(group.getZangiGroup().getFiledUid(), ConferenceManager.INSTANCE.getRoomName());
        assertTrue(ConferenceManager.INSTANCE.isInitiateByMy());

        // The activity is built from the app's own intent, so its extras pick the CONFERENCE
        // fragment just as they would on a device.
        screen = Robolectric.buildActivity(CallingFragmentActivity.class, started()).setup();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE") instanceof ConferenceCallFragment);
        AppStart.screenshot(screen.get(), "group-call");
        return (ConferenceCallFragment) screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE");
    }

    @Test
    public void anInvitedUserJoinsIsMutedByTheHostUnmutesAndLeaves() throws Exception {
        CallsJobsTest.hostSounds();
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowChoreographer.setPaused(true); // the ringing screen's pulse never ends: frames only as the clock moves (waitFor)
        // This is the same room id that startGroupCall's group uses, so the invite below refers to
        // a group that is stored locally.
        String room = "gid1700000000002-" + PEER;
        AppStart.backend().relay(PEER, ME, 310, 7, "{\"roomUid\":\"" + room + "\",\"title\":\"Call team\",\"owners\":[\""
                + PEER + "\"],\"admins\":[],\"members\":[\"" + ME + "\"]}"); // PEER's group with me, the one startGroupCall calls in
        assertTrue("group", waitFor(() -> Engine.getInstance().getStorageService().getGroup(room) != null));
        // The caller is given as PEER plus the room after a slash, which marks the incoming call
        // as one into that group's room.
        AppStart.backend().relayCall(PEER + "/" + room, ConversationJobsTest.ME, 122, "conf-in-1", null);
        assertTrue("invited", waitFor(() -> AVSession.getActiveSession() != null && AVSession.getActiveSession().isConference()));
        // An invited user is not the initiator, so the host controls of the previous tests stay
        // off here.
        assertFalse(ConferenceManager.INSTANCE.isInitiateByMy());

        screen = Robolectric.buildActivity(CallingFragmentActivity.class, started()).setup();
        assertTrue("ringing", waitFor(() -> CallsJobsTest.shown(screen.get()) instanceof ScreenIncomingCall && CallsJobsTest.ringing(screen.get())));
        AppStart.screenshot(screen.get(), "group-call-incoming");
        AppStart.assertShows(screen.get().getWindow().getDecorView(), "Call team", screen.get().getString(R.string.member_started_group_call, "+" + PEER),
                screen.get().getString(R.string.string_call_incoming));
        CallsJobsTest.drag(screen.get(), R.id.accept);
        assertTrue("joined", waitFor(() -> AVSession.getActiveSession().isConnected()
                && screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE") != null));
        assertEquals(room, ConferenceManager.INSTANCE.getRoomName());

        ConferenceCallFragment call = (ConferenceCallFragment) screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE");
        // Naming PEER as initiator makes PEER the host, and the mute that follows comes from that
        // host.
        relay("CURRENT_MEMBERS_GROUP_CALL", "{\"initiator\":\"" + PEER + "\",\"joinedMemberList\":[\"" + PEER + "\",\"" + ME + "\"]}");
        assertTrue("host", waitFor(() -> PEER.equals(ConferenceManager.INSTANCE.getCallInitiator())));
        // The timer text lives in a private field, so it is read by reflection, for instance
        // "00:05" once five seconds have passed.
        Field timer = CallInfoTabView.class.getDeclaredField("callTimerText"); // drawn in the title bar, under the group's name
        timer.setAccessible(true);
        assertTrue("the call's time shows", waitFor(() -> {
            try {
                return String.valueOf(timer.get(call.getView().getCallInfoTab())).matches("\\d\\d:\\d\\d");
            } catch (IllegalAccessException e) {
                // Rethrown unchecked so it can leave the lambda.
                throw new AssertionError(e);
            }
        }));
        AppStart.screenshot(screen.get(), "group-call-joined");
        relay("MUTE_GROUP_CALL", "{\"participantMuteMap\":{\"" + ME + "\":\"1\"}}"); // the host mutes me
        assertTrue("muted by the host", waitFor(() -> AVSession.getActiveSession().isOnMute()));
        assertEquals(View.VISIBLE, call.getView().getMuteUnmuteAlertView().getVisibility());
        // "0" is the unmuted value, the same one that participantMuteMap uses.
        call.getModel().mutBtnClick("0"); // I unmute myself
        assertFalse(AVSession.getActiveSession().isOnMute());
        call.getModel().closeCallBtnClick();
        assertTrue("left", waitFor(() -> AVSession.getSize() == 0));
    }

    /** The call screen the app starts (other activities started meanwhile are skipped). */
    static Intent started() throws Exception {
        // A one-element array so the lambda can keep the intent it finds.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the queue of started activities until a CallingFragmentActivity intent turns
            // up. Other intents are consumed on the way, and the loop stops once found[0] is set.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = CallingFragmentActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        // waitFor's result is ignored above; this assertion reports a missing call screen with a
        // message instead.
        assertNotNull("call screen", found[0]);
        return found[0];
    }
}
