package com.zalrebex.project;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Backend;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.SignInResponse;
import com.zalrebex.project.core.model.registr.RegistrationInfo;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.managers.LoginManager;
import com.zalrebex.project.screens.settings.more.settings.AccountJobsTest;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): the backend stand-in up, the app started from its manifest as a
 * person opens it (MainApp, then the launcher MainActivity and the screens it hands on to); prints
 * the texts of the screen that shows and saves a PNG of it under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static Backend backend;

    /** The activities that launch() started, so close() can end them (the app keeps process-wide state). */
    static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Starts the backend stand-in once per JVM, before the app first asks for its addresses. */
    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start(0, new File("target/backend-data-" + ProcessHandle.current().pid()));
        }
        return backend;
    }

    /**
     * Signs a number in as the PIN screen does: a PIN for the number, the sign-in that answers the
     * access token, then what saveInfoAndStartEngine stores through LoginManager.afterLogin.
     */
    public static void signIn(String countryCode, String number) throws Exception {
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        backend();
        assertTrue(http.verifyNumberNewSMS(number, countryCode, "en", "US", false).isOk());
        ServiceResult<SignInResponse> signIn = http.requestSignIn(countryCode + number, backend.lastPin(countryCode + number),
                "test-device", "Robolectric", "35", "1.0", "1.0", "en", "android", "", countryCode, "US", false);
        assertTrue(signIn.isOk());
        String token = signIn.getBody().getAccessToken();
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", token);
        RegistrationInfo info = new RegistrationInfo();
        info.setUserId(countryCode + number);
        info.setmUserEmail("");
        info.setPassword(token);
        LoginManager.INSTANCE.afterLogin(info, number, countryCode, "United States", "US", true, token,
                signIn.getBody().getVirtualNetworkList());
    }

    /** Starts the launcher and follows the activities it starts; returns the one left showing. */
    public static Activity launch() throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Starts the launcher with the intent (a link, say) and follows the activities it starts; returns the one left showing. */
    public static Activity launch(Intent intent) throws Exception {
        backend();
        Activity shown = start(intent);
        Intent next;
        for (int i = 0; i < 5 && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; i++) {
            shown = start(next);
        }
        return shown;
    }

    /** Builds and resumes the activity that an intent names, as the system does; close() ends it. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = track(Robolectric.buildActivity(type, intent).setup()).get();
        ShadowLooper.idleMainLooper();
        return shown;
    }

    static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    /** Destroys the activities launch() and start() started, newest first. */
    public static void close() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        started.clear();
        ShadowLooper.idleMainLooper();
    }

    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            CharSequence h = ((TextView) view).getHint();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            } else if (h != null && h.length() > 0) {
                out.add("[" + h + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
        return out;
    }

    /** Each word shows on the screen, laid out with a size above zero: a control's label, a title, a name. */
    public static void assertShows(View root, String... words) {
        for (String word : words) {
            View shown = AccountJobsTest.findText(root, word);
            assertTrue("\"" + word + "\" shows", shown != null && shown.isShown() && shown.getWidth() > 0 && shown.getHeight() > 0);
        }
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** A PNG of a window's root view (a dialog's, say). */
    public static File screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    @After
    public void closeScreens() {
        close();
    }

    @Test
    public void start() throws Exception {
        Activity shown = launch();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        for (String t : texts(shown.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  " + t);
        }
        System.out.println("PNG: " + screenshot(shown, shown.getClass().getSimpleName()).getPath());
    }
}
