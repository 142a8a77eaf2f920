/*
 * Lists ways to earn free minutes as three expandable rows: rate, share and send gift. Each row
 * has a header layout that opens a dropdown panel and flips an arrow icon, and a button inside the
 * panel. A header click first closes whichever panel is open through closeOtherMenu, then passes
 * the chosen panel to the inherited openDropdown. The rate button moves to RateGetFragment through
 * the shared screen service, and the share button starts the share activity. The share row and its
 * button are shown and wired only when Constants.IS_FB is true; otherwise both are hidden and get
 * no listeners.
 */
package com.zalrebex.project.screens.settings.free.minutes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.services.impl.ZangiSequreServiceImpl;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.BaseScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UserPromotionsFragment extends BaseScreen {
    private static final String TAG = UserPromotionsFragment.class.getCanonicalName();

    private Button rateGetButton;
    private Button sendGiftButton;
    private RelativeLayout getRateLayout;
    private RelativeLayout getRateDropDownMenu;
    private RelativeLayout getShareDropDownMenu;
    private RelativeLayout sendGiftDropDownMenu;
    private RelativeLayout sendGiftLayout;

    private TextView timerValueMin;
    private TextView timerValueSec;
    private TextView timerValueHour;
    private TextView timerValueMls;

    private ImageView rateGetItemImage;
    private ImageView shareGetItemImage;
    private ImageView sendGiftItemImage;

    private TextView sendGiftText;
    private ImageView sendGiftDividerLine;
    private TextView sendGiftTextView;
    private TextView shareGateTextView;
    private TextView rateGateTextView;

    private RelativeLayout progressLayout;

    private long currentMiningMinutes;
    private boolean firstLimit;
    private AsyncTask newAsyncTask;
    ZangiSequreServiceImpl zangiSequreService;

    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Navigates through BaseScreen's static screen service, which picks the fragment by class
     * rather than by instance.
     */
    private View.OnClickListener rateGetButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreen.getScreenService().showFragment(RateGetFragment.class);
        }
    };
    private View.OnClickListener shareGetButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starts a separate activity, so this fragment stays underneath and is paused, not
            // detached, while sharing.
            Intent intent = new Intent(getActivity(), ShareFacebookActivity.class);
            startActivity(intent);
        }

    };

    private View.OnClickListener sendGiftButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * The arrow is set to the open icon before closeOtherMenu runs. If this row's own panel is the
     * visible one, that call resets the same arrow to the closed icon and closes the panel before
     * openDropdown is applied.
     */
    private View.OnClickListener getRateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rateGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            closeOtherMenu();
            openDropdown(getRateDropDownMenu);
        }
    };

    private View.OnClickListener getShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            closeOtherMenu();
            openDropdown(getShareDropDownMenu);
        }
    };

    private View.OnClickListener sendgiftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendGiftItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            closeOtherMenu();
            openDropdown(sendGiftDropDownMenu);
        }
    };

    /**
     * Closes at most one panel, since the checks form an else-if chain in rate, share, gift order.
     * This relies on header clicks keeping no more than one panel visible at a time. Each branch
     * resets the matching arrow to its closed icon so icon and panel state stay paired.
     */
    private void closeOtherMenu() {
        if (getRateDropDownMenu.getVisibility() == View.VISIBLE) {
            rateGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            closeDropdown(getRateDropDownMenu);
        } else if (getShareDropDownMenu.getVisibility() == View.VISIBLE) {
            shareGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            closeDropdown(getShareDropDownMenu);
        } else if (sendGiftDropDownMenu.getVisibility() == View.VISIBLE) {
            sendGiftItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            closeDropdown(sendGiftDropDownMenu);
        }
    }

    /**
     * Registers this screen's id and type with BaseScreen at construction, before any view exists.
     */
    public UserPromotionsFragment() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.USER_PROMOTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_free_minutes_fragment, container, false);
        // A new service instance is created each time the view is created and stored in the field.
        zangiSequreService=new ZangiSequreServiceImpl();
        progressLayout = (RelativeLayout) view.findViewById(R.id.free_minutes_progress_layout);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd:MMMM:yyyy");
        sdf.format(cal.getTime());

        rateGateTextView = (TextView) view.findViewById(R.id.rate_gate_text_view);
        shareGateTextView = (TextView) view.findViewById(R.id.share_get_text_view_id);
        sendGiftTextView = (TextView) view.findViewById(R.id.send_gift_text_view_id);
        sendGiftText = (TextView) view.findViewById(R.id.send_gift_text);
        sendGiftDividerLine = (ImageView) view.findViewById(R.id.send_gift_divider_line);
        timerValueMls = (TextView) view.findViewById(R.id.timer_value_mils);
        timerValueSec = (TextView) view.findViewById(R.id.timer_value_sec);
        timerValueMin = (TextView) view.findViewById(R.id.timer_value_min);
        timerValueHour = (TextView) view.findViewById(R.id.timer_value_hour);

        rateGetItemImage = (ImageView) view.findViewById(R.id.rate_get_item_image);
        shareGetItemImage = (ImageView) view.findViewById(R.id.share_get_item_image);
        sendGiftItemImage = (ImageView) view.findViewById(R.id.send_gift_item_image);

        rateGetButton = (Button) view.findViewById(R.id.rate_get_button);
        Button shareGetButton = (Button) view.findViewById(R.id.share_get_btn);
        sendGiftButton = (Button) view.findViewById(R.id.send_gift_btn);
        // The rate and gift buttons are wired unconditionally; the share button is handled below
        // because it depends on the flag.
        rateGetButton.setOnClickListener(rateGetButtonClickListener);
        sendGiftButton.setOnClickListener(sendGiftButtonClickListener);
        getRateLayout = (RelativeLayout) view.findViewById(R.id.rate_get);
        getRateDropDownMenu = (RelativeLayout) view.findViewById(R.id.rate_get_drop_down_menu);
        // Header layouts, not the arrow images, receive the clicks that toggle panels, so a tap
        // anywhere on a header opens its panel.
        getRateLayout.setOnClickListener(getRateClickListener);

        RelativeLayout shareGetLayout = (RelativeLayout) view.findViewById(R.id.share_get);
        getShareDropDownMenu = (RelativeLayout) view.findViewById(R.id.share_get_drop_down_menu);
        sendGiftLayout = (RelativeLayout) view.findViewById(R.id.send_gift);
        sendGiftDropDownMenu = (RelativeLayout) view.findViewById(R.id.send_gift_drop_down_menu);
        sendGiftLayout.setOnClickListener(sendgiftClickListener);
        // When the flag is off, the share header has no listener, so only the rate and gift
        // headers can open panels through this class.
        if(Constants.IS_FB){
            shareGetButton.setVisibility(View.VISIBLE);
            shareGetLayout.setVisibility(View.VISIBLE);
            shareGetButton.setOnClickListener(shareGetButtonClickListener);
            shareGetLayout.setOnClickListener(getShareClickListener);
        }else{
            shareGetButton.setVisibility(View.GONE);
            shareGetLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDetach() {
        // Cancels newAsyncTask only if it has been set, and does so before the superclass detach
        // runs.
        if (newAsyncTask != null)
            newAsyncTask.cancel(true);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // firstLimit is reset to false every time the screen pauses, including when the share
        // activity covers it.
        firstLimit = false;
    }

}
