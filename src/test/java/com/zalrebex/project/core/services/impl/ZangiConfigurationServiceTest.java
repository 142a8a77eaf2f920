/*
 * Tests that settings written with the commit flag persist across instances of
 * ZangiConfigurationService. Each instance is created through its private constructor by
 * reflection, so it loads from storage rather than reusing the singleton. Committed string and int
 * values reach a second instance, while the two-argument putBoolean is not read back by it. The
 * committed language is also readable straight from the shared preferences file.
 */
package com.zalrebex.project.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.core.utils.Constants;
import java.lang.reflect.Constructor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZangiConfigurationServiceTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    /** A new instance, as the app makes at its start (the singleton may belong to an earlier test's app). */
    private static ZangiConfigurationService started() throws Exception {
        // The constructor is not public, so reflection is used to make a fresh instance for each
        // simulated app start.
        Constructor<ZangiConfigurationService> constructor = ZangiConfigurationService.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void committedSettingsOutliveTheInstanceAndReachTheAppStart() throws Exception {
        ZangiConfigurationService service = started();
        service.putString(Constants.LANGUAGE_CODE, "fr", true);
        service.putInt("SYSTEM_COLOR_MODE", 32, true);
        // Called without the commit flag, unlike the two puts above.
        service.putBoolean("DARK_MODE_ENABLE", true);
        assertEquals("fr", service.getString(Constants.LANGUAGE_CODE, "default"));
        // The same instance returns the value right away, committed or not.
        assertTrue(service.getBoolean("DARK_MODE_ENABLE", false));

        // the next start of the app loads what was committed, and only that
        ZangiConfigurationService restarted = started();
        assertEquals("fr", restarted.getString(Constants.LANGUAGE_CODE, "default"));
        assertEquals(32, restarted.getInt("SYSTEM_COLOR_MODE", -1));
        // A new instance does not see the uncommitted boolean and falls back to the default false.
        assertFalse(restarted.getBoolean("DARK_MODE_ENABLE", false));

        // MainApplication.attachBaseContext reads the language from the same preferences
        assertEquals("fr", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE)
                .getString(Constants.LANGUAGE_CODE, "default"));
    }
}
