/*
 * Robolectric tests that drive one-to-one chat flows through the real Engine, against a backend
 * started once for the class. Before each test a freshly signed-in Home is opened and kept in the
 * static field home, so the static helpers and other test classes reach the same screen. Tests
 * inject PEER's packets through the backend relay and read its record of what PEER received.
 * Storage, views and notifications are checked by polling with waitFor, which runs the main looper
 * between checks. After each test Home is destroyed and the signalling and storage services are
 * stopped, so the next sign-in starts them again.
 */
package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.core.managers.AvatarManager;
import com.zalrebex.project.core.managers.AvatarSizeType;
import com.zalrebex.project.items.conversationAdapterItems.ImageVideoItem;
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.project.screens.sms.gallery.imageedit.ImageEditRecyclerAdapter;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.widget.ReplyImageView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.viewpager.widget.ViewPager;
import androidx.core.app.RemoteInput;
import androidx.fragment.app.Fragment;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.ReplyMessageBroadcastReceiver;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.registr.RegistrationInfo;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.items.conversationAdapterItems.TextItem;
import com.zalrebex.project.managers.LoginManager;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import androidx.fragment.app.FragmentActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import android.view.MenuItem;
import androidx.appcompat.widget.Toolbar;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** One-to-one chat jobs (17-28), from the chat screen a signed-in user opens on Home. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    /**
     * The signed-in number: signInAndOpenHome passes its first three digits and the rest
     * separately, e.g. "37491000011" gives "374" and "91000011".
     */
    public static final String ME = "37491000011";
    public static final String PEER = "37491000012";
    /**
     * OTHER is only a forward target and is never opened; NOT_USER is opened the way a number
     * without the app is, so its text is expected to leave as SMS.
     */
    static final String OTHER = "37491000013";
    static final String NOT_USER = "37491000099";

    /**
     * Static so that open(String) and other test classes reach the current Home; it is set before
     * each test and cleared in signOut.
     */
    public static ActivityController<HomeActivity> home;

    /**
     * Runs once for the class; later calls to AppStart.backend() in tests are made to get the
     * backend.Backend whose records they query.
     */
    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    @Before
    public void signIn() throws Exception {
        // Every test therefore starts with a registered engine and a set-up Home.
        home = signInAndOpenHome();
    }

    /** Signs ME in as the PIN screen's saveInfoAndStartEngine does, then opens Home. */
    public static ActivityController<HomeActivity> signInAndOpenHome() throws Exception {
        // MainApp's start thread first hands the engine its managers (on a device, long before a person signs in)
        assertTrue(waitFor(() -> Engine.getInstance().getSignallingService().getSignalingManager() != null));
        RegistrationInfo info = new RegistrationInfo();
        info.setUserId(ME);
        // The number goes in as its local part plus "374", which together give back ME; the
        // remaining arguments are passed as they stand.
        LoginManager.INSTANCE.afterLogin(info, ME.substring(3), "374", "Armenia", "AM", true, "token-1", null);
        // Home is built only after startEngine has seen a registered connection, so its screens
        // open on a live session.
        startEngine();
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** As RegistrationActivity.finishActivityWithResult: the engine starts, or its signalling restarts; it then registers. */
    public static void startEngine() throws Exception {
        // signOut stops only the signalling and storage services, so once the engine reports
        // started, later sign-ins restart just its signalling rather than starting it again.
        if (!Engine.getInstance().isStarted()) {
            Engine.getInstance().start();
        } else {
            Engine.getInstance().getSignallingService().stop();
            Engine.getInstance().getSignallingService().start();
        }
        // start2 runs on both branches, after the start or the restart.
        Engine.getInstance().start2();
        // Blocks until RegistrationService reports a connection, within waitFor's 20 s.
        assertTrue("not registered", waitFor(RegistrationService.INSTANCE::isConnected));
    }

    @After
    public void signOut() {
        // home is still null when signIn failed before assigning it, so the teardown skips the
        // activity then.
        if (home != null) home.pause().stop().destroy();
        home = null;
        // Runs callbacks posted during destroy while the services they may use are still running.
        ShadowLooper.idleMainLooper();
        Engine.getInstance().getSignallingService().stop();
        Engine.getInstance().getStorageService().stop();
    }

    /**
     * Polls every 10 ms for up to 20_000 ms, idling the main looper before each check, so work
     * that background threads post to the main thread runs on the test thread. Returns false on
     * timeout instead of throwing, so each caller's assertTrue message names what never happened.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** True once Home's chat list has appeared (1 s after it shows): it then builds a spare chat screen off the main thread, which takes the chat that opens at that moment. */
    public static boolean homeAppeared(FragmentActivity shown) {
        try {
            // isViewDidAppear is private in ChatSearchAdapter, so it is read by reflection from
            // the adapter of Home's chat list; a renamed field becomes an AssertionError rather
            // than a silent wait.
            java.lang.reflect.Field appeared = com.zalrebex.project.adapter.ChatSearchAdapter.class.getDeclaredField("isViewDidAppear");
            appeared.setAccessible(true);
            return (Boolean) appeared.get(((androidx.recyclerview.widget.RecyclerView) shown.findViewById(R.id.tab_sms_recycler_view)).getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the chat with jid on Home as a contact or row tap does; returns the shown chat screen. */
    public static ConversationView open(String jid) throws Exception {
        return open(home.get(), jid);
    }

    public static ConversationView open(FragmentActivity shown, String jid) throws Exception {
        // Only a Home is waited on; any other FragmentActivity opens the chat at once.
        if (shown instanceof HomeActivity) assertTrue("home not appeared", waitFor(() -> homeAppeared(shown))); // a person opens the chat on the shown Home
        // The chat opens asynchronously, so the screen reference is polled below rather than read
        // at once.
        ConversationManager.INSTANCE.openConversationWithJid(jid, null, shown, false, null, null, null, false);
        // All three must hold: the manager has a reference, its get() is not null, and that screen
        // is resumed.
        assertTrue("chat not shown", waitFor(() -> ConversationManager.INSTANCE.getConversationScreenRef() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get().isResumed()));
        // Read again after the wait, so it returns the screen that passed the check.
        return ConversationManager.INSTANCE.getConversationScreenRef().get();
    }

    /** Taps the toolbar's action with this id where it shows, or picks it from the overflow menu, as a finger does. */
    public static void tapAction(Toolbar bar, int id) {
        // Idling first lets a pending menu rebuild finish, so findItem sees the current items.
        ShadowLooper.idleMainLooper();
        MenuItem item = bar.getMenu().findItem(id);
        assertTrue("no such action", item != null && item.isVisible());
        View shown = bar.findViewById(id);
        // No view for the id means the item sits in the overflow menu, so it is run through the
        // menu, as picking it from the list does.
        if (shown == null) bar.getMenu().performIdentifierAction(id, 0);
        else {
            // An action on the bar counts as tappable only when it is shown and laid out with a
            // size above zero.
            assertTrue("action hidden", shown.isShown() && shown.getWidth() > 0 && shown.getHeight() > 0);
            shown.performClick();
        }
        // Runs whatever the tap posted before the caller checks its effect.
        ShadowLooper.idleMainLooper();
    }

    /** Types text into the chat's input and presses send. */
    public static void send(ConversationView chat, String text) {
        // Sets the text directly, with no key events; sendTextMessage then takes it from the
        // input.
        chat.getBottomSheet().getMessageInput().setText(text);
        chat.sendTextMessage();
    }

    /**
     * Null until the chat has a message; callers re-read it inside waitFor because each call asks
     * storage anew.
     */
    public static ZangiMessage lastMessage(String jid) {
        return Engine.getInstance().getStorageService().getLastMessage(jid);
    }

    @Test
    public void openChatShowsConversationWithThePeer() throws Exception {
        ConversationView chat = open(PEER);
        assertEquals(PEER, chat.getConversation().getConversationJid());
        // The chat screen must be a fragment of Home registered under the manager's tag, not a
        // separate activity.
        assertNotNull(home.get().getSupportFragmentManager().findFragmentByTag(ConversationManager.INSTANCE.getConversationViewTag()));
    }

    @Test
    public void sentTextIsStoredAndGetsTheServerReceipt() throws Exception {
        ConversationView chat = open(PEER);
        // Leading and trailing spaces are expected to be trimmed, so "  hello there " is stored as
        // "hello there".
        send(chat, "  hello there ");
        assertTrue("not stored", waitFor(() -> lastMessage(PEER) != null && "hello there".equals(lastMessage(PEER).getMsg())));
        ZangiMessage sent = lastMessage(PEER);
        // Re-reads the message by msgId on every poll, since the status changes in storage and not
        // in the instance read above.
        assertTrue("no receipt", waitFor(() -> Engine.getInstance().getStorageService()
                .getMessageById(sent.getMsgId()).getStatus() == MessageStatus.serverRecived));
        // After sending, the input is expected to be empty.
        assertEquals("", chat.getBottomSheet().getMessageInput().getText().toString());
    }

    /** Sends text and waits until the chat with jid keeps it as its last message; returns it. */
    public static ZangiMessage sendAndWait(ConversationView chat, String jid, String text) throws Exception {
        send(chat, text);
        // The compare is exact, so callers pass text with no outer spaces: since sending trims
        // them, a padded text would never match and the wait would fail after 20 s.
        assertTrue("not stored", waitFor(() -> lastMessage(jid) != null && text.equals(lastMessage(jid).getMsg())));
        return lastMessage(jid);
    }

    @Test
    public void replyCarriesTheRepliedMessage() throws Exception {
        ConversationView chat = open(PEER);
        ZangiMessage first = sendAndWait(chat, PEER, "question");
        // Marks first as the message being answered, so the next send carries it.
        chat.onManuReplyButtonClick(true, first);
        ZangiMessage reply = sendAndWait(chat, PEER, "answer");
        // Read back by id, so the reply field is checked as stored and not as held in memory.
        ZangiMessage stored = Engine.getInstance().getStorageService().getMessageById(reply.getMsgId());
        // the replied message travels as a stored copy of it
        assertNotNull(stored.getReplyMessage());
        assertEquals("question", stored.getReplyMessage().getMsg());
    }

    @Test
    public void aReusedReplyPreviewShowsItsNewPicture() throws Exception {
        // The preview is built on Home's context alone, outside any chat, to test its own loading.
        ReplyImageView preview = new ReplyImageView(home.get());
        java.util.function.Supplier<Bitmap> shown = () -> preview.getDrawable() == null ? null : ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The check below expects Color.BLUE at the centre of this three-argument photo.
        String blue = ChatMediaJobsTest.photoOnThePhone("IMG_0903.png", 64, 64).getPath();
        preview.loadImageThumb(blue, 40, 40);
        assertTrue("no photo", waitFor(() -> shown.get() != null));

        // the preview is reused for a red photo and, before that one has loaded, for the blue one again (now from the memory cache)
        preview.loadImageThumb(ChatMediaJobsTest.photoOnThePhone("IMG_0904.png", 64, 64, Color.RED).getPath(), 40, 40);
        preview.loadImageThumb(blue, 40, 40);
        // A real sleep, since the load runs off the main thread; the idle then delivers any result
        // it posted.
        Thread.sleep(1000); // the red photo's load, which is not asked for any more, has ended
        ShadowLooper.idleMainLooper();
        // (20, 20) is the centre of the 40 x 40 size asked for.
        assertEquals(Color.BLUE, shown.get().getPixel(20, 20));

        // the same with the pictures of two numbers on the phone, green and red
        String[] numbers = {"37491000005", "37491000006"};
        int[] colours = {Color.GREEN, Color.RED};
        for (int i = 0; i < 2; i++) {
            // Each picture is copied to the path AvatarManager gives for that number's SMALL
            // avatar; REPLACE_EXISTING lets the test overwrite a file from an earlier run.
            File avatar = new File(AvatarManager.INSTANCE.getContactsAvatarDir(numbers[i], AvatarSizeType.SMALL));
            avatar.getParentFile().mkdirs();
            Files.copy(ChatMediaJobsTest.photoOnThePhone(numbers[i] + ".png", 64, 64, colours[i]).toPath(), avatar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        preview.loadContactAvatarWithNumber(numbers[0], 40, 40);
        // Waited for, because this avatar is not in the memory cache yet.
        assertTrue("no avatar", waitFor(() -> shown.get().getPixel(20, 20) == Color.GREEN));
        preview.loadContactAvatarWithNumber(numbers[1], 40, 40);
        preview.loadContactAvatarWithNumber(numbers[0], 40, 40);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(Color.GREEN, shown.get().getPixel(20, 20));
        // and reused once more for the blue photo, shown at once from the memory cache
        preview.loadImageThumb(blue, 40, 40);
        // No wait: a memory-cache hit must set the picture during the call itself.
        assertEquals(Color.BLUE, shown.get().getPixel(20, 20));
    }

    @Test
    public void editThenDeleteASentMessage() throws Exception {
        ConversationView chat = open(PEER);
        ZangiMessage sent = sendAndWait(chat, PEER, "helo");
        // Puts sent into edit mode through the adapter delegate, as choosing edit on the bubble
        // would.
        new ConversationViewAdapterDelegate(chat).editMessage(sent);
        chat.getBottomSheet().getMessageInput().setText("hello");
        chat.sendEditedMessage();
        // Read at once with no wait, so saving the edit must reach storage during
        // sendEditedMessage.
        ZangiMessage edited = Engine.getInstance().getStorageService().getMessageById(sent.getMsgId());
        assertEquals("hello", edited.getMsg());
        assertTrue(edited.isEdited());

        chat.deleteMessage(edited);
        // A deleted message is looked up by its id and must no longer be found.
        assertTrue(Engine.getInstance().getStorageService().getMessageById(sent.getMsgId()) == null);
    }

    @Test
    public void forwardCopiesTheMessageIntoThePickedChat() throws Exception {
        ConversationView chat = open(PEER);
        ZangiMessage sent = sendAndWait(chat, PEER, "pass it on");
        // as ForwardMessageFragment does with the picked chat
        ConversationManager.INSTANCE.forwardMessages(OTHER, java.util.Collections.singletonList(sent), false, false);
        assertTrue("not forwarded", waitFor(() -> lastMessage(OTHER) != null && "pass it on".equals(lastMessage(OTHER).getMsg())));
    }

    @Test
    public void inlineReplyFromTheNotificationIsSent() throws Exception {
        // The receiver reads the chat to answer from this object, carried in the NOTIFY_UNREAD_MSG
        // extra.
        MsgNotification notification = new MsgNotification();
        notification.setJid(PEER);
        notification.setDisplayName(PEER);
        // the reply action's intent as Engine builds it for a message notification, with the typed text
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyMessageBroadcastReceiver.class)
                .putExtra(Constants.ZANGI_ACTION, ReplyMessageBroadcastReceiver.ACTION_SHOW_SMS)
                .putExtra(Constants.NOTIFY_UNREAD_MSG, notification);
        Bundle typed = new Bundle();
        // The typed text is stored under the same key the RemoteInput below is built with, since
        // RemoteInput reads results back by that key.
        typed.putCharSequence("com.voltamovement.org.voltasecurecommunications.REPLY_MESSAGE_TEXT", "on my way");
        RemoteInput.addResultsToIntent(new RemoteInput[] {
                new RemoteInput.Builder("com.voltamovement.org.voltasecurecommunications.REPLY_MESSAGE_TEXT").build()}, intent, typed);
        // The receiver is called directly with the application context, with no chat open; the
        // wait needs both the stored text and the server receipt.
        new ReplyMessageBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        assertTrue("not sent", waitFor(() -> lastMessage(PEER) != null && "on my way".equals(lastMessage(PEER).getMsg())
                && lastMessage(PEER).getStatus() == MessageStatus.serverRecived));
    }

    @Test
    public void searchInTheChatFindsTheMatchingMessage() throws Exception {
        ConversationView chat = open(PEER);
        sendAndWait(chat, PEER, "apple pie");
        sendAndWait(chat, PEER, "banana");
        // The enum's ordinal serves as the menu item's id, so it must match the id the toolbar
        // gives that item.
        tapAction(chat.getConversationTitleView(), ConversationView.MenuIds.SEARCH_MENU_ID.ordinal());
        // The search box is looked up in Home's view tree, where the chat fragment puts it.
        EditText box = home.get().findViewById(R.id.search_text_view);
        assertTrue("no search box", box != null && box.isShown() && box.getWidth() > 0);
        box.setText("apple"); // typed
        // Of the two texts only "apple pie" contains "apple", so the counter should read "1 of 1".
        assertTrue("no match shown", waitFor(() -> "1 of 1".equals(
                chat.getBottomSheet().getBottomSearchView().getSearchResultInfo().getText().toString())));
    }

    @Test
    public void searchColoursTheFoundWordInTheMessage() throws Exception {
        ConversationView chat = open(PEER);
        sendAndWait(chat, PEER, "cherry tart");
        tapAction(chat.getConversationTitleView(), ConversationView.MenuIds.SEARCH_MENU_ID.ordinal());
        ((EditText) home.get().findViewById(R.id.search_text_view)).setText("cherry"); // typed
        int blue = home.get().getColor(R.color.app_main_blue_color);
        // 6 is the length of "cherry", the span expected over the start of "cherry tart"; the
        // search starts at the chat fragment's root view.
        assertTrue("word not coloured", waitFor(() -> coloured(chat.getView(), "cherry tart", 6, blue)));
    }

    /** True when a message bubble under v draws text with its first end characters in colour. */
    static boolean coloured(View v, String text, int end, int colour) {
        // TextItem draws text through its private Layout field textLayout, so the drawn text is
        // reached by reflection.
        if (v instanceof TextItem) {
            try {
                java.lang.reflect.Field layout = TextItem.class.getDeclaredField("textLayout");
                layout.setAccessible(true);
                android.text.Layout drawn = (android.text.Layout) layout.get(v);
                // Only a layout holding exactly this message as Spanned text is examined; other
                // bubbles fall through to the child search.
                if (drawn != null && drawn.getText() instanceof Spanned && text.equals(drawn.getText().toString())) {
                    Spanned spans = (Spanned) drawn.getText();
                    // getSpans returns every span overlapping [0, end); only one of this colour
                    // spanning exactly 0 to end counts, e.g. 0 to 6 over "cherry".
                    for (ForegroundColorSpan s : spans.getSpans(0, end, ForegroundColorSpan.class)) {
                        if (s.getForegroundColor() == colour && spans.getSpanStart(s) == 0 && spans.getSpanEnd(s) == end) return true;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Depth-first over the children; the instanceof test in the loop condition makes leaves
        // end at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (coloured(((ViewGroup) v).getChildAt(i), text, end, colour)) return true;
        }
        return false;
    }

    @Test
    public void textToANumberThatIsNotAUserGoesOutAsSms() throws Exception {
        // the chat opened as the contact screen's "send SMS" does for a number without the app
        com.zalrebex.project.core.model.sms.Conversation conv = new com.zalrebex.project.core.model.sms.Conversation();
        // A single chat built for NOT_USER and opened directly rather than by jid, with the
        // arguments as they stand.
        conv.createSingleChat(NOT_USER);
        ConversationManager.INSTANCE.openConversation(conv, home.get(), null, null, true, false);
        assertTrue("chat not shown", waitFor(() -> ConversationManager.INSTANCE.getConversationScreenRef() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get().isResumed()));
        ZangiMessage sent = sendAndWait(ConversationManager.INSTANCE.getConversationScreenRef().get(), NOT_USER, "call me");
        // The stored message must carry the outgoing SMS flag, and still get the server receipt
        // below.
        assertTrue(sent.isOutgoingSMS());
        assertTrue("no receipt", waitFor(() -> Engine.getInstance().getStorageService()
                .getMessageById(sent.getMsgId()).getStatus() == MessageStatus.serverRecived));
    }

    @Test
    public void personalMessagesFromMoreOpenTheChatWithOneself() throws Exception {
        ((ViewPager) home.get().findViewById(R.id.pager)).setCurrentItem(3); // the More tab
        // Advances Robolectric's clock, not real time, so the tap guard passes without waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // its rows take no tap within a second of the last
        ScreenTabMore more = null;
        // Takes the ScreenTabMore found among Home's fragments; with several, the last one wins.
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabMore) more = (ScreenTabMore) f;
        }
        ShadowLooper.idleMainLooper();
        View row = GroupChatJobsTest.findText(more.getView(), home.get().getString(R.string.personal_messages));
        // The row must be visible and laid out before the tap, as a finger needs it.
        assertTrue(row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        GroupChatJobsTest.tap(more.getView(), home.get().getString(R.string.personal_messages));
        assertTrue("chat not shown", waitFor(() -> ConversationManager.INSTANCE.getConversationScreenRef() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get().isResumed()));
        ConversationView chat = ConversationManager.INSTANCE.getConversationScreenRef().get();
        // The personal chat's jid is the signed-in number itself.
        assertEquals(ME, chat.getConversation().getConversationJid());
        assertTrue(chat.getConversation().isPersonal());
    }

    @Test
    public void quickChatPopUpShowsAMessageFromThePeer() throws Exception {
        // More -> Notification settings -> its quick chat switch
        ScreenTabMore more = null;
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabMore) more = (ScreenTabMore) f;
        }
        // The row's click starts the settings activity, which the test takes from the recorded
        // started intents and launches through AppStart.start.
        more.itemOnClick(home.get().getString(R.string.notification_settings), null);
        Activity settings = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View quickChat = settings.findViewById(R.id.check_box_quick_dialog);
        assertTrue(quickChat.isShown() && quickChat.getWidth() > 0 && quickChat.getHeight() > 0);
        // Turns quick chat on; both pop-ups below depend on it.
        quickChat.performClick();
        AppStart.close();

        try {
            // the pop-up shows PEER's text; the person types a reply in its input and taps Send
            Activity shown = quickChat("Are you free at six?");
            View window = shown.getWindow().getDecorView();
            EditText input = GroupChatJobsTest.find(window, EditText.class);
            // The input must show whole and carry the chat's hint text.
            assertTrue("no input", whole(input) && shown.getString(R.string.conversation_hint_text).equals(String.valueOf(input.getHint())));
            ChatMediaJobsTest.fingerTap(window, input);
            input.setText("Yes, see you"); // typed
            // Runs 100 ms of main-looper time, during which the input's change swaps the button.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame: Send takes the microphone's place
            AppStart.screenshot(shown, "quick-chat-pop-up");
            // Send is found by the drawable resource it was built from, and only while shown
            // whole.
            View send = picture(window, R.drawable.ic_send_button);
            assertNotNull("no Send", send);
            ChatMediaJobsTest.fingerTap(window, send);
            assertTrue("not sent", waitFor(() -> lastMessage(PEER) != null && "Yes, see you".equals(lastMessage(PEER).getMsg())));
            String reply = lastMessage(PEER).getMsgId();
            backend.Backend b = AppStart.backend();
            // The reply must reach PEER's side of the backend, not only ME's storage.
            assertTrue("reply not at the peer", waitFor(() -> ChatAttachJobsTest.peerGot(b, reply) != null));
            // Sending from the pop-up finishes it.
            assertTrue(shown.isFinishing());

            // the next text pops up again; its close control closes it
            shown = quickChat("Still there?");
            window = shown.getWindow().getDecorView();
            View close = picture(window, R.drawable.ic_close_panel);
            assertNotNull("no close", close);
            ChatMediaJobsTest.fingerTap(window, close);
            assertTrue("not closed", shown.isFinishing());
        } finally {
            // Runs even when an assertion fails, so a pop-up left open does not outlast the test.
            AppStart.close();
        }
    }

    /** PEER's text while quick chat is on: returns the pop-up that opens, once the text shows whole in its window. */
    static Activity quickChat(String text) throws Exception {
        // The text goes out first, then started activities are watched for the pop-up.
        textFromPeer(text);
        Intent[] popUp = new Intent[1];
        assertTrue("no pop-up", waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Each poll takes the next recorded start and drops any that is not a
            // BaseFragmentActivity; a one-slot array holds the match, since the lambda cannot
            // assign a local.
            if (next != null && next.getComponent() != null && BaseFragmentActivity.class.getName().equals(next.getComponent().getClassName())) popUp[0] = next;
            return popUp[0] != null;
        }));
        // The pop-up is launched from the recorded intent, because recording a start does not
        // create the activity.
        Activity shown = AppStart.start(popUp[0]);
        // The pop-up counts only once PEER's text shows whole in its window.
        assertTrue("message not shown", whole(GroupChatJobsTest.findText(shown.getWindow().getDecorView(), text)));
        return shown;
    }

    /** True when v shows whole inside its window, with a size above zero. */
    static boolean whole(View v) {
        Rect seen = new Rect();
        // getGlobalVisibleRect gives the visible part, so equal sizes mean no clipping: a 100 x 40
        // view half off-screen gives width 50 and fails.
        return v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0
                && v.getGlobalVisibleRect(seen) && seen.width() == v.getWidth() && seen.height() == v.getHeight();
    }

    /** The image control that shows the picture res whole in its window, or null. */
    static View picture(View v, int res) {
        // Robolectric's drawable shadow records the resource a drawable was loaded from, so only
        // pictures built from res match.
        if (v instanceof ImageView && whole(v) && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return v;
        // Depth-first; the first match in child order is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = picture(((ViewGroup) v).getChildAt(i), res);
            if (found != null) return found;
        }
        return null;
    }

    /** PEER's device sends a packet to ME through the backend's relay (the signalling server's part). */
    static void fromPeer(int type, int inst, String packet) throws Exception {
        // The backend hands the packet to ME's session as though PEER's device had sent it, with
        // the given type and inst.
        AppStart.backend().relay(PEER, ME, type, inst, packet);
    }

    /** PEER's text to ME, in the form the app itself sends a text; returns its msgId. */
    static String textFromPeer(String text) throws Exception {
        // nanoTime keeps each id distinct within a run, so waits keyed on the id do not match an
        // earlier text.
        String id = "peer-" + System.nanoTime();
        // Type 301 with inst 0 is what these tests use for a chat message; time is sent as a
        // quoted string of the current millis.
        fromPeer(301, 0, "{\"msgId\":\"" + id + "\",\"to\":\"" + ME + "\",\"msg\":\"" + text
                + "\",\"msgType\":\"TEXT\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
        return id;
    }

    /** True when PEER's device got a packet from ME about msgId with this status. */
    static boolean peerGot(backend.Backend b, String msgId, String status) {
        // Scans every packet the backend recorded for PEER; both the id and the status must match
        // in the same packet's "msg" map.
        for (Map<String, Object> p : b.received(PEER)) {
            Map<?, ?> m = (Map<?, ?>) p.get("msg");
            if (msgId.equals(m.get("msgId")) && status.equals(m.get("status"))) return true;
        }
        return false;
    }

    @Test
    public void textFromThePeerIsStoredAndNotified() throws Exception {
        textFromPeer("are you there?");
        assertTrue("not received", waitFor(() -> lastMessage(PEER) != null && "are you there?".equals(lastMessage(PEER).getMsg())));
        ZangiMessage got = lastMessage(PEER);
        // A text from PEER is stored as incoming and filed under PEER's chat.
        assertTrue(got.isIncoming());
        assertEquals(PEER, got.getChat());
        // Home shows no chat: the chat counts it unread and a notification tells of it
        assertTrue("not unread", waitFor(() -> Engine.getInstance().getStorageService().getConversationItemByChat(PEER).getUnreadMsgCount() == 1));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Any posted notification whose text contains the message passes.
        assertTrue("no notification", waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("are you there?"))));
    }

    @Test
    public void aTapOnAPhotosCaptionOpensItsMenu() throws Exception {
        ConversationView chat = open(PEER);
        // PEER's photo with a caption, its picture on the server and its thumbnail in msgInfo
        backend.Backend b = AppStart.backend();
        String id = "peer-" + System.nanoTime();
        // The photo is placed where the backend keeps PEER's uploads, under the message id, so the
        // app can download it.
        File uploaded = new File(b.dataDir(), "files/voltafiletransfer/" + PEER + "/" + id);
        uploaded.getParentFile().mkdirs();
        Files.copy(ChatMediaJobsTest.photoOnThePhone("sky.png", 80, 60).toPath(), uploaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The whole PNG, base64-encoded, goes in msgInfo as the thumbnail.
        String thumbnail = java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(uploaded.toPath()));
        // The empty and zero fields are sent as they stand; fileSize is the real size of the
        // uploaded file.
        fromPeer(301, 0, "{\"msgId\":\"" + id + "\",\"to\":\"" + ME + "\",\"msg\":\"a blue sky\",\"msgType\":\"IMAGE\",\"ext\":\"png\""
                + ",\"fileRemotePath\":\"\",\"fileSize\":\"" + uploaded.length() + "\",\"partCount\":0,\"isExistKey\":0,\"msgInfo\":\"" + thumbnail
                + "\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
        ImageVideoItem[] bubble = new ImageVideoItem[1];
        // The assignment inside the condition keeps the found bubble for the steps below.
        assertTrue("no photo bubble", waitFor(() -> (bubble[0] = GroupChatJobsTest.find(chat.getView(), ImageVideoItem.class)) != null
                && bubble[0].isShown() && bubble[0].getHeight() > 0));

        // a finger taps the caption, drawn under the picture
        java.util.function.Function<String, Object> field = name -> {
            try {
                java.lang.reflect.Field f = ImageVideoItem.class.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(bubble[0]);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        };
        android.text.Layout caption = (android.text.Layout) field.apply("descriptionLayout");
        int[] at = new int[2];
        bubble[0].getLocationInWindow(at);
        // descriptionLeft and descriptionTop are floats relative to the bubble, unboxed and
        // truncated, then offset by its window position: a bubble at (10, 300) with left 12.7
        // gives 22.
        int left = at[0] + (int) (float) field.apply("descriptionLeft"), top = at[1] + (int) (float) field.apply("descriptionTop");
        ChatAttachJobsTest.touch(home.get().getWindow().getDecorView(), new Rect(left, top, left + (int) caption.getLineWidth(0), top + caption.getLineBottom(0)));
        // 200 ms of looper time lets the menu window open.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        View menu = ChatMediaJobsTest.topWindow();
        AppStart.screenshot(menu, "chat-photo-caption-menu");
        // The menu is recognised by its share_media entry.
        assertTrue("no menu", GroupChatJobsTest.findText(menu, chat.getString(R.string.share_media)) != null);
    }

    @Test
    public void theEditorsStripShowsAListOfPhotos() throws Exception {
        // The editor is opened for a chat with PEER through the DESTINATION_NUMBER_KEY extra.
        ActivityController<ZangiImageEditActivity> editor = Robolectric.buildActivity(ZangiImageEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ZangiImageEditActivity.class).putExtra("DESTINATION_NUMBER_KEY", PEER)).setup();
        // the editor's strip, given the phone's photos as a list of photos
        RecyclerView strip = editor.get().getMyRecyclerView();
        // The adapter is replaced with a one-photo list; the PhotoEntry numbers are passed as they
        // stand.
        strip.setAdapter(new ImageEditRecyclerAdapter(editor.get(),
                java.util.List.of(new PhotoEntry(7, 905, 0, ChatMediaJobsTest.photoOnThePhone("IMG_0905.png", 64, 64).getPath(), 0))));
        // A view holder at position 0 appears only after the strip has bound its first photo.
        assertTrue("no photo in the strip", waitFor(() -> strip.findViewHolderForAdapterPosition(0) != null));
        // Torn down here, because signOut only handles Home.
        editor.pause().stop().destroy();
    }

    @Test
    public void aFirstTextCarryingThePeersProfileStaysOneToOne() throws Exception {
        // PEER's first text to ME carries PEER's profile, as the app sends one to a number it has not synced: it comes down as "groupchatsync"
        String id = "peer-" + System.nanoTime();
        // The combined type "chat|syncProfile" sends the profile fields with the text.
        fromPeer(301, 0, "{\"msgId\":\"" + id + "\",\"to\":\"" + ME + "\",\"msg\":\"hi, it's me\",\"msgType\":\"TEXT\",\"type\":\"chat|syncProfile\""
                + ",\"firstName\":\"Ani\",\"lastName\":\"Peer\",\"avatarHash\":\"\",\"time\":\"" + System.currentTimeMillis() + "\"}");
        assertTrue("not received", waitFor(() -> lastMessage(PEER) != null && id.equals(lastMessage(PEER).getMsgId())));
        // PEER's device gets a one-to-one delivery receipt, naming no group
        backend.Backend b = AppStart.backend();
        assertTrue("no delivery receipt", waitFor(() -> peerGot(b, id, "delivered")));
        for (Map<String, Object> p : b.received(PEER)) {
            Map<?, ?> m = (Map<?, ?>) p.get("msg");
            // Every packet for this id must name an empty room, so the receipt stays one-to-one.
            if (id.equals(m.get("msgId"))) assertEquals("", m.get("roomName"));
        }
    }

    @Test
    public void receiptsGoBothWaysWhileTheChatIsOpen() throws Exception {
        // With the chat open, an incoming text counts as read, so a seen receipt goes back.
        ConversationView chat = open(PEER);
        // PEER's text, read in the open chat: PEER's device gets the seen receipt
        String id = textFromPeer("seen this?");
        assertTrue("not received", waitFor(() -> lastMessage(PEER) != null && id.equals(lastMessage(PEER).getMsgId())));
        backend.Backend b = AppStart.backend();
        assertTrue("no seen receipt", waitFor(() -> peerGot(b, id, "seen")));
        // ME's text: PEER's delivered and seen receipts change its status
        ZangiMessage sent = sendAndWait(chat, PEER, "got it");
        // These tests pair type 302 with the delivered status and type 310 inst 19 with seen;
        // delivered is sent first, then seen moves the status on.
        fromPeer(302, 0, "{\"msgId\":\"" + sent.getMsgId() + "\",\"to\":\"" + ME + "\",\"status\":\"delivered\"}");
        assertTrue("not delivered", waitFor(() -> Engine.getInstance().getStorageService()
                .getMessageById(sent.getMsgId()).getStatus() == MessageStatus.delivery));
        fromPeer(310, 19, "{\"msgId\":\"" + sent.getMsgId() + "\",\"to\":\"" + ME + "\",\"status\":\"seen\"}");
        assertTrue("not seen", waitFor(() -> Engine.getInstance().getStorageService()
                .getMessageById(sent.getMsgId()).getStatus() == MessageStatus.seen));
    }

    @Test
    public void typingFromThePeerShowsInTheChat() throws Exception {
        ConversationView chat = open(PEER);
        // Runs 1.5 s of main-looper time before the typing packet is sent.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);   // the toolbar takes statuses after its start delay
        // Type 310 with inst 3 is the packet this test sends for PEER's typing.
        fromPeer(310, 3, "{\"to\":\"" + ME + "\",\"type\":0,\"email\":\"\"}");
        String typing = home.get().getString(R.string.subtitle_typing);
        // getText returns a CharSequence, so contentEquals compares it to the string.
        assertTrue("no typing shown", waitFor(() -> typing.contentEquals(chat.getConversationTitleView().statusTextView.getText())));
    }
}
