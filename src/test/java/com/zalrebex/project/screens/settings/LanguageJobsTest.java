/*
 * Runs the app's language switch end to end under Robolectric with native graphics. It signs in,
 * opens Home, and three times goes More, then the language list, then the row that draws a given
 * language name, and checks that Home reopens in that language. pick ties the More-tab helpers to
 * AppStart.start on each activity the app queues. It returns the new Home, which the next pick
 * starts from. The More row's label changes with the language, so each call passes that label in
 * the language being shown.
 */
package com.zalrebex.project.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.screens.settings.more.settings.AccountJobsTest;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** App language: More → Language, a language picked by its name, and the app shown in it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageJobsTest {

    @After
    public void close() {
        // Runs after every test, whether it passed or failed.
        AppStart.close();
    }

    /** The texts that a view draws on the screen (the language rows draw theirs on a canvas). */
    private static List<String> drawn(View v) {
        List<String> texts = new ArrayList<>();
        // Width and height are raised to at least 1 because createBitmap rejects 0, which a view
        // that was never laid out reports. The Canvas subclass records only strings that go
        // through drawText(String, float, float, Paint).
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                // Still draws, so the view's own drawing runs as it normally would.
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    /**
     * From Home: More, the row labelled languageRow, then the language row that shows name;
     * answers Home as the app opens it again.
     */
    private static Activity pick(Activity home, String languageRow, String name) throws Exception {
        AccountJobsTest.tapMoreRow(AccountJobsTest.moreTab(home), languageRow);
        // The More row queued the language list on the application, and AppStart.start brings it
        // up.
        Activity list = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        RecyclerView rows = list.findViewById(R.id.recicler_view_language);
        View row = null;
        // Stops at the first child that draws name. Only children the RecyclerView has laid out
        // are searched, so a language scrolled out of view is not found.
        for (int i = 0; row == null && i < rows.getChildCount(); i++) {
            if (drawn(rows.getChildAt(i)).contains(name)) row = rows.getChildAt(i);
        }
        // The size check makes sure the row found was laid out and has an area to click.
        assertTrue("no language row shows " + name, row != null && row.getWidth() > 0 && row.getHeight() > 0);
        // Advancing the main looper two seconds puts this click outside that window after the
        // More-row tap.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // taps within a second of the last are ignored
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        // Picking finishes the list, and the next queued activity is Home reopened in the new
        // language.
        return AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pickingRussianThenArmenianThenEnglishShowsTheAppInEach() throws Exception {
        AppStart.signIn("1", "2025550661");
        Activity home = AppStart.launch();

        // The row label is given in the language shown at that moment: Language in English, Язык
        // after Russian, Լեզու after Armenian.
        home = pick(home, "Language", "Русский");
        // The choice is stored under LANGUAGE_CODE as its two-letter code.
        assertEquals("ru", ZangiEngine.getInstance().getConfigurationService().getString(Constants.LANGUAGE_CODE, ""));
        assertNotNull(GroupChatJobsTest.findText(AccountJobsTest.moreTab(home), "Настройки чатов"));

        home = pick(home, "Язык", "Հայերեն");
        assertNotNull(GroupChatJobsTest.findText(AccountJobsTest.moreTab(home), "Զրույցների կարգավորումներ"));

        home = pick(home, "Լեզու", "English");
        assertNotNull(GroupChatJobsTest.findText(AccountJobsTest.moreTab(home), "Chat settings"));
        assertEquals("en", ZangiEngine.getInstance().getConfigurationService().getString(Constants.LANGUAGE_CODE, ""));
    }
}
