package com.zalrebex.project.screens.stikers;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.find;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.StickerMarketActivity;
import com.zalrebex.project.bottomPanel.BottomBar;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.project.bottomPanel.SmileButton;
import com.zalrebex.project.bottomPanel.StickerView;
import com.zalrebex.project.bottomPanel.StickerViewPagerItem;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.settings.more.settings.AccountJobsTest;
import com.zalrebex.project.screens.sms.ChatAttachJobsTest;
import com.zalrebex.project.screens.sms.ChatMediaJobsTest;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.SmilesTabHostStrip;
import com.zalrebex.project.screens.sms.smile.interfaces.ISmileItem;
import com.zalrebex.project.screens.sms.smile.model.SmileItem;
import com.zalrebex.project.screens.sms.smile.model.SmileType;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sticker store, opened from Home's More tab or the chat's sticker panel's market tab: its first tab lists
 * the backend's packages, a package is downloaded or bought from its screen, and the sticker settings (the panel's
 * settings tab) name the downloaded ones and hide one; a sticker from a downloaded package is sent from the chat's
 * sticker panel.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreJobsTest {

    private ActivityController<StickersTabActivity> store;

    @Before
    public void backend() throws Exception {
        AppStart.backend();
    }

    @After
    public void close() {
        if (store != null) store.pause().stop().destroy();
        if (ConversationJobsTest.home != null) new ConversationJobsTest().signOut();
    }

    /** Signs number in at the backend (the store and the sticker files need it), then opens Home; storage access is granted (the store asks for it). */
    private static void signIn(String number) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppStart.signIn("374", number);
        ConversationJobsTest.startEngine();
        ConversationJobsTest.home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** Opens the store from Home's More tab, row "Stickers store", as a person does; see storeRow. */
    private View openStore(String tab, String name) throws Exception {
        Activity home = ConversationJobsTest.home.get();
        AccountJobsTest.tapMoreRow(AccountJobsTest.moreTab(home), home.getString(R.string.stickers_store_text));
        return storeRow(tab, name);
    }

    /** Opens the store that a tap started on the tab with this label, and waits until it lists the package named name; returns its row. */
    private View storeRow(String tab, String name) throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StickersTabActivity.class.getName(), next.getComponent().getClassName());
        store = Robolectric.buildActivity(StickersTabActivity.class, next).setup();
        View screen = store.get().getWindow().getDecorView();
        tap(findText(screen, tab));
        for (long end = System.currentTimeMillis() + 20_000; findText(screen, name) == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the lists are drawn as the packages arrive
        }
        View row = findText(screen, name);
        assertTrue("package not listed", row != null && row.isShown());
        while (!row.isClickable()) row = (View) row.getParent();
        return row;
    }

    /** A tap on the view (or the row that holds it), as a finger on it does. */
    private static void tap(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        assertTrue("not shown", view.getWidth() > 0 && view.isShown());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the store's row of the package named name, on the tab with this label; returns its screen (StickerMarketActivity), once it shows the package. */
    private ActivityController<StickerMarketActivity> openPackage(String tab, String name) throws Exception {
        tap(openStore(tab, name));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StickerMarketActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<StickerMarketActivity> market = Robolectric.buildActivity(StickerMarketActivity.class, next).setup();
        TextView title = market.get().findViewById(R.id.bucet_name);
        assertTrue("package not shown", waitFor(() -> name.contentEquals(title.getText())));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return market;
    }

    /** Downloads the package named name (on the store's tab with this label) from its screen, as a person taps Download, until it says Downloaded. */
    private void download(String tab, String name) throws Exception {
        ActivityController<StickerMarketActivity> market = openPackage(tab, name);
        tap(findText(market.get().getWindow().getDecorView(), market.get().getString(R.string.download_button_txt)));
        TextView state = market.get().findViewById(R.id.bucket_purchased_state);
        assertTrue("not downloaded", waitFor(() -> state.isShown() && market.get().getString(R.string.downloaded_title).contentEquals(state.getText())));
        market.pause().stop().destroy();
        store.pause().stop().destroy();
        store = null;
    }

    @Test
    public void featuredTabListsTheServersPackagesAndOpensOne() throws Exception {
        signIn("91000024");
        // the chat's sticker panel's market tab (StickerView.openActivitis(0))
        tap(tab(openStickerPanel(ConversationJobsTest.open(PEER)), R.drawable.ic_stickerpanel_add));
        View smiles = storeRow("Featured", "Smiles");
        // stickers.csv: the featured packages, by position: Smiles (free) first
        RecyclerView list = (RecyclerView) smiles.getParent();
        assertEquals(smiles, list.getChildAt(0));
        tap(smiles);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StickerMarketActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2001, BaseScreen.getConfigurationService().getInt(Constants.STICKERS_GROUP_ID, 0));
    }

    @Test
    public void buyingAPaidPackageWithTooLittleCreditSaysSo() throws Exception {
        signIn("91000021"); // a new user: no credit
        ActivityController<StickerMarketActivity> market = openPackage("Paid", "Weather");
        tap(findText(market.get().getWindow().getDecorView(), market.get().getString(R.string.sticker_buy_title_only_balance)));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(market.get().getString(R.string.ok).toUpperCase(), confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        String tooLittle = market.get().getString(R.string.not_enought_credit_for_buy_sticker);
        assertTrue("no answer shown", waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tooLittle) != null));
        assertTrue(ZangiHTTPServices.getInstance().getPurchasedStickersList(false).getBody().isEmpty());
        market.pause().stop().destroy();
    }

    /** The chat's sticker panel: its smile button, then the bottom bar's sticker icon (both drawn by their views). */
    private static StickerView openStickerPanel(ConversationView chat) throws Exception {
        BottomSheet sheet = chat.getBottomSheet();
        java.lang.reflect.Field smile = BottomSheet.class.getDeclaredField("smileButton");
        smile.setAccessible(true);
        ChatAttachJobsTest.touch(sheet, ((SmileButton) smile.get(sheet)).getFrame());
        BottomBar bar = sheet.getChatSmilesView().getBottomBar();
        java.lang.reflect.Field icon = BottomBar.class.getDeclaredField("stickerDrawableFrame");
        icon.setAccessible(true);
        ChatAttachJobsTest.touch(bar, (Rect) icon.get(bar));
        return find(sheet.getChatSmilesView(), StickerView.class);
    }

    /** The panel's tab that shows the picture (with its word) drawn from res, once it shows whole in the strip. */
    private static View tab(StickerView panel, int res) {
        ViewGroup tabs = (ViewGroup) find(panel, SmilesTabHostStrip.class).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            Drawable picture = ((ImageView) tab).getDrawable();
            if (picture == null || shadowOf(picture).getCreatedFromResId() != res) continue;
            Rect shown = new Rect();
            assertTrue("tab not shown whole", tab.getGlobalVisibleRect(shown) && shown.width() == tab.getWidth() && shown.height() == tab.getHeight());
            return tab;
        }
        throw new AssertionError("no such tab");
    }

    /** The panel's page position of the package with this id, or -1. */
    private static int pageOf(StickerView panel, int id) {
        List<ISmileItem> items = panel.getViewPagerAdapter().getItems();
        for (int i = 0; i < items.size(); i++) {
            SmileItem item = (SmileItem) items.get(i);
            if (item.getSmileType() == SmileType.BUCKET && item.getBucket().getKey() == id) return i;
        }
        return -1;
    }

    @Test
    public void stickerOfADownloadedPackageIsSentFromTheChatPanel() throws Exception {
        signIn("91000022");
        download("Featured", "Smiles");
        ConversationView chat = ConversationJobsTest.open(PEER);
        StickerView panel = openStickerPanel(chat);
        assertTrue("package tab not shown", waitFor(() -> pageOf(panel, 2001) >= 0));

        // the Smiles tab shows its page: the package's 8 stickers
        ViewGroup tabs = (ViewGroup) find(panel, SmilesTabHostStrip.class).getChildAt(0);
        View smiles = tabs.getChildAt(pageOf(panel, 2001) + StickerView.Companion.getDeltaWhenStickerMarketEnabled()); // after the market tab
        tap(smiles);
        assertTrue("tab not highlighted", smiles.isSelected());
        StickerViewPagerItem page = (StickerViewPagerItem) find(panel, ViewPager.class).findViewWithTag("BUCKET" + pageOf(panel, 2001));
        ListView grid = find(page, ListView.class);
        assertTrue("no stickers shown", waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0));
        firstStickerIsSentToThePeer(grid);
    }

    @Test
    public void inLandscapeAStickerOfAPackageWithAnOddNumberOfRowsIsSentFromTheChatPanel() throws Exception {
        signIn("91000025");
        download("Featured", "Smiles");
        ConversationView chat = ConversationJobsTest.open(PEER);
        // the device turns to landscape; the panel's rows (StickersAdapter) follow the display's rotation
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(ConversationJobsTest.home.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        StickerView panel = openStickerPanel(chat);
        assertTrue("package tab not shown", waitFor(() -> pageOf(panel, 2001) >= 0));

        ViewGroup tabs = (ViewGroup) find(panel, SmilesTabHostStrip.class).getChildAt(0);
        tap(tabs.getChildAt(pageOf(panel, 2001) + StickerView.Companion.getDeltaWhenStickerMarketEnabled()));
        StickerViewPagerItem page = (StickerViewPagerItem) find(panel, ViewPager.class).findViewWithTag("BUCKET" + pageOf(panel, 2001));
        ListView grid = find(page, ListView.class);
        assertTrue("no stickers shown", waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0));
        // Smiles' 8 stickers fill one box: one row, which in landscape stands alone
        assertEquals(1, grid.getAdapter().getCount() % 2);
        firstStickerIsSentToThePeer(grid);
    }

    /** A tap on the page's first sticker sends Smiles' first sticker, which reaches PEER. */
    private static void firstStickerIsSentToThePeer(ListView grid) throws Exception {
        ImageView first = find(grid.getChildAt(0), ImageView.class);
        assertTrue(first.getDrawable() != null);
        tap(first);
        assertTrue("not sent", waitFor(() -> ConversationJobsTest.lastMessage(PEER) != null
                && ConversationJobsTest.lastMessage(PEER).getMessageType() == MessageType.sticker));
        ZangiMessage sent = ConversationJobsTest.lastMessage(PEER);
        assertEquals("2001_1", sent.getMsgInfo());
        backend.Backend b = AppStart.backend();
        assertTrue("not at the peer", waitFor(() -> ChatAttachJobsTest.peerGot(b, sent.getMsgId()) != null));
    }

    @Test
    public void settingsNameTheDownloadedPackagesAndHideOne() throws Exception {
        signIn("91000023");
        download("Featured", "Smiles");
        download("Free", "Animals");
        // the chat's sticker panel shows both; its settings tab (StickerView.openActivitis) opens the sticker settings
        StickerView panel = openStickerPanel(ConversationJobsTest.open(PEER));
        assertTrue("package tabs not shown", waitFor(() -> pageOf(panel, 2001) >= 0 && pageOf(panel, 2002) >= 0));
        AppStart.screenshot(ConversationJobsTest.home.get(), "sticker-panel-tabs");
        tap(tab(panel, R.drawable.ic_stickerpanel_settings));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DragNDropListActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<DragNDropListActivity> settings = Robolectric.buildActivity(DragNDropListActivity.class, next).setup();
        View screen = settings.get().getWindow().getDecorView();
        assertTrue("packages not listed", waitFor(() -> findText(screen, "Smiles") != null && findText(screen, "Animals") != null));
        assertNull(findText(screen, settings.get().getString(R.string.default_title)));

        View row = findText(screen, "Animals");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        tap(row.findViewById(R.id.delete_button));
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = choices.getListView();
        assertEquals(settings.get().getString(R.string.hide_title), options.getAdapter().getItem(0).toString());
        assertEquals(settings.get().getString(R.string.delete), options.getAdapter().getItem(1).toString());
        options.performItemClick(options.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // once the screen has read what was bought (nothing), the list ends with "Restore purchases": a tap on it reaches its
        // handler, which turns the row off while it restores
        java.lang.reflect.Field bought = DragNDropListActivity.class.getDeclaredField("notYetDownloadedBucketList");
        bought.setAccessible(true);
        assertTrue("purchases not read", waitFor(() -> {
            try {
                return bought.get(settings.get()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        ListView list = settings.get().findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        View restore = findText(list, settings.get().getString(R.string.restore_purchases));
        ChatMediaJobsTest.fingerTap(screen, restore);
        assertFalse("restore not handled", ((View) restore.getParent()).isEnabled());
        settings.pause().stop().destroy();

        // back in the chat, its sticker panel shows a tab for Smiles and none for Animals
        assertTrue("hidden package's tab shown", waitFor(() -> pageOf(panel, 2002) == -1));
        assertTrue("package tab not shown", pageOf(panel, 2001) >= 0);
    }
}
