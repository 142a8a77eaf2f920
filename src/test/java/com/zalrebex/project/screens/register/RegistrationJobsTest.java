package com.zalrebex.project.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.SignInResponse;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.screens.ui.EnterUserIdUI;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 and 4: enter the number of an account with a password, then log in with it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("not done in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    static Dialog newDialogAfter(Dialog old) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != old
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void existingAccountLogsInWithItsPasswordAfterAWrongOne() throws Exception {
        // an account that has a password (registered by PIN, password set), then the app signed out
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        AppStart.backend();
        assertTrue(http.verifyNumberNewSMS("2025550161", "1", "en", "US", false).isOk());
        ServiceResult<SignInResponse> signIn = http.requestSignIn("12025550161", AppStart.backend().lastPin("12025550161"),
                "test-device", "Robolectric", "35", "1.0", "1.0", "en", "android", "", "1", "US", false);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signIn.getBody().getAccessToken());
        assertTrue(http.setPassword("secret1").isOk());
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");

        // the registration screen as MainActivity opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class);
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.ENTER_USER_ID);
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.country_code)).setText("1");
        ((EditText) screen.findViewById(R.id.user_id)).setText("2025550161");
        EnterUserIdUI ui = (EnterUserIdUI) screen.getSupportFragmentManager()
                .findFragmentByTag(RegistrationActivity.StackEnum.ENTER_USER_ID.name()).getView();
        ui.getFloatingActionButton().performClick();

        // the number is confirmed, then the password screen opens
        Dialog confirm = newDialogAfter(null);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("wrong12");
        screen.findViewById(R.id.continue_btn).performClick();
        Dialog refused = newDialogAfter(confirm);
        assertEquals("", ZangiEngineUtils.getCurrentRegisteredUserId(""));
        ((AlertDialog) refused).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "try again"

        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("secret1");
        screen.findViewById(R.id.continue_btn).performClick();
        await(() -> "12025550161".equals(ZangiEngineUtils.getCurrentRegisteredUserId("")));
        assertTrue(ZangiEngine.getInstance().getConfigurationService()
                .getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "").length() > 0);
    }
}
