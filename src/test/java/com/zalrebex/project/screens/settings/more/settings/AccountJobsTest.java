/*
 * Robolectric tests drive account jobs the way a person would. Each test signs in, opens a screen
 * inside BaseFragmentActivity, taps rows found by their shown label and answers dialogs. It then
 * checks the result both in the app and through the HTTP services at the backend. Each public
 * static helper here idles the main looper after its action, so queued work has run before the
 * caller looks at views; ProfilePhotoJobsTest imports open and findText. awaitMainActivity and the
 * password polling loop put a time limit on waits for work that ends later.
 */
package com.zalrebex.project.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.zalrebex.project.MainActivity;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.SignInResponse;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.register.RegistrationActivity;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Change the password, sign out and delete the account, from the rows of the More tab's account screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Opens a screen the way ScreenService.showFragment does. */
    public static ActivityController<BaseFragmentActivity> open(Class<?> screen) {
        // The fragment class travels as a Serializable extra, and setup() takes the activity
        // through create, start and resume. Idling afterwards lets the fragment's posted work
        // finish before the caller reads its views.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class);
        intent.putExtra(BaseFragmentActivity.FRAGMENT_NAME, screen);
        ActivityController<BaseFragmentActivity> c = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Waits (bounded) until the app starts MainActivity; returns its intent or null. */
    static Intent awaitMainActivity() throws Exception {
        // Polls for up to 20 seconds of real time, idling the main looper on each pass so posted
        // work can start the activity.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns. Activities other than
            // MainActivity started in the meantime are consumed and skipped, so a later caller
            // will not see them.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return next;
            }
            // Sleeps only when nothing was started, so several queued intents are drained without
            // delay.
            if (next == null) {
                Thread.sleep(20);
            }
        }
        // Null means the 20 s deadline passed; callers assert on it.
        return null;
    }

    /**
     * Searches depth first, in child order, and returns the first TextView whose whole text equals
     * text; a partial match does not count, and null comes back when nothing matches. Hidden or
     * zero-size views are found too, so callers check isShown and size themselves.
     */
    public static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the row that a person sees labelled so (exactly: its text, or an icon's description). The label must be
     * shown with a size above zero; of several, the one drawn on top (the last) is taken. The tap lands on the
     * clickable row that holds the label, or on the list that holds its row.
     */
    public static void tapRow(View root, String label) {
        ArrayList<View> labelled = new ArrayList<>();
        // findViewsWithText matches any part of the text, ignoring case, so the loop below narrows
        // the hits to exact matches of the text or the content description.
        root.findViewsWithText(labelled, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View seen = null;
        for (View v : labelled) {
            // Read as (a TextView with exactly this text) or (a content description equal to the
            // label).
            boolean exact = v instanceof TextView && label.contentEquals(((TextView) v).getText()) || label.equals(String.valueOf(v.getContentDescription()));
            // Later hits overwrite earlier ones, so among the visible exact matches the last one
            // in traversal order wins.
            if (exact && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0) seen = v;
        }
        assertTrue("no row labelled " + label + " shown", seen != null);
        View row = seen;
        while (!row.isClickable() && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        // List rows go through performItemClick with their adapter position and id, because an
        // AdapterView's item listener is fired by the list, not by the row's own performClick.
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int at = list.getPositionForView(row);
            list.performItemClick(row, at, list.getItemIdAtPosition(at));
        } else {
            row.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Home's More tab as a person opens it, by its tab (the fourth; an icon without a label); answers the tab's view. */
    public static View moreTab(Activity home) {
        // Index 3 is the fourth tab. Its view must be laid out with a size, as a person could not
        // tap a zero-size tab.
        View tab = ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).view;
        assertTrue(tab.getWidth() > 0 && tab.getHeight() > 0);
        tab.performClick();
        ShadowLooper.idleMainLooper();
        // Answers the view of the first ScreenTabMore among the attached fragments after the
        // switch, or null if the tab added none.
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabMore) return f.getView();
        }
        return null;
    }

    /** Taps the More tab's row labelled so, scrolling its list down to the row as a person does. */
    public static void tapMoreRow(View more, String label) {
        // A RecyclerView binds rows only near what is on screen. The loop therefore scrolls to
        // each position in turn and searches again, stopping when the label appears or the adapter
        // runs out.
        RecyclerView rows = GroupChatJobsTest.find(more, RecyclerView.class);
        View row = null;
        for (int i = 0; row == null && i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            row = GroupChatJobsTest.findText(rows, label);
        }
        // row is still null when every position was tried without a match; the check then fails
        // with the label in its message.
        assertTrue("no row labelled " + label + " shown", row != null && row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        while (!row.isClickable()) row = (View) row.getParent();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // rows ignore taps within a second of the last
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signOutKeepingHistoryClearsTheUserAndRestartsTheApp() throws Exception {
        // Signs in with country code 1 and a national number. The stored last identity checked
        // below is the two joined, 1 + 2025550141 = 12025550141.
        AppStart.signIn("1", "2025550141");
        ActivityController<BaseFragmentActivity> screen = open(ScreenMyAccount.class);

        // Sign out opens a dialog, taken as the latest one, whose Keep history choice is tapped
        // next.
        tapRow(screen.get().getWindow().getDecorView(), screen.get().getString(R.string.sign_out));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // tapRow compares labels exactly, so the upper-cased string is what must match the
        // dialog's shown text.
        tapRow(dialog.getWindow().getDecorView(), screen.get().getString(R.string.keep_history).toUpperCase());

        Intent restart = awaitMainActivity();
        // FLAG_ACTIVITY_CLEAR_TASK on the restart intent means the old task is cleared rather than
        // kept under the new MainActivity.
        assertTrue(restart != null && (restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // An empty id, with the empty default, shows that no user is registered any more, while
        // the last identity username is still kept.
        assertEquals("", ZangiEngineUtils.getCurrentRegisteredUserId(""));
        assertEquals("12025550141", ZangiEngine.getInstance().getConfigurationService()
                .getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
    }

    @Test
    public void deleteAccountRemovesItAtTheBackendOnlyAfterConfirming() throws Exception {
        AppStart.signIn("1", "2025550142");
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        ActivityController<BaseFragmentActivity> screen = open(PrivacySettingsFragment.class);

        String row = screen.get().getString(R.string.delete_account);
        // cancel first: nothing is deleted
        tapRow(screen.get().getWindow().getDecorView(), row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling after the cancel lets any work posted by the dialog run before the backend is
        // asked, so a delete made despite the cancel would show up here.
        ShadowLooper.idleMainLooper();
        // checkNumber asks the backend for the number's state; REGISTERED means the account still
        // exists.
        assertEquals("REGISTERED", http.checkNumber("2025550142", "1", false).getBody());

        tapRow(screen.get().getWindow().getDecorView(), row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming restarts the app, and only after that restart is the backend asked; NONE
        // means it no longer knows the number.
        assertTrue(awaitMainActivity() != null);
        assertEquals("NONE", http.checkNumber("2025550142", "1", false).getBody());
        assertEquals("", ZangiEngineUtils.getCurrentRegisteredUserId(""));
    }

    /**
     * Asks the backend to sign in with this password, using fixed device details. It is true only
     * for a non-null OK result, so it tells whether the backend now holds that password.
     */
    private static boolean passwordWorks(String number, String password) {
        ServiceResult<SignInResponse> r = ZangiHTTPServices.getInstance().signInByPassword(number, password, "test-device",
                "Robolectric", "35", "1.0", "1.0", "en", "android", "", false);
        return r != null && r.isOk();
    }

    @Test
    public void changePasswordFromMyAccountSetsItAtTheBackendWhenBothFieldsMatch() throws Exception {
        AppStart.signIn("1", "2025550143");
        ActivityController<BaseFragmentActivity> account = open(ScreenMyAccount.class);
        tapRow(account.get().getWindow().getDecorView(), account.get().getString(R.string.my_account_set_password_title));
        // The set-password row starts RegistrationActivity. Robolectric only records that intent,
        // so the test builds the activity from it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        // the two fields differ: nothing is set
        ((TextView) screen.findViewById(R.id.password_edit_text)).setText("newpass1");
        ((TextView) screen.findViewById(R.id.password_confirm_edit_text)).setText("newpass2");
        screen.findViewById(R.id.continue_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Checked after one idle: had the screen sent the password despite the mismatch, signing
        // in with newpass1 would succeed here.
        assertTrue(!passwordWorks("12025550143", "newpass1"));

        ((TextView) screen.findViewById(R.id.password_confirm_edit_text)).setText("newpass1");
        screen.findViewById(R.id.continue_btn).performClick();
        // Polls every 50 ms, idling on each pass, until the backend accepts newpass1; the
        // assertion inside fails once the 20 s deadline passes.
        for (long end = System.currentTimeMillis() + 20_000; !passwordWorks("12025550143", "newpass1"); Thread.sleep(50)) {
            assertTrue("password not set in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
