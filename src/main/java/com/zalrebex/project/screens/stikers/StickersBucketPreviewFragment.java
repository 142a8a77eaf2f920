/*
 * Shows a preview screen for one sticker package and drives its download and purchase. On view
 * creation it reads the package id and language from configuration, fetches the package
 * description on a background task, and fills the name, description, price and button state from
 * the result, while the preview and avatar images are read from disk or requested from the sticker
 * service. Four broadcast receivers, registered in onResume and removed in onPause, react to
 * finished image downloads, package-ready, package-failed and SMS-text events; two of them
 * re-fetch the package so the view catches up. Buying passes through a chain of dialogs ending
 * either in a balance purchase task, which on success broadcasts the purchase and starts the
 * package download, or in an SMS payment intent.
 */
package com.zalrebex.project.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.country.Country;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.ServiceResultEnum;
import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.model.sticker.DownloadingItem;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * All state is keyed by groupId; currentItem stays null until the first successful fetch, and the
 * buy and download buttons get their click listeners only when that fetch fills the view.
 */
public class StickersBucketPreviewFragment extends BaseScreen {

    /**
     * Serves as both the screen id and the log tag.
     */
    private static String TAG = StickersBucketPreviewFragment.class.getCanonicalName();
    private TextView buyBucketButton;
    private TextView downloadBucketButton;
    private ImageView bucPrewImage;
    private TextView bucPrewName;
    private ImageView bucketAvatarImage;
    private TextView bucDescription;
    private TextView bucPrice;
    private TextView bucPurchasedState;
    /**
     * Package data from the last successful fetch; read by the purchase dialogs, the SMS builder
     * and the failure receiver, which guards against it still being null.
     */
    private StickerListItem currentItem;
    /**
     * Package id read from configuration in onCreateView, default 0; used as bucket key, request
     * id and the leading part of the on-disk folder name.
     */
    private int groupId;
    private BroadcastReceiver stickerDownloadReciver;
    private BroadcastReceiver updateTabHostReciver;
    private BroadcastReceiver stickerFailedReciver;
    private BroadcastReceiver incomingSmsListener;
    private LinearLayout progressLayout;
    /**
     * The three task fields are kept only so onPause can cancel whatever is still running.
     */
    private AsyncTask downloadTask;
    private AsyncTask checkCountryTask;
    private AsyncTask buyTask;
    /**
     * Density suffix appended to groupId to form the package folder name, e.g. id 12 with suffix S
     * gives folder "12S".
     */
    private String densityName;
    private ProgressBar loadingProgressBar;
    /**
     * Either the stored language setting or one derived from the device locale; reused by every
     * re-fetch.
     */
    private String languageCode;

    /**
     * The density is computed from the application context because a freshly constructed fragment
     * is not yet attached to an activity.
     */
    public StickersBucketPreviewFragment() {
        setScreenType(SCREEN_TYPE.STICKERS_PREVIEW);
        setScreenId(TAG);
        densityName = ZangiFileUtils.getDensityName(MainApplication.Companion.getMainContext());
    }

