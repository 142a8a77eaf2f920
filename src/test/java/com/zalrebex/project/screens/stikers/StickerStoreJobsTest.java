package com.zalrebex.project.screens.stikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.StickerMarketActivity;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.BaseScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The sticker store (job 47): its first tab lists the backend's packages; a tap opens the package. */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreJobsTest {

    @Test
    public void featuredTabListsTheServersPackagesAndOpensOne() throws Exception {
        AppStart.backend();
        ActivityController<StickersTabActivity> store = Robolectric.buildActivity(StickersTabActivity.class).setup();
        RecyclerView list = store.get().findViewById(R.id.stickers_recycler_view);
        for (long end = System.currentTimeMillis() + 20_000; list.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
        }
        assertTrue("no packages shown", list.getChildCount() > 0);
        // stickers.csv: the featured packages, by position: Smiles (free) first
        assertEquals("Smiles", ((TextView) list.getChildAt(0).findViewById(R.id.sticker_group_name)).getText().toString());

        list.getChildAt(0).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StickerMarketActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, BaseScreen.getConfigurationService().getInt(Constants.STICKERS_GROUP_ID, 0));
        store.pause().stop().destroy();
    }
}
