package com.zalrebex.project.core.endtoend.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.File;
import java.lang.reflect.Field;
import me.leolin.shortcutbadger.ShortcutBadger;
import java.nio.file.Files;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Background upkeep: after sign-in the app registers its push token and sends its end-to-end keys to the
 * server; a missed call shows on the launcher badge.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpkeepJobsTest {

    @Test
    public void keysReachTheServer() throws Exception {
        String countryCode = "1";
        String number = "2025550177";
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        AppStart.signIn(countryCode, number);
        assertFalse(http.getCryptKey(countryCode + number).isOk());

        // as RegistrationActivity after sign-in
        CryptManager.INSTANCE.addKeysToServer();

        for (long end = System.currentTimeMillis() + 20_000; !CryptManager.INSTANCE.isSentKeysToServer()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(CryptManager.INSTANCE.isSentKeysToServer());
        ServiceResult<?> keys = http.getCryptKey(countryCode + number);
        assertTrue(keys.isOk());
        assertNotNull(keys.getBody());
    }

    @Test
    public void missedCallShowsOnTheLauncherBadge() throws Exception {
        AppStart.signIn("1", "2025550178");
        // a launcher that takes badge counts (ShortcutBadger's ADW badger), as the phone's home screen
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "org.adw.launcher";
        home.activityInfo.name = "org.adw.launcher.Launcher";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ResolveInfo counter = new ResolveInfo();
        counter.activityInfo = new ActivityInfo();
        counter.activityInfo.packageName = "org.adw.launcher";
        counter.activityInfo.name = "org.adw.launcher.CounterReceiver";
        pm.addResolveInfoForIntent(new Intent("org.adw.launcher.counter.SEND"), counter);
        // ShortcutBadger picks its launcher once per process; earlier tests' badge updates ran before this launcher was there
        Field badger = ShortcutBadger.class.getDeclaredField("sShortcutBadger");
        badger.setAccessible(true);
        badger.set(null, null);

        // a call that was missed, as the call screens record it
        ZangiRecent missed = new ZangiRecent();
        missed.setDisplayNumber("12025550199");
        ZangiEngine.getInstance().getRecentService().showLocalMissedPush(missed, false, "session-1");
        ShadowLooper.idleMainLooper();

        Intent badge = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("org.adw.launcher.counter.SEND".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertNotNull("no badge sent to the launcher", badge);
        assertEquals(1, badge.getIntExtra("COUNT", -1));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), badge.getStringExtra("PNAME"));
    }

    @Test
    public void pushTokenReachesTheServer() throws Exception {
        String countryCode = "1";
        String number = "2025550176";
        String token = "push-token-" + System.nanoTime();
        Context app = RuntimeEnvironment.getApplication();
        // the system starts the manifest's providers with the process (FirebaseApp starts)
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // then the host (Google Play services) hands the app its token: kept where firebase-iid's Store reads it
        String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject().put("token", token)
                        .put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString()).commit();
        try {
            AppStart.signIn(countryCode, number);
            ConversationJobsTest.startEngine(); // registered, then REGISTRATION_OK: SignalingManager registers the push token
            File state = new File(AppStart.backend().dataDir(), "state.json");
            String registered = "";
            for (long end = System.currentTimeMillis() + 20_000; !registered.contains(token) && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                JSONObject user = new JSONObject(new String(Files.readAllBytes(state.toPath())))
                        .getJSONObject("users").getJSONObject(countryCode + number);
                registered = String.valueOf(user.optJSONObject("push"));
            }
            assertTrue(registered, registered.contains("\"pushToken\":\"" + token + "\""));
        } finally {
            Engine.getInstance().getSignallingService().stop();
            Engine.getInstance().getStorageService().stop();
            // FirebaseApp is process-wide: the next tests' app starts without it, as before
            FirebaseApp.clearInstancesForTest();
        }
    }
}
