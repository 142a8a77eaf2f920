/*
 * Shows one sticker bucket in one of two modes: a list of its downloaded sticker grids, or, when
 * the bucket is not downloaded or is marked info-only, a preview screen with a title, a download
 * button, a progress bar and a preview image. onCreateView builds the view tree in code and picks
 * the mode from the bucket. In preview mode it wires two NotificationCenter observers and a button
 * click that checks the network and a permission, then asks the server through
 * checkIsFreeToDownload whether the package is free or purchased before it starts the bucket load
 * or opens the sticker market. A broadcast receiver swaps in the preview image once its
 * single-file download finishes. onDestroyView removes the receiver and observers that
 * onCreateView registered, and newInstance sets the id and bucket fields that onCreateView reads.
 */
package com.zalrebex.project.screens.stikers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.StickerMarketActivity;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.StickersAdapter;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.model.sticker.BucketBox;
import com.zalrebex.project.core.model.sticker.BucketBoxImage;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.UIUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

/**
 * Implements the adapter delegate so that sticker taps in the list are passed on through
 * onStickerCilck to the public delegate field.
 */
public class StickerExtendedView extends BaseScreen implements StickersAdapter.StickersAdapterDelegate {
    private ListView stikersListView;
    private ImageView prev_img_v;
    private ProgressBar download_progress_bar;
    private AppCompatButton download_btn;
    private TextView download_progress;
    private LinearLayout forInfoContainer;
    private TextView stickerName;
    private BroadcastReceiver stickerDownloadReciver;
    /**
     * Suffix appended to the bucket key to form the per-density folder that holds the preview
     * image.
     */
    private String densityName;
    /**
     * Filled in onCreateView; the image loader scales to realSizes[0], so images can only be
     * processed after onCreateView has run.
     */
    private int[] realSizes;

    private Bucket bucket;
    private int id;
    private ImageLoader imageLoader;

    /**
     * Only the id goes into the arguments bundle; the bucket is held only in the field, so it must
     * be set before onCreateView reads it.
     */
    public static StickerExtendedView newInstance(int id, Bucket bucket) {
        StickerExtendedView fragment = new StickerExtendedView();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        fragment.setStickerId(id);
        fragment.setStickerBucket(bucket);
        return fragment;
    }

    private static final String TAG = StickerExtendedView.class.getSimpleName();

    /**
     * The density name and image loader use the application context rather than the fragment's, so
     * both exist before the fragment is attached.
     */
    public StickerExtendedView() {
        densityName = ZangiFileUtils.getDensityName(MainApplication.Companion.getMainContext());
        imageLoader = new ImageLoader(MainApplication.Companion.getMainContext(), false) {
            @Override
            protected Bitmap processBitmap(Object path) {
                Bitmap b = null;
                try {
                    // Scales the preview file to the first value from getRealSize; an IOException
                    // leaves b null, and null is returned.
                    b = ZangiFileUtils.scaleImageMinimum((String) path, realSizes[0]);
                } catch (IOException e) {
                    // a failed scale leaves the bitmap null
                }
                return b;
            }
        };
    }


