package com.zalrebex.project.emojies;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.lastMessage;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.viewpager.widget.ViewPager;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.bottomPanel.BottomBar;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.project.bottomPanel.SmileButton;
import com.zalrebex.project.screens.sms.ChatAttachJobsTest;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;

/** Send emoji: in a chat, the input's smile button opens the emoji panel; a tapped emoji goes into the input, is sent with Send and kept as recent. */
@RunWith(RobolectricTestRunner.class)
public class EmojiJobsTest {

    @Before
    public void signIn() throws Exception {
        AppStart.backend();
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
    }

    @After
    public void signOut() {
        new ConversationJobsTest().signOut();
    }

    /** The first emoji that shows whole on the screen (EmojiView tags each with its code). */
    private static ImageView firstEmoji(View view) {
        Rect shown = new Rect();
        if (view instanceof ImageView && view.getTag() instanceof String && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight()) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = firstEmoji(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View view) {
        ChatAttachJobsTest.touch(view, new Rect(0, 0, view.getWidth(), view.getHeight()));
    }

    @Test
    public void tappedEmojiGoesToTheChatAndToRecent() throws Exception {
        ConversationView chat = ConversationJobsTest.open(PEER);
        assertTrue("chat not appeared", waitFor(() -> GroupChatJobsTest.appeared(chat))); // its draft restored into the input, before a person picks an emoji
        BottomSheet sheet = chat.getBottomSheet();
        // the input's smile button, drawn by the sheet itself
        java.lang.reflect.Field smile = BottomSheet.class.getDeclaredField("smileButton");
        smile.setAccessible(true);
        ChatAttachJobsTest.touch(sheet, ((SmileButton) smile.get(sheet)).getFrame());
        assertEquals("emoji page not shown first", BottomBar.BottomBarState.SMILE, sheet.getChatSmilesView().getBottomBar().getBottomBarState());
        EmojiView panel = GroupChatJobsTest.find(sheet.getChatSmilesView(), EmojiView.class);
        // the panel opens on the recent emoji (none yet): the first category's tab, after the recent one
        tap(((ViewGroup) GroupChatJobsTest.find(panel, PagerSlidingTabStrip.class).getChildAt(0)).getChildAt(1));
        View window = ConversationJobsTest.home.get().getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        ViewPager pages = GroupChatJobsTest.find(panel, ViewPager.class);
        boolean shown = waitFor(() -> {
            // frames on the screen: the pager slides the page in as it draws, until it rests on it
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            window.draw(screen);
            return pages.getCurrentItem() == 1 && pages.getScrollX() == pages.getWidth() && firstEmoji(panel) != null;
        });
        AppStart.screenshot(ConversationJobsTest.home.get(), "chat-emoji-panel");
        assertTrue("no emoji shown", shown);
        ImageView emoji = firstEmoji(panel);
        String code = (String) emoji.getTag();
        tap(emoji);
        assertTrue("not in the input", sheet.getMessageInput().getText().toString().contains(Emoji.fixEmoji(code)));
        AppStart.screenshot(ConversationJobsTest.home.get(), "chat-emoji-in-input");

        tap(chat.getView().findViewById(R.id.send_button));
        assertTrue("not sent", waitFor(() -> lastMessage(PEER) != null && lastMessage(PEER).getMsg().contains(Emoji.fixEmoji(code))));
        String id = lastMessage(PEER).getMsgId();
        backend.Backend b = AppStart.backend();
        assertTrue("not at the peer", waitFor(() -> ChatAttachJobsTest.peerGot(b, id) != null));
        assertTrue(Emoji.recentEmoji.contains(code));
    }
}
