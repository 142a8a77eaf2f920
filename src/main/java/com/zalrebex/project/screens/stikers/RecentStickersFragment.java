/*
 * Shows the user's recently used stickers in a grid built in code, with a centered text shown
 * instead when the list is empty. onCreateView builds the views and picks 3 or 6 columns by
 * orientation, and onConfigurationChanged applies the same rule again. Each onResume registers a
 * list-update receiver and reloads the list and adapter from the sticker service, and onPause
 * unregisters it, so the two must stay paired. A tap re-records the sticker with the service,
 * hands its name to the delegate, stamps it as used now and re-sorts the list newest first.
 */
package com.zalrebex.project.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.sticker.RecentStickersItem;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.BaseScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecentStickersFragment extends BaseScreen implements StickerRecentStickersGridAdapter.OnItemClicked {
    /**
     * This same list object is handed to the adapter in initRecentStickers, and onRecentItemClick
     * indexes into it by the clicked position.
     */
    private ArrayList<RecentStickersItem> stickersItemArrayList = new ArrayList<>();

    private RecyclerView stickersGridView;
    private StickerRecentStickersGridAdapter stickerRecentStickersGridAdapter;
    private BroadcastReceiver updateListReceiver;
    private TextView recentStickersText;
    private boolean isFragmentShown = false;

    public RecentStickersFragment() {
        super();
    }

    /**
     * Both children are centered in a full-size RelativeLayout. The grid starts GONE so only the
     * text shows until initRecentStickers has checked the list size.
     */
    private View createView() {
        RelativeLayout mainLayout = new RelativeLayout(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
        } else {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        }
        RelativeLayout.LayoutParams mainLayoutLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayoutLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.setLayoutParams(mainLayoutLayoutParams);
        stickersGridView = new RecyclerView(getContext());
        RelativeLayout.LayoutParams stickersGridViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stickersGridViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        stickersGridView.setLayoutParams(stickersGridViewLayoutParams);
        stickersGridView.setVisibility(View.GONE);
        mainLayout.addView(stickersGridView);
        recentStickersText = new TextView(getContext());
        recentStickersText.setText(getResources().getString(R.string.recent_stickers));
        recentStickersText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recentStickersText.setTextColor(getResources().getColor(R.color.recent_stick_text_color, getContext().getTheme()));
        } else {
            recentStickersText.setTextColor(getResources().getColor(R.color.recent_stick_text_color));
        }
        RelativeLayout.LayoutParams recentStickersTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recentStickersTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        recentStickersText.setLayoutParams(recentStickersTextLayoutParams);
        mainLayout.addView(recentStickersText);

        return mainLayout;
    }

    /**
     * Runs on every resume, so it needs the views from createView to exist. It replaces both the
     * list and the adapter with fresh ones. With 0 items the grid is hidden and the text shown,
     * and with any items it is the reverse.
     */
    private void initRecentStickers() {
        stickersItemArrayList = getStickerService().getRecentStickersItemArrayList();
         stickerRecentStickersGridAdapter = new StickerRecentStickersGridAdapter(this,stickersItemArrayList,getContext());
        stickersGridView.setAdapter(stickerRecentStickersGridAdapter);
        if (stickersItemArrayList.size() > 0) {
            stickersGridView.setVisibility(View.VISIBLE);
            recentStickersText.setVisibility(View.GONE);
        } else {
            stickersGridView.setVisibility(View.GONE);
            recentStickersText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new receiver is created on each call, and onPause unregisters the one held in
     * updateListReceiver. A second register without a pause between them would leave the earlier
     * receiver registered.
     */
    private void registerReceiver() {
        updateListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        getActivity().registerReceiver(updateListReceiver, new IntentFilter(Constants.UPDATE_RECENT_STICKER_LIST));
    }

    /**
     * Sorts in place by lastUsedTime, largest first. For example, times 100, 300 and 200 end up as
     * 300, 200, 100. Collections.sort is stable, so equal times keep their order.
     */
    private void sortRecentStickers() {
        Collections.sort(stickersItemArrayList, new Comparator<RecentStickersItem>() {
            @Override
            public int compare(RecentStickersItem first, RecentStickersItem second) {
                if (first.getLastUsedTime() > second.getLastUsedTime()) {
                    return -1;
                } else if(first.getLastUsedTime() < second.getLastUsedTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Uses the same column rule as onCreateView, 6 in landscape and 3 otherwise, so a rotation
     * that keeps this view gets a new span count.
     */
    @Override
    public void onConfigurationChanged(final android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GridLayoutManager gridLayoutManager;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager = new GridLayoutManager(getContext(), 6);
        } else {
            gridLayoutManager = new GridLayoutManager(getContext(), 3);
        }
        stickersGridView.setLayoutManager(gridLayoutManager);
    }

    /**
     * createView must run first because it assigns stickersGridView, which the layout manager is
     * set on here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainLayout = createView();
        GridLayoutManager gridLayoutManager;
        if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            gridLayoutManager = new GridLayoutManager(getContext(),6);
        }else {
            gridLayoutManager = new GridLayoutManager(getContext(),3);
        }
        stickersGridView.setLayoutManager(gridLayoutManager);
        return mainLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver registered in the matching onResume.
        getActivity().unregisterReceiver(updateListReceiver);
    }

    /**
     * The int argument is used as a position in stickersItemArrayList, so a value outside
     * 0..size-1 makes get throw. If the service finds no market data for the file name, the
     * delegate is not called and the order is left unchanged. Otherwise the new timestamp followed
     * by the sort moves the tapped item to index 0; for example, a tap on index 2 makes it the
     * first cell after notifyDataSetChanged.
     */
    @Override
    public void onRecentItemClick(int type) {
        RecentStickersItem recentStickersItem = stickersItemArrayList.get(type);
        if (recentStickersItem != null){
            getStickerService().addRecentStickerListItem(recentStickersItem,true);
            ZangiStickerServiceImpl.StickerMarketData stickerMarketData = getStickerService().getStickerDataFromInfo(recentStickersItem.getFileName());
            if (stickerMarketData != null) {
                String stickName = stickerMarketData.getStickName(false);
                if (delegate != null) {
                    delegate.onStickerCilck(stickName);
                }
                recentStickersItem.setLastUsedTime(System.currentTimeMillis());
                sortRecentStickers();
                stickerRecentStickersGridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The receiver is registered before the list is reloaded. The reload lets the grid show what
     * the service holds now after returning to the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        initRecentStickers();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentShown = isVisibleToUser;
    }

    /**
     * The value passed in is the name from getStickName(false) on the sticker's market data, not
     * the item's file name.
     */
    public interface RecentStickersFragmentDelegate {
        public void onStickerCilck(String stickerFileName);
    }

    /**
     * Public and possibly null. Without it a tap still records the sticker and reorders the list.
     */
    public RecentStickersFragmentDelegate delegate;
}
