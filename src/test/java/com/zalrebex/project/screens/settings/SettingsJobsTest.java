package com.zalrebex.project.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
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
import com.zalrebex.project.screens.RatesFragmentActivity;
import com.zalrebex.project.core.managers.PremiumManager;
import com.zalrebex.project.core.model.sms.LiveDuration;
import com.zalrebex.project.screens.settings.more.settings.AppearanceFragmentScreen;
import com.zalrebex.project.screens.settings.more.settings.ChooseLanguageFragment;
import com.zalrebex.project.screens.settings.premium.PremiumActivity;
import com.zalrebex.project.screens.settings.premium.PremiumFragment;
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore;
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

    private static int users;
    private String number;

    @After
    public void close() {
        AppStart.close();
    }

    /** Signs in as the PIN screen does (AppStartTest), then opens the app from its launcher. */
    private Activity signedInHome() throws Exception {
        number = "20255501" + (10 + users++); // a new user each time: the backend gives a number 10 PINs a day
        AppStart.signIn("1", number);
        return AppStart.launch();
    }

    /** Taps a row of the More tab; answers what it started. */
    private Intent tapMore(int text) throws Exception {
        Activity home = signedInHome();
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabMore) {
                ((ScreenTabMore) f).itemOnClick(home.getString(text), null);
            }
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a row of the More tab and opens the screen it starts. */
    private Activity moreRow(int text) throws Exception {
        Intent next = tapMore(text);
        return next == null ? null : AppStart.start(next);
    }

    /** The credit screen as the low-balance alert opens it, once it shows the balance. */
    private Activity creditScreen() throws Exception {
        signedInHome();
        Activity credit = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), BuyCreditActivity.class));
        assertEquals(String.format(Locale.getDefault(), "%.2f USD", 0.0), waitText(credit.findViewById(R.id.balance)));
        return credit;
    }

    private Activity tapAndOpen(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Fragment fragment(Activity a) {
        return ((FragmentActivity) a).getSupportFragmentManager().getFragments().get(0);
    }

    private static String waitText(TextView view) throws Exception {
        for (int i = 0; i < 150 && view.getText().length() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }

    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return done.call();
    }

    private static boolean setting(String key) {
        return ZangiEngine.getInstance().getStorageService().getBooleanSetting(key, true);
    }

    @Test
    public void privacyRowsTurnSeenAndTypingOff() throws Exception {
        Activity screen = moreRow(R.string.privacy_settings);
        screen.findViewById(R.id.seen_layout).performClick();
        screen.findViewById(R.id.typing_layout).performClick();
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_box_seen)).isChecked());
        assertFalse(setting("SHOW_SEEN"));
        assertFalse(setting("SHOW_TYPING"));
    }

    @Test
    public void notificationRowTurnsMessagePreviewOff() throws Exception {
        Activity screen = moreRow(R.string.notification_settings);
        screen.findViewById(R.id.show_preview_layout).performClick();
        assertFalse(setting("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW"));
    }

    @Test
    public void fontSizeDialogStoresThePickedScale() throws Exception {
        moreRow(R.string.font_scale_size_alert_title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sizes = dialog.getListView();
        sizes.performItemClick(sizes.getChildAt(2), 2, 2);
        assertEquals(1.15f, ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 0f), 0.001f);
    }

    @Test
    public void appearanceDarkRowTurnsDarkModeOn() throws Exception {
        Activity screen = moreRow(R.string.appearance);
        ((AppearanceFragmentScreen) fragment(screen).getView()).getTvDark().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ZangiEngine.getInstance().getConfigurationService().getBoolean("DARK_MODE_ENABLE", false));
        assertFalse(ZangiEngine.getInstance().getConfigurationService().getBoolean("SYSTEM_COLOR_ENABLE", true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void premiumSubscribeWithoutAPurchaseStaysUnpaid() throws Exception {
        signedInHome();
        Activity premium = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class));
        premium.findViewById(R.id.tv_monthly).performClick();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(PremiumManager.INSTANCE.isPremium());
        assertTrue(fragment(premium) instanceof PremiumFragment);
    }

    @Test
    public void topUpOpensTheWebTopUpPage() throws Exception {
        Activity page = tapAndOpen(creditScreen(), R.id.buy_credit_layout);
        assertTrue(fragment(page) instanceof WebViewFragment);
        WebView web = page.findViewById(R.id.payPalWebView);
        assertEquals(AppStart.backend().url() + "/web/WEB_TOPUP", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void chatSettingsRowTogglesAutosaveToGallery() throws Exception {
        Activity screen = moreRow(R.string.chat_settings);
        boolean before = ((SwitchCompat) screen.findViewById(R.id.check_switch_save_to_gallery)).isChecked();
        screen.findViewById(R.id.autosave_to_gallery_layout).performClick();
        assertEquals(!before, ZangiEngine.getInstance().getConfigurationService().getBoolean("AUSTOSAVE_SETTINGS", before));
    }

    @Test
    public void faqRowOpensTheFaqPage() throws Exception {
        Intent page = tapMore(R.string.faq_title);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(AppStart.backend().url() + "/web/FAQ_LINK", page.getDataString());
    }

    @Test
    public void transferWithNoCreditShowsTheNoCreditAlert() throws Exception {
        Activity credit = creditScreen();
        credit.findViewById(R.id.balance_transfer).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void profileNameEditReachesTheServer() throws Exception {
        Activity home = signedInHome();
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabMore) {
                f.getView().findViewById(R.id.my_accaunt).performClick();
            }
        }
        Activity account = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        ((EditText) account.findViewById(R.id.edit_first_name)).setText("Ann");
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        assertTrue(waitFor(() -> "Ann".equals(ZangiHTTPServices.getInstance().getUserProfile("1" + number, false).getBody().getFirstName())));
    }

    @Test
    public void keepMediaForOneWeekIsStored() throws Exception {
        Activity screen = moreRow(R.string.data_storage);
        screen.findViewById(R.id.keep_media_container).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        assertEquals(LiveDuration.KeepMediaEnums.ONE_WEEK.value.longValue(),
                ZangiEngine.getInstance().getConfigurationService().getLong("LIVE_DURATION_SETTINGS", 0L));
    }

    @Test
    public void newUserSeesZeroBalanceOnTheCreditScreen() throws Exception {
        creditScreen();
        assertEquals("USD", ZangiEngine.getInstance().getStorageService().getStringSetting(Constants.CURRENCY_CODE_VALUE, ""));
    }

    @Test
    public void ratesScreenShowsTheLocalCountryPrices() throws Exception {
        Activity rates = tapAndOpen(creditScreen(), R.id.see_our_rates);
        assertEquals(RatesFragmentActivity.class, rates.getClass());
        String mobile = waitText(fragment(rates).getView().findViewById(R.id.mobile_price));
        assertTrue(mobile, mobile.startsWith(String.format("%.4f USD", 0.01)));
        assertTrue(((ListView) rates.findViewById(R.id.country_list_view)).getAdapter().getCount() >= 4);
    }
}
