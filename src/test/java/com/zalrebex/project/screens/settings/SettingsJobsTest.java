/*
 * Checks the settings, credit and rates jobs through the taps a person makes. Each test signs in a
 * fresh number and then reaches its screen in one of two ways: by tapping a More-tab row, or by
 * starting BuyCreditActivity or PremiumActivity directly. It then checks stored settings, the
 * backend's answers through ZangiHTTPServices, or the views on screen. The helpers chain:
 * signedInHome feeds tapMore, tapMore feeds moreRow, and tapAndOpen starts whatever a row tap
 * queued. Results from other threads are awaited by polling helpers that sleep and then drain the
 * main looper.
 */
package com.zalrebex.project.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.BuyCreditActivity;
import com.zalrebex.project.MainActivity;
import com.zalrebex.project.R;
import com.zalrebex.project.WebViewFragment;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.PaidAndCreditListItemView;
import com.zalrebex.project.screens.RatesFragmentActivity;
import com.zalrebex.project.core.managers.PremiumManager;
import com.zalrebex.project.core.model.sms.LiveDuration;
import com.zalrebex.project.screens.settings.more.settings.ChooseLanguageFragment;
import com.zalrebex.project.screens.settings.premium.PremiumActivity;
import com.zalrebex.project.screens.settings.premium.PremiumFragment;
import com.zalrebex.project.screens.settings.more.settings.AccountJobsTest;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Settings, credit and rates jobs (60-75), each from the row or screen a person uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Static, so the count carries across the tests of one run and each sign-in gets its own
     * number.
     */
    private static int users;
    /**
     * Set by signedInHome. profileNameEditReachesTheServer puts the same "1" passed to signIn in
     * front of it to look up the profile.
     */
    private String number;

    @After
    public void close() {
        AppStart.close();
    }

    /** Signs in as the PIN screen does (AppStartTest), then opens the app from its launcher. */
    private Activity signedInHome() throws Exception {
        // users starts at 0, so the first number is 2025550110, the next 2025550111, and so on.
        number = "20255501" + (10 + users++); // a new user each time: the backend gives a number 10 PINs a day
        AppStart.signIn("1", number);
        return AppStart.launch();
    }

    /** Taps a row of the More tab, found by its label; answers what it started. */
    private Intent tapMore(int text) throws Exception {
        Activity home = signedInHome();
        AccountJobsTest.tapMoreRow(AccountJobsTest.moreTab(home), home.getString(text));
        // Null when the tap started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a row of the More tab and opens the screen it starts. */
    private Activity moreRow(int text) throws Exception {
        Intent next = tapMore(text);
        // A null intent is passed on as null rather than started.
        return next == null ? null : AppStart.start(next);
    }

    /** The credit screen as the low-balance alert opens it, once it shows the balance. */
    private Activity creditScreen() throws Exception {
        signedInHome();
        Activity credit = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), BuyCreditActivity.class));
        // Formatting with the default locale matches the separator the screen uses. A new user has
        // 0, which is "0.00 USD" in an English locale. waitText holds until the balance is filled
        // in.
        assertEquals(String.format(Locale.getDefault(), "%.2f USD", 0.0), waitText(credit.findViewById(R.id.balance)));
        return credit;
    }

    /** Taps the screen's row labelled text. */
    private static void tap(Activity screen, int text) {
        AccountJobsTest.tapRow(screen.getWindow().getDecorView(), screen.getString(text));
    }

    private Activity tapAndOpen(Activity screen, int text) throws Exception {
        tap(screen, text);
        return AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Fragment fragment(Activity a) {
        // The first fragment in the support fragment manager, taken as the screen's content.
        return ((FragmentActivity) a).getSupportFragmentManager().getFragments().get(0);
    }

    private static String waitText(TextView view) throws Exception {
        // At most 150 rounds of 100 ms, about 15 seconds, until the text is not empty. Whatever
        // the text is then, possibly empty, is returned so the caller's assertion reports it.
        for (int i = 0; i < 150 && view.getText().length() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }

    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        // At most 50 rounds, about 5 seconds. done is called once more at the end so a change
        // after the last idle is still seen. It may run many times, so it must only read.
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return done.call();
    }

    private static boolean setting(String key) {
        // The default is true, so a key that was never stored reads as on, and a false result
        // means the tap really stored false.
        return ZangiEngine.getInstance().getStorageService().getBooleanSetting(key, true);
    }

    @Test
    public void privacyRowsTurnSeenAndTypingOff() throws Exception {
        Activity screen = moreRow(R.string.privacy_settings);
        tap(screen, R.string.privacy_show_seen);
        tap(screen, R.string.privacy_show_typing);
        // Only the seen switch is checked on screen; both settings are checked in storage.
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_box_seen)).isChecked());
        assertFalse(setting("SHOW_SEEN"));
        assertFalse(setting("SHOW_TYPING"));
    }

    @Test
    public void notificationRowTurnsMessagePreviewOff() throws Exception {
        Activity screen = moreRow(R.string.notification_settings);
        tap(screen, R.string.notification_show_preview);
        assertFalse(setting("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW"));
    }

    @Test
    public void fontSizeDialogStoresThePickedScale() throws Exception {
        Activity screen = moreRow(R.string.chat_settings);
        tap(screen, R.string.font_scale_size_alert_title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sizes = dialog.getListView();
        View third = sizes.getChildAt(2); // each row shows the same sample at its own size
        assertEquals(screen.getString(R.string.font_scale_size_item), ((TextView) third.findViewById(R.id.font_scale_tv)).getText().toString());
        assertTrue(third.isShown() && third.getWidth() > 0 && third.getHeight() > 0);
        // Position 2 is the third size, which stores a scale of 1.15.
        sizes.performItemClick(third, 2, 2);
        assertEquals(1.15f, ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 0f), 0.001f);
    }

    @Test
    public void premiumSubscribeWithoutAPurchaseStaysUnpaid() throws Exception {
        signedInHome();
        Activity premium = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class));
        premium.findViewById(R.id.tv_monthly).performClick();
        // A fixed two seconds rather than a condition, because the expected outcome is that
        // nothing changes.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(PremiumManager.INSTANCE.isPremium());
        assertTrue(fragment(premium) instanceof PremiumFragment);
    }

    @Test
    public void topUpOpensTheWebTopUpPage() throws Exception {
        Activity page = tapAndOpen(creditScreen(), R.string.by_credit_alert_title);
        assertTrue(fragment(page) instanceof WebViewFragment);
        WebView web = page.findViewById(R.id.payPalWebView);
        // The page loads in the in-app WebView, at a path under the backend's URL.
        assertEquals(AppStart.backend().url() + "/web/WEB_TOPUP", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void chatSettingsRowTogglesAutosaveToGallery() throws Exception {
        Activity screen = moreRow(R.string.chat_settings);
        boolean before = ((SwitchCompat) screen.findViewById(R.id.check_switch_save_to_gallery)).isChecked();
        tap(screen, R.string.autosave_to_gallery);
        // The default is the old state, so a key that was never written makes this fail.
        assertEquals(!before, ZangiEngine.getInstance().getConfigurationService().getBoolean("AUSTOSAVE_SETTINGS", before));
    }

    @Test
    public void faqRowOpensTheFaqPage() throws Exception {
        Intent page = tapMore(R.string.faq_title);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The FAQ leaves the app as an ACTION_VIEW intent instead of opening a screen.
        assertEquals(AppStart.backend().url() + "/web/FAQ_LINK", page.getDataString());
    }

    @Test
    public void transferWithNoCreditShowsTheNoCreditAlert() throws Exception {
        Activity credit = creditScreen();
        tap(credit, R.string.balance_tranfer_fragment_title);
        // No screen is queued; a dialog shows in its place.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void profileNameEditReachesTheServer() throws Exception {
        Activity home = signedInHome();
        AccountJobsTest.tapRow(AccountJobsTest.moreTab(home), home.getString(R.string.your_name)); // the account header
        Activity account = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tap(account, R.string.your_name); // the name edits the profile
        EditText first = account.findViewById(R.id.edit_first_name);
        assertTrue(first.isShown() && first.getWidth() > 0 && first.getHeight() > 0);
        assertEquals(account.getString(R.string.first_name), first.getHint().toString());
        first.setText("Ann");
        tap(account, R.string.done_btn);
        // Polls the backend's profile until the new first name arrives.
        assertTrue(waitFor(() -> "Ann".equals(ZangiHTTPServices.getInstance().getUserProfile("1" + number, false).getBody().getFirstName())));
    }

    @Test
    public void keepMediaForOneWeekIsStored() throws Exception {
        Activity screen = moreRow(R.string.data_storage);
        tap(screen, R.string.keep_media);
        AccountJobsTest.tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.one_week));
        // The default of 0 makes a missing key fail against the one-week value.
        assertEquals(LiveDuration.KeepMediaEnums.ONE_WEEK.value.longValue(),
                ZangiEngine.getInstance().getConfigurationService().getLong("LIVE_DURATION_SETTINGS", 0L));
    }

    @Test
    public void newUserSeesZeroBalanceOnTheCreditScreen() throws Exception {
        creditScreen();
        // The currency code is stored once the balance arrives.
        assertEquals("USD", ZangiEngine.getInstance().getStorageService().getStringSetting(Constants.CURRENCY_CODE_VALUE, ""));
    }

    @Test
    public void paidCallsAndCreditListsATopUp() throws Exception {
        signedInHome();
        assertTrue(ZangiHTTPServices.getInstance().enterPromoCode("WELCOME1", false).isOk()); // the backend's one-time top-up card
        Activity credit = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), BuyCreditActivity.class));
        tap(credit, R.string.paid_calls_and_credit);
        tap(credit, R.string.credit); // its tab
        // The row must be shown, not just present, so the credit tab has to be the one selected.
        assertTrue(waitFor(() -> {
            View payment = GroupChatJobsTest.findText(credit.getWindow().getDecorView(), "Card WELCOME1");
            return payment != null && payment.isShown();
        }));
    }

    @Test
    public void aCreditRowShowsTheBalance() throws Exception {
        signedInHome();
        assertTrue(ZangiHTTPServices.getInstance().enterPromoCode("CARD-10", false).isOk());
        Activity credit = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), BuyCreditActivity.class));
        waitText(credit.findViewById(R.id.balance));
        tap(credit, R.string.paid_calls_and_credit);
        tap(credit, R.string.credit);
        assertTrue(waitFor(() -> GroupChatJobsTest.findText(credit.getWindow().getDecorView(), "Card CARD-10") != null));
        View row = GroupChatJobsTest.findText(credit.getWindow().getDecorView(), "Card CARD-10");
        while (!(row instanceof PaidAndCreditListItemView)) row = (View) row.getParent();
        double balance = ZangiHTTPServices.getInstance().getBalance(false).getBody().getBalance();
        // The double becomes text through Java concatenation, so a balance of 10.0 must appear as
        // "10.0" after the label and ": ".
        View shown = GroupChatJobsTest.findText(row, credit.getString(R.string.balance) + ": " + balance);
        assertTrue("no balance on the row", shown != null && shown.isShown());
    }

    @Test
    public void ratesScreenShowsTheLocalCountryPrices() throws Exception {
        Activity rates = tapAndOpen(creditScreen(), R.string.rates_title);
        assertEquals(RatesFragmentActivity.class, rates.getClass());
        String mobile = waitText(fragment(rates).getView().findViewById(R.id.mobile_price));
        // String.format without a locale uses the default one; 0.01 gives "0.0100 USD". startsWith
        // allows more text after the price.
        assertTrue(mobile, mobile.startsWith(String.format("%.4f USD", 0.01)));
        ListView countries = rates.findViewById(R.id.country_list_view);
        assertTrue(countries.getAdapter().getCount() >= 4);
        // a country of the list shows its landline and mobile prices
        View row = GroupChatJobsTest.findText(countries, "United Kingdom");
        while (row.getParent() != countries) row = (View) row.getParent();
        countries.performItemClick(row, countries.getPositionForView(row), 0);
        ShadowLooper.idleMainLooper();
        // 0.015 formats as "0.0150 USD/min", and 0.045 as "0.0450 USD/min".
        assertEquals(String.format("%.4f USD/min", 0.015), ((TextView) rates.findViewById(R.id.choose_country_landline_price)).getText().toString());
        assertEquals(String.format("%.4f USD/min", 0.045), ((TextView) rates.findViewById(R.id.choose_country_mobile_price)).getText().toString());
    }
}
