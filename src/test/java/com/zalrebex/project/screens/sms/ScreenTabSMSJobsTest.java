/*
 * Robolectric tests for the Home chat list: they sign in through ConversationJobsTest helpers,
 * which keep the current Home activity in the shared static ConversationJobsTest.home, and they
 * reach the backend that AppStart.backend() starts once per class. One test checks that a chat's
 * row shows the peer's newest text. The other pins, mutes and deletes a chat by long-pressing its
 * row and tapping buttons on the selection bar. The bar helpers chain longPress, then tapBar, then
 * shownBarButton, then barButton, which looks for an image button by its integer tag in the last
 * bar added to Home's bar container.
 */
package com.zalrebex.project.screens.sms;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import androidx.fragment.app.Fragment;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.screens.settings.more.settings.AccountJobsTest;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import com.zalrebex.project.Engine;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.mute.Mute;
import com.zalrebex.project.core.services.impl.IStorageService;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The chat list (Home tab 0) with a chat selected by long-press: pin, mute, delete. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTabSMSJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    @After
    public void signOut() {
        // Each test signs in anew, so signing out after every test leaves the next one a fresh
        // account state.
        new ConversationJobsTest().signOut();
    }

    @Test
    public void homeRowShowsThePeersLatestTextAfterASignIn() throws Exception {
        // The test stores the controller in ConversationJobsTest's static field because the shared
        // helpers, and home(int) below, read the activity from there.
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        for (String text : new String[]{"first", "second"}) {
            // The texts are awaited one at a time, so "second" is surely the newer message when
            // the row is checked.
            ConversationJobsTest.textFromPeer(text);
            assertTrue("not received", waitFor(() -> ConversationJobsTest.lastMessage(PEER) != null && text.equals(ConversationJobsTest.lastMessage(PEER).getMsg())));
        }
        android.view.View chats = ConversationJobsTest.home.get().findViewById(com.zalrebex.project.R.id.pager);
        assertTrue("the chat's row does not show the latest text", waitFor(() -> {
            // findText matches on a substring of the shown text and returns the first match in
            // depth-first order.
            android.view.View row = com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.findText(chats, "second");
            return row != null && row.isShown();
        }));
    }

    /**
     * This resolves a string resource through the current Home activity, so it only works once
     * ConversationJobsTest.home has been set.
     */
    private static String home(int string) {
        return ConversationJobsTest.home.get().getString(string);
    }

    @Test
    public void pinMuteAndDeleteAChatFromTheList() throws Exception {
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        ConversationJobsTest.sendAndWait(ConversationJobsTest.open(PEER), PEER, "hi");
        // The chat is closed, and the old Home is then destroyed and a new one built, so that the
        // chat list is loaded from storage afresh and holds the new chat.
        com.zalrebex.project.screens.ConversationManager.INSTANCE.closeConversation(); // back from the chat
        // back on Home, opened anew: the chat list now holds the chat
        ConversationJobsTest.home.pause().stop().destroy();
        ConversationJobsTest.home = org.robolectric.Robolectric.buildActivity(com.zalrebex.project.screens.HomeActivity.class).setup();
        ScreenTabSMS list = null;
        // If several fragments are ScreenTabSMS, the last one in the manager's list wins.
        for (Fragment f : ConversationJobsTest.home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabSMS) list = (ScreenTabSMS) f;
        }
        // The result is copied into an effectively final local so the lambda below can read it.
        ScreenTabSMS tab = list;
        IStorageService storage = Engine.getInstance().getStorageService();
        assertTrue("chat not listed", waitFor(() -> tab.getItems().stream()
                .anyMatch(o -> o instanceof Conversation && PEER.equals(((Conversation) o).getConversationJid()))));
        // PEER's answer: the row shows PEER, the text and its unread count; the tabs show their words
        ConversationJobsTest.textFromPeer("are you there?");
        android.view.View root = ConversationJobsTest.home.get().getWindow().getDecorView();
        // The wait covers both the new text and a visible unread badge, because both arrive
        // asynchronously after the peer's message.
        assertTrue("unread", waitFor(() -> GroupChatJobsTest.findText(root, "are you there?") != null
                && root.findViewById(R.id.conversation_history_item_badge) != null && root.findViewById(R.id.conversation_history_item_badge).isShown()));
        AppStart.screenshot(ConversationJobsTest.home.get(), "home-chats");
        // Exactly one unread message has arrived since the chat was opened, so the badge should
        // read "1".
        assertEquals("1", ((android.widget.TextView) root.findViewById(R.id.conversation_history_item_badge)).getText().toString());
        AppStart.assertShows(root, "+" + PEER, home(R.string.indicator_messages), home(R.string.indicator_recent),
                home(R.string.indicator_contacts), home(R.string.indicator_settings));
        // The empty-list title may be absent from the tree or merely hidden, and either counts as
        // not shown.
        assertTrue(AccountJobsTest.findText(root, home(R.string.no_messages_title)) == null || !AccountJobsTest.findText(root, home(R.string.no_messages_title)).isShown());

        // a long-press on the chat's row shows the selection bar; its pin button (tag 3 shows Pin) pins the chat
        longPress(root, "+" + PEER);
        shownBarButton(ScreenTabSMSToolBarTags.MENU_MESSAGE_BUTTON.getValue()); // More: the bar's last button, whole
        AppStart.screenshot(ConversationJobsTest.home.get(), "home-chats-selected");
        tapBar(ScreenTabSMSToolBarTags.UNPIN_MESSAGE_BUTTON.getValue());
        assertTrue(storage.getConversationItemByChat(PEER).isPinned());

        longPress(root, "+" + PEER);
        tapBar(ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.getValue()); // tag 1 shows Mute
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // the first mute length
        ShadowLooper.idleMainLooper();
        Conversation muted = storage.getConversationItemByChat(PEER);
        assertTrue(Engine.getInstance().getZangiMuteService().getMutedType(muted) != Mute.MuteType.NOT_MUTED);

        longPress(root, "+" + PEER);
        tapBar(ScreenTabSMSToolBarTags.DELETE_MESSAGE_BUTTON.getValue());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(storage.getConversationItemByChat(PEER));
    }

    /** Long-presses the shown row that holds text, as a finger held on it does. */
    private static void longPress(android.view.View root, String text) throws Exception {
        assertTrue("no row shows " + text, waitFor(() -> {
            android.view.View label = GroupChatJobsTest.findText(root, text);
            // A label with zero width or height has not been laid out yet, and a long click on it
            // would not reflect what a finger could reach.
            return label != null && label.isShown() && label.getWidth() > 0 && label.getHeight() > 0;
        }));
        android.view.View row = GroupChatJobsTest.findText(root, text);
        while (!row.isLongClickable()) row = (android.view.View) row.getParent();
        row.performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the selection bar's button that ExtendedBar tags so (an image without text). */
    private static void tapBar(int tag) throws Exception {
        shownBarButton(tag).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The selection bar's button that ExtendedBar tags so, once it shows whole (not squeezed narrower than its image). */
    private static android.view.View shownBarButton(int tag) throws Exception {
        android.view.ViewGroup bars = ConversationJobsTest.home.get().findViewById(R.id.container_extend_bar);
        assertTrue("the bar's button " + tag + " does not show", waitFor(() -> {
            android.view.View button = barButton(bars, tag);
            return button != null && button.isShown() && button.getHeight() > 0 && button.getWidth() > 0
                    && button.getWidth() >= button.getPaddingLeft() + button.getPaddingRight() + ((android.widget.ImageView) button).getDrawable().getIntrinsicWidth();
        }));
        return barButton(bars, tag);
    }

    /** The button tagged so in the bar drawn on top (the last one added to Home's bar container). */
    private static android.view.View barButton(android.view.ViewGroup bars, int tag) {
        // An empty container returns null, so waitFor keeps polling until a bar has been added.
        if (bars.getChildCount() == 0) return null;
        java.util.ArrayList<android.view.View> all = new java.util.ArrayList<>();
        // addTouchables collects only views that can take touches, and only the topmost (last) bar
        // is searched.
        bars.getChildAt(bars.getChildCount() - 1).addTouchables(all);
        for (android.view.View v : all) {
            // The tag must be an Integer equal to the given value; a tag of any other type never
            // matches.
            if (v instanceof android.widget.ImageView && Integer.valueOf(tag).equals(v.getTag())) return v;
        }
        return null;
    }
}