    /**
     * Announces a completed purchase app-wide with currentItem's package id as extra; currentItem
     * is set here because the buy flow can only start from a filled view.
     */
    private void broadcastPurchasedEvent() {
        Intent intent = new Intent(Constants.STICKER_BUCKET_PURCHASED);
        intent.putExtra(Constants.PURCHASED_BUCKET_ID, currentItem.getStickerPackageId());
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    /**
     * Asks the server for the device location in the background and chooses which purchase dialog
     * to show; progress is hidden and the download button re-enabled on every outcome.
     */
    private void checkCountry() {
        checkCountryTask = new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                ServiceResult<Map<String, String>> countryResponce = null;
                try {
                    // An IOException is only printed and leaves the result null, which is then
                    // handled like any failed status.
                    countryResponce = ZangiHTTPServices.getInstance().getLocation(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return countryResponce;
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> countryResponce) {
                super.onPostExecute(countryResponce);
                // A null result or any non-SUCCESS status shows the connection-error alert instead
                // of a purchase dialog.
                if (countryResponce != null && countryResponce.getStatus() == ServiceResultEnum.SUCCESS) {
                    String cuntryCode = countryResponce.getBody().get("countryCode");
                    // A successful response without a country code shows no dialog at all; the
                    // progress is still cleared below.
                    if (cuntryCode != null) {
                        Country cuntryObj = MainApplication.Companion.getCommonStorageService().getCountryByISO(cuntryCode);
                        String zipCode = ZangiEngineUtils.getZipCode(null);
                        // SMS plus balance is offered only when both the stored country's numeric
                        // code and the locally derived zip code equal 374; every other case gets
                        // the balance-only dialog.
                        if (cuntryObj.getCode() == 374 && zipCode.equals("374")) {
                            showAlertForSMSAndBalancePayment();
                        } else {
                            showAlertForOnlyBalancePayment();
                        }
                    }
                } else {
                    showCustomAlert(R.string.not_connected_system_error);
                }
                progressLayout.setVisibility(View.GONE);
                downloadBucketButton.setEnabled(true);
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * Looks through the sticker service's active downloads for one with this groupId and, if
     * found, disables the download button and shows progress; it never undoes this, so it must run
     * after anything that resets those views.
     */
    private void checkItemDownloading() {
        ArrayList<DownloadingItem> downloadingItems = BaseScreen.getStickerService().getDownloadingItems();
        if (downloadingItems.size() > 0) {
            for (int i = 0; i < downloadingItems.size(); i++) {
                // Null entries in the downloading list are skipped.
                if (downloadingItems.get(i) != null && downloadingItems.get(i).getGroupId() == groupId) {
                    downloadBucketButton.setEnabled(false);
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fetches the package description for the given id and language on a background task. Called
     * on view creation and again from the package-ready and SMS receivers, so each call rebuilds
     * the view from fresh server state.
     */
    private void downloadList(final String stickerPackageId, final String language) {
        downloadTask = new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {
            @Override
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
                // Checking here lets an already running download of this package disable the
                // button before the fetch returns.
                checkItemDownloading();
            }

            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... params) {
                return ZangiHTTPServices.getInstance().getStickerPackage(stickerPackageId, language, false, "android");
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> stickerListItem) {
                super.onPostExecute(stickerListItem);
                // Unlike the other tasks, success is judged only by a non-null body, not by the
                // status value.
                if (stickerListItem != null && stickerListItem.getBody() != null) {
                    currentItem = stickerListItem.getBody();
                    viewcontentfiller(currentItem);
                    // viewcontentfiller hides the progress and enables the download button, so
                    // this second check restores the busy state if the package is still
                    // downloading.
                    checkItemDownloading();
                } else {
                    // When the fragment is detached the failed result is dropped silently;
                    // otherwise the error is shown and the screen is left through a back press.
                    if (getActivity() != null) {
                        showCustomAlert(R.string.not_connected_system_error);
                        getActivity().onBackPressed();
                    }
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * Records the package as a visible, info-only, not-yet-downloaded bucket keyed by groupId,
     * then starts the archive download. An existing bucket is updated with saveBucketWithAllData,
     * a new one stored with saveBucket. The stored path repeats groupId around the density suffix,
     * e.g. id 12 and suffix S give "12S12".
     */
    private void downloadStickerBucket() {
        Bucket bucket = getZangiStickerService().getBucketByKey(groupId);
        if (bucket != null) {
            bucket.setDownloaded(false);
            bucket.setForInfoOnly(true);
            bucket.setFake(false);
            bucket.setKey(groupId);
            bucket.setShow(true);
            bucket.setTitle(currentItem.getName());
            bucket.setPath(groupId + densityName + groupId);
            getZangiStickerService().saveBucketWithAllData(bucket);
        } else {
            bucket = new Bucket();
            bucket.setDownloaded(false);
            bucket.setForInfoOnly(true);
            bucket.setFake(false);
            bucket.setKey(groupId);
            bucket.setShow(true);
            bucket.setTitle(currentItem.getName());
            bucket.setPath(groupId + densityName + groupId);
            getZangiStickerService().saveBucket(bucket);
        }
        bucket.setStickerSeen(false);
        // The button stays disabled until a broadcast reports the result: the ready receiver
        // re-fetches the package, the failed receiver re-enables the button.
        downloadBucketButton.setEnabled(false);
        progressLayout.setVisibility(View.VISIBLE);
        // Requests groupId + ".zip" into the folder groupId + densityName, e.g. "12.zip" into
        // "12S".
        getZangiStickerService().loadStickersBucket("" + groupId + densityName, "" + groupId + ".zip", "", groupId, getActivity(), null);
    }

    /**
     * Static accessor for the engine's sticker service, used by the download and image code.
     */
    protected static ZangiStickerService getZangiStickerService() {
        return Engine.getInstance().getZangiStickerService();
    }

    /**
     * Replaces both buttons with the state label; used once the package is already on the device.
     */
    private void hideButtons() {
        buyBucketButton.setVisibility(View.GONE);
        downloadBucketButton.setVisibility(View.GONE);
        bucPurchasedState.setVisibility(View.VISIBLE);
    }

    /**
     * Creates and registers the four receivers on the activity. onResume calls this and onPause
     * unregisters the same four, so each resume builds fresh instances and the fields always hold
     * the ones currently registered.
     */
    private void initBroadcastReceiver() {
        stickerDownloadReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isComplite = intent.getBooleanExtra("download_complite", false);
                // Only finished downloads of preview.jpg are handled; other files such as the
                // avatar are ignored here.
                if (isComplite && intent.getStringExtra("fileName").equals("preview.jpg")) {
                    // This path must match the folder used by the preview request in onCreateView:
                    // stickers directory, then groupId and densityName.
                    File previewFile = new File(PathManager.INSTANCE.getSTICKERS_DIR() + groupId + densityName + "/preview.jpg");
                    if (previewFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
                        loadingProgressBar.setVisibility(View.GONE);
                        bucPrewImage.setImageBitmap(bitmap);
                    }
                }
            }
        };
        getActivity().registerReceiver(stickerDownloadReciver, new IntentFilter(Constants.DOWNLOAD_SINGL_STICKER));
        updateTabHostReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the package is ready, re-fetching lets viewcontentfiller switch the view to
                // its downloaded state.
                boolean isComplite = intent.getBooleanExtra(Constants.UPDATE_VIEW_AFTER_DOWNLOAD, false);
                if (isComplite) {
                    downloadList(String.valueOf(groupId), languageCode);
                }
            }
        };
        getActivity().registerReceiver(updateTabHostReciver, new IntentFilter(Constants.STICKER_BUCKET_IS_READY));
        stickerFailedReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The failed bucket id defaults to 0 when absent and is compared with the current
                // package; failures are ignored before the first successful fetch.
                if (currentItem != null && intent.getIntExtra(Constants.DOWNLOADED_BUCKET_ID, 0) == currentItem.getStickerPackageId()) {
                    progressLayout.setVisibility(View.GONE);
                    downloadBucketButton.setEnabled(true);
                    // The download button is shown and enabled again so the user can retry.
                    showDownloadButton();
                }
            }
        };
        getActivity().registerReceiver(stickerFailedReciver, new IntentFilter(Constants.STICKER_BUCKET_IS_FAILED));
        incomingSmsListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.generic_sms_text");
                // Any incoming text whose lowercase form contains "payment" triggers a re-fetch,
                // so a package paid by SMS shows as purchased.
                if (message != null && message.toLowerCase().contains("payment")) {
                    downloadList(String.valueOf(groupId), languageCode);
                }
            }
        };
        getActivity().registerReceiver(incomingSmsListener, new IntentFilter("com.voltamovement.org.voltasecurecommunications.generic_sms_receiver"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.stickers_bucket_preview_fragment, container, false);
        buyBucketButton = (TextView) view.findViewById(R.id.buy_stickers_button);
        downloadBucketButton = (TextView) view.findViewById(R.id.download_stickers_button);
        bucPrewImage = (ImageView) view.findViewById(R.id.buc_prew_image);
        bucPrewName = (TextView) view.findViewById(R.id.bucet_name);
        bucketAvatarImage = (ImageView) view.findViewById(R.id.bucket_avatar_id);
        bucDescription = (TextView) view.findViewById(R.id.buc_description);
        bucPrice = (TextView) view.findViewById(R.id.bucet_price);
        bucPurchasedState = (TextView) view.findViewById(R.id.bucket_purchased_state);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress_id);
        // A missing id falls back to 0, which is then used for all requests and paths.
        groupId = getConfigurationService().getInt(Constants.STICKERS_GROUP_ID, 0);
        String langSetting = getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
        // The stored setting wins unless it is the literal "default", in which case the device
        // locale is mapped through checkLocaleLanguage.
        if (!langSetting.equals("default")) {
            languageCode = langSetting;
        } else {
            languageCode = ZangiEngineUtils.checkLocaleLanguage(Locale.getDefault().getLanguage());
        }
        // The description fetch starts before the images are handled; both run independently.
        downloadList(String.valueOf(groupId), languageCode);
        File preview = new File(PathManager.INSTANCE.getSTICKERS_DIR() + groupId + densityName + "/preview.jpg");
        // A preview file that exists but fails to decode is treated as missing and requested
        // again; the result arrives through the download receiver.
        if (preview.exists()) {
            Bitmap bitmapPreview = BitmapFactory.decodeFile(preview.getAbsolutePath());
            if (bitmapPreview == null) {
                getZangiStickerService().downloadSingleSticker("" + groupId + densityName, "preview.jpg", "");
            } else {
                bucPrewImage.setImageBitmap(bitmapPreview);
            }
        } else {
            getZangiStickerService().downloadSingleSticker("" + groupId + densityName, "preview.jpg", "");
        }

        Bucket bucket = Engine.getInstance().getZangiStickerService().getBucketByKey(groupId);
        // Downloaded buckets take their avatar from the downloaded-bucket path and never request
        // one; others use the preview avatar path and request avatar.png when it is missing.
        if (bucket != null && bucket.isDownloaded()) {
            File bucketAvatar = new File(getZangiStickerService().getDownloadedBucketAvatarPath("" + groupId));
            if (bucketAvatar.exists()) {
                Bitmap bitmapPreview = BitmapFactory.decodeFile(bucketAvatar.getAbsolutePath());
                bucketAvatarImage.setImageBitmap(bitmapPreview);

            }
        } else {
            File bucketAvatar = new File(getZangiStickerService().getBucketAvatarPath("" + groupId));
            if (bucketAvatar.exists()) {
                Bitmap bitmapPreview = BitmapFactory.decodeFile(bucketAvatar.getAbsolutePath());
                bucketAvatarImage.setImageBitmap(bitmapPreview);

            } else {
                getZangiStickerService().downloadSingleSticker("" + groupId + ZangiFileUtils.getDensityName(getActivity()), "avatar.png", "");
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Unregisters exactly the receivers registered in onResume and cancels any pending tasks with
     * interruption; a cancelled AsyncTask skips onPostExecute, so no view updates arrive after
     * pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(stickerDownloadReciver);
        getActivity().unregisterReceiver(updateTabHostReciver);
        getActivity().unregisterReceiver(stickerFailedReciver);
        getActivity().unregisterReceiver(incomingSmsListener);
        if (checkCountryTask != null) {
            checkCountryTask.cancel(true);
        }
        if (buyTask != null) {
            buyTask.cancel(true);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    /**
     * Receivers are registered here rather than in onCreateView so their lifetime matches the
     * resume-pause pair that removes them.
     */
    @Override
    public void onResume() {
        super.onResume();
        initBroadcastReceiver();
    }

    /**
     * Builds the payment text as the fixed prefix, then "+" with the stored user identifier, then
     * the package id, and hands it to a messaging app addressed to 1003; e.g. identifier 555 and
     * package 12 give the prefix followed by "+555 12". Returns without doing anything when no
     * identifier is stored.
     */
    protected void sendStickerPaymentSMS() {

        String deviceBUID = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String privateNumber = String.valueOf(currentItem.getStickerPackageId());
        if (deviceBUID == null || privateNumber == null) {
            return;
        }

        StringBuilder strb = new StringBuilder();
        strb.append("Zangi ");
        strb.append("+" + deviceBUID + " ");
        strb.append(privateNumber);
        Intent smsIntent;
        // From API 19 an SMSTO intent is used and pinned to the default SMS app when one is set;
        // older versions use the generic SMS view intent with address and body extras.
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode("1003")));
            smsIntent.putExtra("sms_body", strb.toString());
            if (defaultSmsPackageName != null) {
                smsIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", "1003");
            smsIntent.putExtra("sms_body", strb.toString());
        }
        // A failure to start the messaging app, for example when no app handles the intent, is
        // only logged.
        try {
            startActivity(smsIntent);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shown after a balance purchase reports insufficient credit; both buttons re-enable the buy
     * button, and the learn-how button also calls buyCredite. As in every dialog here, the
     * positive slot holds Cancel and the negative slot the action.
     */
    protected void showAlertBuyCredit(int message) {

        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyBucketButton.setEnabled(true);
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyCredite();
                buyBucketButton.setEnabled(true);
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Width comes from AlertDialogUtils; -2 is WRAP_CONTENT for the height. The width can only
        // be set after show, once the window exists.
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), -2);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * Balance-only purchase dialog whose message is the buy text, a space and the price; OK shows
     * progress, disables the buy button and starts the balance purchase, while Cancel does
     * nothing.
     */
    protected void showAlertForOnlyBalancePayment() {

        if (getActivity() == null) {
            return;
        }

        String dialogMessage = getActivity().getString(R.string.sticker_buy_text) + " " + currentItem.getPrice();
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.sticker_buy_title_only_balance);
        builder.setMessage(dialogMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressLayout.setVisibility(View.VISIBLE);
                buyBucketButton.setEnabled(false);
                tryToBuyList(String.valueOf(groupId));
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), -2);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * Dialog offering both payment routes, with the price formatted into the message; the neutral
     * button starts the balance purchase like OK in the balance-only dialog, and the negative
     * button disables the buy button and moves to the SMS warning.
     */
    protected void showAlertForSMSAndBalancePayment() {

        if (getActivity() == null) {
            return;
        }

        String dialogMessage = String.format(getActivity().getString(R.string.sticker_buy_text_sms_balance), currentItem.getPrice());
        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.sticker_buy_title_sms_balance);
        builder.setMessage(dialogMessage);
        builder.setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNeutralButton(getActivity().getString(R.string.sticker_buy_btn_balance).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressLayout.setVisibility(View.VISIBLE);
                buyBucketButton.setEnabled(false);
                tryToBuyList(String.valueOf(groupId));
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.sticker_buy_btn_sms).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyBucketButton.setEnabled(false);
                showAlertWaitForSMS();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), -2);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * Final SMS warning; Cancel re-enables the buy button, OK sends the payment SMS intent and
     * then finishes the host activity.
     */
    protected void showAlertWaitForSMS() {

        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.sticker_buy_text_sms_warning);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyBucketButton.setEnabled(true);
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendStickerPaymentSMS();
                getActivity().finish();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), -2);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * Shown for paid packages not yet purchased.
     */
    private void showBuyButton() {
        buyBucketButton.setVisibility(View.VISIBLE);
        downloadBucketButton.setVisibility(View.GONE);
        bucPurchasedState.setVisibility(View.GONE);
    }

