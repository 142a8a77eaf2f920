package com.zalrebex.project.screens.gifs;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.ME;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.home;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.lastMessage;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.open;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.find;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.bottomPanel.BottomBar;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.project.bottomPanel.GifView;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.items.conversationAdapterItems.GifItem;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Search, send and save GIFs from the chat's GIF panel, through the app's MediaSearchModel and the
 * served GIF SDK, which reaches the GIF search stand-in (stubs/server, Gifs.java) through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // GiphyUtils reads the saved thumbnail back through the shadowed BitmapFactory
public class GifJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        ConversationJobsTest.backend();
    }

    @Before
    public void signIn() throws Exception {
        home = ConversationJobsTest.signInAndOpenHome();
        // the device: storage access granted, and room for the files (Robolectric's storage reports no free space)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
    }

    @After
    public void signOut() {
        new ConversationJobsTest().signOut();
    }

    /** A finger's tap at (x, y) of a view that draws its controls itself. */
    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The shown row of a GIF list for the GIF with this id, or null. */
    static View row(RecyclerView list, List<GiphyResult> gifs, String id) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int at = list.getChildAdapterPosition(row);
            if (at >= 0 && id.equals(gifs.get(at).getId()) && row.isShown() && row.getWidth() > 0) return row;
        }
        return null;
    }

    /** The ids of the GIFs that the panel's strip shows. */
    static List<String> shown(GifLinearLayout panel) {
        List<String> ids = new ArrayList<>();
        RecyclerView strip = find(panel, RecyclerView.class);
        for (int i = 0; strip != null && i < strip.getChildCount(); i++) {
            int at = strip.getChildAdapterPosition(strip.getChildAt(i));
            if (at >= 0) ids.add(((GifHorizonatalPreviewAdapter) strip.getAdapter()).getGiphyResults().get(at).getId());
        }
        return ids;
    }

    /** Types into the GIF search box; the panel searches once typing has paused for 500 ms. */
    static void type(BottomSheet sheet, String text) {
        sheet.getMessageInput().setText(text);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** The GIF with this id in the panel's strip, once loaded: a tap sends it, a long press previews it. */
    static View loadedGif(GifLinearLayout panel, String id) throws Exception {
        View[] gif = new View[1];
        assertTrue("GIF " + id + " not shown", waitFor(() -> {
            RecyclerView strip = find(panel, RecyclerView.class);
            View row = strip == null ? null : row(strip, ((GifHorizonatalPreviewAdapter) strip.getAdapter()).getGiphyResults(), id);
            gif[0] = row == null ? null : row.findViewById(R.id.taburetka_gif);
            return gif[0] != null && gif[0].isShown() && gif[0].getWidth() > 0
                    && row.findViewById(R.id.media_animation_view).getVisibility() == View.GONE;
        }));
        return gif[0];
    }

    /** PEER's device sends ME a GIF as the app sends one: an image message of ext "gif" that names the GIF by its id. */
    static String gifFromPeer(String gifId) throws Exception {
        String id = "peer-" + System.nanoTime();
        AppStart.backend().relay(PEER, ME, 301, 0, "{\"msgId\":\"" + id + "\",\"to\":\"" + ME + "\",\"msg\":\"\",\"msgType\":\"IMAGE\""
                + ",\"ext\":\"gif\",\"fileRemotePath\":\"" + gifId + "\",\"resolution\":\"300x400\",\"type\":\"chat\",\"time\":\""
                + System.currentTimeMillis() + "\"}");
        assertTrue("not received", waitFor(() -> Engine.getInstance().getStorageService().getMessageById(id) != null));
        return id;
    }

    static boolean loaded(String msgId, MessageTransferStatus status) {
        ZangiMessage m = Engine.getInstance().getStorageService().getMessageById(msgId);
        return m != null && m.getTransferStatus() == status;
    }

    /** The chat's bubble of a GIF message, shown with its picture; null while it is not. */
    static GifItem bubble(View v, String msgId) {
        if (v instanceof GifItem && ((GifItem) v).getMessage() != null && msgId.equals(((GifItem) v).getMessage().getMsgId())
                && v.isShown() && ((GifItem) v).getMediaImage().getDrawable() != null && ((GifItem) v).getMediaImage().getWidth() > 0) {
            return (GifItem) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GifItem found = bubble(((ViewGroup) v).getChildAt(i), msgId);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void searchSendAndSaveGifs() throws Exception {
        ConversationView chat = open(PEER);
        // PEER's GIF is fetched by its id through the GIF search and shown in the chat
        String got = gifFromPeer("wave2");
        assertTrue("not loaded", waitFor(() -> loaded(got, MessageTransferStatus.transferDone)));
        assertTrue(new File(Engine.getInstance().getStorageService().getMessageById(got).getFilePath()).length() > 0);
        assertTrue("not shown", waitFor(() -> bubble(chat.getView(), got) != null));

        // the smile button of the chat's input, the GIF button of the panel that it opens, then the search box
        BottomSheet sheet = chat.getBottomSheet();
        Rect smile = sheet.getSmileButton$project().getFrame();
        touch(sheet, smile.centerX(), smile.centerY());
        BottomBar bar = sheet.getChatSmilesView().getBottomBar();
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 2f);   // the GIF button stands in the middle
        assertEquals(home.get().getString(R.string.conversation_hint_text_for_gifs), sheet.getMessageInput().getHint().toString());
        sheet.getMessageInput().performClick();
        GifLinearLayout panel = chat.getGifLayout();
        loadedGif(panel, "sunny1");   // trending, before anything is typed

        type(sheet, "zebra");
        String none = home.get().getString(R.string.no_results);
        assertTrue("no 'no results'", waitFor(() -> findText(panel, none) != null && findText(panel, none).isShown()));
        assertEquals(List.of(), shown(panel));

        type(sheet, "cat");
        View cat = loadedGif(panel, "cat3");
        assertEquals(List.of("cat3"), shown(panel));
        cat.performClick();
        assertTrue("not stored", waitFor(() -> lastMessage(PEER) != null && lastMessage(PEER).isGif()
                && "cat3".equals(lastMessage(PEER).getFileRemotePath())));
        String sent = lastMessage(PEER).getMsgId();
        Backend b = AppStart.backend();
        assertTrue("not relayed to PEER", waitFor(() -> b.received(PEER).stream().anyMatch(p ->
                sent.equals(((Map<?, ?>) p.get("msg")).get("msgId")) && "cat3".equals(((Map<?, ?>) p.get("msg")).get("fileRemotePath")))));

        // a long press previews a GIF; its menu saves it, and the GIF panel lists it among the saved ones
        type(sheet, "sun");
        loadedGif(panel, "sunny1").performLongClick();
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = find(menu.getWindow().getDecorView(), ListView.class);
        View save = findText(items, home.get().getString(R.string.save_gif));
        assertTrue(save.isShown() && save.getWidth() > 0);
        items.performItemClick(save, items.getPositionForView(save), 0);
        assertTrue("not saved", waitFor(() -> Engine.getInstance().getStorageService().getGifById("sunny1") != null));
        GifView saved = find(sheet.getChatSmilesView(), GifView.class);
        assertTrue("not listed", waitFor(() -> row(find(saved, RecyclerView.class),
                saved.getGifLibraryRecyclerViewAdapter().getGiphies(), "sunny1") != null));
    }

    @Test
    public void aGifThatTheSearchDoesNotKnowFailsToLoad() throws Exception {
        open(PEER);
        String got = gifFromPeer("nosuchgif");
        assertTrue("not failed", waitFor(() -> loaded(got, MessageTransferStatus.transferFailed)));
    }
}
