/*
 * Shows a calling-rates screen for a chosen currency. When the view is created, it reads the
 * stored currency code and, if one is set, fetches rates on the application's executor. It then
 * fills the local-country row, adds one row per top destination, and gives a country adapter to
 * the host RatesManager's country list view. Tapping the local row or a top-destination row asks
 * the manager to open country info with that item and the current rate multiplier. The default
 * back-press callback hides the list, clears the search and downloads again. The manager must be
 * set before a response arrives, because onPostExecute and the back press both dereference it.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.CountryPricesListAdapter;
import com.zalrebex.project.adapter.RateCountryAdapter;
import com.zalrebex.project.core.model.http.RateCountry;
import com.zalrebex.project.core.model.http.RateResponse;
import com.zalrebex.project.core.model.http.RatesListItem;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.interfaces.OnBackPress;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.RatesFragmentActivity;
import com.zalrebex.project.screens.RatesManager;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RatesCountryListFragment extends BaseScreen {
    private static final String TAG = RatesCountryListFragment.class.getCanonicalName();
    private CountryPricesListAdapter countryPricesListAdapter;
    private RelativeLayout ratesOurLayout;
    protected FrameLayout progressLayout;
    private LinearLayout topDestinationLayout;
    private RatesManager mScreenManager;
    SearchView searchView;
    MenuItem searchItem;
    private RateCountryAdapter rateCountryAdapter;
    /**
     * Read from storage in onCreateView; when it is empty, no download starts and the rate rows
     * stay hidden.
     */
    public String currenciesCode;
    /**
     * Multiplier applied to every price shown. It stays 0 until a response carries a rate, and a
     * later response without one keeps the previous value.
     */
    double currenciesRate;
    private TextView localCountryName;
    private TextView localLelinePrice;
    private TextView localMobilePrice;
    private ImageView localCountryFlag;
    private LinearLayout layoutSearch;
    private View topDestination;
    private View curentCountry;
    private View horizontalLine;
    private View ratesYourLoaction;
    /**
     * Replaced by the response's local rate. The current-country click handler only navigates once
     * this item has a non-null description.
     */
    private RatesListItem currentCountryItem = new RatesListItem();

    public RatesCountryListFragment() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.RATES_FRAGMENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If a manager is already attached, going back is disabled on it; otherwise the hosting
        // activity is adopted when it implements RatesManager.
        super.onCreate(savedInstanceState);
        if (getScreenManager() != null) {
            getScreenManager().setCanGoBack(false);
        } else {
            Activity activity = getActivity();
            if (activity instanceof RatesManager) {
                setScreenManager((RatesManager) activity);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers this fragment for options-menu callbacks.
        setHasOptionsMenu(true);
        View convertView = inflater.inflate(R.layout.rates_fragment, container, false);
        layoutSearch = convertView.findViewById(R.id.search_layout);
        ratesOurLayout = convertView.findViewById(R.id.rates_list_fragment);
        progressLayout = convertView.findViewById(R.id.progress_bar_layout);
        topDestinationLayout = convertView.findViewById(R.id.top_destination_layout);
        localCountryName = convertView.findViewById(R.id.country_name);
        localLelinePrice = convertView.findViewById(R.id.landline_price);
        localMobilePrice = convertView.findViewById(R.id.mobile_price);
        localCountryFlag = convertView.findViewById(R.id.flag_image_view);
        curentCountry = convertView.findViewById(R.id.curent_country);
        topDestination = convertView.findViewById(R.id.top_destination);
        horizontalLine = convertView.findViewById(R.id.horizontal_line);
        ratesYourLoaction = convertView.findViewById(R.id.rates_your_loaction);
        // With the empty default, no request is made, and the hideView call below leaves the rate
        // rows hidden.
        currenciesCode = getStorageService().getStringSetting(Constants.CURRENCY_CODE_VALUE, "");
        if (currenciesCode.length() > 0) {
            downloadCountryList(currenciesCode);
        }
        LinearLayout rateslayout = convertView.findViewById(R.id.rates_Layout);
        // Tapping the screen background dismisses the soft keyboard.
        rateslayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyPad(ratesOurLayout);
            }
        });
        curentCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentCountryItem != null && currentCountryItem.getDescription() != null) {
                    choosenCountryClickFunctional(currentCountryItem, currenciesCode);
                }
            }
        });
        // This runs after the download has started, but onPostExecute is posted to the main thread
        // and cannot run before this method returns, so the showView call there wins.
        hideView();
        return convertView;
    }

    /**
     * Default back handling, replaceable through setBackPressListener. It clears the query without
     * submitting it, then removes the existing top-destination rows before downloading again, so
     * the new rows are not added after the old ones.
     */
    private OnBackPress backPressCallback = new OnBackPress() {
        @Override
        public void backPress() {
            getScreenManager().getCountryListView().setVisibility(View.GONE);
            if (searchView != null) {
                searchView.setQuery("", false);
                hideKeyPad(searchView);
            }
            topDestinationLayout.removeAllViewsInLayout();
            downloadCountryList(currenciesCode);
        }

        @Override
        public boolean canGoBack() {
            return canGoBack;
        }
    };


    /**
     * Set to false both when a download starts and when it finishes; canGoBack() reports this
     * value.
     */
    private boolean canGoBack = false;

    public OnBackPress getBackPressCallback() {
        return backPressCallback;
    }

    public void setBackPressListener(OnBackPress backPressListener) {
        this.backPressCallback = backPressListener;
    }

    public RatesManager getScreenManager() {
        return mScreenManager;
    }

    public void setScreenManager(RatesManager manager) {
        this.mScreenManager = manager;
    }

    /**
     * Builds one top-destination row. Each price is multiplied by currenciesRate and formatted to
     * four decimals in the default locale, so the separator may be a comma. A null landline string
     * becomes 0, shown as 0.0000. For example, a landline of "0.0150" with a rate of 2 gives 0.03,
     * shown as "0.0300", then the currency code and the per-minute suffix.
     */
    private View createLayoutForTopDestination(String findCountryCode, String descriptionCountry, String sendLeadLinePrise, double sendMobilePrice, final String currencyCode, final RatesListItem topCountry) {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent; the caller adds the row to topDestinationLayout afterwards.
        View convertView = inflater.inflate(R.layout.top_destination_view, null);
        TextView countryName = convertView.findViewById(R.id.country_name);
        TextView landLinePrice = convertView.findViewById(R.id.landline_price);
        TextView mobilePrice = convertView.findViewById(R.id.mobile_price);
        ImageView flagViev = convertView.findViewById(R.id.flag_image_view);
        Bitmap bitMapFlag = ProjectUtils.getFlagFromAssets(findCountryCode);
        countryName.setText(descriptionCountry);
        double landLinePriseDouble = 0;
        if(sendLeadLinePrise != null){
            landLinePriseDouble = Double.parseDouble(sendLeadLinePrise)*currenciesRate;
        }
        String landLinePriseString = String.format(Locale.getDefault(), "%.4f", landLinePriseDouble);
        double mobilePriceDouble = sendMobilePrice*currenciesRate;
        String mobilePriceString = String.format(Locale.getDefault(), "%.4f", mobilePriceDouble);
        landLinePrice.setText(landLinePriseString + " " +currencyCode + getResources().getString(R.string.value_minute));
        mobilePrice.setText(mobilePriceString + " " +currencyCode + getResources().getString(R.string.value_minute));
        flagViev.setImageBitmap(bitMapFlag);
        // Captures this row's item, so each row opens its own country.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choosenCountryClickFunctional(topCountry, currencyCode);
            }
        });
        return convertView;
    }


    /**
     * Fetches rates in the background and fills the screen on the main thread.
     */
    private void downloadCountryList(final String currencyCoge) {
        canGoBack = false;
        new AsyncTask<Void, Void, ServiceResult<RateResponse>>() {
            @Override
            protected ServiceResult<RateResponse> doInBackground(Void... params) {
                ServiceResult<RateResponse> ratesList = null;
                // The country ISO comes from the engine's configuration service and defaults to an
                // empty string.
                String countryIso = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b", "");
                try {
                    // An IOException is only printed, so the result stays null and the screen is
                    // closed in onPostExecute.
                    ratesList = ZangiHTTPServices.getInstance().getCountrysList(currencyCoge, countryIso, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return ratesList;
            }

            @Override
            protected void onPostExecute(ServiceResult<RateResponse> sendRatesList) {
                super.onPostExecute(sendRatesList);
                // The fragment may have been detached while the request ran, and getResources()
                // throws on a detached fragment, so nothing is touched in that case.
                if (!isAdded()) {
                    return;
                }
                // Makes the rate rows visible and hides the progress layout.
                showView();
                List<RatesListItem> topDestinationList = new ArrayList<>();
                List<RateCountry> countryList = new ArrayList<>();
                showScreenComponents();
                if (sendRatesList != null) {
                    RateResponse resultBody = sendRatesList.getBody();
                    if (resultBody != null) {
                        if (resultBody.getCurrenciesRate() != null) {
                            // The server sends the rate as a string; it is parsed once here and
                            // reused for the local row and each top row.
                            currenciesRate = Double.parseDouble(resultBody.getCurrenciesRate());
                        }
                        RatesListItem localRate = resultBody.getLocalRate();
                        countryList = resultBody.getCountryList();
                        topDestinationList = resultBody.getTopRateList();
                        // The adapter is built with the application context rather than the
                        // activity.
                        rateCountryAdapter = new RateCountryAdapter(countryList, MainApplication.Companion.getMainContext());
                        getScreenManager().getCountryListView().setAdapter(rateCountryAdapter);

                        // Each missing local price is shown as "-" rather than a number.
                        if (localRate != null) {
                            currentCountryItem = localRate;
                            String currentCodeCountry = localRate.getCode();
                            Bitmap currentCountryFlag = ProjectUtils.getFlagFromAssets(currentCodeCountry);
                            String landLinePrice = "-";
                            if(localRate.getLandline() != null)  {
                                double landLinePriseDouble = Double.parseDouble(localRate.getLandline())*currenciesRate;
                                landLinePrice = String.format(Locale.getDefault(), "%.4f", landLinePriseDouble);
                            }
                            String mobilePrice = "-";
                            if(localRate.getMobile() != null) {
                                double mobilePriceDouble = localRate.getMobile()*currenciesRate;
                                mobilePrice = String.format(Locale.getDefault(), "%.4f", mobilePriceDouble);
                            }
                            localLelinePrice.setText(landLinePrice + " " + currencyCoge + getResources().getString(R.string.value_minute));
                            localMobilePrice.setText(mobilePrice + " " + currencyCoge + getResources().getString(R.string.value_minute));
                            localCountryName.setText(localRate.getDescription());
                            localCountryFlag.setImageBitmap(currentCountryFlag);
                        }
                        // Rows are appended in the order the response lists them.
                        for (RatesListItem topCountry : topDestinationList) {
                            String findCountryCode = topCountry.getCode();
                            // createLayoutForTopDestination uses the activity's inflater, so a row
                            // is skipped when no activity is attached.
                            if (getActivity() != null) {
                                // A null mobile price is passed as 0, so it shows as 0.0000.
                                View topDestinationView = createLayoutForTopDestination(findCountryCode, topCountry.getDescription(), topCountry.getLandline(), topCountry.getMobile() != null ? topCountry.getMobile() : 0d, currencyCoge, topCountry);
                                topDestinationLayout.addView(topDestinationView);
                            }
                        }
                    } else {
                        // A response without a body is handled like a failed request: the activity
                        // is finished, then the error message is shown.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        showInfoMessage(R.string.not_connected_server_error);
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    showInfoMessage(R.string.not_connected_server_error);
                }
                canGoBack = false;

            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }


    /**
     * Forwards the currenciesRate field, so the info screen can convert prices with the same
     * multiplier as this list.
     */
    private void choosenCountryClickFunctional(RatesListItem topCountry, String currencyCode) {
        RatesManager ratesManager = getScreenManager();
        ratesManager.show(RatesFragmentActivity.StackEnum.COUNTRY_INFO, topCountry, currenciesRate);
    }

    /**
     * Hides only the header and separator views, and leaves the local-country text, flag and
     * top-destination container as they are.
     */
    private void hideScreenComponents() {
        topDestination.setVisibility(View.GONE);
        horizontalLine.setVisibility(View.GONE);
        ratesYourLoaction.setVisibility(View.GONE);
        curentCountry.setVisibility(View.GONE);
    }

    /**
     * Shows only the top-destination header; showView sets the remaining views.
     */
    private void showScreenComponents() {
        topDestination.setVisibility(View.VISIBLE);
    }

    public double getCurrenciesRate() {
        return currenciesRate;
    }

    /**
     * Null until the first response with a body has been handled.
     */
    public RateCountryAdapter getRateCountryAdapter() {
        return rateCountryAdapter;
    }

    /**
     * Hides every rate view but does not show the progress layout; the layout keeps whatever
     * visibility it already has.
     */
    public void hideView() {
        topDestinationLayout.setVisibility(View.GONE);
        localCountryName.setVisibility(View.GONE);
        localLelinePrice.setVisibility(View.GONE);
        localMobilePrice.setVisibility(View.GONE);
        localCountryFlag.setVisibility(View.GONE);
        curentCountry.setVisibility(View.GONE);
        topDestination.setVisibility(View.GONE);
        horizontalLine.setVisibility(View.GONE);
        ratesYourLoaction.setVisibility(View.GONE);
    }

    /**
     * Also hides the progress layout, since data has arrived by the time this is called.
     */
    public void showView() {
        topDestinationLayout.setVisibility(View.VISIBLE);
        localCountryName.setVisibility(View.VISIBLE);
        localLelinePrice.setVisibility(View.VISIBLE);
        localMobilePrice.setVisibility(View.VISIBLE);
        localCountryFlag.setVisibility(View.VISIBLE);
        curentCountry.setVisibility(View.VISIBLE);
        topDestination.setVisibility(View.VISIBLE);
        horizontalLine.setVisibility(View.VISIBLE);
        ratesYourLoaction.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Lets the host hide the search bar, for example while another screen is showing.
     */
    public void layoutSearchGone(){
        layoutSearch.setVisibility(View.GONE);
    }

    public void layoutSearchVisible(){
        layoutSearch.setVisibility(View.VISIBLE);
    }

}
