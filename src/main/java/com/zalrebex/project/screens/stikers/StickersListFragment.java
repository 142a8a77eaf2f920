/*
 * Shows the stickers of one market tab, named by the SELECTION_TAB_LIST argument, in a
 * RecyclerView. On creation it fetches the tab's list on a background executor, sorts it by
 * position, and swaps the contents of the list shared with the adapter on the main thread. Three
 * receivers registered on the activity react to broadcasts: one redraws when a single sticker
 * download completes, and two refetch when a bucket is ready or purchased. onDestroyView
 * unregisters all three. Tapping a row stores its package id and opens StickerMarketActivity with
 * state 3.
 */
package com.zalrebex.project.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.StickerMarketActivity;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.model.http.StickersServiceResultItem;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.screens.BaseScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StickersListFragment extends BaseScreen implements StickerRecyclerAdapter.DelegateItemClick  {

  public static final String SELECTION_TAB_LIST = "SELECTION_TAB_LIST";
  private static String TAG = StickersListFragment.class.getCanonicalName();
  private RecyclerView stickersRecyclerView;
  /**
   * Shared with the adapter by reference. After onCreateView it is only cleared and refilled,
   * never reassigned, so the adapter keeps seeing the current items.
   */
  private ArrayList<StickerListItem> mStickersList;
  private StickerRecyclerAdapter stickersListAdapter;
  private BroadcastReceiver stickerDownloadReciver;
  /**
   * Kept so the ready and purchased receivers can fetch the same tab again.
   */
  private String tabId;
  /**
   * Shown when a fetch starts. It is hidden only when the fetch returns a non-null result.
   */
  private FrameLayout progressLayout;
  private BroadcastReceiver stickerBucketIsReady;
  private BroadcastReceiver stickerBucketIsPurchased;

  public StickersListFragment() {
    setScreenType(SCREEN_TYPE.STICKERS_LIST);
    setScreenId(TAG);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.stickers_list_fragment, container, false);
    Bundle args = getArguments();

    mStickersList = new ArrayList<>();
    progressLayout = view.findViewById(R.id.progress_layout_id);
    stickersRecyclerView = view.findViewById(R.id.stickers_recycler_view);
    stickersRecyclerView.setLayoutManager(new LinearLayoutManager(MainApplication.Companion.getMainContext()));
    stickersListAdapter = new StickerRecyclerAdapter(MainApplication.Companion.getMainContext(), mStickersList);
    stickersRecyclerView.setAdapter(stickersListAdapter);
    stickersListAdapter.setDelegate(this);
    // The arguments must be set and carry SELECTION_TAB_LIST, since they are read here without a
    // null check.
    tabId = args.getString(SELECTION_TAB_LIST);
    downloadList(tabId);

    stickerDownloadReciver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Redraws only on a completed download; the flag defaults to false, so other broadcasts on
        // this action do nothing.
        if (intent.getBooleanExtra("download_complite", false)) {
          updateStikerList();
        }
      }
    };
    // Each registration here is paired with an unregister in onDestroyView; every new view
    // registers a fresh receiver.
    getActivity().registerReceiver(stickerDownloadReciver, new IntentFilter(Constants.DOWNLOAD_SINGL_STICKER));

    stickerBucketIsReady = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        downloadList(tabId);
      }
    };
    getActivity().registerReceiver(stickerBucketIsReady, new IntentFilter(Constants.STICKER_BUCKET_IS_READY));

      stickerBucketIsPurchased = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          downloadList(tabId);
        }
      };
      getActivity().registerReceiver(stickerBucketIsPurchased, new IntentFilter(Constants.STICKER_BUCKET_PURCHASED));

    return view;
  }

  private void downloadList(final String tabName) {

    progressLayout.setVisibility(View.VISIBLE);

    new AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>>() {
      @Override
      protected ServiceResult<StickersServiceResultItem> doInBackground(Void... params) {

        // A stored language of "default" means following the device locale, mapped through
        // checkLocaleLanguage. The country code falls back to empty.
        String languageCode = BaseScreen.getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
        String countryCode = BaseScreen.getConfigurationService().getString(Constants.STICKER_COUNTRY_CODE, "");
        if (languageCode.equals("default")) {
          languageCode = ZangiEngineUtils.checkLocaleLanguage(Locale.getDefault().getLanguage());
        }

        ServiceResult<StickersServiceResultItem> result = ZangiHTTPServices.getInstance().getStickersTabList(tabName,
            "android", languageCode, countryCode, false);

        if (result != null && result.getBody() != null) {
          List<StickerListItem> stickers = result.getBody().getStickers();
          if (stickers.size() > 0) {
            // Sorted ascending by position; for example, positions 3, 1, 2 become 1, 2, 3. The
            // comparison is the difference of the two positions.
            Collections.sort(stickers, new Comparator<StickerListItem>() {
              @Override
              public int compare(StickerListItem object1, StickerListItem object2) {
                return object1.getPosition() - object2.getPosition();
              }
            });
          }
          // The contents are replaced on the main thread in onPostExecute, where the adapter is
          // told of the change.
        }
        return result;
      }

      @Override
      protected void onPostExecute(ServiceResult<StickersServiceResultItem> stickerListItem) {
        super.onPostExecute(stickerListItem);
        // A null result leaves the progress layout visible and the list unchanged. A result with
        // no body hides the progress layout but keeps the old items.
        if (stickerListItem != null) {
          if (stickerListItem.getBody() != null) {
            // Cleared and refilled rather than replaced, so the adapter holding this same list
            // object sees the new contents.
            mStickersList.clear();
            mStickersList.addAll(stickerListItem.getBody().getStickers());
          }
          progressLayout.setVisibility(View.GONE);
          updateStikerList();
        }
      }
    }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Removes the three receivers registered in onCreateView. A later onCreateView registers new
    // ones.
    getActivity().unregisterReceiver(stickerDownloadReciver);
    getActivity().unregisterReceiver(stickerBucketIsReady);
    getActivity().unregisterReceiver(stickerBucketIsPurchased);
  }

  private void updateStikerList() {
    stickersListAdapter.notifyDataSetChanged();
  }

  @Override
  public void onClick(int position) {
    // Stores the tapped package id in configuration and state 3 in the activity arguments before
    // starting the market activity.
    BaseScreen.getConfigurationService().putInt(Constants.STICKERS_GROUP_ID, mStickersList.get(position).getStickerPackageId());
    Intent stickers = new Intent(getActivity(), StickerMarketActivity.class);
    getActivityArgs().putInt("com.voltamovement.org.voltasecurecommunications.STICKERS_SCREEN_STATE", 3);
    getActivity().startActivity(stickers);
  }
}
