package com.zalrebex.project.emojies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.zalrebex.project.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Send emoji (job 45): a tap on an emoji of the chat's emoji panel hands it to the chat and keeps it as recent. */
@RunWith(RobolectricTestRunner.class)
public class EmojiJobsTest {

    private static ImageView firstEmoji(View view) {
        if (view instanceof ImageView && view.getTag() instanceof String && view.isShown()) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = firstEmoji(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappedEmojiGoesToTheChatAndToRecent() {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        chat.setTheme(R.style.AppTheme);
        List<String> selected = new ArrayList<>();
        // as ChatSmilesView.createEmojiView
        EmojiView panel = new EmojiView(chat, 600, new EmojiView.EmojiListener() {
            @Override public void onEmojiSelected(String symbol) { selected.add(symbol); }
            @Override public void onClearEmojiRecent() { }
            @Override public void showBottomTab(boolean show, boolean animation) { }
            @Override public void checkBottomTabScroll(float dy) { }
            @Override public void backFromSearch() { }
            @Override public Integer getScreenWidth() { return 480; }
        });
        chat.setContentView(panel);
        ShadowLooper.idleMainLooper();
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 600);

        ImageView emoji = firstEmoji(panel);
        assertNotNull("no emoji shown", emoji);
        String code = (String) emoji.getTag();
        emoji.performClick();

        assertEquals(1, selected.size());
        assertEquals(Emoji.fixEmoji(code), selected.get(0));
        assertTrue(Emoji.recentEmoji.contains(code));
    }
}
