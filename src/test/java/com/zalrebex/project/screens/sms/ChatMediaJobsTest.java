package com.zalrebex.project.screens.sms;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.startEngine;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import java.io.File;
import java.nio.file.Files;
import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import com.zalrebex.project.mediabrowser.ImageBrowser;
import com.zalrebex.project.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.project.screens.settings.MoreJobsTest;
import java.io.FileOutputStream;
import com.zalrebex.project.screens.ShareActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.R;
import com.zalrebex.project.screens.shared.media.SharedMediaActivity;
import com.zalrebex.project.screens.shared.media.utils.SharedMediaManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import com.zalrebex.project.items.conversationAdapterItems.ImageVideoItem;
import com.zalrebex.project.items.conversationAdapterItems.FileItem;
import com.zalrebex.project.screens.shared.media.ShareDocumentItem;
import com.zalrebex.project.screens.settings.more.settings.AccountJobsTest;
import com.zalrebex.project.bottomPanel.ChatGalleryView;
import com.zalrebex.project.bottomPanel.ConversationGalleryItem;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.ImageTextView;
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity;
import android.provider.MediaStore;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import com.zalrebex.project.voice.managers.VoiceManager;
import com.zalrebex.project.core.ZFramework.AnimationManager;
import com.zalrebex.project.core.ZFramework.ZView;
import com.zalrebex.project.core.gifs.CGRect;
import java.util.concurrent.TimeUnit;

