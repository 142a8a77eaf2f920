/*
 * Robolectric tests that start the app through the AppStart helper and check the first screen a
 * person gets. AppStart.launch returns the activity shown. With no sign-in recorded, that is
 * RegistrationActivity, whose country row leads to a country list with flags. After
 * AppStart.signIn it is HomeActivity, holding the four tab fragments. NAME_ASCENDING runs
 * "newUser…" before "signedIn…", so the registration test runs before either test records a
 * sign-in.
 */
package com.zalrebex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.shadows.ShadowLooper;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.phone.CallsJobsTest;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.recent.ScreenTabRecent;
import com.zalrebex.project.screens.register.RegistrationActivity;
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.project.screens.sms.ScreenTabSMS;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app as a person opens it (AppStart): first as a new user, then signed in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {

    /**
     * JUnit runs this after every test, including a failed one, so the next test's launch starts
     * from closed screens.
     */
    @After
    public void closeScreens() {
        AppStart.close();
    }

    @Test
    public void newUserSeesRegistrationWithCountryAndNumberFields() throws Exception {
        // No sign-in is recorded before this call, so the app is expected to route to
        // registration.
        Activity shown = AppStart.launch();

        assertEquals(RegistrationActivity.class, shown.getClass());
        // Each of the three fields must exist, be shown and have a laid-out size above zero, so a
        // field that is hidden or has zero width or height fails the test.
        for (int id : new int[] {R.id.country_name, R.id.country_code, R.id.user_id}) {
            View field = shown.findViewById(id);
            assertNotNull(field);
            assertTrue(field.isShown());
            assertTrue(field.getWidth() > 0 && field.getHeight() > 0);
        }
        // The expected entry is the hint string wrapped in square brackets, as AppStart.texts
        // lists it from the decor view's tree.
        assertTrue(AppStart.texts(shown.getWindow().getDecorView(), new ArrayList<>())
                .contains("[" + shown.getString(R.string.enter_phone_number) + "]"));

        // the country row opens the list of countries, each with its flag (assets/flags/<code>.png)
        shown.findViewById(R.id.country_name).performClick();
        // Robolectric records the click's startActivityForResult without starting anything, so the
        // test takes that intent from the shadow and starts the country list itself.
        Activity countries = AppStart.start(org.robolectric.Shadows.shadowOf(shown).getNextStartedActivityForResult().intent);
        // A one-slot array lets the lambda keep the found view, because a lambda may only capture
        // effectively final locals.
        android.widget.ImageView[] flag = new android.widget.ImageView[1];
        assertTrue("a flag shows", CallsJobsTest.waitFor(() -> (flag[0] = countries.findViewById(R.id.flag_image_view)) != null
                && flag[0].isShown() && flag[0].getWidth() > 0 // the flag, wider than high, in place of the square placeholder
                && flag[0].getDrawable().getIntrinsicWidth() > flag[0].getDrawable().getIntrinsicHeight()));
        // The first screenshot catches the flags as they begin to fade in.
        AppStart.screenshot(countries, "countries"); // the flags fade in from the first drawing on
        // Running one second of main-looper time lets the fade finish, so the second screenshot
        // shows the flags fully drawn.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AppStart.screenshot(countries, "countries");
    }

    @Test
    public void signedInUserLandsOnHomeWithItsFourTabs() throws Exception {
        // Records a signed-in user with country code "1", so the next launch goes to home instead
        // of registration.
        AppStart.signIn("1", "2025550123");

        Activity shown = AppStart.launch();

        assertEquals(HomeActivity.class, shown.getClass());
        AppStart.screenshot(shown, "home");
        List<Class<?>> tabs = new ArrayList<>();
        // Collects the class of every fragment the activity holds, so the message for a missing
        // tab can print the whole list.
        for (Fragment f : ((FragmentActivity) shown).getSupportFragmentManager().getFragments()) {
            tabs.add(f.getClass());
        }
        for (Class<?> tab : new Class<?>[] {ScreenTabSMS.class, ScreenTabRecent.class, ScreenTabContacts.class, ScreenTabMore.class}) {
            assertTrue(tab.getSimpleName() + " in " + tabs, tabs.contains(tab));
        }

        // the contacts tab without access to the phone's contacts: why, and the settings button
        ((ViewPager) shown.findViewById(R.id.pager)).setCurrentItem(2);
        // Runs the main-thread tasks left by the page switch, so the contacts tab has drawn before
        // the screenshot and the text check.
        ShadowLooper.idleMainLooper();
        AppStart.screenshot(shown, "contacts-tab-no-permission");
        AppStart.assertShows(shown.getWindow().getDecorView(), shown.getString(R.string.permission_contacts_message),
                shown.getString(R.string.permission_settings_button));
    }
}
