/*
 * Rate detail screen for one country: it shows landline and mobile per-minute prices multiplied by
 * a currency rate, the dialing code and flag, and a searchable list of per-number prices. The host
 * supplies the country, rate and RatesManager through setters; the currency code is read from
 * storage when the fragment is constructed. onCreateView binds the views and calls
 * setChoosenCountryInformation. That method uses the country's price list when it already has
 * entries, and otherwise fetches the list on a background executor, with the search field disabled
 * until the fetch finishes. Typing filters the list adapter with '+' removed, and taps on the
 * background or the list hide the keypad.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.adapter.CountryPricesListAdapter;
import com.zalrebex.project.core.model.country.CountryCodes;
import com.zalrebex.project.core.model.http.RatesListItem;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.RatesManager;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.IOException;
import java.util.Locale;

public class RatesCountryInfoFragment extends BaseScreen {
    private static final String TAG = RatesCountryInfoFragment.class.getCanonicalName();

    private TextView choosenCountryMobilePrice;
    private TextView choosenCountryLandLinePrice;
    private EditText choosenCountrySearchPlace;
    private TextView choosenCountryName;
    private TextView choosenCountryGeoCode;
    private ImageView choosenCountryFlag;
    private ListView choosenCountryInfoList;
    private FrameLayout progressLayout;
    /**
     * Read from storage in the constructor with "" as the default; when it is empty, the price
     * texts have no code between the number and the per-minute suffix.
     */
    private String currencyCode;
    /**
     * Multiplier applied to every displayed price. It stays 0.0 unless setCurrenciesRate is
     * called, and then every converted price shows as 0.0000.
     */
    private double currenciesRate;
    /**
     * Must be set through setTopCountry before onCreateView. If it is null,
     * setChoosenCountryInformation returns without filling any view.
     */
    private RatesListItem topCountry;
    private RatesManager mScreenManager;
    private CountryPricesListAdapter countryPricesListAdapter;
    /**
     * Length of the search text at the last filter pass, compared in the text watcher.
     */
    private int priceStringLenght;
    private LinearLayout layoutMain;

    public RatesCountryInfoFragment() {
        super();
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.RATES_FRAGMENT);
        currencyCode = getStorageService().getStringSetting(Constants.CURRENCY_CODE_VALUE, "");
    }

    public RatesManager getScreenManager() {
        return mScreenManager;
    }

    /**
     * Null-guarded because the host may call it before onCreateView has assigned layoutMain.
     */
    public void layoutMainVisible() {
        if (layoutMain != null) {
            layoutMain.setVisibility(View.VISIBLE);
        }
    }

    public void layoutMainGone() {
        if (layoutMain != null) {
            layoutMain.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must be set before onCreate for setCanGoBack(true) to be applied; if it is
        // set later, this step is skipped.
        if (getScreenManager() != null) {
            getScreenManager().setCanGoBack(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rate_country_info, container, false);

        progressLayout = (FrameLayout) view.findViewById(R.id.progress_bar_layout);
        choosenCountryName = (TextView) view.findViewById(R.id.choose_country_name);
        choosenCountryFlag = (ImageView) view.findViewById(R.id.choose_country_flag_image_view);
        choosenCountryLandLinePrice = (TextView) view.findViewById(R.id.choose_country_landline_price);
        choosenCountryMobilePrice = (TextView) view.findViewById(R.id.choose_country_mobile_price);
        choosenCountrySearchPlace = (EditText) view.findViewById(R.id.number_search_et);
        choosenCountryGeoCode = (TextView) view.findViewById(R.id.geo_code_text);
        choosenCountryInfoList = (ListView) view.findViewById(R.id.choosen_country_number_info);
        // The watcher is a field initializer, so it already exists when it is attached here.
        choosenCountrySearchPlace.addTextChangedListener(priceSearchTextChangeListener);

        layoutMain = (LinearLayout) view.findViewById(R.id.rates_info_our_layout);
        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyPadBoll(choosenCountrySearchPlace);
            }
        });

        choosenCountryInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                hideKeyPadBoll(choosenCountrySearchPlace);
            }
        });

        // Uses whatever topCountry and currencyCode the fragment holds at this moment.
        setChoosenCountryInformation(topCountry, currencyCode, progressLayout);

        return view;
    }

    /**
     * Fetches the country's price list for the given currency and country code, passing false as
     * the last argument. onPostExecute hides the progress view and re-enables search for every
     * outcome. An IOException, a null result or a null body leaves the list as it was.
     * currenciesRate is read when the response arrives, not when the request starts.
     */
    private void downloadCountryInfoList(final String currency, final String countryCode, final FrameLayout progressLayout) {
        progressLayout.setVisibility(View.VISIBLE);
        choosenCountrySearchPlace.setEnabled(false);
        new AsyncTask<Void, Void, ServiceResult<RatesListItem>>() {

            @Override
            protected ServiceResult<RatesListItem> doInBackground(Void... params) {
                ServiceResult<RatesListItem> result = null;
                try {
                    result = ZangiHTTPServices.getInstance().getChooseCountryInfo(currency, countryCode, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<RatesListItem> result) {
                super.onPostExecute(result);
                progressLayout.setVisibility(View.GONE);
                choosenCountrySearchPlace.setEnabled(true);
                if (result != null && result.getBody() != null) {
                    RatesListItem chooseCountryItem = result.getBody();
                    countryPricesListAdapter = new CountryPricesListAdapter(chooseCountryItem.getPrices(), MainApplication.Companion.getMainContext(), currenciesRate, currency);

                    choosenCountryInfoList.setAdapter(countryPricesListAdapter);
                }
            }

        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * Fills the header and the price list for one country. A null country or a null description
     * returns before any view is touched.
     */
    private void setChoosenCountryInformation(RatesListItem choosenCountry, String currencyCode, FrameLayout progressLayout) {
        if (choosenCountry == null) {
            return;
        }

        String countryName = choosenCountry.getDescription();
        if (countryName == null) {
            return;
        }

        // A non-empty price list is shown at once and the progress view is hidden; a null or empty
        // list starts a download by country code instead.
        if (choosenCountry.getPrices() != null && choosenCountry.getPrices().size() > 0) {
            progressLayout.setVisibility(View.GONE);
            choosenCountrySearchPlace.setEnabled(true);
            countryPricesListAdapter = new CountryPricesListAdapter(choosenCountry.getPrices(), MainApplication.Companion.getMainContext(), currenciesRate, currencyCode);
            choosenCountryInfoList.setAdapter(countryPricesListAdapter);
        } else {
            downloadCountryInfoList(currencyCode, choosenCountry.getCode(), progressLayout);
        }

        choosenCountryName.setText(countryName);

        double landLinePrice;

        double mobilePrice;

        String convertedLandLinePrice = "-";
        String convertedMobilePrice = "-";
        String geoCodeString;

        // Landline arrives as text and is parsed, so a non-numeric value throws
        // NumberFormatException. For example, landline "0.0150" with rate 2.0 gives 0.03,
        // formatted as "0.0300" (or "0,0300" in a locale with a decimal comma). A null price keeps
        // "-".
        if (choosenCountry.getLandline() != null) {
            landLinePrice = Double.parseDouble(choosenCountry.getLandline());
            landLinePrice *= currenciesRate;
            convertedLandLinePrice = String.format(Locale.getDefault(), "%.4f", landLinePrice);
        }
        if (choosenCountry.getMobile() != null) {
            // Mobile is already numeric and is unboxed here only after the null check; it is
            // formatted to four decimals like landline.
            mobilePrice = choosenCountry.getMobile();
            mobilePrice *= currenciesRate;
            convertedMobilePrice = String.format(Locale.getDefault(), "%.4f", mobilePrice);
        }
        // The phone code is formatted with the locale's digits and prefixed with '+'.
        geoCodeString = "+" + ProjectUtils.localeFormatNumber(choosenCountry.getPhoneCode());

        // Each label is the price, a space, the currency code, and then the value_minute string
        // appended with no separator.
        choosenCountryLandLinePrice.setText(convertedLandLinePrice + " " + currencyCode + getResources().getString(R.string.value_minute));
        choosenCountryMobilePrice.setText(convertedMobilePrice + " " + currencyCode + getResources().getString(R.string.value_minute));
        choosenCountryGeoCode.setText(geoCodeString);
        // Each time a country is shown, its phone code is written to the configuration under this
        // fixed key.
        getConfigurationService().putString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", choosenCountry.getPhoneCode());

        // The flag is found by mapping the description to a code through CountryCodes and loading
        // the matching asset bitmap.
        Bitmap bm = ProjectUtils.getFlagFromAssets(CountryCodes.getInstance().getCode(countryName));
        choosenCountryFlag.setImageBitmap(bm);

    }

    public void setCurrenciesRate(double rate) {
        currenciesRate = rate;
    }

    public void setScreenManager(RatesManager manager) {
        mScreenManager = manager;
    }

    public void setTopCountry(RatesListItem chooseCountry) {
        topCountry = chooseCountry;
    }

    /**
     * Both branches filter the adapter with every '+' removed; for example, "+374" filters by
     * "374". They differ only in how priceStringLenght is updated. Longer text updates it even
     * when no adapter exists yet, while equal or shorter text updates it only once an adapter is
     * set. Until an adapter exists, typing filters nothing.
     */
    private TextWatcher priceSearchTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            String searchString = choosenCountrySearchPlace.getText().toString();
            if (priceStringLenght < searchString.length()) {
                priceStringLenght = searchString.length();
                if (countryPricesListAdapter != null) {
                    String previewsSearchString = searchString.replace("+", "");
                    countryPricesListAdapter.getFilter().filter(previewsSearchString);
                }
            } else {
                if (countryPricesListAdapter != null) {
                    priceStringLenght = searchString.length();
                    String previewsSearchString = searchString.replace("+", "");
                    countryPricesListAdapter.getFilter().filter(previewsSearchString);
                }
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

}
