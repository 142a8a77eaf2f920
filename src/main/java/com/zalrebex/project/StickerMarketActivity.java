package com.zalrebex.project;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.screens.stikers.ShareAndInviteToGetFreeStickersFragment;
import com.zalrebex.project.screens.stikers.StickersBucketPreviewFragment;

/**
 * Shows the sticker package whose id is stored under STICKERS_GROUP_ID. The screen state that the
 * opener puts into the screen service's arguments picks the page: 4 (the get-free button) opens
 * the share-and-invite offer, any other state the package preview with download and buy.
 */
public class StickerMarketActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.stickers_store_text);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            int state = Engine.getInstance().getScreenService().getArguments().getInt(Constants.STICKERS_SCREEN_STATE, 0);
            Fragment fragment = state == 4 ? new ShareAndInviteToGetFreeStickersFragment() : new StickersBucketPreviewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