    /**
     * Shown for free packages, purchased ones not yet on the device, and after a failed download.
     */
    private void showDownloadButton() {
        buyBucketButton.setVisibility(View.GONE);
        downloadBucketButton.setVisibility(View.VISIBLE);
        bucPurchasedState.setVisibility(View.GONE);
    }

    /**
     * Charges the package to the account balance on a background task. A SUCCESS result with a
     * true body broadcasts the purchase and starts the download; a false body opens the
     * insufficient-credit dialog; any other result shows the connection-error alert.
     */
    private void tryToBuyList(final String stickerPackageId) {

        buyTask = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                return ZangiHTTPServices.getInstance().buyStickerFromBalance(stickerPackageId, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> stickerListItem) {
                super.onPostExecute(stickerListItem);
                if (stickerListItem != null && stickerListItem.getStatus() == ServiceResultEnum.SUCCESS) {
                    boolean purchased = stickerListItem.getBody();
                    if (purchased) {
                        broadcastPurchasedEvent();
                        downloadStickerBucket();
                        // the bucket download keeps the progress shown
                        return;
                    } else {
                        showAlertBuyCredit(R.string.not_enought_credit_for_buy_sticker);
                    }
                } else {
                    showCustomAlert(R.string.not_connected_system_error);
                }
                // Only the non-purchase outcomes reach this point and clear the busy state.
                progressLayout.setVisibility(View.GONE);
                downloadBucketButton.setEnabled(true);
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * Fills the views from the fetched package and chooses the button state: free packages show
     * the download button unless already downloaded; paid ones show the buy button until
     * purchased, then the download button with a "purchased" label, and the "downloaded" label
     * alone once on the device.
     */
    private void viewcontentfiller(StickerListItem item) {
        bucPrewName.setText(item.getName());
        bucDescription.setText(item.getDesc());
        // The busy state is cleared first; downloadList calls checkItemDownloading afterwards to
        // restore it if a download is running.
        progressLayout.setVisibility(View.GONE);
        downloadBucketButton.setEnabled(true);

        if (item.getFree()) {
            bucPrice.setText(R.string.free_title);
            // The bucket is looked up by the package id from the server response, not by groupId.
            Bucket buck = getZangiStickerService().getBucketByKey(item.getStickerPackageId());
            if (buck != null && buck.isDownloaded()) {
                hideButtons();
                bucPurchasedState.setText(R.string.downloaded_title);
            } else {
                showDownloadButton();
            }
        } else {
            bucPrice.setText(item.getPrice());
            if (item.getPurchased()) {
                Bucket buck = getZangiStickerService().getBucketByKey(item.getStickerPackageId());
                if (buck != null && buck.isDownloaded()) {
                    bucPurchasedState.setText(R.string.downloaded_title);
                    hideButtons();
                } else {
                    bucPurchasedState.setText(R.string.purchased_title);
                    showDownloadButton();
                }
            } else {
                showBuyButton();
            }
        }
        // Listeners are set on every fill, each call replacing the previous ones.
        buyBucketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the flag set the balance-only dialog opens directly; otherwise progress is
                // shown while checkCountry picks the dialog.
                if (Constants.IS_STICKER_SMS_PURCHASE_ENABLED) {
                    showAlertForOnlyBalancePayment();
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    checkCountry();
                }
            }
        });
        // Download starts directly with no purchase step; the button is only visible for free or
        // already purchased packages.
        downloadBucketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadStickerBucket();
            }
        });
    }
}