    /**
     * Builds the layout in code: a list view filling the root, hidden at first, and a vertical
     * info container over it holding the progress bar, title, a row where the button and the
     * percentage text share the centre, and a scrolling preview image. Both fill the parent, so
     * onCreateView makes exactly one of them visible.
     */
    private View createView() {
        RelativeLayout root = new RelativeLayout(getContext());
        root.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.color_white, getContext().getTheme()) : getResources().getColor(R.color.color_white));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Forces left-to-right so the layout is not mirrored in right-to-left locales.
            root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        RelativeLayout.LayoutParams reP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        reP.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.setLayoutParams(reP);

        stikersListView = new ListView(getContext());
        stikersListView.setId(R.id.stickers_list_view);
        stikersListView.setClickable(false);
        stikersListView.setDivider(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.color.color_dark_gray_full_trans, getContext().getTheme()) : getResources().getDrawable(R.color.color_dark_gray_full_trans));
        // Stays hidden until onCreateView finds the bucket downloaded and not info-only.
        stikersListView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lvP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        stikersListView.setLayoutParams(lvP);
        root.addView(stikersListView);

        forInfoContainer = new LinearLayout(getContext());
        forInfoContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lyP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lyP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lyP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        forInfoContainer.setLayoutParams(lyP);
        root.addView(forInfoContainer);


        download_progress_bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        download_progress_bar.setProgressDrawable(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.custom_progress_bar_horizontal, getContext().getTheme()) : getResources().getDrawable(R.drawable.custom_progress_bar_horizontal));
        download_progress_bar.setMinimumHeight(ProjectUtils.dpToPx(2));
        // A maximum of 100 lets the percentage from progress notifications go straight into
        // setProgress.
        download_progress_bar.setMax(100);
        download_progress_bar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams pgP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(2));
        download_progress_bar.setLayoutParams(pgP);
        forInfoContainer.addView(download_progress_bar);

        stickerName = new TextView(getContext());
        stickerName.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.color_text_dark, getContext().getTheme()) : getResources().getColor(R.color.color_text_dark));
        stickerName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LinearLayout.LayoutParams tnP = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tnP.setMargins(0, ProjectUtils.dpToPx(12), 0, ProjectUtils.dpToPx(2));
        tnP.gravity = Gravity.CENTER_HORIZONTAL;
        stickerName.setLayoutParams(tnP);
        forInfoContainer.addView(stickerName);

        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setMinimumHeight(ProjectUtils.dpToPx(50));
        RelativeLayout.LayoutParams rlP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlP.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.setLayoutParams(rlP);
        forInfoContainer.addView(relativeLayout);

        download_progress = new TextView(getContext());
        download_progress.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.app_main_color, getContext().getTheme()) : getResources().getColor(R.color.app_main_color));
        download_progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        RelativeLayout.LayoutParams dpP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dpP.addRule(RelativeLayout.CENTER_IN_PARENT);
        download_progress.setLayoutParams(dpP);
        // The percentage text and the button below are both centred in this row, so they occupy
        // the same spot and only one is shown at a time.
        relativeLayout.addView(download_progress);

        download_btn = new AppCompatButton(getContext());
        download_btn.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.color_white, getContext().getTheme()) : getResources().getColor(R.color.color_white));
        download_btn.setText(getResources().getString(R.string.download_button_txt).toUpperCase());
        RelativeLayout.LayoutParams btnP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnP.addRule(RelativeLayout.CENTER_IN_PARENT);
        download_btn.setLayoutParams(btnP);
        relativeLayout.addView(download_btn);

        ScrollView scrollView = new ScrollView(getContext());
        // fillViewport stretches a short preview to the viewport height instead of leaving it
        // collapsed.
        scrollView.setFillViewport(true);
        LinearLayout.LayoutParams scP = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scP);
        forInfoContainer.addView(scrollView);

        prev_img_v = new ImageView(getContext());
        prev_img_v.setAdjustViewBounds(true);
        RelativeLayout.LayoutParams imP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        prev_img_v.setLayoutParams(imP);
        scrollView.addView(prev_img_v);
        return root;
    }

    /**
     * true means ready to download (button shown, progress hidden) and false means downloading
     * (progress shown, button hidden). The change is posted to the UI thread so that observers and
     * async callbacks can call it.
     */
    private void setDownloadAndProgressVisibility(boolean _isVisible) {
        getScreenService().runOnUiThread(() -> {
            if (_isVisible) {
                download_progress.setVisibility(View.GONE);
                download_progress_bar.setVisibility(View.GONE);
                download_btn.setVisibility(View.VISIBLE);
            } else {
                download_progress.setVisibility(View.VISIBLE);
                download_progress_bar.setVisibility(View.VISIBLE);
                download_btn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * onPreExecute reports progress -1 to the callback if one is given. The background step
     * fetches the package info for msgID in the chosen language. onPostExecute then either starts
     * the bucket load, when the package is free or purchased, or restores the button and opens the
     * sticker market. A null result or body shows a connection alert and restores the button.
     * Every call in this file passes a null callback.
     */
    private void checkIsFreeToDownload(final String data, final String title, final String lngcode, final int msgID,final Activity activity,final AwsEventCallback _awsEventCallback) {
        new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {
            @Override
            protected void onPreExecute() {
                if(_awsEventCallback != null) {
                    _awsEventCallback.onProgress(-1, 0L);
                }
            }
            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... voids) {
                // A stored value of "default" means follow the device locale, mapped through
                // checkLocaleLanguage.
                String lang = getConfigurationService().getString(Constants.LANGUAGE_CODE,"default");
                if ("default".equals(lang)) {
                    lang = ZangiEngineUtils.checkLocaleLanguage(Locale.getDefault().getLanguage());
                }
                return ZangiHTTPServices.getInstance().getStickerPackage(String.valueOf(msgID), lang, false, "android");
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> result) {
                super.onPostExecute(result);
                if(result !=null && result.getBody()!= null)
                {
                    StickerListItem stItem = result.getBody();
                    if (stItem.getFree() || stItem.getPurchased()) {
                        getStickerService().loadStickersBucket(data,title,lngcode,msgID,activity,_awsEventCallback);
                    }else {
                        // The button is restored before the visibility check, so it reappears even
                        // when the market is not opened because the activity is null or the
                        // fragment is hidden.
                        setDownloadAndProgressVisibility(true);
                        if(activity == null || !isVisible()) {
                            return;
                        }
                        if(_awsEventCallback != null) {
                            _awsEventCallback.onFailed(-1);
                        }
                        // The group id is written to configuration before the market activity is
                        // launched.
                        Engine.getInstance().getConfigurationService().putInt(Constants.STICKERS_GROUP_ID, msgID);
                        Intent intent = new Intent(activity, StickerMarketActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                }
                else {
                    showCustomAlert(R.string.not_connected_system_error);
                    setDownloadAndProgressVisibility(true);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor(), new Void[0]);
    }

    public interface StickerExtendedViewDelegate {
        void onStickerCilck(String fileName);
    }

    /**
     * Receives sticker clicks forwarded from onStickerCilck; it may be null, in which case clicks
     * are dropped.
     */
    public StickerExtendedViewDelegate delegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = createView();
        // Set after createView and before any image load, because the loader's processBitmap
        // indexes this array.
        realSizes = ProjectUtils.getRealSize(getActivity());
        UIUtils.setButtonTintPressed(download_btn, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        // One inner list per bucket box. It stays empty in preview mode, so the adapter then has
        // no rows.
        ArrayList<ArrayList<StickerGridItem>> arrayList = new ArrayList<ArrayList<StickerGridItem>>();

        if (getStickerBucket() != null) {
            // List mode needs both conditions; a downloaded bucket marked info-only still gets the
            // preview screen.
            if (getStickerBucket().isDownloaded() && !getStickerBucket().isForInfoOnly()) {
                forInfoContainer.setVisibility(View.GONE);
                stikersListView.setVisibility(View.VISIBLE);
                for (BucketBox bBox : Engine.getInstance().getZangiStickerService().getAllBucketBoxesByBucketId(getStickerBucket().getId())) {
                    List<BucketBoxImage> downloadedfileList = bBox.getImages();

                    ArrayList<StickerGridItem> item = new ArrayList<>();
                    for (BucketBoxImage nextBBX : downloadedfileList) {
                        StickerGridItem sgItem = new StickerGridItem();
                        sgItem.setPosX(nextBBX.getxPosition());
                        sgItem.setPosY(nextBBX.getyPosition());
                        sgItem.setFileHeight(nextBBX.getyCount());
                        sgItem.setFilewidht(nextBBX.getxCount());
                        sgItem.setFilePath(nextBBX.getFilePath());
                        item.add(sgItem);
                        // The row is added only when the inner list reaches the box's image count,
                        // which happens on the last iteration. For example, a box of 4 images adds
                        // its row on the 4th pass, and a box with no images adds no row.
                        if (item.size() == downloadedfileList.size()) {
                            arrayList.add(item);
                        }
                    }
                }
            } else {
                File preview = new File(PathManager.INSTANCE.getSTICKERS_DIR() + getStickerBucket().getKey() + densityName + "/preview.jpg");
                Bitmap bOptions = null;
                if (preview.exists()) {
                    bOptions = BitmapFactory.decodeFile(preview.getAbsolutePath());
                }
                // A missing or undecodable preview triggers a single-file download, and the
                // broadcast receiver below shows the file when it arrives. Otherwise the existing
                // file is loaded through the scaling image loader.
                if (!preview.exists() || bOptions == null) {
                    ZangiEngine.getInstance().getZangiStickerService().downloadSingleSticker(getStickerBucket().getKey() + densityName, "preview.jpg", "");
                } else {
                    imageLoader.loadImage(preview.getAbsolutePath(), prev_img_v, 0);
                }
                stickerName.setText(getStickerBucket().getTitle());
                // data is matched against notification.bucket in both observers below; title is the
                // name of the package zip.
                String data = getStickerBucket().getKey() + ZangiFileUtils.getDensityName(getActivity());
                String title = getStickerBucket().getKey() + ".zip";
                String lnghxz = "";
                // With key K and density suffix D this is "android/KD/K.zip", built from data and
                // title above.
                String temkey = "android/" + data + "/" + title;
                getStickerService().getTransferIdFromDownloadingItems(temkey);
                NotificationCenter.INSTANCE.addObserver(
                        this,
                        NotificationCenter.NotificationType.STICKER_DOWNLOAD_COMPLETE,
                        it -> {
                            ZangiStickerServiceImpl.SitckerNotification notification = (ZangiStickerServiceImpl.SitckerNotification) it;
                            // A completion notice that is not complete, for this bucket only, puts
                            // the button back so the user can retry.
                            if (!notification.isComplete) {
                                if (notification.bucket.equals(data)) {
                                    setDownloadAndProgressVisibility(true);
                                }
                            }
                            return Unit.INSTANCE;
                        }
                );
                NotificationCenter.INSTANCE.addObserver(
                        this,
                        NotificationCenter.NotificationType.STICKER_DOWNLOAD_PROGRESS,
                        it -> {
                            ZangiStickerServiceImpl.SitckerNotification notification = (ZangiStickerServiceImpl.SitckerNotification) it;
                            if (data.equals(notification.bucket)) {
                                // %2d pads to at least two characters, so 7 gives " 7%" and 100
                                // gives "100%".
                                String progress_text = String.format(Locale.getDefault(), "%2d%%", notification.progress);
                                // Only a higher value updates the text and bar, so repeated or
                                // out-of-order events never move the bar backwards.
                                if (download_progress_bar.getProgress() < notification.progress) {
                                    download_progress.setText(progress_text);
                                    download_progress_bar.setProgress((int) notification.progress);
                                }
                                // Runs on every event for this bucket, including ones that do not
                                // raise the bar, keeping the progress widgets shown while events
                                // arrive.
                                setDownloadAndProgressVisibility(false);
                            }
                            return Unit.INSTANCE;
                        }
                );
                download_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Engine.getInstance().getNetworkService().isOnline()) {
                            // Permission request code 1007. When hasPermission returns false the
                            // click stops here, and the callback later runs checkIsFreeToDownload
                            // on grant without first resetting the progress to 0 or switching to
                            // the progress view.
                            if (!ZangiPermissionUtils.hasPermission(getActivity(), 1007, true, (list, isGranted) -> {
                                if (isGranted) {
                                    checkIsFreeToDownload(data, title, lnghxz, getStickerBucket().getKey(),getActivity(),null);
                                }
                            }))
                            {
                                return;
                            }
                            // Resets to 0% and shows the progress widgets before the server check;
                            // checkIsFreeToDownload brings the button back if the package is not
                            // free or purchased, or if the request fails.
                            String progress_text = String.format(Locale.getDefault(), "%2d%%", 0);
                            download_progress.setText(progress_text);
                            download_progress_bar.setProgress((int) 0);
                            setDownloadAndProgressVisibility(false);
                            checkIsFreeToDownload(data, title, lnghxz, getStickerBucket().getKey(), getActivity(), null);
                        } else {
                            showInfoMessage(R.string.not_connected);
                        }
                    }
                });
                forInfoContainer.setVisibility(View.VISIBLE);
                stikersListView.setVisibility(View.GONE);
            }
        }
        // The adapter is set in both modes; in preview mode its list is empty and the list view is
        // hidden.
        StickersAdapter adapter = new StickersAdapter(MainApplication.Companion.getMainContext(), arrayList, getActivity(), getStickerId());
        adapter.delegate = this;
        stikersListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Reacts only when download_complite is true and the finished file is preview.jpg. The
        // file is then decoded at full size directly, not through the scaling image loader.
        stickerDownloadReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("download_complite", false)) {
                    String fileNamedwhanload = intent.getStringExtra("fileName");
                    if (fileNamedwhanload.equals("preview.jpg") && getStickerBucket() != null) {
                        File preview = new File(PathManager.INSTANCE.getSTICKERS_DIR() + getStickerBucket().getKey() + densityName + "/preview.jpg");
                        if (preview.exists()) {
                            Bitmap bOptions = BitmapFactory.decodeFile(preview.getAbsolutePath());
                            prev_img_v.setImageBitmap(bOptions);
                        }
                    }
                }
            }
        };
        // Registered on the activity, so it must be unregistered on the same activity in
        // onDestroyView.
        getActivity().registerReceiver(stickerDownloadReciver, new IntentFilter(Constants.DOWNLOAD_SINGL_STICKER));
        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(stickerDownloadReciver);
        // Removes every observer owned by this fragment, which covers both observers added in
        // preview mode.
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    public int getStickerId() {
        return id;
    }

    public void setStickerId(int id) {
        this.id = id;
    }

    public Bucket getStickerBucket() {
        return bucket;
    }

    public void setStickerBucket(Bucket bucket) {
        this.bucket = bucket;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getStickerBucket() != null) {
                if (!getStickerBucket().isStickerSeen()) {
                    getStickerService().setBucketSeenByKey(getStickerBucket().getId(), true);
                }
            }
        }
    }

    @Override
    public void onStickerCilck(String _key) {
        if (delegate != null) {
            delegate.onStickerCilck(_key);
        }
    }
}
