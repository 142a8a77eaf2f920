/*
 * Builds and runs the chat panel for emoji, GIFs, recent items and sticker buckets: a horizontal
 * tab strip (SmilesTabHostAdapter) sits above a ViewPager (ConversationTabAdapter), with a delete
 * key at the right. onCreateView builds the views, registers three broadcast receivers and adds
 * the fixed pages. onActivityCreated and each receiver then call loadAsync, which scans buckets on
 * a background executor, swaps the bucket pages after the fixed ones, and may offer to retry a
 * bucket download. Tab positions equal pager pages plus deltaWhenStickerMarketEnabled, and
 * lastTabHostPos records the last selected tab; taps and page events reach the host through
 * delegate.
 */
package com.zalrebex.project.screens.sms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.ConversationTabAdapter;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.phone.ScreenVideoCall;
import com.zalrebex.project.screens.sms.smile.interfaces.ISmileItem;
import com.zalrebex.project.screens.sms.smile.interfaces.SmileScreenManager;
import com.zalrebex.project.screens.sms.smile.model.SmileItem;
import com.zalrebex.project.screens.sms.smile.model.SmileType;
import com.zalrebex.project.screens.stikers.StickersTabActivity;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatSmilesFragment extends BaseScreen implements ViewPager.OnPageChangeListener, SmileScreenManager<ISmileItem> {

    private static final String TAG = com.zalrebex.project.screens.sms.ChatSmilesFragment.class.getName();
    /**
     * Extra key of the intent posted with GIF_OPENED whenever the pager settles; its value is true
     * only when the settled page is 1 and GIFs are enabled.
     */
    public static final String stateGif = "stateGif";
    private ConversationTabAdapter viewPagerAdapter;
    public ChatSmilesFragmentDelegate delegate;
    private ViewPager viewPager;
    /**
     * Density suffix appended to a bucket key to form its sticker folder name, both for local
     * files and for download requests; computed once in the constructor.
     */
    private String densityName;
    /**
     * Pager page opened when a reload has openDownloadedBucket set. Only updateTabHostReciver sets
     * that flag, and only when the sticker market is on, so the tab position below is one higher,
     * matching that offset.
     */
    private static int NEW_DOWNLOADED_PAGER_POS = 3;
    private static int NEW_DOWNLOADED_TAB_HOST_POS = 4;
    /**
     * Offset from a pager page to its tab in the strip, so one tab leads the pages when the market
     * is enabled. For example, with the market on, tab 3 shows page 2.
     */
    public static int deltaWhenStickerMarketEnabled = Constants.IS_STICKER_MARKET_ENABLED ? 1 : 0;
    /**
     * Number of leading pager pages that removeAllBuckets keeps: EMOJI, GIF when enabled, and
     * RECENT when visible. The pager must hold at least this many items, or the subList call throws.
     */
    public static int unRemovableItemCount = 1 + (Constants.IS_GIF_ENABLED ? 1 : 0) + (Constants.IS_RECENT_STIKERS_TAB_VISIBLE ? 1 : 0);
    /**
     * Last selected tab position, starting at the EMOJI tab. Taps, onPageSelected and
     * changeTabToSmiley update it, and onPageScrollStateChanged reads it to choose the scroll
     * target.
     */
    private int lastTabHostPos = deltaWhenStickerMarketEnabled;
    private SmilesTabHostAdapter smilesTabHostAdapter;
    private RecyclerView recyclerTabHostView;
    private ImageView deleteKeyboard;
    /**
     * The three receivers are created and registered on the activity in onCreateView, and are
     * unregistered in onDestroyView when non-null.
     */
    private BroadcastReceiver updateTabHostReciver = null;
    private BroadcastReceiver featuredBucketDownloadReseiver = null;
    private BroadcastReceiver stickerDownloadReciver = null;
    @SuppressLint("StaticFieldLeak")
    private AsyncTask asyncTask;

    /**
     * Host callbacks. Emoji, sticker and GIF events arrive from the pager adapter and are
     * forwarded, and delete-key taps are sent from the click listener.
     */
    public interface ChatSmilesFragmentDelegate {
        void onSmileItemClick(SpannableStringBuilder smile);
        void onStickerCilck(String path);
        void onDeleteSmileClick();
        void onGifLongPress(GiphyResult giffyGalleryItem);
        void positionChanged(int position);
    }

    /**
     * A fragment has no context while it is being constructed, so the density suffix is read from
     * the application's main context.
     */
    public ChatSmilesFragment() {
        densityName = ZangiFileUtils.getDensityName(MainApplication.Companion.getMainContext());
    }

    /**
     * Cancels the pending load first so its callbacks no longer touch the views. Each receiver is
     * unregistered from the same activity that registered it in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelTask();

        if (updateTabHostReciver != null) {
            getActivity().unregisterReceiver(updateTabHostReciver);
        }
        if (featuredBucketDownloadReseiver != null) {
            getActivity().unregisterReceiver(featuredBucketDownloadReseiver);
        }
        if (stickerDownloadReciver != null) {
            getActivity().unregisterReceiver(stickerDownloadReciver);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load. The retry prompt is considered only when the sticker market is enabled, and
        // receiver-triggered reloads never consider it because they pass false.
        loadAsync(Constants.IS_STICKER_MARKET_ENABLED, false);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadAsync(final boolean withCheck, final boolean openDownloadedBucket) {
        // cancel(false) does not interrupt a running doInBackground, but AsyncTask skips
        // onProgressUpdate and onPostExecute for a cancelled task, so stale results are dropped.
        cancelTask();

        asyncTask = new AsyncTask<Void, Object, Bucket>() {

            // Runs on the main thread with values[0] holding the bucket items and values[1] the
            // changeSelected flag. A detached fragment (null activity) ignores the update.
            @Override
            protected void onProgressUpdate(final Object... values) {
                super.onProgressUpdate(values);
                if (getActivity() == null) {
                    return;
                }
                // Dropping the old bucket pages before adding the new ones makes each load replace
                // the buckets rather than append duplicates. The SETTINGS tab is appended after
                // the bucket tabs.
                removeAllBuckets();
                if (values[0] != null) {
                    addItems((List<ISmileItem>) values[0], (Boolean) values[1]);
                    if (Constants.IS_STICKER_SETTINGS_ENABLED) {
                        smilesTabHostAdapter.addItem(new SmileItem(SmileType.SETTINGS));
                    }
                    smilesTabHostAdapter.notifyDataSetChanged();
                    viewPagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(Bucket bucket) {
                super.onPostExecute(bucket);
                if (bucket != null) {
                    showRetryDownloadBucketAlert(R.string.retry_download_text, bucket);
                    bucket.setStickerSeen(true);
                }
                viewPager.setCurrentItem(openDownloadedBucket ? NEW_DOWNLOADED_PAGER_POS : 0);
                smilesTabHostAdapter.setCurrentPosition(openDownloadedBucket ? NEW_DOWNLOADED_TAB_HOST_POS : deltaWhenStickerMarketEnabled);
                updateSelectedItem(lastTabHostPos, deltaWhenStickerMarketEnabled);
            }

            @Override
            protected Bucket doInBackground(Void... params) {
                Log.d(TAG, "loadAsync doInBackground ");
                List<Bucket> allBuckets = getStickerService().getAllBuckets();
                List<ISmileItem> smileItems = new ArrayList<>();
                boolean anyNewSticker;
                for (Bucket bucket : allBuckets) {
                    if (bucket.isFake()) {
                        continue;
                    }
                    if (!bucket.isShow()) {
                        continue;
                    }
                    boolean isExist = true;
                    long key = bucket.getKey();
                    if (!bucket.isForInfoOnly() && bucket.isDownloaded()) {
                        anyNewSticker = false;
                    } else {
                        anyNewSticker = true;
                        File iconFile = new File(PathManager.INSTANCE.getSTICKERS_DIR() + key + densityName + "/icon.png");
                        String bucketAvatarPath = getStickerService().getBucketAvatarPath(key + "");
                        File bucketAvatarPathFile = new File(bucketAvatarPath);
                        String previewPath = PathManager.INSTANCE.getSTICKERS_DIR() + key + densityName + "/preview.jpg";
                        File previewPathFile = new File(previewPath);
                        isExist = false;
                        // An icon file counts as present only if BitmapFactory can decode it, so
                        // an empty or corrupt file is fetched again.
                        if (iconFile.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                            if (bitmap != null) {
                                isExist = true;
                            }
                        }
                        if (!isExist) {
                            getStickerService().downloadSingleSticker(key + densityName, "icon.png", "");
                        }
                        if (!bucketAvatarPathFile.exists()) {
                            getStickerService().downloadSingleSticker(key + densityName, "avatar.png", "");
                        }
                        if (!previewPathFile.exists()) {
                            getStickerService().downloadSingleSticker(key + densityName, "preview.jpg", "");
                        }
                    }
                    if (isExist) {
                        // Decodes the icon again to validate it. A bucket whose icon fails to
                        // decode is marked as not downloaded and left out of the list, unless it
                        // is the native bucket, which is listed even without an icon. The bitmap
                        // is only a check, so it is recycled.
                        Bitmap bitmap = BitmapFactory.decodeFile(PathManager.INSTANCE.getSTICKERS_DIR() + bucket.getKey() + densityName + "/icon.png");
                        if (bucket.getKey() != Constants.NATIVE_STICKER_BUCKET_KAY && bitmap == null) {
                            getStickerService().updateBucketIsDownloaded(bucket.getId(), false);
                        } else {
                            smileItems.add(new SmileItem(SmileType.BUCKET, bucket, anyNewSticker));
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
                // Bucket pages are published before the retry check, so the tabs appear without
                // waiting for it.
                publishProgress(smileItems, false);
                // Needs withCheck, the market enabled and a network connection. Every condition
                // except the bucket itself is the same for each bucket, so the result is the first
                // bucket that is neither downloaded nor info-only, or null. For example, with [A
                // downloaded, B not downloaded], B is returned when no download is running, the
                // redownload-shown flag is false and the app did not come from a video call.
                if (withCheck && Constants.IS_STICKER_MARKET_ENABLED && Engine.getInstance().getNetworkService().isOnline()) {
                    for (Bucket bucket : allBuckets) {
                        if (bucket.isDownloaded() || bucket.isForInfoOnly()) {
                            continue;
                        }
                        // The stored setting falls back to the configuration value, which defaults
                        // to false. The dialog's later button sets this setting to true, which
                        // stops the prompt from returning.
                        if (getStickerService().getDownloadingItems().size() == 0 &&
                                !getStorageService().getBooleanSetting(Constants.BUCKET_REDOWNLOAD_SHOWN, getConfigurationService().getBoolean(Constants.BUCKET_REDOWNLOAD_SHOWN, false))
                                && !ScreenVideoCall.fromVideo) {
                            return bucket;
                        }
                    }
                }
                return null;
            }

        };
        // Runs on the application's shared executor, not on AsyncTask's default serial one.
        asyncTask.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    private void cancelTask() {
        // The isCancelled check keeps a task that is already cancelled from being cancelled a
        // second time.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(false);
        }
    }

    @Override
    public void addItem(ISmileItem item) {
        smilesTabHostAdapter.addItem(item);
        viewPagerAdapter.addItem(item);
    }

    @Override
    public void addItems(final List<ISmileItem> items, final boolean changeSelected) {
        // A null or empty list leaves both adapters untouched.
        if (items == null || items.isEmpty()) {
            return;
        }
        smilesTabHostAdapter.addItems(items);
        viewPagerAdapter.addItems(items);
    }


    @Override
    public void removeItem(int pagerPosition) {
        // The adapter entry is removed, and the pager refreshes its pages from the adapter.
        viewPagerAdapter.remove(pagerPosition);
    }

    void changeTabToSmiley() {
        // Selects the EMOJI tab, which follows the market tab when there is one, and shows the
        // delete key because it edits emoji text.
        smilesTabHostAdapter.setCurrentPosition(deltaWhenStickerMarketEnabled);
        updateSelectedItem(lastTabHostPos, deltaWhenStickerMarketEnabled);
        // The EMOJI tab sits right after the market tab, if any, and maps to pager page 0.
        viewPager.setCurrentItem(0);
        lastTabHostPos = deltaWhenStickerMarketEnabled;
        deleteKeyboard.setVisibility(View.VISIBLE);
    }

    void startGifAnimation() {
        viewPagerAdapter.startGifAnimation();
    }

    void stopGifAnimation() {
        viewPagerAdapter.stopGifAnimation();
    }

    @Override
    public void updateItem(ISmileItem item) {
        if (item == null) {
            return;
        }
        List<ISmileItem> items = viewPagerAdapter.getItems();
        boolean isEqual = false;
        int i = 0;
        for (; i < items.size(); i++) {
            ISmileItem it = items.get(i);
            if (it.getSmileType() == item.getSmileType()) {
                switch (it.getSmileType()) {
                    case BUCKET:
                        isEqual = ((SmileItem) it).getBucket().getKey() == ((SmileItem) item).getBucket().getKey();
                        break;
                }
            }
            if (isEqual) {
                break;
            }
        }
        if (!isEqual) {
            i = -1;
        }

        if (i != -1) {
            viewPagerAdapter.getItems().set(i, new SmileItem(SmileType.EMOJI));
            viewPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // createView must run first because it assigns deleteKeyboard, recyclerTabHostView and
        // viewPager, which are used right below.
        View rootView = createView();
        deleteKeyboard.setOnClickListener(onClickListener);

        smilesTabHostAdapter = new SmilesTabHostAdapter(getContext(), onClickListener);
        recyclerTabHostView.setAdapter(smilesTabHostAdapter);
        // Reloads only when the broadcast says it follows a download, and with the market on it
        // opens the downloaded-bucket positions after the reload.
        updateTabHostReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean fromDownload = intent.getBooleanExtra(Constants.UPDATE_VIEW_AFTER_DOWNLOAD, false);
                if (fromDownload) {
                    loadAsync(false, Constants.IS_STICKER_MARKET_ENABLED);
                }
            }
        };

        // Any completed featured-bucket download reloads the buckets without moving the selection.
        featuredBucketDownloadReseiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadAsync(false, false);
            }
        };

        getActivity().registerReceiver(featuredBucketDownloadReseiver, new IntentFilter(Constants.STICKER_FEATURED_BUCKET_COMPLETE));
        getActivity().registerReceiver(updateTabHostReciver, new IntentFilter(Constants.STICKER_BUCKET_IS_READY));

        // A single-sticker download reloads only when its "download_complite" extra is true, for
        // example after an icon queued by doInBackground.
        stickerDownloadReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean fromDownload = intent.getBooleanExtra("download_complite", false);
                if (fromDownload) {
                    loadAsync(false, false);
                }
            }
        };
        getActivity().registerReceiver(stickerDownloadReciver, new IntentFilter(Constants.DOWNLOAD_SINGL_STICKER));

        viewPagerAdapter = new ConversationTabAdapter(getActivity(), getFragmentManager());
        // Each callback checks delegate for null, so events that arrive before the host sets it
        // are dropped.
        viewPagerAdapter.delegate = new ConversationTabAdapter.ConversationTabAdapterDelegate() {

            @Override
            public void onSmileItemClick(SpannableStringBuilder smile) {
                if (delegate != null) {
                    delegate.onSmileItemClick(smile);
                }
            }

            @Override
            public void onStickerCilck(String stickerPath) {
                if (delegate != null) {
                    delegate.onStickerCilck(stickerPath);
                }
            }

            @Override
            public void onGifLongPress(GiphyResult giphyResult) {
                if (delegate != null) {
                    delegate.onGifLongPress(giphyResult);
                }
            }
        };

        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(viewPagerAdapter);

        // The fixed pages go in order EMOJI, then GIF, then RECENT, matching unRemovableItemCount
        // so that removeAllBuckets keeps exactly these. With GIFs enabled, page 1 is GIF, which
        // onPageScrollStateChanged relies on.
        addItem(new SmileItem(SmileType.EMOJI));

        if (Constants.IS_GIF_ENABLED) {
            addItem(new SmileItem(SmileType.GIF));
        }

        if (Constants.IS_RECENT_STIKERS_TAB_VISIBLE) {
            addItem(new SmileItem(SmileType.RECENT));
        }

        // SETTINGS goes only into the tab strip, with no pager page; tapping it opens another
        // screen instead of changing pages.
        if (Constants.IS_STICKER_SETTINGS_ENABLED) {
            smilesTabHostAdapter.addItem(new SmileItem(SmileType.SETTINGS));
        }

        recyclerTabHostView.smoothScrollToPosition(deltaWhenStickerMarketEnabled);
        return rootView;
    }

    /**
     * Builds the layout in code: a 51x40 dp delete key pinned to the right (and end), a 40 dp tab
     * strip to its left (and start), and the pager below the strip. Ids are set because the
     * RelativeLayout rules and the click listener refer to them, and the START/END rules are added
     * only on API 17 and later.
     */
    private View createView() {
        RelativeLayout.LayoutParams lp;

        RelativeLayout hostLayou = new RelativeLayout(getContext());
        hostLayou.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        deleteKeyboard = new ImageView(getContext());
        deleteKeyboard.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteKeyboard.setImageResource(R.drawable.ic_stickerpanel_delete_emoji);
        deleteKeyboard.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        deleteKeyboard.setPadding(ProjectUtils.dpToPx(8), ProjectUtils.dpToPx(10), ProjectUtils.dpToPx(14), ProjectUtils.dpToPx(14));
        lp = new RelativeLayout.LayoutParams(ProjectUtils.dpToPx(51), ProjectUtils.dpToPx(40));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        deleteKeyboard.setLayoutParams(lp);
        deleteKeyboard.setId(R.id.delete_keyboard_emoji);
        hostLayou.addView(deleteKeyboard);

        recyclerTabHostView = new RecyclerView(getContext());
        recyclerTabHostView.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerTabHostView.setLayoutManager(llm);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(40));
        lp.addRule(RelativeLayout.LEFT_OF, deleteKeyboard.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.START_OF, deleteKeyboard.getId());
        }
        recyclerTabHostView.setLayoutParams(lp);
        recyclerTabHostView.setId(R.id.recycler_tab_host_view);
        hostLayou.addView(recyclerTabHostView);

        viewPager = new ViewPager(getContext());
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, recyclerTabHostView.getId());
        viewPager.setLayoutParams(lp);
        viewPager.setId(R.id.view_pager_emoji);
        hostLayou.addView(viewPager);

        return hostLayou;
    }

    /**
     * Shared by the delete key and every tab view. A delete tap sets the engine's emoji-back flag
     * and tells the delegate. Any other view is treated as a tab in the strip, so its layout
     * position gives the tab, and the current position is updated before acting on its type.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            if (v.getId() == R.id.delete_keyboard_emoji) {
                ZangiEngine.getInstance().setEmojiBackPressed(true);
                if (delegate != null) {
                    delegate.onDeleteSmileClick();
                }
                return;
            }

            SmilesTabHostAdapter.ViewHolder viewHolder = (SmilesTabHostAdapter.ViewHolder) recyclerTabHostView.getChildViewHolder(v);
            int pos = recyclerTabHostView.getChildLayoutPosition(v);
            smilesTabHostAdapter.setCurrentPosition(pos);
            switch (viewHolder.getSmileType()) {
                case SETTINGS:
                    Intent intent = new Intent(getActivity(), DragNDropListActivity.class);
                    getActivity().startActivity(intent);
                    deleteKeyboard.setVisibility(View.VISIBLE);
                    break;
                // Online, the stickers screen opens right away when permission is already granted,
                // or from the callback once every permission is granted; offline shows a message.
                // In both cases the pager goes back to page 0.
                case MARKET:
                    if (Engine.getInstance().getNetworkService().isOnline()) {
                        boolean hasPermission = ZangiPermissionUtils.hasPermission(getActivity(), 1007, true, (permissionNames, isAllPermissionGranted) -> {
                            if (isAllPermissionGranted) {
                                _openStickersTabActivity();
                            }
                        });
                        if (hasPermission) {
                            _openStickersTabActivity();
                        }
                    } else {
                        showInfoMessage(R.string.not_connected);
                    }
                    updateSelectedItem(lastTabHostPos, deltaWhenStickerMarketEnabled);
                    viewPager.setCurrentItem(0);
                    deleteKeyboard.setVisibility(View.VISIBLE);
                    break;
                // Content tabs open page pos minus deltaWhenStickerMarketEnabled. For example,
                // with the market on and GIFs enabled, tab 2 opens page 1 (GIF). The delete key
                // stays visible only for EMOJI.
                case EMOJI:
                    updateSelectedItem(lastTabHostPos, pos);
                    viewPager.setCurrentItem(pos - deltaWhenStickerMarketEnabled);
                    lastTabHostPos = pos;
                    deleteKeyboard.setVisibility(View.VISIBLE);
                    break;
                case BUCKET:
                    updateSelectedItem(lastTabHostPos, pos);
                    viewPager.setCurrentItem(pos - deltaWhenStickerMarketEnabled);
                    lastTabHostPos = pos;
                    deleteKeyboard.setVisibility(View.GONE);
                    break;
                case GIF:
                    updateSelectedItem(lastTabHostPos, pos);
                    viewPager.setCurrentItem(pos - deltaWhenStickerMarketEnabled);
                    lastTabHostPos = pos;
                    deleteKeyboard.setVisibility(View.GONE);
                    break;
                case RECENT:
                    updateSelectedItem(lastTabHostPos, pos);
                    viewPager.setCurrentItem(pos - deltaWhenStickerMarketEnabled);
                    lastTabHostPos = pos;
                    deleteKeyboard.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void _openStickersTabActivity() {
        Intent intent = new Intent(getActivity(), StickersTabActivity.class);
        getActivity().startActivity(intent);
    }

    public void updateSelectedItem(int oldPosition, int newPosition) {

        SmilesTabHostAdapter.ViewHolder viewHolder = (SmilesTabHostAdapter.ViewHolder) recyclerTabHostView.findViewHolderForAdapterPosition(oldPosition);
    }

    /**
     * Trims the pager to its fixed pages and refreshes the tab adapter. For example, with GIF and
     * RECENT enabled, three pages remain (EMOJI, GIF, RECENT) and all bucket pages are dropped.
     */
    public void removeAllBuckets() {
        List<ISmileItem> items = viewPagerAdapter.getItems();
        smilesTabHostAdapter.refreshListItems();
        Log.d(TAG, "viewPagerAdapter setItems ");
        viewPagerAdapter.setItems(items.subList(0, unRemovableItemCount));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int pagerPosition) {
        updateSelectedItem(lastTabHostPos, pagerPosition + deltaWhenStickerMarketEnabled);
        lastTabHostPos = pagerPosition + deltaWhenStickerMarketEnabled;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            final int position = viewPager.getCurrentItem();
            if (position == 0) {
                deleteKeyboard.setVisibility(View.VISIBLE);
            } else {
                deleteKeyboard.setVisibility(View.GONE);
            }
            if (lastTabHostPos < position + deltaWhenStickerMarketEnabled) {
                recyclerTabHostView.smoothScrollToPosition(position + deltaWhenStickerMarketEnabled + 1);
            } else {
                recyclerTabHostView.smoothScrollToPosition(position);
            }
            Intent intent = new Intent();
            intent.putExtra(stateGif, position == 1 && Constants.IS_GIF_ENABLED);
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GIF_OPENED, intent);
            smilesTabHostAdapter.setCurrentPosition(position + deltaWhenStickerMarketEnabled);
        }
    }

    /**
     * Shows a non-cancelable prompt. The later button stores BUCKET_REDOWNLOAD_SHOWN as true,
     * which doInBackground checks. The retry button downloads "<key>.zip" into the folder named by
     * the key and the activity's density suffix. The width is set after show(), and the dialog is
     * then registered as the current dialog.
     */
    private void showRetryDownloadBucketAlert(int titleR, final Bucket bucket) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(titleR);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.later_txt).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getStorageService().setSettings(Constants.BUCKET_REDOWNLOAD_SHOWN, String.valueOf(true));
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.retry_btn).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getStickerService().loadStickersBucket(bucket.getKey() + ZangiFileUtils.getDensityName(getActivity()),
                        bucket.getKey() + ".zip",
                        "",
                        bucket.getKey(),
                        getActivity(), null);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alert);
    }
}