/** A signed-in user sends a gallery photo that shows in the open chat and views it full screen to share it, records a voice message by holding the mic,
 * sends a document as the chat screen does,
 * and finds the photo and the document among the chat's shared media, the photo opening in the photo browser, and shares text into a chat from another app. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {

    static final String PEER = "37491000002";

    @Before
    public void signIn() throws Exception {
        AppStart.signIn("374", "91000001");
        startEngine();
    }

    @After
    public void signOut() {
        // a share whose chat was not picked leaves the one-shot "from share" flag set in the static ConversationManager, which outlives the test
        com.zalrebex.project.screens.ConversationManager.INSTANCE.setFromShareActivity(false);
        new ConversationJobsTest().signOut();
    }

    /** The chat with PEER open on Home, with the phone's two photos in its media store and its reading allowed (the host's part). */
    static ConversationView openChatWithPhotos() throws Exception {
        // the host's native graphics set up their JNI constants on the first use of a buffer or file descriptor, and abort the JVM when two
        // threads come first at once (the app decodes the photos on several threads): that first use is made here, on one thread
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,
                new GroupChatJobsTest.Photos(photoOnThePhone("IMG_0001.png", 80, 60), photoOnThePhone("IMG_0002.png", 64, 64)));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return openChat();
    }

    /** The chat's "+", the panel's "File", and report.pdf picked in the system's document picker (ConversationView.openNativeFiles, sendUriAsDocument), together with the photos given;
     * each message is stored, uploaded and sent and reaches PEER, and the document's bubble shows the file's name. */
    private static ZangiMessage sendReport(ConversationView chat, File... withPhotos) throws Exception {
        ChatGalleryView panel = openPlusPanel(chat);
        tapPanelButton(panel, panel.getContext().getString(R.string.file_title));
        org.robolectric.shadows.ShadowActivity home = org.robolectric.Shadows.shadowOf(ConversationJobsTest.home.get());
        Intent pick = home.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        // the system's picker: the person picks report.pdf, the picker answers with a content uri of it;
        // picked after the photos, it answers with the uris of all in its clip data, in the order picked
        File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "report.pdf");
        Files.write(picked.toPath(), "%PDF-1.4 report".getBytes());
        org.robolectric.shadows.ShadowMimeTypeMap types = org.robolectric.Shadows.shadowOf(android.webkit.MimeTypeMap.getSingleton());
        types.addExtensionMimeTypeMapping("pdf", "application/pdf");
        types.addExtensionMimeTypeMapping("png", "image/png");
        types.addExtensionMimeTypeMapping("jpg", "image/jpeg");
        java.util.function.Function<File, android.net.Uri> shared = f -> androidx.core.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.example.messenger.provider", f);
        Intent answer = new Intent().setData(shared.apply(picked));
        if (withPhotos.length > 0) {
            ClipData all = ClipData.newRawUri(null, shared.apply(withPhotos[0]));
            for (int i = 1; i < withPhotos.length; i++) all.addItem(new ClipData.Item(shared.apply(withPhotos[i])));
            all.addItem(new ClipData.Item(shared.apply(picked)));
            answer = new Intent();
            answer.setClipData(all);
        }
        home.receiveResult(pick, android.app.Activity.RESULT_OK, answer);

        assertTrue("not stored", waitFor(() -> sentTo(PEER, MessageType.file).size() == 1 && sentTo(PEER, MessageType.image).size() == withPhotos.length));
        ZangiMessage sent = sentTo(PEER, MessageType.file).get(0);
        receiptedAndAtThePeer(sentTo(PEER, MessageType.file, MessageType.image));
        boolean shown = waitFor(() -> {
            ShadowLooper.idleMainLooper();
            FileItem bubble = GroupChatJobsTest.find(chat.getView(), FileItem.class);
            View name = bubble == null ? null : GroupChatJobsTest.findText(bubble, "report");
            return name != null && name.isShown() && name.getWidth() > 0 && name.getHeight() > 0;
        });
        AppStart.screenshot(ConversationJobsTest.home.get(), "chat-document-sent");
        assertTrue("no document bubble", shown);
        return sent;
    }

    @Test
    public void sendDocument() throws Exception {
        ConversationView chat = openChatWithPhotos();
        sendReport(chat, photoOnThePhone("scan.png", 160, 120), photoOnThePhone("scan.jpg", 120, 160));
        // a media cell's ring takes the transfer's progress in percent, as the cells give it: 1% is still shown
        com.zalrebex.project.ui.custom.RoundProgressView ring = new com.zalrebex.project.ui.custom.RoundProgressView(chat.getContext());
        ring.setProgress(1f);
        assertEquals(View.VISIBLE, ring.getVisibility());
    }

    /** The shared media screen's document list shows the row of the sent "report". */
    private static boolean listsTheReport(View screen) {
        ShadowLooper.idleMainLooper();
        ShareDocumentItem row = GroupChatJobsTest.find(screen, ShareDocumentItem.class);
        View name = row == null ? null : GroupChatJobsTest.findText(row, "report");
        return name != null && name.isShown() && name.getWidth() > 0 && name.getHeight() > 0;
    }

    @Test
    public void sharedDocumentsOfTheChat() throws Exception {
        ConversationView chat = openChatWithPhotos();
        ZangiMessage sent = sendReport(chat);
        sendPhotoFromTheStrip(chat, 1);
        photoSentAndShown(chat, 1, "chat-photo-to-find");
        ZangiMessage photo = ConversationJobsTest.lastMessage(PEER);

        // the chat's menu: "More options", then its "Shared media" row
        AccountJobsTest.tapRow(ConversationJobsTest.home.get().getWindow().getDecorView(), "More options");
        View menu = topWindow();
        AppStart.screenshot(menu, "chat-menu");
        AccountJobsTest.tapRow(menu, chat.getString(R.string.shared_media_text));
        Intent open = GroupChatJobsTest.started(SharedMediaActivity.class);
        ActivityController<SharedMediaActivity> shared = Robolectric.buildActivity(SharedMediaActivity.class, open).setup();

        // the "Document" tab lists the sent document by its name
        View screen = shared.get().getWindow().getDecorView();
        AccountJobsTest.tapRow(screen, "Document");
        assertTrue("document not listed", waitFor(() -> listsTheReport(screen)));
        AppStart.screenshot(shared.get(), "chat-shared-documents");
        assertEquals(sent.getMsgId(), SharedMediaManager.INSTANCE.getSharedDocumentList().get(0).getMsgId());

        // the "Media" tab shows the sent photo; a tap on it opens the photo browser on that photo
        AccountJobsTest.tapRow(screen, "Media");
        View[] thumbnail = new View[1];
        boolean shown = waitFor(() -> {
            ShadowLooper.idleMainLooper();
            thumbnail[0] = screen.findViewById(R.id.grid_thumbnail);
            return showsThePhoto(thumbnail[0]);
        });
        AppStart.screenshot(shared.get(), "chat-shared-media");
        assertTrue("photo not shown", shown);
        fingerTap(screen, thumbnail[0]);
        Intent browse = GroupChatJobsTest.started(ApplicationGalleryBrowser.class);
        assertEquals(photo.getMsgId(), browse.getStringExtra(ApplicationGalleryBrowser.BUNDLE_MSG_ID));
        ActivityController<ApplicationGalleryBrowser> browser = Robolectric.buildActivity(ApplicationGalleryBrowser.class, browse).setup();
        assertTrue("photo not in the browser", waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return showsThePhoto(browser.get().findViewById(R.id.imgDisplay_touch));
        }));
        AppStart.screenshot(browser.get(), "shared-media-photo-browser");
        ImageView over = browser.get().findViewById(R.id.animate_image);
        assertTrue("drawn over the photo", !over.isShown() || over.getDrawable() == null);
        browser.pause().stop().destroy();

        // the phone is turned: the screen is made anew, and its "Document" tab still lists the document
        shared.recreate();
        View turned = shared.get().getWindow().getDecorView();
        AccountJobsTest.tapRow(turned, "Document");
        assertTrue("document not listed after turning", waitFor(() -> listsTheReport(turned)));
        shared.pause().stop().destroy();
    }

    @Test
    public void aPhotoDeletedInSharedMediaLeavesTheGrid() throws Exception {
        ConversationView chat = openChatWithPhotos();
        sendPhotoFromTheStrip(chat, 1);
        photoSentAndShown(chat, 1, "chat-photo-to-delete");
        AccountJobsTest.tapRow(ConversationJobsTest.home.get().getWindow().getDecorView(), "More options");
        AccountJobsTest.tapRow(topWindow(), chat.getString(R.string.shared_media_text));
        ActivityController<SharedMediaActivity> shared = Robolectric.buildActivity(SharedMediaActivity.class, GroupChatJobsTest.started(SharedMediaActivity.class)).setup();

        // the "Media" tab shows the photo; a long press selects it, and "Delete" in the toolbar takes it off the grid
        View screen = shared.get().getWindow().getDecorView();
        View[] thumbnail = new View[1];
        assertTrue("photo not shown", waitFor(() -> showsThePhoto(thumbnail[0] = screen.findViewById(R.id.grid_thumbnail))));
        View cell = thumbnail[0];
        while (!cell.isLongClickable()) cell = (View) cell.getParent();
        cell.performLongClick();
        ShadowLooper.idleMainLooper();
        AccountJobsTest.tapRow(screen, shared.get().getString(R.string.delete));
        assertTrue("deleted photo still shown", waitFor(() -> {
            View left = screen.findViewById(R.id.grid_thumbnail);
            return left == null || !left.isShown();
        }));
        AppStart.screenshot(shared.get(), "shared-media-photo-deleted");
        shared.pause().stop().destroy();
    }

    /** Whether the view shows, with a size, the phone's (blue) photo at its centre. */
    static boolean showsThePhoto(View view) {
        return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && MoreJobsTest.near(MoreJobsTest.centre(view), Color.BLUE);
    }

    /** The root of the window shown last (a popup menu's, say). */
    static View topWindow() throws ReflectiveOperationException {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        java.util.List<View> roots = (java.util.List<View>) views.get(global.getMethod("getInstance").invoke(null));
        return roots.get(roots.size() - 1);
    }

    @Test
    public void shareTextFromAnotherApp() throws Exception {
        // the share sheet: ACTION_SEND of text, with the ClipData the system adds on startActivity
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "seen at example.org");
        send.setClipData(ClipData.newPlainText(null, "seen at example.org"));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, send).setup();

        // the chat is picked on the forward screen, with the shared text as the message to send
        Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForwardMessageActivity.class.getName(), next.getComponent().getClassName());
        ZangiMessage shared = ForwardMessageFragment.Companion.getMessageList().get(0);
        assertEquals(MessageType.text, shared.getMessageType());
        assertEquals("seen at example.org", shared.getMsg());
        share.pause().stop().destroy();
    }

    /** A photo on the phone: a blue picture in the app's external files. */
    static File photoOnThePhone(String name, int width, int height) throws Exception {
        return photoOnThePhone(name, width, height, Color.BLUE);
    }

    static File photoOnThePhone(String name, int width, int height, int color) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** Home as a signed-in user opens it, with the chat with PEER open on it. */
    static ConversationView openChat() throws Exception {
        ConversationJobsTest.home = Robolectric.buildActivity(HomeActivity.class).setup();
        return ConversationJobsTest.open(PEER);
    }

    @Test
    public void sendPhotoFromTheGalleryShowsItInTheOpenChat() throws Exception {
        ConversationView chat = openChatWithPhotos();
        sendPhotoFromTheStrip(chat, 2);
        photoSentAndShown(chat, 2, "chat-gallery-photo-sent");

        // the same two through the panel's Gallery: the album "Camera", both photos in it, Done, and the editor's Send
        ChatGalleryView panel = openPlusPanel(chat);
        tapPanelButton(panel, panel.getContext().getString(R.string.gallery_title));
        ActivityController<ZangiFileGalleryActivity> gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class,
                GroupChatJobsTest.started(ZangiFileGalleryActivity.class)).setup();
        View screen = gallery.get().getWindow().getDecorView();
        assertTrue("no album", waitFor(() -> GroupChatJobsTest.findText(screen, "Camera") != null && GroupChatJobsTest.findText(screen, "Camera").isShown()));
        fingerTap(screen, GroupChatJobsTest.findText(screen, "Camera"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the grid's click follows the finger's lift
        tapFirstPhotos(screen, GroupChatJobsTest.find(screen, RecyclerView.class), 2);
        AppStart.screenshot(gallery.get(), "gallery-photos-picked");
        View done = GroupChatJobsTest.findText(screen, gallery.get().getString(R.string.done_btn));
        assertTrue("no Done", done != null && done.isShown() && done.isEnabled() && done.getWidth() > 0 && done.getHeight() > 0);
        fingerTap(screen, done);
        ActivityController<ZangiImageEditActivity> editor = Robolectric.buildActivity(ZangiImageEditActivity.class,
                GroupChatJobsTest.started(ZangiImageEditActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        View edited = editor.get().getWindow().getDecorView();
        View send = GroupChatJobsTest.findText(edited, editor.get().getString(R.string.send));
        assertTrue("no Send", send != null && send.isShown() && send.getWidth() > 0 && send.getHeight() > 0);
        fingerTap(edited, send);
        photoSentAndShown(chat, 4, "chat-gallery-photos-sent");
        editor.pause().stop().destroy();
        gallery.pause().stop().destroy();
    }

    @Test
    public void aReusedGalleryCellShowsItsNewPhoto() throws Exception {
        openChatWithPhotos();
        ConversationGalleryItem cell = new ConversationGalleryItem(ConversationJobsTest.home.get(), 100);
        java.lang.reflect.Field field = ConversationGalleryItem.class.getDeclaredField("bitmap");
        field.setAccessible(true);
        java.util.function.Supplier<Bitmap> shown = () -> {
            try {
                return (Bitmap) field.get(cell);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
        PhotoEntry blue = new PhotoEntry(7, 901, 0, photoOnThePhone("IMG_0901.png", 64, 64).getPath(), 0);
        cell.configureItem(blue, false);
        assertTrue("no photo", waitFor(() -> shown.get() != null));

        // the cell is reused for a red photo and, before that one has loaded, for the blue one again (now from the memory cache)
        cell.configureItem(new PhotoEntry(7, 902, 0, photoOnThePhone("IMG_0902.png", 64, 64, Color.RED).getPath(), 0), false);
        cell.configureItem(blue, false);
        Thread.sleep(1000); // the red photo's load, which is not asked for any more, has ended
        ShadowLooper.idleMainLooper();
        assertEquals(Color.BLUE, shown.get().getPixel(0, 0));
    }

    /** The chat's "+" opens the attachment panel, whose strip shows the phone's photos: the first ones (as many as given) are picked, and the panel's Send tapped. */
    static void sendPhotoFromTheStrip(ConversationView chat, int photos) throws Exception {
        ChatGalleryView panel = openPlusPanel(chat);
        AppStart.screenshot(panel.getRootView(), "chat-plus-panel");
        tapFirstPhotos(panel.getRootView(), GroupChatJobsTest.find(panel, RecyclerView.class), photos);

        // the panel's send button, shown once a photo is picked
        tapPanelButton(panel, panel.getContext().getString(R.string.send));
    }

    /** A finger taps the first photos of the list (as many as given) in the window whose root is given, each once it is laid out. */
    static void tapFirstPhotos(View window, RecyclerView list, int photos) throws Exception {
        for (int i = 0; i < photos; i++) {
            int at = i;
            assertTrue("no photo in the list", waitFor(() -> list.findViewHolderForAdapterPosition(at) != null
                    && list.findViewHolderForAdapterPosition(at).itemView.getWidth() > 0));
            View thumbnail = list.findViewHolderForAdapterPosition(at).itemView;
            assertTrue(thumbnail.isShown() && thumbnail.getHeight() > 0);
            fingerTap(window, thumbnail);
        }
    }

    /** The photo messages sent to PEER (as many as were picked) are stored, uploaded and sent (the server's receipt) and reach PEER, and a photo bubble shows in the open chat. */
    static void photoSentAndShown(ConversationView chat, int picked, String screenshot) throws Exception {
        assertTrue("not stored", waitFor(() -> sentTo(PEER, MessageType.image).size() == picked));
        receiptedAndAtThePeer(sentTo(PEER, MessageType.image));
        assertTrue("no photo bubble", waitFor(() -> {
            ImageVideoItem bubble = GroupChatJobsTest.find(chat.getView(), ImageVideoItem.class);
            return bubble != null && bubble.isShown() && bubble.getWidth() > 0 && bubble.getHeight() > 0;
        }));
        AppStart.screenshot(ConversationJobsTest.home.get(), screenshot);
    }

    /** Each message is uploaded and sent (the server's receipt) and reaches PEER's device through the server. */
    static void receiptedAndAtThePeer(java.util.List<ZangiMessage> messages) throws Exception {
        backend.Backend b = AppStart.backend();
        for (ZangiMessage sent : messages) {
            assertTrue("not uploaded and sent", waitFor(() -> Engine.getInstance().getStorageService()
                    .getMessageById(sent.getMsgId()).getStatus() == MessageStatus.serverRecived));
            assertTrue("not at the peer", waitFor(() -> ChatAttachJobsTest.peerGot(b, PEER, sent.getMsgId()) != null));
        }
    }

    /** The chat's stored messages of these types. */
    static java.util.List<ZangiMessage> sentTo(String jid, MessageType... types) {
        java.util.List<ZangiMessage> sent = new java.util.ArrayList<>(Engine.getInstance().getStorageService().getMessages(jid, 100, 0));
        sent.removeIf(m -> !java.util.Arrays.asList(types).contains(m.getMessageType()));
        return sent;
    }

    /** Taps the chat's "+" (drawn at the input's left) as a finger does; returns the attachment panel that shows. */
    static ChatGalleryView openPlusPanel(ConversationView chat) throws Exception {
        View plus = chat.getBottomSheet().getPlusButton();
        assertTrue("no \"+\"", waitFor(() -> plus.isShown() && plus.getWidth() > 0 && plus.getHeight() > 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the chat has appeared
        fingerTap(ConversationJobsTest.home.get().getWindow().getDecorView(), plus);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("panel not shown", dialog != null && dialog.isShowing());
        ChatGalleryView panel = GroupChatJobsTest.find(dialog.getWindow().getDecorView(), ChatGalleryView.class);
        assertTrue(panel.isShown() && panel.getWidth() > 0 && panel.getHeight() > 0);
        return panel;
    }

    /** A finger's press and lift on the middle of a view of the window whose root is given. */
    public static void fingerTap(View window, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        ChatAttachJobsTest.touch(window, new Rect(at[0], at[1], at[0] + target.getWidth(), at[1] + target.getHeight()));
    }

    /** Taps the panel's button that shows the word (the panel draws its buttons itself), as a finger does. */
    static void tapPanelButton(ChatGalleryView panel, String word) throws Exception {
        ImageTextView[] shown = new ImageTextView[1];
        View window = panel.getRootView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        assertTrue("\"" + word + "\" not shown", waitFor(() -> {
            // a frame on the screen: the panel lays its buttons out once it has read the phone's photos, and fades them in as it draws
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            window.draw(screen);
            for (String set : new String[] {"buttonsInSelectedMode", "unselectedModeButtons"}) {
                try {
                    java.lang.reflect.Field f = ChatGalleryView.class.getDeclaredField(set);
                    f.setAccessible(true);
                    for (ImageTextView b : (java.util.List<ImageTextView>) f.get(panel)) {
                        if (word.equals(String.valueOf(b.getText())) && b.getAlpha() > 0 && b.getFrame().width() > 0 && b.getFrame().height() > 0
                                && b.getLayout() != null && b.getLayout().getLineWidth(0) > 0) shown[0] = b;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            return shown[0] != null;
        }));
        AppStart.screenshot(window, "chat-plus-panel-" + word);
        ChatAttachJobsTest.touch(panel, shown[0].getFrame());
    }

    @Test
    public void viewPhotoFullScreenAndShareIt() throws Exception {
        ConversationView chat = openChatWithPhotos();
        sendPhotoFromTheStrip(chat, 1);
        photoSentAndShown(chat, 1, "chat-photo-to-view");

        // a tap on the photo bubble opens the browser over the chat, its share control shows its word
        ImageVideoItem bubble = GroupChatJobsTest.find(chat.getView(), ImageVideoItem.class);
        View window = ConversationJobsTest.home.get().getWindow().getDecorView();
        assertTrue("photo not drawn in the bubble", waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            fingerTap(window, bubble);
            return ConversationJobsTest.home.get().getSupportFragmentManager().findFragmentByTag(ImageBrowser.TAG) != null;
        }));
        assertTrue("no share control", waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            java.util.ArrayList<View> labelled = new java.util.ArrayList<>();
            window.findViewsWithText(labelled, chat.getString(R.string.share), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !labelled.isEmpty() && labelled.get(labelled.size() - 1).isShown();
        }));
        AppStart.screenshot(ConversationJobsTest.home.get(), "photo-browser");
        AccountJobsTest.tapRow(window, chat.getString(R.string.share));

        // the system's chooser, sending the photo's stream
        Intent chooser = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void shareAPhotoFromItsMessageMenu() throws Exception {
        ConversationView chat = openChatWithPhotos();
        sendPhotoFromTheStrip(chat, 1);
        photoSentAndShown(chat, 1, "chat-photo-to-share");

        // a tap on the photo's row, beside its bubble, opens the message's menu; its "Share media" row shares the photo
        View window = ConversationJobsTest.home.get().getWindow().getDecorView();
        ImageVideoItem bubble = GroupChatJobsTest.find(chat.getView(), ImageVideoItem.class);
        View row = bubble;
        while (!(row instanceof com.zalrebex.project.items.conversationAdapterItems.ConversationItemView)) row = (View) row.getParent();
        int[] rowAt = new int[2], bubbleAt = new int[2];
        row.getLocationInWindow(rowAt);
        bubble.getLocationInWindow(bubbleAt);
        ChatAttachJobsTest.touch(window, new Rect(rowAt[0], bubbleAt[1], rowAt[0] + 20, bubbleAt[1] + bubble.getHeight()));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        View menu = topWindow();
        AppStart.screenshot(menu, "chat-photo-menu");
        AccountJobsTest.tapRow(menu, chat.getString(R.string.share_media));

        // the system's chooser, offered to the apps that take an image
        Intent chooser = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void saveAReceivedVideoFromTheFullScreenBrowser() throws Exception {
        // "Autosave to gallery" off in the More tab's Chat settings: a received video stays in the app's private folder until saved
        ConversationJobsTest.home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity shown = ConversationJobsTest.home.get();
        AccountJobsTest.tapMoreRow(AccountJobsTest.moreTab(shown), shown.getString(R.string.chat_settings));
        ActivityController<com.zalrebex.project.screens.BaseFragmentActivity> settings = Robolectric.buildActivity(
                com.zalrebex.project.screens.BaseFragmentActivity.class, GroupChatJobsTest.started(com.zalrebex.project.screens.BaseFragmentActivity.class)).setup();
        AccountJobsTest.tapRow(settings.get().getWindow().getDecorView(), shown.getString(R.string.autosave_to_gallery));
        assertTrue(!((androidx.appcompat.widget.SwitchCompat) settings.get().findViewById(R.id.check_switch_save_to_gallery)).isChecked());
        settings.pause().stop().destroy();
        // the device: storage access granted, and room for the download (Robolectric's storage reports no free space)
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        ConversationView chat = ConversationJobsTest.open(PEER);

        // PEER's device has put a short clip that no player opens on the server (whole, unencrypted) and sends it as a video, its thumbnail in msgInfo
        backend.Backend b = AppStart.backend();
        String id = "peer-" + System.nanoTime();
        byte[] clip = "not a playable video".getBytes();
        File uploaded = new File(b.dataDir(), "files/voltafiletransfer/" + PEER + "/" + id);
        uploaded.getParentFile().mkdirs();
        Files.write(uploaded.toPath(), clip);
        String thumbnail = java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(photoOnThePhone("clip.png", 80, 60).toPath()));
        b.relay(PEER, "37491000001", 301, 0, "{\"msgId\":\"" + id + "\",\"to\":\"37491000001\",\"msg\":\"\",\"msgType\":\"VIDEO\",\"ext\":\"mp4\""
                + ",\"fileRemotePath\":\"\",\"fileSize\":\"" + clip.length + "\",\"partCount\":0,\"isExistKey\":0,\"msgInfo\":\"" + thumbnail
                + "\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
        assertTrue("not downloaded", waitFor(() -> {
            ZangiMessage got = Engine.getInstance().getStorageService().getMessageById(id);
            return got != null && got.getTransferStatus() == com.zalrebex.project.core.FileWorker.MessageTransferStatus.transferDone;
        }));

        // a tap on the video's bubble opens the browser over the chat, which offers "Save"
        View window = ConversationJobsTest.home.get().getWindow().getDecorView();
        assertTrue("no video bubble", waitFor(() -> {
            ImageVideoItem bubble = GroupChatJobsTest.find(chat.getView(), ImageVideoItem.class);
            return bubble != null && bubble.isShown() && bubble.getWidth() > 0 && bubble.getHeight() > 0;
        }));
        ImageVideoItem bubble = GroupChatJobsTest.find(chat.getView(), ImageVideoItem.class);
        assertTrue("video not opened", waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            fingerTap(window, bubble);
            return ConversationJobsTest.home.get().getSupportFragmentManager().findFragmentByTag(ImageBrowser.TAG) != null;
        }));
        String save = chat.getString(R.string.save);
        assertTrue("no Save control", waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            java.util.ArrayList<View> labelled = new java.util.ArrayList<>();
            window.findViewsWithText(labelled, save, View.FIND_VIEWS_WITH_TEXT);
            return labelled.stream().anyMatch(v -> save.contentEquals(((android.widget.TextView) v).getText()) && v.isShown() && v.getWidth() > 0);
        }));
        AppStart.screenshot(ConversationJobsTest.home.get(), "video-browser");
        ShadowContentResolver resolver = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        android.net.Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        AccountJobsTest.tapRow(window, save);

        // the video goes into the phone's gallery, its duration unknown to the player
        assertEquals(1, resolver.getInsertStatements().stream().filter(s -> videos.equals(s.getUri())
                && "video/mp4".equals(s.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE))).count());
        assertTrue(resolver.getDeletedUris().isEmpty());
    }

    @Test
    public void holdTheMicToRecordAndReleaseToSendAVoiceMessage() throws Exception {
        // the voice views' frame animation starts a view at its old size: 100 x 40 shrunk to 25 x 10 starts at scale 4 (100 / 25, 40 / 10)
        com.zalrebex.project.core.ZFramework.ZView view = new com.zalrebex.project.core.ZFramework.ZView(
                new com.zalrebex.project.core.gifs.CGRect(0f, 0f, 100f, 40f), RuntimeEnvironment.getApplication());
        com.zalrebex.project.core.ZFramework.AnimationManager.INSTANCE.animate(0.3f, () -> {
            view.setFrame(new com.zalrebex.project.core.gifs.CGRect(0f, 0f, 25f, 10f));
            return kotlin.Unit.INSTANCE;
        }, null);
        android.view.animation.Transformation start = new android.view.animation.Transformation();
        view.getAnimation().initialize(25, 10, 100, 100);
        view.getAnimation().getTransformation(0, start);
        float[] m = new float[9];
        start.getMatrix().getValues(m);
        assertEquals(4f, m[android.graphics.Matrix.MSCALE_X], 0.01f);
        assertEquals(4f, m[android.graphics.Matrix.MSCALE_Y], 0.01f);
        // the damped frame animation moves a view to its new origin in x and y, at its size or at a new height,
        // and a block that changes no view still calls its completion
        ZView moved = new ZView(new CGRect(0f, 0f, 100f, 40f), RuntimeEnvironment.getApplication());
        ZView resized = new ZView(new CGRect(0f, 0f, 100f, 40f), RuntimeEnvironment.getApplication());
        boolean[] ended = new boolean[2];
        AnimationManager.INSTANCE.animate(0.3f, 0f, 0.6f, 4f, () -> {
            moved.setFrame(new CGRect(30f, 50f, 100f, 40f));
            resized.setFrame(new CGRect(30f, 50f, 100f, 20f));
            return kotlin.Unit.INSTANCE;
        }, done -> { ended[0] = done; return kotlin.Unit.INSTANCE; });
        AnimationManager.INSTANCE.animate(0.3f, () -> kotlin.Unit.INSTANCE, done -> { ended[1] = done; return kotlin.Unit.INSTANCE; });
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(30f, moved.getX(), 0.5f);
        assertEquals(50f, moved.getY(), 0.5f);
        assertEquals(30f, resized.getX(), 0.5f);
        assertEquals(50f, resized.getY(), 0.5f);
        assertTrue("not ended", ended[0] && ended[1]);
        // a child that is no framework view, such as a text, gets its size in a voice view,
        // and a frame set twice in one animation block runs once and calls the block's completion
        ZView outer = new ZView(new CGRect(0f, 0f, 300f, 200f), RuntimeEnvironment.getApplication());
        ZView box = new ZView(RuntimeEnvironment.getApplication());
        android.widget.TextView text = new android.widget.TextView(RuntimeEnvironment.getApplication());
        text.setText("0:01");
        box.addSubview(text);
        outer.addSubview(box);
        box.setFrame(new CGRect(10f, 10f, 200f, 100f));
        assertTrue("text not measured", text.getWidth() > 0 && text.getHeight() > 0);
        boolean[] twice = new boolean[1];
        AnimationManager.INSTANCE.animate(0.3f, () -> {
            box.setFrame(new CGRect(10f, 10f, 100f, 50f));
            box.setFrame(new CGRect(10f, 10f, 50f, 25f));
            return kotlin.Unit.INSTANCE;
        }, done -> { twice[0] = done; return kotlin.Unit.INSTANCE; });
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue("not ended", twice[0]);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConversationView chat = openChat();
        View mic = chat.getView().findViewById(R.id.send_button);
        assertTrue(mic.isShown() && mic.getWidth() > 0 && mic.getHeight() > 0);
        ShadowChoreographer.setPaused(true); // the pulse around the held mic loops: frames only as the clock moves
        int[] at = new int[2];
        mic.getLocationInWindow(at);
        float x = at[0] + mic.getWidth() / 2f, y = at[1] + mic.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        ConversationJobsTest.home.get().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // the recorder starts once the mic's opening animation has run its frames
        assertTrue("not recording", waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return VoiceManager.INSTANCE.isRecording() && VoiceManager.INSTANCE.getVoiceRecorderManager().getRecordFFTlist().length > 0;
        }));

        // the host's part: the microphone's sound in the file the recorder was given, two seconds long to the media player
        String recorded = VoiceManager.INSTANCE.getRecordedFilePath();
        Files.write(new File(recorded).toPath(), new byte[4096]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ConversationJobsTest.home.get().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));

        assertTrue("not sent", waitFor(() -> {
            ZangiMessage last = Engine.getInstance().getStorageService().getLastMessage(PEER);
            return last != null && last.getMessageType() == MessageType.voice && last.getStatus() == MessageStatus.serverRecived;
        }));
    }
}
