/*
 * Drives RegistrationActivity under Robolectric through the number, password, PIN, permission and
 * profile steps against the backend from AppStart.backend(). await, newDialogAfter,
 * openRegistration and continueOn are package-visible, and EnterPinJobsTest uses the first three.
 * signInByPin skips the UI: it calls the HTTP service directly and stores the returned access
 * token in the configuration entry that later steps and assertions read. Clearing or replacing
 * that entry is how the tests sign the app out or make its session stale. Each test builds its own
 * activity and uses its own number, because the backend keeps account state between requests.
 */
package com.zalrebex.project.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.SignInResponse;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.screens.ui.EnterUserIdUI;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Enter the number of an account with a password, then log in with it; permissions and profile after sign-up. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    /**
     * Polls for up to 20 seconds, idling the main looper on each round and sleeping 20 ms between
     * rounds. The condition is checked first, so it returns at once without idling if already
     * true. On timeout it fails with "not done in time".
     */
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("not done in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns only a showing AlertDialog that is not old; pass null to accept any. Passing the
     * previous dialog keeps one that is still latest from being taken for the next one.
     */
    static Dialog newDialogAfter(Dialog old) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != old
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void existingAccountLogsInWithItsPasswordAfterAWrongOne() throws Exception {
        // an account that has a password (registered by PIN, password set), then the app signed out
        signInByPin("2025550161");
        // setPassword needs the session signInByPin just stored, which is why it comes first.
        assertTrue(ZangiHTTPServices.getInstance().setPassword("secret1").isOk());
        // Emptying the token signs the app out while the account keeps its password.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");

        RegistrationActivity screen = openRegistration();
        // Idling lets the number step attach its fragment and views before they are looked up.
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.country_code)).setText("1");
        ((EditText) screen.findViewById(R.id.user_id)).setText("2025550161");
        EnterUserIdUI ui = (EnterUserIdUI) screen.getSupportFragmentManager()
                .findFragmentByTag(RegistrationActivity.StackEnum.ENTER_USER_ID.name()).getView();
        // The number step's continue action is its floating action button, reached through the
        // fragment's root view cast to EnterUserIdUI.
        ui.getFloatingActionButton().performClick();

        // the number is confirmed, then the password screen opens
        Dialog confirm = newDialogAfter(null);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the number leads to the password screen; idling lets it attach before its
        // field is used.
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("wrong12");
        screen.findViewById(R.id.continue_btn).performClick();
        // Passing confirm keeps the confirmation dialog, which may still be the latest one, from
        // being mistaken for the refusal.
        Dialog refused = newDialogAfter(confirm);
        // getCurrentRegisteredUserId returns its argument, "" here, when no one is registered, so
        // any value but the full number passes.
        assertNotEquals("12025550161", ZangiEngineUtils.getCurrentRegisteredUserId("")); // not signed in by it
        ((AlertDialog) refused).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "try again"

        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("secret1");
        screen.findViewById(R.id.continue_btn).performClick();
        // Signing in is asynchronous; the registered id is the country code plus number,
        // "12025550161".
        await(() -> "12025550161".equals(ZangiEngineUtils.getCurrentRegisteredUserId("")));
        assertTrue(ZangiEngine.getInstance().getConfigurationService()
                .getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "").length() > 0);
    }

    @Test
    public void gettingStartedPagesKeepTheirOwnLinkWhenTheScreenIsRecreated() throws Exception {
        // Only started here; the links themselves are not fetched.
        AppStart.backend(); // the learn-more pages are on its site, which a browser on the phone opens
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        // With an activity that takes https VIEW intents, the learn-more clicks resolve and are
        // recorded as started activities.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
                .putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.ENTER_USER_ID);
        // setup() runs create, start and resume, so the step shown from the intent is already on
        // screen.
        ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
        registration.get().show(RegistrationActivity.StackEnum.GETTING_STARTED_SCREEN);
        ShadowLooper.idleMainLooper();
        // Recreating destroys the activity and rebuilds it from saved state, so the pages below
        // are restored instances.
        registration.recreate(); // turned, or restored after the process was let go
        ShadowLooper.idleMainLooper();
        registration.get().onBackPressed(); // back from the number screen that the new start opened
        ShadowLooper.idleMainLooper();
        Set<Uri> links = new HashSet<>();
        for (Fragment page : registration.get().getSupportFragmentManager()
                .findFragmentByTag(RegistrationActivity.StackEnum.GETTING_STARTED_SCREEN.name()).getChildFragmentManager().getFragments()) {
            page.getView().findViewById(R.id.learn_more_button).performClick();
            links.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        }
        // The set drops repeats, so 6 means six pages each with a different link; two pages
        // sharing a link after recreation would lower the count.
        assertEquals(6, links.size());
        registration.pause().stop().destroy();
    }

    @Test
    public void aPasswordThatTheServerRefusesStopsTheSignUpWithItsError() throws Exception {
        // a new number signed in by its PIN, then on another phone too: this phone's session is over
        signInByPin("2025550165");
        // This first token goes stale once the second sign-in below replaces the session on the
        // server.
        String session = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        signInByPin("2025550165");
        // Putting the stale token back makes the password request fail on the server side.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", session);
        RegistrationActivity screen = passwordScreenFor("2025550165");
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("secret3");
        ((EditText) screen.findViewById(R.id.password_confirm_edit_text)).setText("secret3");
        continueOn(screen, RegistrationActivity.StackEnum.CREATE_PASSWORD_SCREEN);

        Dialog refused = newDialogAfter(null);
        // The dialog shows the server-error string, and the flow does not move on to the contacts
        // step.
        assertEquals(screen.getString(R.string.not_connected_server_error), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN.name()));
    }

    /** A US number signed in with the PIN that the backend sent it, as the PIN screen does. */
    private static void signInByPin(String number) throws Exception {
        // The backend must be running before verifyNumberNewSMS asks it to send a PIN, which
        // requestSignIn then reads back.
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        AppStart.backend();
        assertTrue(http.verifyNumberNewSMS(number, "1", "en", "US", false).isOk());
        // The full number is "1" plus the local number, e.g. "2025550164" becomes "12025550164",
        // matching the key lastPin uses.
        ServiceResult<SignInResponse> signIn = http.requestSignIn("1" + number, AppStart.backend().lastPin("1" + number),
                "test-device", "Robolectric", "35", "1.0", "1.0", "en", "android", "", "1", "US", false);
        // Storing the token as the app would after a PIN sign-in lets later steps act as this
        // account.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signIn.getBody().getAccessToken());
    }

    /** The registration screen as MainActivity opens it. */
    static RegistrationActivity openRegistration() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class);
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.ENTER_USER_ID);
        // setup() brings the activity to resumed, so the number step is showing on return.
        return Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
    }

    /** The registration screen showing the password step for a US number, as the PIN step leaves it. */
    private static RegistrationActivity passwordScreenFor(String number) {
        RegistrationActivity screen = openRegistration();
        screen.setCountryCode("1");
        screen.setCountryIso("US");
        screen.setUserNumber(number);
        screen.show(RegistrationActivity.StackEnum.CREATE_PASSWORD_SCREEN);
        // Idling commits the password fragment so its views can be found right after return.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Taps the continue button of the registration step shown under stackEnum's tag. */
    static void continueOn(RegistrationActivity screen, RegistrationActivity.StackEnum step) throws Exception {
        // The null check comes first because isResumed on a missing fragment would throw; being
        // resumed means its views are attached and clickable.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag(step.name()) != null
                && screen.getSupportFragmentManager().findFragmentByTag(step.name()).isResumed());
        // The button is looked up inside this step's view, because screen.findViewById would
        // return the first view with that id in the whole window.
        View continueBtn = screen.getSupportFragmentManager().findFragmentByTag(step.name()).getView().findViewById(R.id.continue_btn);
        continueBtn.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the system's permission prompt that the screen raised. */
    static void answerPermissionPrompt(RegistrationActivity screen, boolean grant) {
        // Reads the most recent permission request the screen made; a test with no request before
        // this call would fail here.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // Every requested permission gets the same answer, granted or denied.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting on the application too makes later permission checks see the grant, not
            // only the callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // The screen receives the result through its own callback, with the request code it asked
        // with.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void afterSignUpThePermissionScreensLeadToTheProfileWhoseNameIsSaved() throws Exception {
        // a new number signed in by its PIN, the password screen shown (as EnterPinJobsTest ends)
        signInByPin("2025550164");
        RegistrationActivity screen = passwordScreenFor("2025550164");
        AppStart.screenshot(screen, "registration-password");
        // The error text must not show before input, so the screen does not validate empty fields
        // on open.
        assertFalse("no error before anything is typed", AppStart.texts(screen.getWindow().getDecorView(), new java.util.ArrayList<>())
                .contains(screen.getString(R.string.password_not_correct)));
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("secret2");
        ((EditText) screen.findViewById(R.id.password_confirm_edit_text)).setText("secret2");
        continueOn(screen, RegistrationActivity.StackEnum.CREATE_PASSWORD_SCREEN);

        // contacts refused: the flow still goes on to the storage screen; storage granted: the profile screen
        continueOn(screen, RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN);
        // A denied contacts permission must still let the flow continue to the storage step.
        answerPermissionPrompt(screen, false);
        continueOn(screen, RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN);
        answerPermissionPrompt(screen, true);
        // The profile step appears only after the storage result is handled, so it is polled for.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN.name()) != null);
        // Idling once more lets the profile step finish layout so the sizes checked below are
        // real.
        ShadowLooper.idleMainLooper();
        AppStart.screenshot(screen, "registration-profile");
        // A height above one line height shows the field is not clipped and its hint can be read.
        for (int id : new int[] {R.id.edit_first_name, R.id.edit_last_name}) { // each field a line high at least, its hint showing
            EditText field = screen.findViewById(id);
            assertTrue(field.isShown() && field.getWidth() > 0 && field.getHeight() > field.getLineHeight());
        }
        ((EditText) screen.findViewById(R.id.edit_first_name)).setText("Gina");
        continueOn(screen, RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN);

        // Finishing the activity is the end of registration.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The name is saved to the server asynchronously, so the profile is fetched until it shows
        // "Gina".
        await(() -> "Gina".equals(ZangiHTTPServices.getInstance().getUserProfile("12025550164", false).getBody().getFirstName()));
    }
}
