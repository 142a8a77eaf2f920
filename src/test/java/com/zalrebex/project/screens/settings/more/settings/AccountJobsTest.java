package com.zalrebex.project.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 5 (change the password), 7 (sign out) and 8 (delete the account), from the More tab's account screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Opens a screen the way ScreenService.showFragment does. */
    public static ActivityController<BaseFragmentActivity> open(Class<?> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class);
        intent.putExtra(BaseFragmentActivity.FRAGMENT_NAME, screen);
        ActivityController<BaseFragmentActivity> c = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Waits (bounded) until the app starts MainActivity; returns its intent or null. */
    static Intent awaitMainActivity() throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return next;
            }
            if (next == null) {
                Thread.sleep(20);
            }
        }
        return null;
    }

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

    @Test
    public void signOutKeepingHistoryClearsTheUserAndRestartsTheApp() throws Exception {
        AppStart.signIn("1", "2025550141");
        ActivityController<BaseFragmentActivity> screen = open(ScreenMyAccount.class);

        screen.get().findViewById(R.id.sign_out_btn).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String keep = screen.get().getString(R.string.keep_history).toUpperCase();
        findText(dialog.getWindow().getDecorView(), keep).performClick();

        Intent restart = awaitMainActivity();
        assertTrue(restart != null && (restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", ZangiEngineUtils.getCurrentRegisteredUserId(""));
        assertEquals("12025550141", ZangiEngine.getInstance().getConfigurationService()
                .getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
    }

    @Test
    public void deleteAccountRemovesItAtTheBackendOnlyAfterConfirming() throws Exception {
        AppStart.signIn("1", "2025550142");
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        ActivityController<BaseFragmentActivity> screen = open(PrivacySettingsFragment.class);

        // cancel first: nothing is deleted
        screen.get().findViewById(R.id.delete_account_list).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("REGISTERED", http.checkNumber("2025550142", "1", false).getBody());

        screen.get().findViewById(R.id.delete_account_list).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(awaitMainActivity() != null);
        assertEquals("NONE", http.checkNumber("2025550142", "1", false).getBody());
        assertEquals("", ZangiEngineUtils.getCurrentRegisteredUserId(""));
    }

    private static boolean passwordWorks(String number, String password) {
        ServiceResult<SignInResponse> r = ZangiHTTPServices.getInstance().signInByPassword(number, password, "test-device",
                "Robolectric", "35", "1.0", "1.0", "en", "android", "", false);
        return r != null && r.isOk();
    }

    @Test
    public void changePasswordFromMyAccountSetsItAtTheBackendWhenBothFieldsMatch() throws Exception {
        AppStart.signIn("1", "2025550143");
        ActivityController<BaseFragmentActivity> account = open(ScreenMyAccount.class);
        account.get().findViewById(R.id.pass_code_container).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        // the two fields differ: nothing is set
        ((TextView) screen.findViewById(R.id.password_edit_text)).setText("newpass1");
        ((TextView) screen.findViewById(R.id.password_confirm_edit_text)).setText("newpass2");
        screen.findViewById(R.id.continue_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!passwordWorks("12025550143", "newpass1"));

        ((TextView) screen.findViewById(R.id.password_confirm_edit_text)).setText("newpass1");
        screen.findViewById(R.id.continue_btn).performClick();
        for (long end = System.currentTimeMillis() + 20_000; !passwordWorks("12025550143", "newpass1"); Thread.sleep(50)) {
            assertTrue("password not set in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
