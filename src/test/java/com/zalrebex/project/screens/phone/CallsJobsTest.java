package com.zalrebex.project.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.MainActivity;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.SignInResponse;
import com.zalrebex.project.core.model.registr.RegistrationInfo;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiRecentService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.managers.LoginManager;
import com.zalrebex.project.screens.CallingFragmentActivity;
import android.content.DialogInterface;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.recent.ScreenTabRecent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Call jobs (49-59), started where a person starts them. */
@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest {

    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private static int users;
    private String number;

    @After
    public void close() throws Exception {
        if (AVSession.getActiveSession() != null) {
            hangUp();
        }
        for (int i = open.size() - 1; i >= 0; i--) {
            open.get(i).pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Signs in as the PIN screen does (AppStartTest), then opens the app from its launcher. */
    private Activity signedInHome() throws Exception {
        number = "20255501" + (10 + users++); // a new user each time: the backend gives a number 10 PINs a day
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        AppStart.backend();
        assertTrue(http.verifyNumberNewSMS(number, "1", "en", "US", false).isOk());
        ServiceResult<SignInResponse> signIn = http.requestSignIn("1" + number, AppStart.backend().lastPin("1" + number),
                "test-device", "Robolectric", "35", "1.0", "1.0", "en", "android", "", "1", "US", false);
        String token = signIn.getBody().getAccessToken();
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", token);
        RegistrationInfo info = new RegistrationInfo();
        info.setUserId("1" + number);
        info.setmUserEmail("");
        info.setPassword(token);
        LoginManager.INSTANCE.afterLogin(info, number, "1", "United States", "US", true, token,
                signIn.getBody().getVirtualNetworkList());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity shown = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            shown = start(next);
        }
        assertTrue("registered", waitFor(() -> ZangiEngine.getInstance().getSignallingService().isRegistered()));
        return shown;
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        open.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private static boolean waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return done.getAsBoolean();
    }

    @Test
    public void audioCallRingsOnTheCallScreenAndEndsInRecents() throws Exception {
        Activity home = signedInHome();
        assertFalse("own number is refused", CallHelper.makeCall(home, "+1" + number, ""));
        assertEquals(0, AVSession.getSize());

        assertTrue(CallHelper.makeCall(home, "+12025550199", ""));
        AVSession session = AVSession.getActiveSession();
        assertNotNull(session);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallingFragmentActivity.class.getName(), screen.getComponent().getClassName());
        start(screen);

        hangUp();
        assertTrue("recent", waitFor(() -> !ZangiRecentService.getInstance().getRecentHistory().isEmpty()));
        assertEquals("+12025550199", ZangiRecentService.getInstance().getRecentHistory().get(0).getE164Number());
    }

    @Test
    public void speakerAndHangUpOnTheRingingCallScreen() throws Exception {
        Activity home = signedInHome();
        assertTrue(CallHelper.makeCall(home, "+12025550199", ""));
        Activity screen = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        screen.findViewById(R.id.video_phone_speaker).performClick();
        assertTrue(ZangiEngine.getInstance().getZangiMediaRoutingService().isAudioGoesBySpeakerPhone());
        assertEquals(screen.getString(R.string.calling_label_speaker),
                ((TextView) screen.findViewById(R.id.video_phone_speaker_text)).getText().toString());
        screen.findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        assertTrue("ended", waitFor(() -> AVSession.getSize() == 0));
    }

    @Test
    public void videoCallFromTheChatToolbarStoresVideoAndRings() throws Exception {
        Activity home = signedInHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(CallHelper.callVideo(true));
        assertTrue(CallHelper._makeCall(home, "+12025550199", null));
        assertTrue(home.getSharedPreferences(Constants.CAll_VIDEO_ACTION, 0).getBoolean(Constants.CAll_VIDEO, false));
        hangUp();
    }

    @Test
    public void callOutDialsARegularNumberAsVoip() throws Exception {
        Activity home = signedInHome();
        CallHelper.CallOut(home, "not a number", "");
        assertEquals(0, AVSession.getSize());

        CallHelper.CallOut(home, "+442071234567", "");
        assertNotNull(AVSession.getActiveSession());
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
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabRecent) {
                recents = (ScreenTabRecent) f;
            }
        }
        ScreenTabRecent tab = recents;
        assertTrue("dialog", waitFor(() -> {
            if (ShadowDialog.getLatestDialog() == null) {
                tab.clearCallsClickFunctional();
            }
            return ShadowDialog.getLatestDialog() != null;
        }));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> ZangiRecentService.getInstance().getRecentHistory().isEmpty()));
    }

    private void hangUp() throws Exception {
        AVSession.getActiveSession().hangUpCall();
        assertTrue("ended", waitFor(() -> AVSession.getSize() == 0));
    }
}
