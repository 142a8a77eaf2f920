/*
 * Runs group calls through two member pickers under Robolectric, against the backend that AppStart
 * starts once for the class. In the first test a chat's call action on a five-member group opens a
 * members picker. In the second the Chats tab's button opens a contacts picker. Each test taps
 * rows, confirms, then waits for a connected conference session. It checks that a newly stored
 * group's uid is the conference room name and that its members are those picked plus ME. Then it
 * opens the call screen and finds its conference fragment. The public static helpers build Home
 * over a phone book, open the picker and pick rows by name.
 */
package com.zalrebex.project.screens.groupcall;

import static com.zalrebex.project.screens.phone.CallsJobsTest.waitFor;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.ME;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.impl.IStorageService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.contacts.ContactsJobsTest;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.phone.CallsJobsTest;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A group call through the member pickers: a group chat of more than 4 calls only the members picked; Home's Chats button calls the contacts picked. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersPickerJobsTest {

    /**
     * Set only once the call connects; JUnit makes a new instance per test, so it is null for a
     * test that fails before opening the call screen.
     */
    private ActivityController<CallingFragmentActivity> screen;

    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    @After
    public void end() throws Exception {
        // Runs after every test, passed or failed, with the call screen or null.
        GroupCallJobsTest.endCall(screen);
    }

    @Test
    public void theCallButtonOfABigGroupCallsTheMembersPickedInANewGroup() throws Exception {
        CallsJobsTest.hostSounds();
        // Home is kept in ConversationJobsTest.home, whose fragment manager later holds the
        // members picker.
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String big = "gid1700000000001-" + PEER; // PEER's group of five, as the server tells it to ME
        // The payload names PEER as owner and lists ME and three other numbers as members, so the
        // stored group counts five actual members with the owner; the next wait checks exactly
        // that.
        AppStart.backend().relay(PEER, ME, 310, 7, "{\"roomUid\":\"" + big + "\",\"title\":\"Five\",\"owners\":[\"" + PEER
                + "\"],\"admins\":[],\"members\":[\"" + ME + "\",\"37491000013\",\"37491000014\",\"37491000015\"]}");
        // Both clauses are read anew on every poll, so the wait ends only once storage holds one
        // group with all five members.
        assertTrue("group", waitFor(() -> groups().size() == 1 && groups().get(0).getZangiGroup().getActualMembers().size() == 5));

        ConversationView chat = ConversationJobsTest.open(big);
        ConversationJobsTest.tapAction(chat.getConversationTitleView(), ConversationView.MenuIds.CALL_MENU_ID.ordinal());
        // A one-element array lets the lambda hand back the fragment it found; the picker must
        // also be resumed before its rows are tapped.
        GroupMembersFragment[] shown = new GroupMembersFragment[1];
        assertTrue("picker", waitFor(() -> (shown[0] = (GroupMembersFragment) ConversationJobsTest.home.get()
                .getSupportFragmentManager().findFragmentByTag(GroupMembersFragment.Companion.getTAG())) != null && shown[0].isResumed()));
        GroupMembersFragment picker = shown[0];
        RecyclerView list = picker.getRootView().groupMembersRecyclerView;

        GroupCallJobsTest.waitForRow(list, 0).performClick();
        ConversationJobsTest.tapAction(picker.getToolBar(), R.id.group_call_menu_button); // one picked: refused
        // The refusal shows the members-count toast and stores no new group: the five-member group
        // is still the only one.
        assertEquals(picker.getString(R.string.group_call_members_count_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, groups().size());

        GroupCallJobsTest.waitForRow(list, 1).performClick();
        // Expected members come from the adapter's selection, not row order, collected as JIDs in
        // a sorted set so the comparison ignores order; ME is added as the caller.
        TreeSet<String> called = picker.getModel().getMAdapter().getSelectedMembersList().stream().map(ChatMember::getMemberJid)
                .collect(Collectors.toCollection(TreeSet::new));
        called.add(ME);
        ConversationJobsTest.tapAction(picker.getToolBar(), R.id.group_call_menu_button);
        assertTrue("call", waitFor(() -> AVSession.getActiveSession() != null && AVSession.getActiveSession().isConference()
                && AVSession.getActiveSession().isConnected()));
        // The new group is the stored group whose JID differs from the big one; get() fails the
        // test when there is none.
        Conversation made = groups().stream().filter(c -> !big.equals(c.getConversationJid())).findFirst().get();
        // The room must be named by the new group's uid, so the call went to the new group and not
        // to the five-member one.
        assertEquals(made.getZangiGroup().getFiledUid(), ConferenceManager.INSTANCE.getRoomName());
        assertEquals(called, made.getZangiGroup().getActualMembers().stream().map(ChatMember::getMemberJid)
                .collect(Collectors.toCollection(TreeSet::new)));

        // Kept in screen for the after-hook; the fragment tagged CONFERENCE must be the conference
        // call fragment.
        screen = Robolectric.buildActivity(CallingFragmentActivity.class, GroupCallJobsTest.started()).setup();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE") instanceof ConferenceCallFragment);
    }

    @Test
    public void theChatsTabButtonCallsTwoContactsPickedUnderNewGroupCall() throws Exception {
        CallsJobsTest.hostSounds();
        String ada = "37491000021", bert = "37491000022";
        // Here audio is granted after the picker opens, still before the contacts are confirmed.
        View picker = pickerOfTheChatsButton(ada, "Adelaide", bert, "Bertil");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        pick(picker, R.string.new_group_call, "Adelaide", "Bertil");
        assertTrue("call", waitFor(() -> AVSession.getActiveSession() != null && AVSession.getActiveSession().isConference()
                && AVSession.getActiveSession().isConnected()));
        // The first stored group is taken as the call's group; its room name and its members, ME
        // and the two contacts, are then checked.
        Conversation made = groups().get(0);
        assertEquals(made.getZangiGroup().getFiledUid(), ConferenceManager.INSTANCE.getRoomName());
        assertEquals(new TreeSet<>(List.of(ME, ada, bert)), made.getZangiGroup().getActualMembers().stream().map(ChatMember::getMemberJid)
                .collect(Collectors.toCollection(TreeSet::new)));

        screen = Robolectric.buildActivity(CallingFragmentActivity.class, GroupCallJobsTest.started()).setup();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("CONFERENCE") instanceof ConferenceCallFragment);
    }

    /**
     * ME signs up on a phone whose book holds these users of the app (number, name, ...), Home opens and
     * the Chats tab's button is pressed: the contacts picker it shows.
     */
    public static View pickerOfTheChatsButton(String... numbersAndNames) throws Exception {
        HomeActivity home = homeWithPhoneBook(numbersAndNames);
        home.findViewById(R.id.fabButton).performClick(); // on the Chats tab
        ScreenTabContacts[] shown = new ScreenTabContacts[1];
        // The wait needs the contacts fragment in conversation_background, its view created and
        // the new-group-call label shown.
        assertTrue("picker", waitFor(() -> (shown[0] = (ScreenTabContacts) home.getSupportFragmentManager().findFragmentById(R.id.conversation_background)) != null
                && shown[0].getView() != null && GroupChatJobsTest.findText(shown[0].getView(), home.getString(R.string.new_group_call)) != null));
        return shown[0].getView();
    }

    /** ME signs up on a phone whose book holds these users of the app (number, name, ...): Home, once they are imported. */
    public static HomeActivity homeWithPhoneBook(String... numbersAndNames) throws Exception {
        ContactsJobsTest.PhoneBook book = new ContactsJobsTest.PhoneBook();
        // numbersAndNames alternates number and name, so its length must be even: an odd length
        // makes the name read past the end.
        for (int i = 0; i < numbersAndNames.length; i += 2) {
            // Each contact signs in first with code 374 and its number after the first three
            // digits: 37491000021 signs in as 374 and 91000021. The book entry gets the full
            // number with a plus.
            AppStart.signIn("374", numbersAndNames[i].substring(3));
            book.add(i, numbersAndNames[i + 1], "+" + numbersAndNames[i]);
        }
        ContactsJobsTest.usePhoneBook(book);
        assertTrue(waitFor(() -> Engine.getInstance().getSignallingService().getSignalingManager() != null)); // MainApp's start thread
        // ME signs in after all the contacts, so it is the signed-in user when the engine starts.
        AppStart.signIn("374", ME.substring(3));
        ConversationJobsTest.startEngine();
        HomeActivity home = (ConversationJobsTest.home = Robolectric.buildActivity(HomeActivity.class).setup()).get();
        IStorageService storage = Engine.getInstance().getStorageService();
        for (int i = 0; i < numbersAndNames.length; i += 2) {
            String number = numbersAndNames[i];
            // Imported means stored with isZangi() == 1; number is copied because the loop index
            // is not effectively final for the lambda.
            assertTrue("imported", waitFor(() -> storage.getContactNumber(number, null) != null && storage.getContactNumber(number, null).isZangi() == 1));
        }
        // taps within a second of the last are ignored (the last may be an earlier test's, on a clock since restarted)
        ShadowLooper.idleMainLooper(Math.max(2000, Constants.lastTime + 2000 - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
        return home;
    }

    /** Taps the picker's button row, then the rows of the contacts named, then the toolbar's tick. */
    public static void pick(View picker, int button, String... names) throws Exception {
        String label = picker.getResources().getString(button);
        GroupChatJobsTest.tap(picker, label);
        RecyclerView contacts = picker.findViewById(R.id.rv_contacts);
        // The list has switched to app users once the button's label is gone and the first name
        // shows; names must not be empty, or names[0] throws.
        assertTrue("app users", waitFor(() -> GroupChatJobsTest.findText(contacts, label) == null && GroupChatJobsTest.findText(contacts, names[0]) != null));
        for (String name : names) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // rows ignore taps within 100 ms of the last
            row(contacts, name).performClick();
        }
        // The tick is pressed on the conversation screen's title-view menu that
        // ConversationManager refers to, not within the picker view passed in.
        ConversationManager.INSTANCE.getConversationScreenRef().get().getConversationTitleView().getMenu().performIdentifierAction(R.id.confirm_button, 0);
    }

    /** The row showing the name, scrolled to as a finger does. */
    public static View row(RecyclerView list, String name) throws Exception {
        // Scrolls each position into view so its row is bound, and returns the first row with the
        // name; the item count is read anew on each step.
        for (int at = 0; at < list.getAdapter().getItemCount(); at++) {
            list.scrollToPosition(at);
            View row = GroupCallJobsTest.waitForRow(list, at);
            if (GroupChatJobsTest.findText(row, name) != null) return row;
        }
        // Also reached for an empty list.
        throw new AssertionError(name + " not listed");
    }

    private static List<Conversation> groups() {
        // Read anew on each call, so waitFor can poll it; the order is the one storage gives.
        return Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).collect(Collectors.toList());
    }
}
