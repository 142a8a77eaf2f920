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

/** Job 25: the chat list (Home tab 0) with a chat selected by long-press: pin, mute, delete. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTabSMSJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    @After
    public void signOut() {
        new ConversationJobsTest().signOut();
    }

    @Test
    public void job19_homeRowShowsThePeersLatestTextAfterASignIn() throws Exception {
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        for (String text : new String[]{"first", "second"}) {
            ConversationJobsTest.textFromPeer(text);
            assertTrue("not received", waitFor(() -> ConversationJobsTest.lastMessage(PEER) != null && text.equals(ConversationJobsTest.lastMessage(PEER).getMsg())));
        }
        android.view.View chats = ConversationJobsTest.home.get().findViewById(com.zalrebex.project.R.id.pager);
        assertTrue("the chat's row does not show the latest text", waitFor(() -> {
            android.view.View row = com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.findText(chats, "second");
            return row != null && row.isShown();
        }));
    }

    private static String home(int string) {
        return ConversationJobsTest.home.get().getString(string);
    }

    @Test
    public void job25_pinMuteAndDeleteAChatFromTheList() throws Exception {
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        ConversationJobsTest.sendAndWait(ConversationJobsTest.open(PEER), PEER, "hi");
        com.zalrebex.project.screens.ConversationManager.INSTANCE.closeConversation(); // back from the chat
        // back on Home, opened anew: the chat list now holds the chat
        ConversationJobsTest.home.pause().stop().destroy();
        ConversationJobsTest.home = org.robolectric.Robolectric.buildActivity(com.zalrebex.project.screens.HomeActivity.class).setup();
        ScreenTabSMS list = null;
        for (Fragment f : ConversationJobsTest.home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabSMS) list = (ScreenTabSMS) f;
        }
        ScreenTabSMS tab = list;
        IStorageService storage = Engine.getInstance().getStorageService();
        assertTrue("chat not listed", waitFor(() -> tab.getItems().stream()
                .anyMatch(o -> o instanceof Conversation && PEER.equals(((Conversation) o).getConversationJid()))));
        // PEER's answer: the row shows PEER, the text and its unread count; the tabs show their words
        ConversationJobsTest.textFromPeer("are you there?");
        android.view.View root = ConversationJobsTest.home.get().getWindow().getDecorView();
        assertTrue("unread", waitFor(() -> GroupChatJobsTest.findText(root, "are you there?") != null
                && root.findViewById(R.id.conversation_history_item_badge) != null && root.findViewById(R.id.conversation_history_item_badge).isShown()));
        AppStart.screenshot(ConversationJobsTest.home.get(), "home-chats");
        assertEquals("1", ((android.widget.TextView) root.findViewById(R.id.conversation_history_item_badge)).getText().toString());
        AppStart.assertShows(root, "+" + PEER, home(R.string.indicator_messages), home(R.string.indicator_recent),
                home(R.string.indicator_contacts), home(R.string.indicator_settings));
        assertTrue(AccountJobsTest.findText(root, home(R.string.no_messages_title)) == null || !AccountJobsTest.findText(root, home(R.string.no_messages_title)).isShown());

        tab.addOrRemove(PEER);
        tab.buttonsClick(ScreenTabSMSToolBarTags.UNPIN_MESSAGE_BUTTON.getValue()); // tag 3 pins (buttonsClick)
        assertTrue(storage.getConversationItemByChat(PEER).isPinned());

        tab.addOrRemove(PEER);
        tab.buttonsClick(ScreenTabSMSToolBarTags.MUTE_MESSAGE_BUTTON.getValue());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // the first mute length
        ShadowLooper.idleMainLooper();
        Conversation muted = storage.getConversationItemByChat(PEER);
        assertTrue(Engine.getInstance().getZangiMuteService().getMutedType(muted) != Mute.MuteType.NOT_MUTED);

        tab.addOrRemove(PEER);
        tab.buttonsClick(ScreenTabSMSToolBarTags.DELETE_MESSAGE_BUTTON.getValue());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(storage.getConversationItemByChat(PEER));
    }
}
