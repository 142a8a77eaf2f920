/*
 * Runs call scenarios under Robolectric as a user starts them: outgoing, incoming and video calls,
 * the dialer's call-out, recents history and search, the rate and share prompts after a long call,
 * missed-call notifications and calls from a Contacts-app row. Each test signs in a new number
 * through signedInHome, which registers signalling and opens Home; peer() signs in a second number
 * that the relay rings from or that answers. Screens are followed through the intents the app
 * starts, time moves through waitFor and idleMainLooper, and hangUp ends a call and waits for no
 * session to remain. The after-hook hangs up any live call and resets the prompt settings.
 */
package com.zalrebex.project.screens.phone;

import static com.zalrebex.project.screens.settings.more.settings.AccountJobsTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import com.zalrebex.project.NativeContactsHandlerActivity;
import java.util.HashMap;
import java.lang.reflect.Field;
import androidx.appcompat.app.AppCompatActivity;
import com.zalrebex.project.core.model.http.VirtualNetwork;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.utils.VirtualNetworkManager;
import com.zalrebex.project.items.RecentInfoItem;
import com.zalrebex.project.utils.ProjectUtils;
import java.util.Map;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.MainActivity;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiRecentService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.RateShareInviteActivity;
import android.content.DialogInterface;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.zalrebex.project.core.utils.Constants;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.zalrebex.project.NavigationManagerActivity;
import com.zalrebex.project.NavigationManagerSplashActivity;
import com.zalrebex.project.core.model.recent.RecentStatus;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.extended.BadgeView;
import org.robolectric.shadows.ShadowNotificationManager;
import com.zalrebex.project.screens.recent.ScreenTabRecent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.screens.contacts.ContactsJobsTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Call jobs (49-59), started where a person starts them. */
@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest {

    /**
     * Static and never reset, so each signedInHome or peer() takes the next suffix: 10, 11, 12,
     * and so on, kept two digits until 100.
     */
    private static int users;
    /**
     * The signed-in national number without the leading 1; ring and the missed-call relay address
     * the user as "1" + number.
     */
    private String number;

    @After
    public void close() throws Exception {
        // Hangs up only when a call is still active; hangUp would fail on a null session.
        if (AVSession.getActiveSession() != null) {
            hangUp();
        }
        // the prompts after a long call start anew for the next case, as on a new install
        for (String key : new String[] {Constants.RATE_SHARE_INVITE_SCREEN_STATE, Constants.RATE_SHARE_INVITE_LAST_TIME}) {
            ZangiEngine.getInstance().getStorageService().setSettings(key, "0");
        }
        ZangiEngine.getInstance().getStorageService().setSettings(Constants.IS_RATTED_CLICKED, "false");
        AppStart.close();
    }

    /** The host's media player plays any tone the app asks for (a call's end and hold sounds). */
    public static void hostSounds() {
        // Robolectric's media player needs media info for each data source; this provider answers
        // every source with a default MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Signs in as the PIN screen does (AppStartTest), then opens the app from its launcher. */
    private Activity signedInHome() throws Exception {
        hostSounds();
        number = "20255501" + (10 + users++); // a new user each time: the backend gives a number 10 PINs a day
        // Country code 1 with the number; the first user of a run signs in as 2025550110.
        AppStart.signIn("1", number);
        if (ZangiEngine.getInstance().isStarted()) { // another user signed in before: the new one registers anew
            ZangiEngine.getInstance().getSignallingService().stop();
            ZangiEngine.getInstance().getSignallingService().start();
        }
        Profile profile = new Profile(); // as the sign-up's profile screen saves it
        profile.setFirstName("Tess");
        ZangiEngine.getInstance().getZangiProfileService().setMyProfile(profile);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity shown = AppStart.launch();
        // Home is used only once signalling registers; the wait fails the test after about 10 s.
        assertTrue("registered", waitFor(() -> ZangiEngine.getInstance().getSignallingService().isRegistered()));
        ZangiEngine.getInstance().start2(); // as MainActivity does on the sign-in's SEND_LOGIN_ACTION, which came before it here
        return shown;
    }

    /** Polls for up to 10 s; the app's clock moves a frame each time, so layout and frames run too. */
    public static boolean waitFor(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of 100 ms real sleep, each followed by 16 ms of looper time, one frame:
        // about 10 s real and 1.6 s of app clock. Background threads run during the sleep and
        // main-thread work during the idle; the condition is read once more for the result.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    @Test
    public void audioCallRingsOnTheCallScreenAndEndsInRecents() throws Exception {
        Activity home = signedInHome();
        // Calling the user's own number, +1 and the signed-in number, is refused and creates no
        // session.
        assertFalse("own number is refused", CallHelper.makeCall(home, "+1" + number, ""));
        assertEquals(0, AVSession.getSize());

        // Another number is accepted: the session exists at once and the call screen's intent is
        // recorded for starting.
        assertTrue(CallHelper.makeCall(home, "+12025550199", ""));
        AVSession session = AVSession.getActiveSession();
        assertNotNull(session);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallingFragmentActivity.class.getName(), screen.getComponent().getClassName());
        // Robolectric only records the started intent; AppStart.start is given it to bring the
        // call screen up.
        AppStart.start(screen);

        hangUp();
        // Recents fill in after the hang-up, so the first row's E164 number is read once the
        // history is non-empty.
        assertTrue("recent", waitFor(() -> !ZangiRecentService.getInstance().getRecentHistory().isEmpty()));
        assertEquals("+12025550199", ZangiRecentService.getInstance().getRecentHistory().get(0).getE164Number());
    }

    @Test
    public void speakerAndHangUpOnTheRingingCallScreen() throws Exception {
        Activity home = signedInHome();
        assertTrue(CallHelper.makeCall(home, "+12025550199", ""));
        Activity screen = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppStart.screenshot(screen, "call-outgoing");
        AppStart.assertShows(screen.getWindow().getDecorView(), "+12025550199");
        AppStart.assertShows(screen.getWindow().getDecorView(), labels(screen, R.string.calling_label_speaker,
                R.string.mute, R.string.calling_label_keypad, R.string.calling_label_hold, R.string.video, R.string.message_from_message, R.string.end));
        // The speaker tap moves audio to the speakerphone; its label is then read back.
        screen.findViewById(R.id.video_phone_speaker).performClick();
        assertTrue(ZangiEngine.getInstance().getZangiMediaRoutingService().isAudioGoesBySpeakerPhone());
        assertEquals(screen.getString(R.string.calling_label_speaker),
                ((TextView) screen.findViewById(R.id.video_phone_speaker_text)).getText().toString());
        screen.findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        // Ended when no AV session remains.
        assertTrue("ended", waitFor(() -> AVSession.getSize() == 0));
    }

    @Test
    public void videoCallFromTheChatToolbarConnectsTicksAndEnds() throws Exception {
        // peer() runs before signedInHome, so the peer takes the lower suffix of the two.
        String peer = peer();
        Activity home = signedInHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The chat is opened by the peer's number without its plus.
        ConversationView chat = ConversationJobsTest.open((FragmentActivity) home, peer.substring(1));
        ConversationJobsTest.tapAction(chat.getConversationTitleView(), ConversationView.MenuIds.VIDEO_CALL_MENU_ID.ordinal());
        // The video action stores the video flag in shared preferences before the call screen
        // starts.
        assertTrue(home.getSharedPreferences(Constants.CAll_VIDEO_ACTION, 0).getBoolean(Constants.CAll_VIDEO, false));
        FragmentActivity screen = (FragmentActivity) AppStart.start(started(CallingFragmentActivity.class));
        // A connected video call shows ScreenVideoCall in main_layout_general, where an audio call
        // shows ScreenInCall.
        assertTrue("connected", waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.main_layout_general) instanceof ScreenVideoCall
                && AVSession.getActiveSession().isConnected()));
        View video = screen.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        Toolbar bar = video.findViewById(R.id.toolbar);
        // the call's timer ticks each second of real time and shows the host clock's elapsed time
        for (int i = 0; i < 20 && !String.valueOf(bar.getTitle()).matches("00:0[3-9]"); i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertTrue("elapsed time " + bar.getTitle(), String.valueOf(bar.getTitle()).matches("00:0[3-9]"));
        AppStart.screenshot(screen, "video-call");
        View end = video.findViewById(R.id.end_call_button);
        AppStart.assertShows(end, screen.getString(R.string.end));
        end.performClick();
        assertTrue("ended", waitFor(() -> AVSession.getSize() == 0));
    }

    @Test
    public void callOutDialsARegularNumberAsVoip() throws Exception {
        Activity home = signedInHome();
        // Text that is not a number starts no session.
        CallHelper.CallOut(home, "not a number", "");
        assertEquals(0, AVSession.getSize());

        // the Recents tab's button opens the dialer: the number typed on its keypad, then Call and "Call out"
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the button ignores taps within a second of the last
        home.findViewById(R.id.fabButton).performClick();
        FragmentActivity dialer = (FragmentActivity) AppStart.start(started(ScreenDialerActivity.class));
        View pad = dialer.getWindow().getDecorView();
        AppStart.assertShows(pad, "1", "2 ABC", "3 DEF", "4 GHI", "5 JKL", "6 MNO", "7 PQRS", "8 TUV", "9 WXYZ", "*", "0 +", "#",
                dialer.getString(R.string.call_from_message));
        findText(pad, "0 +").performLongClick(); // a long press on 0 gives "+"
        // The digits after the plus are 4 4 2 0 7 1 2 3 4 5 6 7, giving +442071234567 once spaces
        // and dashes are removed from the field.
        for (String key : new String[] {"4 GHI", "4 GHI", "2 ABC", "0 +", "7 PQRS", "1", "2 ABC", "3 DEF", "4 GHI", "5 JKL", "6 MNO", "7 PQRS"}) {
            findText(pad, key).performClick();
        }
        // Idling lets the typed number and its add-contact and delete controls show before the
        // screenshot and checks.
        ShadowLooper.idleMainLooper();
        AppStart.screenshot(dialer, "dialer");
        AppStart.assertShows(pad, labels(dialer, R.string.add_contact, R.string.delete));
        assertEquals("+442071234567", ((TextView) dialer.findViewById(R.id.screen_tab_dialer_editText_number)).getText().toString().replaceAll("[ -]", ""));
        findText(pad, dialer.getString(R.string.call_from_message)).performClick();
        ShadowLooper.idleMainLooper();
        // The call button opens a dialog fragment tagged "asd"; its list is searched in the
        // dialog's own window, not the dialer's.
        ListView sheet = GroupChatJobsTest.find(((DialogFragment) dialer.getSupportFragmentManager().findFragmentByTag("asd")).getDialog().getWindow().getDecorView(), ListView.class);
        View callOut = findText(sheet, dialer.getString(R.string.call_out));
        // findText returns the label; climbing parents up to the list's direct child gives the
        // item view that getPositionForView and performItemClick take.
        while (callOut.getParent() != sheet) {
            callOut = (View) callOut.getParent();
        }
        sheet.performItemClick(callOut, sheet.getPositionForView(callOut), 0);
        assertTrue("calling", waitFor(() -> AVSession.getActiveSession() != null));
        // Choosing call out sets CALL_OUT_ACTION and stores the dialed number under the
        // configuration key read next.
        assertTrue(ZangiEngine.getInstance().getConfigurationService().getBoolean("CALL_OUT_ACTION", false));
        assertEquals("+442071234567", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        hangUp();
    }

    @Test
    public void clearingCallHistoryFromTheRecentsTabEmptiesIt() throws Exception {
        Activity home = signedInHome();
        assertTrue(CallHelper.makeCall(home, "+12025550199", ""));
        hangUp();
        ScreenTabRecent recents = null;
        // The last ScreenTabRecent among Home's fragments is kept; tab copies it into an
        // effectively final variable for the lambda.
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabRecent) {
                recents = (ScreenTabRecent) f;
            }
        }
        ScreenTabRecent tab = recents;
        // The clear action is called on each poll until a dialog shows; once one is up it is not
        // called again.
        assertTrue("dialog", waitFor(() -> {
            if (ShadowDialog.getLatestDialog() == null) {
                tab.clearCallsClickFunctional();
            }
            return ShadowDialog.getLatestDialog() != null;
        }));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> ZangiRecentService.getInstance().getRecentHistory().isEmpty()));
    }

    /** Taps a tab of the tab strip (0 Chats, 1 Recents): the app opens on the last one the next time too. */
    private static void tapTab(Activity home, int tab) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(tab).view.performClick();
    }

    /** Taps the Recents tab; returns its screen. */
    private static ScreenTabRecent recentsTab(Activity home) {
        tapTab(home, 1);
        // Idling lets the tab switch settle; the loop keeps the last ScreenTabRecent found, or
        // null when there is none.
        ShadowLooper.idleMainLooper();
        ScreenTabRecent tab = null;
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            tab = f instanceof ScreenTabRecent ? (ScreenTabRecent) f : tab;
        }
        return tab;
    }

    @Test
    public void recentsSearchFindsAContactByANameTypedWithACapital() throws Exception {
        // a phone-book contact who does not have the app, so no profile name of his is cached
        ContactsJobsTest.usePhoneBook(new ContactsJobsTest.PhoneBook().add(1, "Anna Lee", "+13125550148"));
        Activity home = signedInHome();
        // Looked up by its digits without the plus.
        assertTrue("imported", waitFor(() -> ZangiEngine.getInstance().getStorageService().getContactNumber("13125550148", null) != null));
        assertTrue(CallHelper.makeCall(home, "+13125550148", ""));
        hangUp();
        View list = GroupChatJobsTest.find(recentsTab(home).getView(), RecyclerView.class);
        View noResult = list.getRootView().findViewById(R.id.no_result_title);
        // The row shows the phone-book name once the recents list loads.
        assertTrue("named row", waitFor(() -> findText(list, "Anna Lee") != null));

        View icon = home.findViewById(R.id.search_calls); // the search icon in the toolbar
        // The icon must be shown and laid out with a width before it is tapped.
        assertTrue(icon.isShown() && icon.getWidth() > 0);
        icon.performClick();
        SearchView search = GroupChatJobsTest.find(home.findViewById(R.id.toolbar), SearchView.class);
        // The search box expands after the tap; the wait needs it shown and laid out.
        assertTrue("search box", waitFor(() -> search.isShown() && search.getWidth() > 0));
        search.setQuery("Zed", false); // nobody: "no results"
        assertTrue("no match", waitFor(() -> noResult.getVisibility() == View.VISIBLE && findText(list, "Anna Lee") == null));
        search.setQuery("Ann", false);
        // "Ann", typed with a capital, matches Anna Lee and hides the no-results title.
        assertTrue("Anna Lee found", waitFor(() -> noResult.getVisibility() != View.VISIBLE && findText(list, "Anna Lee") != null));
        tapTab(home, 0); // back to Chats, where the other cases start
    }

    @Test
    public void callsToOneNumberAWeekApartAreTwoRowsInRecents() throws Exception {
        Activity home = signedInHome();
        assertTrue(CallHelper.makeCall(home, "+13125550147", ""));
        // The first call's start time is read while it is active, before hangUp ends it.
        long first = AVSession.getActiveSession().getZangiRecent().getStartTime();
        hangUp();
        assertTrue(CallHelper.makeCall(home, "+13125550147", ""));
        // the app reads the host's clock: this call is dated a week before the first, the same weekday
        AVSession.getActiveSession().getZangiRecent().setStartTime(first - Duration.ofDays(7).toMillis());
        hangUp();
        ScreenTabRecent tab = recentsTab(home);
        // Counts the adapter items whose display number holds the digits; two rows means the two
        // calls are not merged into one.
        assertTrue("two rows", waitFor(() -> {
            int rows = 0;
            for (int i = 0; i < tab.getAdapter().getItemCount(); i++) {
                rows += tab.getAdapter().getItem(i).getDisplayNumber().contains("13125550147") ? 1 : 0;
            }
            return rows == 2;
        }));
        tapTab(home, 0); // back to Chats, where the other cases start
    }

    /** A second user known to the backend: the stand-in's signalling rings them and their app answers. */
    private static String peer() throws Exception {
        // Shares the counter with signedInHome under the 20255502 prefix, so peer and user numbers
        // differ: suffix 12 gives 2025550212.
        String peer = "20255502" + (10 + users++);
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        AppStart.backend();
        // The peer asks for an SMS PIN, then signs in with the PIN the backend last issued for "1"
        // + peer and a device name of its own.
        assertTrue(http.verifyNumberNewSMS(peer, "1", "en", "US", false).isOk());
        assertTrue(http.requestSignIn("1" + peer, AppStart.backend().lastPin("1" + peer), "peer-device", "Robolectric",
                "35", "1.0", "1.0", "en", "android", "", "1", "US", false).isOk());
        // The full number with +1, as makeCall and ring take it.
        return "+1" + peer;
    }

    /** Calls a registered peer from home and waits on the call screen until the call is connected. */
    private FragmentActivity connectedCall() throws Exception {
        String peer = peer();
        return connectedCall(signedInHome(), peer);
    }

    private FragmentActivity connectedCall(Activity home, String peer) throws Exception {
        assertTrue(CallHelper.makeCall(home, peer, ""));
        // The call screen comes from the next started activity, the one makeCall queued.
        FragmentActivity screen = (FragmentActivity) AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue("connected", waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.main_layout_general) instanceof ScreenInCall
                && AVSession.getActiveSession().isConnected()));
        return screen;
    }

    @Test
    public void muteHoldKeypadAndChatOnAnAnsweredCall() throws Exception {
        FragmentActivity screen = connectedCall();
        AppStart.screenshot(screen, "call-in-progress");
        AppStart.assertShows(screen.getWindow().getDecorView(), labels(screen, R.string.calling_label_speaker, R.string.mute,
                R.string.calling_label_keypad, R.string.calling_label_hold, R.string.video, R.string.message_from_message, R.string.end));
        AVSession session = AVSession.getActiveSession();
        screen.findViewById(R.id.video_phone_mute).performClick();
        assertTrue(session.isOnMute());
        screen.findViewById(R.id.video_phone_hold).performClick();
        assertTrue(session.isLocalHeld());
        // Mute stays on through hold and release; only its button's enabled state is checked while
        // held.
        assertFalse("mute is off while held", screen.findViewById(R.id.video_phone_mute).isEnabled());
        screen.findViewById(R.id.video_phone_hold).performClick();
        assertFalse(session.isLocalHeld());

        screen.findViewById(R.id.video_phone_keypad).performClick();
        ShadowLooper.idleMainLooper();
        // The keypad is a bottom sheet found by its tag, spaces included.
        KeypadBottomSheet keypad = (KeypadBottomSheet) screen.getSupportFragmentManager().findFragmentByTag(" Keypad BottomSheet ");
        keypad.getView().findViewById(R.id.button5).performClick();
        keypad.getView().findViewById(R.id.button_shape).performClick();
        // Tapping 5 then # echoes 5# in the keypad's number field.
        assertEquals("5#", ((TextView) keypad.getView().findViewById(R.id.screen_tab_dialer_editText_number)).getText().toString());
        keypad.dismiss();

        // Message opens Home while the call's session stays active.
        screen.findViewById(R.id.video_phone_message).performClick();
        assertNotNull(started(HomeActivity.class));
        assertNotNull("the call goes on", AVSession.getActiveSession());
    }

    /** Hangs up a connected call five minutes on, and opens the prompt that the app starts after it. */
    private static Activity promptAfterALongCall(FragmentActivity screen) throws Exception {
        // Dating the start five minutes back makes the ended call a long one; the hang-up then
        // starts the prompt activity that started() waits for.
        AVSession.getActiveSession().getZangiRecent().setStartTime(System.currentTimeMillis() - Duration.ofMinutes(5).toMillis());
        screen.findViewById(R.id.view_call_trying_imageButton_hang).performClick();
        return AppStart.start(started(RateShareInviteActivity.class));
    }

    @Test
    public void aLongCallEndsWithTheRatePrompt() throws Exception {
        Activity prompt = promptAfterALongCall(connectedCall());
        AppStart.screenshot(prompt, "rate-prompt");
        AppStart.assertShows(prompt.getWindow().getDecorView(), labels(prompt, R.string.rate_app_title, R.string.rate_app_question,
                R.string.rate_app_button, R.string.later_txt, R.string.no_thanks, R.string.close));
        prompt.findViewById(R.id.btn_functional).performClick();
        // The rate button starts a VIEW intent for a result and stores STATE_SHARE as the prompt
        // state.
        assertEquals(Intent.ACTION_VIEW, shadowOf(prompt).getNextStartedActivityForResult().intent.getAction());
        assertEquals(String.valueOf(RateShareInviteActivity.STATE_SHARE), ZangiEngine.getInstance().getStorageService()
                .getStringSetting(Constants.RATE_SHARE_INVITE_SCREEN_STATE, ""));
    }

    @Test
    public void aLongCallADayAfterTheRatePromptEndsWithTheSharePrompt() throws Exception {
        String peer = peer();
        Activity home = signedInHome();
        promptAfterALongCall(connectedCall(home, peer)).findViewById(R.id.no_tanks).performClick(); // no rating
        AppStart.close(); // the app is closed, and opened again a day later: the rate prompt is dated a day back
        long shown = Long.parseLong(ZangiEngine.getInstance().getStorageService().getStringSetting(Constants.RATE_SHARE_INVITE_LAST_TIME, ""));
        // The stored last time is parsed, reduced by 86400000 ms, one day, and written back as
        // text.
        ZangiEngine.getInstance().getStorageService().setSettings(Constants.RATE_SHARE_INVITE_LAST_TIME, String.valueOf(shown - Duration.ofDays(1).toMillis()));
        // The same peer is called again from a newly launched Home; this time the prompt shows
        // share.
        Activity prompt = promptAfterALongCall(connectedCall(AppStart.launch(), peer));
        AppStart.screenshot(prompt, "share-prompt");
        AppStart.assertShows(prompt.getWindow().getDecorView(), labels(prompt, R.string.share_app_title, R.string.share));
        prompt.findViewById(R.id.btn_functional).performClick();
        // Share starts a chooser intent, read from the prompt's own started activities.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(prompt).getNextStartedActivity().getAction());
    }

    @Test
    public void anIncomingCallIsAnsweredAndTheNextDeclined() throws Exception {
        // the ringing screen's pulse restarts itself without end: frames only as the clock moves (waitFor)
        ShadowChoreographer.setPaused(true);
        String peer = peer();
        signedInHome();
        FragmentActivity screen = ring(peer, "incoming-1");
        AppStart.screenshot(screen, "call-incoming");
        AppStart.assertShows(screen.getWindow().getDecorView(), labels(screen, R.string.string_call_incoming,
                R.string.calling_label_decline, R.string.message_from_message, R.string.calling_label_answer));
        AppStart.assertShows(screen.getWindow().getDecorView(), peer);
        // Dragging the circle onto accept answers; the wait needs ScreenInCall and a connected
        // session.
        drag(screen, R.id.accept);
        assertTrue("answered", waitFor(() -> shown(screen) instanceof ScreenInCall && AVSession.getActiveSession().isConnected()));
        hangUp();

        // A new call id, so the declined call can be looked up by incoming-2 afterwards.
        FragmentActivity again = ring(peer, "incoming-2");
        drag(again, R.id.decline);
        assertTrue("declined", waitFor(() -> AVSession.getSize() == 0));
        assertTrue("in recents", waitFor(() -> ZangiEngine.getInstance().getStorageService().getRecentByCallId("incoming-2") != null));
    }

    @Test
    public void aCallHungUpWhileRingingIsMissedAndItsNotificationOpensRecents() throws Exception {
        // Paused for the same reason as in the answered-call case.
        ShadowChoreographer.setPaused(true);
        String peer = peer();
        Activity home = signedInHome();
        ring(peer, "missed-1");
        AppStart.backend().relayCall(peer.substring(1), "1" + number, 129, "missed-1", null); // the caller cancels
        assertTrue("ended", waitFor(() -> AVSession.getSize() == 0));
        // The ringing call the caller cancelled is stored with status MISSED.
        assertEquals(RecentStatus.MISSED, ZangiEngine.getInstance().getStorageService().getRecentByCallId("missed-1").getStatus());

        ShadowNotificationManager shade = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification[] missed = new Notification[1];
        // Looks for a notification whose content intent carries ZANGI_ACTION 7, the action noted
        // below as opening recents; -1 is read when the extra is absent, and the last match is
        // kept.
        assertTrue("notified", waitFor(() -> {
            for (Notification n : shade.getAllNotifications()) {
                if (n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().getIntExtra(Constants.ZANGI_ACTION, -1) == 7) {
                    missed[0] = n;
                }
            }
            return missed[0] != null;
        }));
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        View badge = null; // the recents tab's count
        // Scans the Recents tab's view for a BadgeView child, keeping the last one; without one
        // the next line throws on null.
        for (int i = 0; i < tabs.getTabAt(1).view.getChildCount(); i++) {
            badge = tabs.getTabAt(1).view.getChildAt(i) instanceof BadgeView ? tabs.getTabAt(1).view.getChildAt(i) : badge;
        }
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge text equals BadgeManager's missed-call count.
        assertEquals(String.valueOf(BadgeManager.INSTANCE.getMissedCallsCount()), ((TextView) badge).getText().toString());

        // Sending the content intent as the tap starts NavigationManagerActivity, which passes it
        // on to Home.
        missed[0].contentIntent.send(); // the tap
        AppStart.start(started(NavigationManagerActivity.class));
        Intent toHome = started(HomeActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, toHome); // Home is single-top
        ShadowLooper.idleMainLooper();
        // Home turned to page 1, the Recents tab, the missed count went to zero and the badge is
        // hidden.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("seen", 0, BadgeManager.INSTANCE.getMissedCallsCount());
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aMissedCallTapReachesTheSplashThatAnEarlierTapLeftUp() throws Exception {
        // no screen of the app up: NavigationManagerActivity hands each tap on to the splash, a join tap first
        Intent splash = new Intent(RuntimeEnvironment.getApplication(), NavigationManagerSplashActivity.class);
        ActivityController<NavigationManagerSplashActivity> up = Robolectric.buildActivity(
                NavigationManagerSplashActivity.class, new Intent(splash).putExtra(Constants.ZANGI_ACTION, 3)).setup();
        assertEquals(3, started(HomeActivity.class).getIntExtra(Constants.ZANGI_ACTION, -1));
        // The second tap reaches the still-live splash as a new intent between pause and resume,
        // with action 7 and the missed number; Home gets 7.
        up.pause().newIntent(new Intent(splash).putExtra(Constants.ZANGI_ACTION, 7)
                .putExtra(Constants.MISSED_CALL_DISPLAY_NUMBER, "+12025550199")).resume();
        assertEquals(7, started(HomeActivity.class).getIntExtra(Constants.ZANGI_ACTION, -1)); // opens the recents
        up.pause().stop().destroy();
    }

    @Test
    public void theCallRowOfTheContactsAppCallsThroughTheApp() throws Exception {
        signedInHome();
        Uri row = Uri.parse("content://com.android.contacts/data/7");
        // The row's DATA3 is the app's free-call text, a space, then the number; the provider is
        // registered under the contacts authority so queries on this URI reach it.
        ContactRows.rows.put(row, RuntimeEnvironment.getApplication().getString(R.string.free_call) + " +12025550199");
        Robolectric.setupContentProvider(ContactRows.class, ContactsContract.AUTHORITY);
        // A VIEW on that row, with the MIME type shown, aimed at NativeContactsHandlerActivity.
        Intent tap = new Intent(Intent.ACTION_VIEW).setDataAndType(row, "vnd.android.cursor.item/vnd.com.volta.audio")
                .setClass(RuntimeEnvironment.getApplication(), NativeContactsHandlerActivity.class);

        AppStart.start(tap); // no contacts permission yet: the row goes to home, which asks for it
        Intent home = started(HomeActivity.class);
        // Home receives the row's URI as uriData, and no call starts yet.
        assertEquals(row.toString(), home.getStringExtra("uriData"));
        assertEquals(0, AVSession.getSize());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With contacts permission the same tap opens the call screen and dials the number read
        // from the row, +12025550199.
        AppStart.start(tap);
        assertNotNull(started(CallingFragmentActivity.class));
        assertEquals("+12025550199", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        assertNotNull(AVSession.getActiveSession());
    }

    @Test
    public void aRecentRowReusedForACallOffTheNetworkKeepsItsStatusWhenTheNetworkIsRenamed() throws Exception {
        // The selected network is saved to be put back once the field is read.
        VirtualNetwork selected = VirtualNetworkManager.INSTANCE.getVirtualNetworkData().getValue();
        VirtualNetworkManager.INSTANCE.getVirtualNetworkData().setValue(new VirtualNetwork(5L, "team", "Team", "Team call"));
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // One row first shows a call-out on network 5, then is configured with a plain call-out
        // that has no network id.
        RecentInfoItem row = new RecentInfoItem(home);
        ZangiRecent onNetwork = new ZangiRecent(), plain = new ZangiRecent();
        onNetwork.setStatus(RecentStatus.CALL_OUT);
        onNetwork.setNetworkId(5L);
        plain.setStatus(RecentStatus.CALL_OUT);
        row.configure(onNetwork);
        row.configure(plain); // the row scrolled off and reused
        // Network 5 changes after the row was reused; idling runs any observer of the network data
        // on the main looper.
        VirtualNetworkManager.INSTANCE.getVirtualNetworkData().setValue(new VirtualNetwork(5L, "team", "Team", "Renamed call"));
        ShadowLooper.idleMainLooper();
        Field status = RecentInfoItem.class.getDeclaredField("status"); // drawn in the row's second column
        status.setAccessible(true);
        // Read before the network is restored, so it holds the row's state right after the change.
        Object shown = status.get(row);
        VirtualNetworkManager.INSTANCE.getVirtualNetworkData().setValue(selected);
        // The plain call-out row must still show the translated CALL_OUT status, not text from
        // network 5.
        assertEquals(ProjectUtils.translateCallStatus(RecentStatus.CALL_OUT, home), shown);
    }

    /** Stand-in for the phone's contacts provider: the app's rows in the Contacts app, DATA3 = label and number. */
    public static class ContactRows extends ContentProvider {
        /**
         * Static map from a data row's URI to its DATA3 text; tests fill it before the provider is
         * set up.
         */
        static final Map<Uri, String> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A known URI gets a one-column DATA3 cursor with its row, whatever projection was
            // asked; any other URI gets an empty cursor with the requested columns, or _id when
            // projection is null.
            MatrixCursor c = new MatrixCursor(rows.containsKey(uri) ? new String[]{"DATA3"} : projection != null ? projection : new String[]{"_id"});
            if (rows.containsKey(uri)) c.addRow(new Object[]{rows.get(uri)});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The peer calls the user through the backend's relay; the call screen opens on the incoming call. */
    private FragmentActivity ring(String peer, String callId) throws Exception {
        // The peer, without its plus, calls "1" + number; callId names the call in recents.
        AppStart.backend().relayCall(peer.substring(1), "1" + number, 122, callId, null);
        Intent call = started(CallingFragmentActivity.class);
        assertNotNull("call screen", call);
        FragmentActivity screen = (FragmentActivity) AppStart.start(call);
        // Ringing needs the incoming-call fragment shown and its circle visible.
        assertTrue("ringing", waitFor(() -> shown(screen) instanceof ScreenIncomingCall && ringing(screen)));
        return screen;
    }

    /** The words of these strings. */
    static String[] labels(Activity screen, int... strings) {
        String[] words = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            words[i] = screen.getString(strings[i]);
        }
        return words;
    }

    public static Fragment shown(FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    /** The incoming call's circle is set up (after layout) and can be dragged. */
    public static boolean ringing(FragmentActivity screen) {
        return screen.findViewById(R.id.heart_beat).getVisibility() == View.VISIBLE;
    }

    /** Drags the incoming call's circle onto a target, as a finger does, and lets it snap there (150 ms). */
    public static void drag(FragmentActivity screen, int target) {
        View heart = screen.findViewById(R.id.heart_beat), to = screen.findViewById(target);
        // The target's offset from the circle in parent coordinates; the events are in the
        // circle's own coordinates, down at 0,0 then move and up at the offset, 50 ms apart.
        float x = to.getX() - heart.getX(), y = to.getY() - heart.getY();
        long t = SystemClock.uptimeMillis();
        heart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        heart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        heart.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // 25 idles of 20 ms give 500 ms of looper time, well past the 150 ms snap.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** The next activity of this type that the app starts (others started meanwhile are skipped), or null. */
    private static Intent started(Class<? extends Activity> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains started intents until one names the class; intents of other classes are
            // dropped for good. Polled through waitFor, so null comes back after about 10 s with
            // no match.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void hangUp() throws Exception {
        // Needs an active session; then waits until none remains.
        AVSession.getActiveSession().hangUpCall();
        assertTrue("ended", waitFor(() -> AVSession.getSize() == 0));
    }
}
