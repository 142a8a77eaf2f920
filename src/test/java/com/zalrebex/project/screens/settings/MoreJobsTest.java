package com.zalrebex.project.screens.settings;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.appcompat.widget.Toolbar;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.settings.more.settings.ServicesFragment;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.utils.ConversationBackgroundImageView;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.BuyCreditActivity;
import com.zalrebex.project.screens.settings.more.settings.AccountJobsTest;
import com.zalrebex.project.MainActivity;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.groupcall.GroupMembersPickerJobsTest;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Chat background, appearance, call rates, balance transfer, joining a network or service by link, and moving chats to another phone, from where a person starts them: the More tab, the credit screen, a link. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    private static int users;

    /** The backend is up before the app first starts, as on a phone: the app keeps the addresses it reads then. */
    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    @After
    public void close() {
        AppStart.close();
        if (ConversationJobsTest.home != null) new ConversationJobsTest().signOut();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ZangiEngine.getInstance().getConfigurationService().putBoolean("SYSTEM_COLOR_ENABLE", true, true);
    }

    /** A new user signed in as the PIN screen does, then the app opened from its launcher: Home. */
    static Activity signedInHome() throws Exception {
        AppStart.signIn("1", "20255502" + (10 + users++)); // the backend gives a number 10 PINs a day
        return AppStart.launch();
    }

    /** Opens Home's More tab and taps the row that shows the label; answers the screen it starts. */
    public static Activity moreRow(Activity home, int label) throws Exception {
        AccountJobsTest.tapMoreRow(AccountJobsTest.moreTab(home), home.getString(label));
        return AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static int background(Activity screen) {
        return ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void darkTurnsTheScreenDark() throws Exception {
        Activity appearance = moreRow(signedInHome(), R.string.appearance);
        String dark = appearance.getString(R.string.dark_mode);
        GroupChatJobsTest.tap(appearance.getWindow().getDecorView(), dark);

        // the screen opens again in the mode picked
        Activity again = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppStart.screenshot(again, "dark");
        assertEquals(0xFF121212, background(again));
        assertEquals(0xFFEEEEEE, ((TextView) GroupChatJobsTest.findText(again.getWindow().getDecorView(), dark)).getCurrentTextColor());
    }
    @Test
    public void systemTurningDarkKeepsTheAppRunning() throws Exception {
        Activity home = signedInHome();
        ShadowProcess.clearKilledProcesses();
        int dpi = home.getResources().getConfiguration().densityDpi;

        // the system switches to night mode, the density as it was, and tells the app
        RuntimeEnvironment.setQualifiers("+night");
        Configuration night = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(dpi, night.densityDpi);
        RuntimeEnvironment.getApplication().onConfigurationChanged(night);
        ShadowLooper.idleMainLooper();

        assertFalse("the app killed itself", ShadowProcess.wasKilled(Process.myPid()));
        assertFalse("Home closed", home.isFinishing());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode()); // it follows the system
    }

    @Test
    public void confirmedTransferMovesTheCreditToTheContact() throws Exception {
        GroupMembersPickerJobsTest.homeWithPhoneBook(ConversationJobsTest.PEER, "Petra");
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        assertTrue(http.enterPromoCode("CARD-2", false).isOk()); // the person topped up with a card
        double before = http.getBalance(false).getBody().getBalance();

        Activity credit = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), BuyCreditActivity.class));
        assertTrue(waitFor(() -> ((TextView) credit.findViewById(R.id.balance)).getText().length() > 0));
        AccountJobsTest.tapRow(credit.getWindow().getDecorView(), credit.getString(R.string.balance_tranfer_fragment_title));
        Activity amount = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(waitFor(() -> amount.findViewById(R.id.balance_loader).getVisibility() == View.GONE)); // the balance has come
        ((EditText) amount.findViewById(R.id.amount_count_edit_text)).setText("1.5");
        assertTrue("registered", waitFor(() -> BaseScreen.getSignalingService().isRegistered())); // Next asks for it
        ((Toolbar) amount.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.next_button, 0);

        Activity contacts = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        RecyclerView list = contacts.findViewById(R.id.forward_list);
        assertTrue(waitFor(() -> GroupChatJobsTest.findText(list, "Petra") != null));
        AppStart.screenshot(contacts, "transfer-contacts");
        GroupMembersPickerJobsTest.row(list, "Petra").performClick();
        ShadowLooper.idleMainLooper();
        Toolbar bar = contacts.findViewById(R.id.toolbar);
        assertTrue(waitFor(() -> bar.getMenu().findItem(R.id.confirm_item) != null));
        AppStart.screenshot(contacts, "transfer-confirm");
        bar.getMenu().performIdentifierAction(R.id.confirm_item, 0);

        assertTrue("the transfer screen stays", waitFor(contacts::isFinishing)); // done, it hands on to the chat with the contact
        assertEquals(before - 1.5, http.getBalance(false).getBody().getBalance(), 1e-9);
    }

    @Test
    public void nextWithNoAmountAsksForOne() throws Exception {
        GroupMembersPickerJobsTest.homeWithPhoneBook();
        assertTrue(ZangiHTTPServices.getInstance().enterPromoCode("CARD-5", false).isOk()); // the person topped up with a card
        Activity credit = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), BuyCreditActivity.class));
        assertTrue(waitFor(() -> ((TextView) credit.findViewById(R.id.balance)).getText().length() > 0));
        assertTrue("registered", waitFor(() -> BaseScreen.getSignalingService().isRegistered())); // the row and Next ask for it
        AccountJobsTest.tapRow(credit.getWindow().getDecorView(), credit.getString(R.string.balance_tranfer_fragment_title));
        Activity amount = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(waitFor(() -> amount.findViewById(R.id.balance_loader).getVisibility() == View.GONE)); // the balance has come

        // Next before any amount is typed: asked for one, the screen stays
        ((Toolbar) amount.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.next_button, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(amount.getString(R.string.no_transfer_count),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text)).getText().toString());
        assertFalse(amount.isFinishing());
    }

    /** Opens the link as a person's tap on it does: the launcher with the link, and the screens it hands on to. */
    private static Activity openLink(String link) throws Exception {
        return AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static AlertDialog shownAlert() throws Exception {
        assertTrue("no alert", waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void serviceByLinkIsJoinedAndListed() throws Exception {
        signedInHome();
        Activity services = openLink("zangi://resolve?services=SRV-NEWS");
        assertTrue(services.getString(R.string.confirm), shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue("not listed", waitFor(() -> GroupChatJobsTest.findText(services.getWindow().getDecorView(), "Daily News") != null));
        AppStart.screenshot(services, "services");

        // the services screen opened again lists it too
        Activity again = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.FRAGMENT_NAME, ServicesFragment.class));
        assertTrue("not listed again", waitFor(() -> GroupChatJobsTest.findText(again.getWindow().getDecorView(), "Daily News") != null));
    }

    @Test
    public void linkToAServiceThatDoesNotExistShowsTheJoinError() throws Exception {
        signedInHome();
        Activity services = openLink("zangi://resolve?services=SRV-NONE");
        assertNotNull(GroupChatJobsTest.findText(shownAlert().getWindow().getDecorView(), services.getString(R.string.join_error_dialog_title)));
    }

    @Test
    public void networkByLinkIsJoined() throws Exception {
        signedInHome();
        Activity network = openLink("zangi://resolve?networks=NET-ALPHA");
        assertTrue(shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppStart.screenshot(network, "network");
        assertTrue("not joined", waitFor(() -> GroupChatJobsTest.findText(network.getWindow().getDecorView(), "Alpha Team") != null));
    }

    /** a001's colour in the backend's backgrounds.csv */
    private static final int A001 = 0x90CAF9;

    /** The colour a person sees in the middle of the view. */
    public static int centre(View view) {
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /** Whether the colour is rgb, give or take what JPEG's compression changes. */
    public static boolean near(int pixel, int rgb) {
        return Math.abs(Color.red(pixel) - Color.red(rgb)) < 6 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 6
                && Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 6;
    }

    @Test
    public void pickedBackgroundShowsBehindAChat() throws Exception {
        Activity home = signedInHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric's native graphics set up their JNI constants at the first decode, racily: the screen decodes its
        // tiles on several threads at once, so one is decoded here first
        File warm = File.createTempFile("tile", ".png");
        try (FileOutputStream out = new FileOutputStream(warm)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(BitmapFactory.decodeFile(warm.getPath()));
        Activity chats = moreRow(home, R.string.chat_settings);
        AccountJobsTest.tapRow(chats.getWindow().getDecorView(), chats.getString(R.string.chat_bg));
        Activity choose = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        RecyclerView grid = choose.findViewById(R.id.chooseBgGridView);
        assertTrue("backgrounds not offered", waitFor(() -> grid.getAdapter().getItemCount() == 4));
        int[] offered = {A001, 0xA5D6A7, 0xFFCC80, 0xE0E0E0}; // backgrounds.csv, in the grid's order of names
        for (int at = 0; at < offered.length; at++) {
            int tile = at;
            assertTrue(waitFor(() -> grid.getLayoutManager().findViewByPosition(tile) != null));
            View image = grid.getLayoutManager().findViewByPosition(tile).findViewById(R.id.item_image);
            assertTrue("tile " + tile, image.getWidth() > 0 && waitFor(() -> near(centre(image), offered[tile])));
        }
        AppStart.screenshot(choose, "backgrounds");
        grid.getLayoutManager().findViewByPosition(0).performClick(); // a001
        assertEquals("a001.jpg", ZangiEngine.getInstance().getStorageService().getStringSetting("DEFAULT_BACKGROUND_PATH", ""));

        // the choice is loaded on the app's executor; back on Home, a chat opens
        assertTrue(waitFor(() -> "a001.jpg".equals(ConversationManager.INSTANCE.getDefaultBackgroundPath())));
        ConversationManager.INSTANCE.openConversationWithJid(ConversationJobsTest.PEER, null, (FragmentActivity) home, false, null, null, null, false);
        ShadowLooper.idleMainLooper();
        View background = GroupChatJobsTest.find(home.getWindow().getDecorView(), ConversationBackgroundImageView.class);
        AppStart.screenshot(home, "chat-background");
        assertTrue(Integer.toHexString(centre(background)), near(centre(background), A001));
    }
}
